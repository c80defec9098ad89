/*
 * Passes the result of an update-user request to an optional XPCallbackHandler as a JSONObject. A
 * null body is treated as an empty string, and nothing is sent when no callback was given.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserResponseHandler implements XPResponseHandler {

	private static final String TAG = "Update user response";
	private XPCallbackHandler mCallbackHandler;

	public UpdateUserResponseHandler(XPCallbackHandler callbackHandler) {
		this.mCallbackHandler = callbackHandler;
	}

	@Override
	public void onFailure(int statusCode, String responseString, Throwable tr) {
		if(responseString == null) responseString = "";
		LogEventsUtils.sendLogTextMessage(TAG, "Failed to update user" + responseString);
		if(mCallbackHandler != null) {
			try {
				// A failure body that is not JSON, such as "" from a null body, is delivered as an
				// empty JSONObject.
				mCallbackHandler.onFailure(new JSONObject(responseString));
			} catch (JSONException e) {
				mCallbackHandler.onFailure(new JSONObject());
			}
		}

	}

	@Override
	public void onSuccess(int statusCode, String responseString) {
		if(responseString == null) responseString = "";
		LogEventsUtils.sendLogTextMessage(TAG, responseString);
		if(mCallbackHandler != null) {
			try {
				// A success body that is not JSON is swallowed, so the callback is never told
				// about the success.
				mCallbackHandler.onSuccess(new JSONObject(responseString));
			} catch (JSONException ignored) {
			}
		}

	}

}
