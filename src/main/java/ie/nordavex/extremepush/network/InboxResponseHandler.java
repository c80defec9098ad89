/*
 * Turns the reply to an inbox request into an InboxMessage event on the bus. Parsed HTML is posted
 * as is, while a failed request or a reply that yields no HTML posts an InboxMessage holding null.
 * A success reply that is empty, or that arrives after the Context is collected, posts nothing.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class InboxResponseHandler implements XPResponseHandler {

	private static final String TAG = "InboxResponseHandler";
	private WeakReference<Context> contextHolder;


	public InboxResponseHandler(Context context) {
		this.contextHolder = new WeakReference<>(context);
	}

	private void inboxError() {
		// Subscribers receive an event with null content, so they are notified even when there is
		// no HTML.
		BusProvider.getBus().post(new InboxMessage(null));
	}

	@Override
	public void onFailure(int statusCode, String responseString, Throwable error) {
		LogEventsUtils.sendLogTextMessage(TAG, "Failed to retrieve inbox: ");
		inboxError();
	}

	@Override
	public void onSuccess(int statusCode, String responseString) {
		Context context = contextHolder.get();
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);

		if (context == null)
			return;

		if (TextUtils.isEmpty(responseString)) {

			return;
		}

		// The parser gets the live Context, which was checked for null above.
		String html = ResponseParser.parseInboxHtml(responseString, context);
		if (!TextUtils.isEmpty(html)) {
			BusProvider.getBus().post(new InboxMessage(html));
		} else {
			inboxError();
		}
	}
}
