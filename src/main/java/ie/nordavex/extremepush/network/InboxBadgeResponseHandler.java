/*
 * Handles the reply to an inbox badge request. A valid badge that differs from the stored one is
 * saved through SharedPrefUtils and announced by posting the prebuilt InboxBadge on the bus. An
 * empty reply, a reply with no badge, or a request failure posts an InboxBadge holding an empty
 * activity reference instead. When a callback is supplied, it receives a JSON result with success,
 * the badge as an integer and whether it changed, or else success false with an error text.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class InboxBadgeResponseHandler implements XPResponseHandler {

	private static final String TAG = InboxBadgeResponseHandler.class.getSimpleName();
	private WeakReference<Context> contextHolder;
    /**
     * Built once from the activity reference and reused for every change event.
     */
    private InboxBadge mBadge;
    private XPCallbackHandler mCallback;


	public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activityHolder) {
        this (context, activityHolder, null);
	}

    public InboxBadgeResponseHandler(Context context, WeakReference<Activity> activityHolder, XPCallbackHandler callback) {
        this.contextHolder = new WeakReference<>(context);
        this.mBadge = new InboxBadge(activityHolder);
        this.mCallback = callback;
    }

	private void inboxBadgeError() {
		// The error event wraps a WeakReference to null, so it carries no activity.
		BusProvider.getBus().post(new InboxBadge(new WeakReference<Activity>(null)));

        // Notify callback, if present
        if (mCallback != null)
            try {
                JSONObject response = new JSONObject();
                response.put("success", false);
                response.put("error", "Failed to retrieve inbox badge");
                mCallback.onFailure(response);

            } catch (JSONException e) {
                // Should never get here
                mCallback.onFailure(new JSONObject());
            }
    }

	@Override
	public void onFailure(int statusCode, String responseString, Throwable error) {
		LogEventsUtils.sendLogTextMessage(TAG, "Failed to retrieve inboxBadge: ");
		inboxBadgeError();
	}

	@Override
	public void onSuccess(int statusCode, String responseString) {
		Context context = contextHolder.get();
		LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);

		// Once the Context is collected, nothing is posted and no callback is made, not even an
		// error.
		if (context == null)
			return;

		if (TextUtils.isEmpty(responseString)) {
            inboxBadgeError();
			return;
		}

		String badge = ResponseParser.parseInboxBadge(responseString);
		if (TextUtils.isEmpty(badge)) {
            inboxBadgeError();
			return;
		}

		// The comparison is on strings. For example, a stored 3 and a reply of "3" are equal, so
		// nothing is saved or posted, but the callback still reports changed as false.
		String old = String.valueOf(SharedPrefUtils.getInboxBadge(context));
        boolean badgeChanged = !TextUtils.equals(old, badge);
		if( badgeChanged ) {
            SharedPrefUtils.setInboxBadge(badge, context);
            BusProvider.getBus().post(mBadge);
        }

        // Notify callback, if present
        if (mCallback != null)
            try {
                JSONObject response = new JSONObject();
                response.put("success", true);
                // parseInt runs after the badge has already been saved and posted. A non-numeric
                // badge sends the callback an empty object instead.
                response.put("badge", Integer.parseInt(badge));
                response.put("changed", badgeChanged);

                mCallback.onSuccess(response);

            } catch (NumberFormatException e) {
                // Badge value is not a number
                mCallback.onSuccess(new JSONObject());
            } catch (JSONException e) {
                mCallback.onSuccess(new JSONObject());
            }
    }
}
