/*
 * Passes the reply to an inbox-list request on to the PushConnector. A failure triggers
 * returnInboxListFailed, and a parsed list is handed to returnInboxList. A success reply that is
 * empty, arrives after the Context is collected, or doesn't parse into a list leads to no
 * PushConnector call.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class InboxListResponseHandler implements XPResponseHandler {

	private static final String TAG = "InboxListResponseHandler";
	private WeakReference<Context> contextHolder;


	public InboxListResponseHandler(Context context) {
		this.contextHolder = new WeakReference<>(context);
	}



	@Override
	public void onFailure(int statusCode, String responseString, Throwable error) {
		// Failure is reported without checking the Context, since this path only uses
		// PushConnector's shared instance.
		LogEventsUtils.sendLogTextMessage(TAG, "GetInboxList request failed : " + responseString);

		PushConnector.mPushConnector.returnInboxListFailed();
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
		
		// The weak reference itself is passed to the parser, rather than the Context fetched
		// above.
		ArrayList <InboxMessageListItem> mList = ResponseParser.parseInboxMessageList(responseString, contextHolder);
		if( mList != null) {
			PushConnector.mPushConnector.returnInboxList(mList);
		}
	}
}
