package app.activity.ui;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lorsatix.cybersecure.android.R;

import viewholder.GroupViewHolder;

/**
 * One date row (message_date_view_holder); a click on it opens or closes its group.
 */
public class DateViewHolder extends GroupViewHolder {
    public TextView dateText;
    public View newBadge;
    public TextView toggleText;

    public DateViewHolder(CardView card) {
        super(card);
        dateText = card.findViewById(R.id.lbl_date);
        newBadge = card.findViewById(R.id.img_new);
        toggleText = card.findViewById(R.id.lbl_toggle);
    }
}
