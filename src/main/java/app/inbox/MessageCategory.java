package app.inbox;

/**
 * Message Category
 */
public class MessageCategory {
    /**
     * Public and mutable with no default, so it stays null until assigned.
     */
    public String body;
}
