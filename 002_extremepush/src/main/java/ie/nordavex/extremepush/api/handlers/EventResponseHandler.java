/*
 * Handles an event-list response by parsing it and posting its push message list on the event bus,
 * wrapped in EventsPushlistWrapper. Failures are logged by the parent class. The weakly held
 * Context is only checked for presence and is never passed on.
 */
package ie.nordavex.extremepush.api.handlers;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.ResponseParser;
import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.PushmessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;

public class EventResponseHandler extends LogFailureResponseHandler {
    private static final String TAG = "EventResponseHandler";
    private WeakReference<Context> contextHolder;

    public EventResponseHandler(Context context) {
        super(TAG, "Failed to obtain locations: ");
        this.contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context context = contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);
        if (context == null)
            return;

        // A null list posts nothing, while an empty list is still posted as an empty wrapper.
        ArrayList<PushmessageListItem> list = ResponseParser.parseEvent(responseString).pushmessageList;
        if (list != null)
            PushConnector.postInEventBus(new EventsPushlistWrapper(list));
    }
}
