package app.inbox;

import java.util.List;

import model.ExpandableGroup;

/**
 * Message Group
 */
public class MessageGroup extends ExpandableGroup<TransactionMessage> {

    /**
     * @param title       The title of the group.
     * @param items       The items contained in the group.
     */
    public MessageGroup(String title, List<TransactionMessage> items) {
        // Adds nothing to its base and only fixes the item type to TransactionMessage.
        super(title, items);
    }

}
