package ie.nordavex.extremepush.api.model;

/**
 * One entry of the device's push message list.
 */
public class PushmessageListItem {
    public int id;
    public String createTimestamp;
    public Message message;
    public int messageId;
    public String locationId;
    public String tag;
    public boolean read;
}
