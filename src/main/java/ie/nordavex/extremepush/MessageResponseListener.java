package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Receives a message the user responded to (opened or clicked a button), with the response's payload.
 */
public interface MessageResponseListener {

    void messageResponseReceived(Message message, HashMap<String, String> responsePayload, WeakReference<Context> uiReference);
}
