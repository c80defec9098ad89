package ie.nordavex.extremepush;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Receives in-app messages meant to be shown by the host itself (native or inline content).
 */
public interface NativeInappListener {

    void nativeInappReceived(Message message);
}
