package expandable.listener;

/**
 * The adapter that ExpandCollapseHelper notifies when a group opens or closes (ExpandableAdapter).
 */
public interface ExpandCollapseListener {
}
