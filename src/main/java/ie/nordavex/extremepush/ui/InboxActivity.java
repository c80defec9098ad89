package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inbox: the stored inbox HTML (SharedPrefUtils.getInboxHtml) on its base URL
 * (getInboxUrl), or the "unavailable" message when none is stored. Started by
 * PushConnector.openInbox, which sets PushConnector.inboxShowing; this activity clears it.
 *
 * The page reports a click on a message through the JavaScript interface "Android":
 * {@code Android.buttonClick('{"id":..,"url":..,"deeplink":..,"inapp":..,"button":..,"open":1,"payload":{..}}')}
 * and closes with {@code Android.close()}. A click is handed back as the stored intent
 * (SharedPrefUtils.setNewIntent, with the PushConnector.NEW_INTENT_FROM_INBOX extra) that the
 * lifecycle listener replays through PushConnector.mockActivityResult when the host activity
 * returns. No activity result is set, so a host that forwards onActivityResult does not handle
 * the same click twice.
 */
public class InboxActivity extends Activity {

    private final static String TAG = InboxActivity.class.getSimpleName();

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SharedPrefUtils.getInboxFullscreen(this)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        String html = SharedPrefUtils.getInboxHtml(this);
        if (TextUtils.isEmpty(html)) {
            TextView unavailable = new TextView(this);
            unavailable.setText(SharedPrefUtils.getInboxUnavailableMessage(this));
            unavailable.setGravity(Gravity.CENTER);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            unavailable.setPadding(padding, padding, padding, padding);
            setContentView(unavailable);
            return;
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Keep navigation inside the webview so it doesn't open up in the browser app
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new InboxJSInterface(), "Android");
        mWebView.loadDataWithBaseURL(SharedPrefUtils.getInboxUrl(this), html, "text/html", "UTF-8", null);
        setContentView(mWebView);
    }

    @Override
    public void finish() {
        PushConnector.inboxShowing = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        PushConnector.inboxShowing = false;
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Stores the click for PushConnector.mockActivityResult, with the extras it reads, and
     * closes the inbox. Runs on the main thread.
     */
    private void reportClick(String json) {
        try {
            JSONObject click = new JSONObject(json);
            Intent result = new Intent();
            for (String key : new String[]{"id", "url", "deeplink", "inapp", "button", "payload"}) {
                if (click.has(key) && !click.isNull(key)) {
                    result.putExtra(key, click.getString(key));
                }
            }
            result.putExtra("open", click.optInt("open", Message.OPEN));
            // The click may mark the message read, so the badge is redrawn on return.
            result.putExtra("badgeRefresh", true);
            result.putExtra(PushConnector.NEW_INTENT_FROM_INBOX, true);
            SharedPrefUtils.setNewIntent(result);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        finish();
    }

    /**
     * JavaScript interface of the inbox page. Its methods run on the WebView's bridge thread,
     * so the work is posted to the main thread.
     */
    private class InboxJSInterface {

        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        @JavascriptInterface
        public void buttonClick(final String json) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportClick(json);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
