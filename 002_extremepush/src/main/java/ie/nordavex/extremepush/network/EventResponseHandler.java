/*
 * Handles a successful event request by logging the raw reply and parsing it into a push-message
 * list. If the list is present, it posts a new wrapper holding that list to the event bus through
 * PushConnector. The context is held weakly; if it is already gone, parsing is skipped after
 * logging.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.PushmessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;

class EventResponseHandler extends LogFailureResponseHandler {

    private static final String TAG = "EventResponseHandler";
    private WeakReference<Context> contextHolder;

    public EventResponseHandler(Context context) {
        super(TAG, "Failed to obtain locations: ");
        contextHolder = new WeakReference<Context>(context);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String content) {
        final Context context =  contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + content);
        if (context == null) {
            return;
        }
        EventsPushlistWrapper eventData = ResponseParser.parseEvent(content);
        ArrayList<PushmessageListItem> listItem = eventData.pushmessageList;
        // A reply without a list posts nothing to the event bus.
        if (listItem != null) {
            PushConnector.postInEventBus(new EventsPushlistWrapper(listItem));
        }
    }
}
