package ie.nordavex.extremepush.api.model;

/**
 * The inbox page's HTML as the server sent it, posted on the bus. A null mInbox marks a failed request.
 */
public class InboxMessage {
    public String mInbox;

    public InboxMessage(String inbox) {
        this.mInbox = inbox;
    }
}
