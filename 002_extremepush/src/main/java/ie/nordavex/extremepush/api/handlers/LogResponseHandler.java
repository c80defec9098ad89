/*
 * Acts as a handler that only logs: successes become "Success: " plus the body under the tag, and
 * failures go through the parent's error prefix.
 */
package ie.nordavex.extremepush.api.handlers;

import ie.nordavex.extremepush.util.LogEventsUtils;

import org.apache.http.Header;

public class LogResponseHandler extends LogFailureResponseHandler {
    public LogResponseHandler(String tag, String errorMessage) {
        super(tag, errorMessage);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        LogEventsUtils.sendLogTextMessage(mTag, "Success: " + responseString);
    }
}
