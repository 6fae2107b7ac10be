/*
 * A RecyclerView adapter that flattens date groups into header rows, each followed by its message
 * rows while the group is expanded. The ExpandableList holds the groups and their flags and is
 * shared with an ExpandCollapseHelper, which toggles groups when a header view holder is clicked.
 * The item count, the view types and binding all come from per-group flat sizes and
 * getExpandablePosition. Binding casts this adapter to GroupAdapter and the items to
 * TransactionMessage, so a working subclass has to meet both of those types.
 */
package expandable;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.ui.ActivityItemClickListener;
import app.activity.ui.DateViewHolder;
import app.activity.ui.GroupAdapter;
import app.activity.ui.MessageViewHolder;
import app.inbox.TransactionMessage;

import com.lorsatix.cybersecure.android.R;

import java.util.Iterator;
import java.util.List;

import expandable.listener.ExpandCollapseListener;
import expandable.listener.GroupClickListener;

import model.ExpandableGroup;
import model.ExpandableList;
import model.ExpandableListPosition;

import viewholder.ChildViewHolder;
import viewholder.GroupViewHolder;

public abstract class ExpandableAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpandCollapseListener, GroupClickListener {
    public ExpandableList expandableList;
    public ExpandCollapseHelper helper;

    /**
     * The ExpandableList keeps the given list by reference and sizes its flags from the group
     * count at this point.
     */
    public ExpandableAdapter(List<? extends ExpandableGroup> groups) {
        super();
        expandableList = new ExpandableList(groups);
        helper = new ExpandCollapseHelper(expandableList, this);
    }

    @Override
    public int getItemCount() {
        // Adds up the flat sizes of all groups. For example, two collapsed groups and one expanded
        // group with 2 items give 1 + 1 + 3 = 5 rows.
        int result = 0;

        for (int i = 0; i < expandableList.groups.size();i++) {
            result += expandableList.getGroupFlatSize(i);
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns GROUP (2) or CHILD (1), which onCreateViewHolder uses to pick the layout.
        return expandableList.getExpandablePosition(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Throws a RuntimeException for a position past the last row.
        ExpandableListPosition elp = this.expandableList.getExpandablePosition(position);
        ExpandableGroup group = this.expandableList.groups.get(elp.groupPos);

        switch (elp.type) {
            case ExpandableListPosition.CHILD:
                int childPos = elp.childPos;
                // Throws ClassCastException unless the concrete adapter is a GroupAdapter.
                GroupAdapter groupAdapter = (GroupAdapter) this;
                MessageViewHolder messageHolder = (MessageViewHolder) holder;
                TransactionMessage message = (TransactionMessage) group.items.get(childPos);
                messageHolder.newBadge.setVisibility(message.unread ? View.VISIBLE : View.INVISIBLE);
                messageHolder.titleText.setText(message.type);
                // drop the date part of the timestamp, keep the time
                messageHolder.timeText.setText(message.timestamp.substring(11).trim());
                Button button = messageHolder.card.findViewById(R.id.lbl_status);
                boolean showStatus = true;
                // A null status would make the string switch throw NullPointerException; any
                // status not listed hides the status button.
                switch (message.status) {
                    case "TIMEOUT":
                    case "EXPIRED":
                        button.setBackgroundColor(Color.parseColor("#0070C0"));
                        button.setText("\u2a00 " + message.status);
                        break;
                    case "FAILURE":
                    case "REJECTED":
                        button.setBackgroundColor(Color.parseColor("#C00000"));
                        button.setText("\u2715 " + message.status);
                        break;
                    case "APPROVED":
                        button.setBackgroundColor(Color.parseColor("#00B250"));
                        button.setText("\u2713 " + message.status);
                        break;
                    default:
                        showStatus = false;
                        break;
                }
                button.setVisibility(showStatus ? View.VISIBLE : View.GONE);
                // The click listener gets the adapter and the message bound to this row.
                messageHolder.itemLayout.setOnClickListener(new ActivityItemClickListener(groupAdapter, message));
                return;
            case ExpandableListPosition.GROUP:
                DateViewHolder dateHolder = (DateViewHolder) holder;
                ExpandableAdapter adapter = (GroupAdapter) this;
                dateHolder.dateText.setText(group.title);
                // show the badge when any message of the group is new
                boolean hasNew = false;
                // Stops at the first unread message, so a single unread item is enough to show the
                // group badge.
                Iterator iterator = group.items.iterator();
                while (iterator.hasNext()) {
                    if (((TransactionMessage) iterator.next()).unread) {
                        hasNew = true;
                        break;
                    }
                }
                dateHolder.newBadge.setVisibility(hasNew ? View.VISIBLE : View.INVISIBLE);
                ExpandCollapseHelper groupHelper = adapter.helper;
                // ExpandableGroup does not override equals, so indexOf matches by identity and
                // finds the same index as elp.groupPos.
                int groupIndex = groupHelper.expandableList.groups.indexOf(group);
                // An expanded group shows "-" in the color used for REJECTED, and a collapsed
                // group shows "+" in the color used for APPROVED.
                if (groupHelper.expandableList.expanded[groupIndex]) {
                    dateHolder.toggleText.setText("-");
                    dateHolder.toggleText.setTextColor(Color.parseColor("#C00000"));
                    return;
                }
                dateHolder.toggleText.setText("+");
                dateHolder.toggleText.setTextColor(Color.parseColor("#00B250"));
                return;
            // getExpandablePosition only produces GROUP or CHILD, so this branch does nothing.
            default:
                return;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ExpandableListPosition.CHILD:
                CardView cardView = (CardView) LayoutInflater
                        .from(parent.getContext()).inflate(R.layout.message_view_holder, parent,
                                false);
                return new MessageViewHolder(cardView);
            case ExpandableListPosition.GROUP:
                CardView groupView = (CardView) LayoutInflater
                        .from(parent.getContext()).inflate(R.layout.message_date_view_holder, parent,
                        false);

                GroupViewHolder dateViewHolder = new DateViewHolder(groupView);
                // Without this listener the header's click handler would skip the toggle entirely.
                dateViewHolder.listener = this;
                return dateViewHolder;
            default:
                // Raised for any type other than the two position constants.
                throw new IllegalArgumentException("viewType is not valid");
        }
    }
}
