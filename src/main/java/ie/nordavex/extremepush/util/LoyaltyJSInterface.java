/*
 * Bridge whose methods are exposed to a WebView page through @JavascriptInterface, so page script
 * calls them with strings. messageFail and messageWarn only log the text they are given.
 * handleMessage parses a JSON envelope keyed by "type": an "error" whose payload type is
 * "auth:token-expired" calls retrieveLoyaltyToken on the shared PushConnector instance, and a
 * "redirect" opens the payload's "redirect" value as a deep link using the connector's held
 * activity. Any parsing or lookup failure is caught and logged, so nothing is thrown back to the
 * script.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import ie.nordavex.extremepush.PushConnector;

import org.json.JSONObject;

/**
 * {@code JavaScript} interface to pass messages to the Android application
 * loaded from server
 */

public class LoyaltyJSInterface {
    public static String TAG = LoyaltyJSInterface.class.getSimpleName();

    public LoyaltyJSInterface() {

    }

    @JavascriptInterface
    public void messageFail(final String text) {
        LogEventsUtils.sendLogTextMessage(TAG, "JavaScript error: " + text);
    }

    @JavascriptInterface
    public void messageWarn(final String text) {
        LogEventsUtils.sendLogTextMessage(TAG, "JavaScript warning: " + text);
    }

    /**
     * WebView calls JavascriptInterface methods on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void handleMessage(final String message) {
        // Handle message coming from server JavaScript

        try {

            JSONObject jsonO = new JSONObject(message);

            // TextUtils.equals is null-safe; messages whose type is neither "error" nor "redirect"
            // pass both checks untouched and are ignored.
            if(jsonO.has("type") && TextUtils.equals(jsonO.getString("type"), "error")) {

                if(jsonO.has("payload"))  {
                    /*
                        {
                            type:       "error",
                            payload: {
                                type: "auth:token-expired"
                            }
                        }
                     */

                    JSONObject jsonPayload = (JSONObject) jsonO.get("payload");
                    // Under an error, any payload type other than token expiry is ignored.
                    if(jsonPayload.has("type")) {

                        if(TextUtils.equals(jsonPayload.getString("type"), "auth:token-expired")) {
                            PushConnector.mPushConnector.retrieveLoyaltyToken();
                        }
                    }
                }
            }

            // Unlike the error branch, the payload is not checked first; if it is missing or not
            // an object, the exception lands in the catch below.
            if (jsonO.has("type") && TextUtils.equals(jsonO.getString("type"), "redirect")) {
                // The payload's "redirect" field holds the deep link to open
                JSONObject jsonPayload = (JSONObject) jsonO.get("payload");
                LogEventsUtils.sendLogTextMessage(TAG, jsonPayload.toString());

                Context context =  PushConnector.mPushConnector.mActivityHolder.get();

                UrlUtils.openUrlAsDeepLink(context, jsonPayload.getString("redirect"));
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON or a cast error, is logged as text and
            // swallowed.
            LogEventsUtils.sendLogTextMessage(TAG, "error " + e.getMessage());
        }
    }
}
