package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Shows the URL passed in the "extras_url" extra (UrlUtils.openUrlInWebView) in a full-screen
 * WebView.
 */
public class WebViewActivity extends Activity {

    private final static String TAG = WebViewActivity.class.getSimpleName();

    private static final String EXTRAS_URL = "extras_url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keep navigation inside the webview so it doesn't open up in the browser app
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(EXTRAS_URL);
        LogEventsUtils.sendLogTextMessage(TAG, "Opening url : " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
