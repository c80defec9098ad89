/*
 * Handles the push-list response. It logs the raw body, then parses it, and if a list is present
 * it posts the full items on the event bus and passes just their messages to the shared connector.
 * Work stops early when the caller's context has been collected.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.PushmessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class PushListResponseHandler implements XPResponseHandler{

    private static final String TAG = "PushListResponseHandler";
    /**
     * A weak reference, so a pending request does not keep the caller's context alive.
     */
    private WeakReference<Context> contextHolder;

    public PushListResponseHandler(Context context){
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable tr) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain locations: ");
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        final Context context = contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
        // Logging comes before this check, so the body is recorded even when the context is gone.
        if (context == null) return;

        ArrayList<PushmessageListItem> pushmessageListItems = ResponseParser.parseEvent(responseString).pushmessageList;
        if (pushmessageListItems != null) {
            PushConnector.postInEventBus(new EventsPushlistWrapper(pushmessageListItems));
            ArrayList<Message> messages = new ArrayList<>();
            for (PushmessageListItem item : pushmessageListItems) messages.add(item.message);
            // The connector may not be set up yet; in that case only the event-bus post happens.
            if (PushConnector.mPushConnector != null) PushConnector.mPushConnector.returnPushList(messages);
        }
    }
}
