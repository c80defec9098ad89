package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.LoyaltyJSInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyActivity extends Activity {

    private final static String TAG = LoyaltyActivity.class.getSimpleName();

    /**
     * Holds the live instance from onCreate until onDestroy and is null at all other times.
     */
    public static LoyaltyActivity instance;

    private WebView webView;

    // Scheme and authority of the loyalty page that showLoyalty loaded
    private String pageOrigin;

    private void closeRewards(){
    }

    /**
     * Builds {"type":"auth:token","payload":{"token":newToken}} with JSONObject so the token is
     * escaped into a valid script literal. Only a page on the loaded loyalty page's origin receives it. This needs
     * showLoyalty to have run first, because webView is null before then.
     */
    public void tokenUpdated(String newToken) {
        // Pass the new token to the loaded page
        try {
            JSONObject payload = new JSONObject();
            payload.put("token", newToken);
            JSONObject message = new JSONObject();
            message.put("type", "auth:token");
            message.put("payload", payload);
            String postMessageJs = message.toString();
            webView.evaluateJavascript("window.postMessage(" + postMessageJs + ", " + JSONObject.quote(pageOrigin) + ");", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showLoyalty(){
        //Get handles on the UI components
        webView = findViewById(R.id.webview_loyalty);

        //Allow javascript in the loaded html page
        webView.getSettings().setJavaScriptEnabled(true);

        //Keep navigation inside the webview so it doesn't open up in the browser app
        webView.setWebViewClient(new WebViewClient());

        // Add our JS bridge so we can call back to the parent if we need to
        webView.addJavascriptInterface(new LoyaltyJSInterface(), "Android");

        String url = null;
        JSONObject queryParams = null;
        // If called from notification contents
        Intent activityIntent = getIntent();
        // Both extras are optional. Without a path, url stays null and is passed to getLoyaltyUrl
        // as is. Params that fail to parse are printed and leave queryParams null.
        if(activityIntent.hasExtra("ie.nordavex.extremepush.loyalty_path")){
            // Get the path to open in the loyalty app
            url = activityIntent.getExtras().getString("ie.nordavex.extremepush.loyalty_path");
        }
        if(activityIntent.hasExtra("ie.nordavex.extremepush.loyalty_params")){
            try {
                String loyaltyParams = activityIntent.getExtras().getString("ie.nordavex.extremepush.loyalty_params");
                queryParams = new JSONObject(loyaltyParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        url = PushConnector.mPushConnector.getLoyaltyUrl(this, url, queryParams);

        LogEventsUtils.sendLogTextMessage(TAG, "Opening loyalty page : " + url);
        Uri loaded = Uri.parse(url);
        pageOrigin = loaded.getScheme() + "://" + loaded.getAuthority();

        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;

        // The layout must be set before showLoyalty, which looks up the web view in it.
        setContentView(R.layout.xpush_activity_loyalty);
        this.showLoyalty();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        instance = null;
    }
}
