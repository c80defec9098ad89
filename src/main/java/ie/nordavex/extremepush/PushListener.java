package ie.nordavex.extremepush;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Receives each push message that is opened.
 */
public interface PushListener {

    void pushReceived(Message message);
}
