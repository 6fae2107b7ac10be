package app.activity.ui;

import android.app.Activity;

import java.util.List;

import expandable.ExpandableAdapter;

import model.ExpandableGroup;

/**
 * The activity history list: one date row per group, its transactions below it when opened.
 * ExpandableAdapter binds both row types.
 */
public class GroupAdapter extends ExpandableAdapter<DateViewHolder, MessageViewHolder> {
    /**
     * May be null; a click then shows its details over the activity the row belongs to.
     */
    public Activity activity;

    public GroupAdapter(List<? extends ExpandableGroup> groups, Activity activity) {
        super(groups);
        this.activity = activity;
    }
}
