/*
 * Relays the reply to an import-user request. It logs the body and hands it, parsed as JSON, to an
 * optional XPCallbackHandler, calling onFailure or onSuccess to match the outcome.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportUserResponseHandler implements XPResponseHandler {

    private static final String TAG = "Import user response";

    private XPCallbackHandler mCallbackHandler = null;

    public ImportUserResponseHandler(XPCallbackHandler callback) {
        this.mCallbackHandler = callback;
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable error) {
        // This line runs before the null check, so a null body is appended as the text "null". The
        // second log line uses the normalised string.
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to import user" + responseString);

        if (responseString == null)
            responseString = "";

        LogEventsUtils.sendLogTextMessage(TAG, responseString);

        // Notify callback, if any
        if (mCallbackHandler != null)
            try {
                // A body that isn't valid JSON still produces a failure callback, with an empty
                // object.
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

        // Notify callback, if any
        if (mCallbackHandler != null)
            try {
                // Unlike the failure path, an unparsable success body means the callback isn't
                // called at all.
                mCallbackHandler.onSuccess(new JSONObject(responseString));
            } catch (JSONException e) {
                //Ignore JSON Parsing exception
            }
    }
}
