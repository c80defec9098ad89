/*
 * Response callback that logs both outcomes under one fixed tag with the body appended; a subclass
 * can override success handling and keep this failure logging.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;

public class LogResponseHandler implements XPResponseHandler {

    public static String TAG = "LogResponseHandler";

    public LogResponseHandler(String tag, String errorMessage)
    {
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable tr) {

        // Only the body is logged here; the status code and exception are dropped.
        LogEventsUtils.sendLogTextMessage(TAG, "request failed " + responseString);

    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        LogEventsUtils.sendLogTextMessage(TAG, "request succeeded " + responseString);
    }
}
