package app.inbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.inbox.InboxModel;

import com.lorsatix.cybersecure.android.R;

/**
 * The inbox list (one inbox_view_holder row per message); a tap opens the message.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.MessageHolder> {
    public InboxModel[] messages;
    public Activity activity;

    public InboxAdapter(InboxModel[] messages, Activity activity) {
        this.messages = messages;
        this.activity = activity;
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView timeText;

        public MessageHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.lbl_title);
            timeText = itemView.findViewById(R.id.lbl_time);
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_view_holder, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        final InboxModel message = messages[position];
        // An entry that failed to parse stays null and shows an empty row.
        if (message == null) {
            holder.titleText.setText(null);
            holder.timeText.setText(null);
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.titleText.setText(message.title);
        holder.timeText.setText(message.publishedTimestamp);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("title", message.title);
                b.putString("body", message.body);
                b.putString("time", message.publishedTimestamp);
                InboxContentFragment fragment = new InboxContentFragment();
                fragment.setArguments(b);
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frag_main, fragment).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.length;
    }
}
