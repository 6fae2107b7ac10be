package app.activity.ui;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lorsatix.cybersecure.android.R;

import viewholder.ChildViewHolder;

/**
 * One transaction row (message_view_holder).
 */
public class MessageViewHolder extends ChildViewHolder {
    public CardView card;
    public View itemLayout;
    public View newBadge;
    public TextView titleText;
    public TextView timeText;

    public MessageViewHolder(CardView card) {
        super(card);
        this.card = card;
        itemLayout = card.findViewById(R.id.layout_item);
        newBadge = card.findViewById(R.id.img_new);
        titleText = card.findViewById(R.id.lbl_title);
        timeText = card.findViewById(R.id.lbl_time);
    }
}
