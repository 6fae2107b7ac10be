package expandable.listener;

/**
 * The adapter a GroupViewHolder hands its clicks to (ExpandableAdapter).
 */
public interface GroupClickListener {
}
