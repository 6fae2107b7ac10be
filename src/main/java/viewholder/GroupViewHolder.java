/*
 * A view holder for group header rows that listens for clicks on its whole row. On a click it asks
 * the adapter's helper to toggle the group at its adapter position, then calls one of two empty
 * hooks that subclasses can override.
 */
package viewholder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import expandable.ExpandableAdapter;

import expandable.listener.GroupClickListener;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Set by the adapter when the holder is created; while it is null, clicks do nothing.
     */
    public GroupClickListener listener;

    public GroupViewHolder(@NonNull View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = getAdapterPosition();

            // The listener is cast to ExpandableAdapter to reach its helper, and toggleGroup
            // returns the group's expanded flag as it was before the toggle.
            if (((ExpandableAdapter) listener).helper.toggleGroup(position)) {
                onGroupExpanded();
            } else {
                onGroupCollapsed();
            }
        }
    }


    public void onGroupExpanded() {

    }

    public void onGroupCollapsed() {

    }
}
