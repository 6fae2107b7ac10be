package app.inbox;

import java.util.List;

/**
 * Message Group
 */
public class MessageGroup extends c.h.a.d.a<TransactionMessage> {

    /**
     * @param title       The title of the group.
     * @param items       The items contained in the group.
     */
    public MessageGroup(String title, List<TransactionMessage> items) {
        // Adds nothing to its base and only fixes the item type to TransactionMessage.
        super(title, items);
    }

}
