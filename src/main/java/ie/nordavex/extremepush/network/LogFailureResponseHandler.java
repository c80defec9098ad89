/*
 * Failure callback base that logs each failure under the given tag, joining the fixed error
 * prefix, the response body and the exception message.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;

public abstract class LogFailureResponseHandler {

    private final String mErrorMessage;
    protected final String mTag;

    public LogFailureResponseHandler(String tag, String errorMessage) {
        mErrorMessage = errorMessage;
        mTag = tag;
    }

    public void onFailure(int statusCode, String responseString, Throwable throwable) {
        // The throwable must be non-null, because its message is read without a check.
        LogEventsUtils.sendLogTextMessage(mTag, mErrorMessage + responseString + ";\n" + throwable.getMessage());
    }
}
