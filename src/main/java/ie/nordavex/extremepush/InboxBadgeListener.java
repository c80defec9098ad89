package ie.nordavex.extremepush;

/**
 * Receives the inbox badge count when it changes.
 */
public interface InboxBadgeListener {

    void inboxBadgeUpdated(int badge);
}
