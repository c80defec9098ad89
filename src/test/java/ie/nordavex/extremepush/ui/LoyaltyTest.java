/*
 * Checks the loyalty page from both ends. The first test covers the URL built from the endpoint,
 * token and parameters, and LoyaltyActivity loading it. It also covers a new token being posted
 * into the open page, and the page's messages reaching the token handler and the deeplink
 * listener. The second test checks that authenticate stores the auth token and sends it in a
 * device update.
 */
package ie.nordavex.extremepush.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * The loyalty page: the page LoyaltyActivity loads, the token passed to it, its JS bridge
 * (LoyaltyJSInterface) and LoyaltyTokenHandler; authenticate.
 */
public class LoyaltyTest extends SdkTest {

    @Test
    public void openLoyaltyShowsTheTokenisedPageAndHearsIt() throws Exception {
        List<String> calls = new ArrayList<>();
        String endpoint = "http://127.0.0.1:9/loy";
        PushConnector pc = start(builder().setLoyaltyEndpoint(endpoint)
                .setLoyaltyTokenHandler(() -> calls.add("token expired"))
                .setDeeplinkListener((url, holder) -> calls.add(url)));
        pc.setLoyaltyToken(app, "T");
        JSONObject params = new JSONObject().put("a", "b c");
        // The token comes first in the query, then the parameters, with the space in "b c" encoded
        // as %20.
        String url = endpoint + "/p?token=T&a=b%20c";
        assertEquals(url, pc.getLoyaltyUrl(app, "p", params));
        pc.openLoyalty(activity.get(), "p", params);
        Intent started = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        activity.pause();
        // LoyaltyActivity is built from the intent the SDK started for a result, after the host
        // has been paused.
        WebView page = Robolectric.buildActivity(LoyaltyActivity.class, started).setup().get()
                .findViewById(R.id.webview_loyalty);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Setting a token while the page is open posts it into the page. The target origin is the
        // endpoint's scheme, host and port, without its path.
        pc.setLoyaltyToken(app, "T2");
        assertEquals("window.postMessage({\"type\":\"auth:token\",\"payload\":{\"token\":\"T2\"}}, \"http:\\/\\/127.0.0.1:9\");",
                shadowOf(page).getLastEvaluatedJavascript());
        // A token-expired error must reach the token handler and a redirect the deeplink listener;
        // calls records both in arrival order.
        js(page, "handleMessage", "{type:'error', payload:{type:'auth:token-expired'}}");
        js(page, "handleMessage", "{type:'redirect', payload:{redirect:'app://r'}}");
        assertEquals(List.of("token expired", "app://r"), calls);
    }

    @Test
    public void authenticateSendsTheAuthTokenWithADeviceUpdate() throws Exception {
        PushConnector pc = start(builder());
        pc.authenticate(app, "A");
        assertEquals("A", SharedPrefUtils.getSharedAuthToken(app));
        // The device update goes out on OkHttp threads, so until keeps running the looper until
        // the server's device record carries the token in its fields.
        until(() -> "A".equals(server.devices().get(0).optJSONObject("fields").optString("auth_token")));
    }
}
