/*
 * Serves as the base for text response handlers that log every failure under a given tag and leave
 * onSuccess to subclasses. The logged text is the error prefix, the response body, a semicolon and
 * a newline, then the throwable's message; a null body is concatenated as "null".
 */
package ie.nordavex.extremepush.api.handlers;

import com.loopj.android.http.TextHttpResponseHandler;

import ie.nordavex.extremepush.util.LogEventsUtils;

import org.apache.http.Header;

public abstract class LogFailureResponseHandler extends TextHttpResponseHandler {
    protected final String mTag;
    private final String mErrorMessage;

    public LogFailureResponseHandler(String tag, String errorMessage) {
        this.mErrorMessage = errorMessage;
        this.mTag = tag;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        LogEventsUtils.sendLogTextMessage(mTag, mErrorMessage + responseString + ";\n" + throwable.getMessage());
    }
}
