/*
 * Handles the server's reply to a device-config request. Both outcomes are logged, and the body is
 * parsed as JSON and passed to an optional XPCallbackHandler. On success it also starts in-app
 * polling through the shared PushConnector instance when the reply sets inapp_auto_poll to true,
 * first preparing a Looper on the calling thread if it has none.
 */
package ie.nordavex.extremepush.network;

import android.os.Looper;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigUpdateHandler implements XPResponseHandler {

    private static final String TAG = "Update user response";

    /**
     * Optional; when null, replies are only logged and, on success, checked for the polling flag.
     */
    private XPCallbackHandler mCallbackHandler = null;

    public DeviceConfigUpdateHandler(XPCallbackHandler callback) {
        this.mCallbackHandler = callback;
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable error) {
        if (responseString == null)
            responseString = "";

        LogEventsUtils.sendLogTextMessage(TAG, "Failed to retrieve device config" + responseString);

        // Notify callback, if any
        if (mCallbackHandler != null)
            try {
                // A body that isn't valid JSON still produces a failure callback, with an empty
                // JSONObject, so the caller hears back either way.
                mCallbackHandler.onFailure(new JSONObject(responseString));
            } catch (JSONException e) {
                mCallbackHandler.onFailure(new JSONObject());
            }

    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        if (responseString == null)
            responseString = "";

        LogEventsUtils.sendLogTextMessage(TAG, responseString);

        // If the success body doesn't parse, the exception is swallowed and both the callback and
        // the polling check are skipped.
        try {
            JSONObject response = new JSONObject(responseString);

            // Notify callback, if any
            if (mCallbackHandler != null)
                mCallbackHandler.onSuccess(response);

            //Enable inapp autopolling if necessary
            if (Looper.myLooper() == null) {
                // Gives the current thread a Looper when it has none, before polling is started.
                Looper.prepare();
            }

            // has() is checked first because getBoolean throws on a missing key. A value that
            // isn't a boolean also throws and ends in the ignored catch.
            if (response.has("inapp_auto_poll") && response.getBoolean("inapp_auto_poll"))
                PushConnector.mPushConnector.startInappPoll(PushConnector.mPushConnector.mActivityHolder.get());
        } catch (JSONException e) {
            //Ignore JSON Parsing exception
        }
    }
}
