/*
 * Exercises the SDK's in-app messages against the messages given to the server in serverData. Each
 * test starts the SDK through SdkTest.start, then triggers a poll or an event and waits for the
 * matching request with await. It then finds the shown PopupDialog with popup and drives the
 * page's "Android" bridge with js. Two of the server's messages are shown on a poll, one on the
 * "buy" event and one on the "primer" event, so which popup appears depends on how the test
 * triggers it. Delivery, click and redeem reports are checked as requests the server received.
 */
package ie.nordavex.extremepush.ui;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * In-app messages: polled, auto-polled and event-triggered in-apps shown in PopupDialog over
 * the host activity, and what the page's buttons, redeem and close do.
 */
public class InAppTest extends SdkTest {
    /**
     * Tests compare only the URL each web view was asked to load, built from PAGE plus a message's
     * suffix, for example PAGE + "a" for message 42.
     */
    private static final String PAGE = "http://127.0.0.1:9/";

    @Override
    protected JSONObject serverData() throws Exception {
        // org.json parses this leniently, so unquoted keys and single quotes are accepted. Message
        // 43's url carries the placeholder _id_, which buttonClicksAreReportedAndRouted expects to
        // be replaced by the device id.
        return new JSONObject("{interval:30, messages:["
                + "{id:'42', inapp:'" + PAGE + "a', show:['inapp']},"
                + "{id:'43', inapp:'" + PAGE + "b?d=_id_', show:['inapp']},"
                + "{id:'44', inapp:'" + PAGE + "e', show:['event:buy']},"
                + "{id:'45', inapp:'" + PAGE + "p', actions:[{id:'b1', action:'request_push_permission'}],"
                + " show:['event:primer']}]}");
    }

    /**
     * The web view of the popup shown, after checking that it shows the page url.
     */
    private static WebView popup(String url) {
        // This sees only the most recent dialog, so a test that expects no popup must reset
        // ShadowDialog first, as the primer test does.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PopupDialog && d.isShowing());
        WebView w = webView(d.getWindow().getDecorView());
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        return w;
    }

    private PushConnector polled(PushConnector.Builder builder) throws Exception {
        // In-app must be enabled on the builder before startInappPoll makes the first poll.
        // Awaiting the poll also runs the main looper, so the popup from the answer is shown
        // before the caller looks for it.
        PushConnector pc = start(builder.setEnableInApp(true));
        pc.startInappPoll(activity.get());
        await(PATH_INAPP_POLL, 1);
        return pc;
    }

    @Test
    public void pollShowsThePopupAndReportsItsDelivery() throws Exception {
        polled(builder());
        popup(PAGE + "a");
        // The delivery report carries the message id as action_id, and it is the first request on
        // that path.
        assertEquals("42", await(PATH_ACTION_DELIVERED, 1).getString("action_id"));
    }

    @Test
    public void buttonClicksAreReportedAndRouted() throws Exception {
        List<String> links = new ArrayList<>();
        polled(builder().setDeeplinkListener((url, holder) -> links.add(url)));
        // This click has a url and no deeplink, and the test expects it to start a view activity
        // rather than reach the deeplink listener.
        js(popup(PAGE + "a"), "buttonClick", "{button:'b', url:'http://x.test/'}");
        JSONObject hit = await(PATH_ACTION, 1);
        // The three fields are joined into one string so that a failure shows all of them: action
        // 42, button b, click 1.
        assertEquals("42 b 1", hit.getString("action_id") + " " + hit.getString("button") + " " + hit.getInt("click"));
        assertEquals("http://x.test/", shadowOf(app).getNextStartedActivity().getDataString());
        // the close let the second polled in-app show, its url holding the device id
        js(popup(PAGE + "b?d=" + server.devices().get(0).getString("id")), "buttonClick", "{button:'c', deeplink:'app://d'}");
        assertEquals("43", await(PATH_ACTION, 2).getString("action_id"));
        // Only the second click had a deeplink, so the listener holds exactly one entry; the first
        // click's url went to an activity instead.
        assertEquals(List.of("app://d"), links);
    }

    @Test
    public void redeemIsSentAndItsResultPassedToThePage() throws Exception {
        polled(builder());
        WebView page = popup(PAGE + "a");
        js(page, "redeem", "r1");
        assertEquals("r1", await(PATH_ACTION_REDEEM, 1).getString("action_id"));
        // The redeem result reaches the page through window.postMessage with success and the
        // status code. It is already evaluated here because await ran the main looper after the
        // redeem answer.
        assertEquals("window.postMessage({\"type\":\"redeem\",\"payload\":{\"success\":true,\"code\":200}}, '*');",
                shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void anEventTriggersItsInApp() throws Exception {
        PushConnector pc = start(builder().setEnableInApp(true));
        pc.hitEvent("buy");
        // The popup is looked for only after the event request has arrived and the looper has run,
        // since message 44 is tied to "event:buy".
        await(PATH_EVENT, 1);
        popup(PAGE + "e");
    }

    @Test
    public void thePushPrimerAsksForTheNotificationPermission() throws Exception {
        PushConnector pc = start(builder().setEnableInApp(true));
        pc.hitEvent("primer");
        await(PATH_EVENT, 1);
        // Button b1 matches the id of message 45's action, whose action is
        // request_push_permission.
        js(popup(PAGE + "p"), "buttonClick", "{button:'b1'}");
        assertEquals(22, shadowOf(activity.get()).getLastRequestedPermission().requestCode);
        // with the permission granted, the primer is not shown
        ShadowDialog.reset();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pc.hitEvent("primer");
        await(PATH_EVENT, 2);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theDeviceConfigStartsPolling() throws Exception {
        // The config is set before the SDK starts, so the device config answer carries
        // inapp_auto_poll. Polling then begins without startInappPoll being called.
        server.data().put("config", new JSONObject().put("inapp_auto_poll", true));
        start(builder().setEnableInApp(true));
        await(PATH_DEVICE_CONFIG, 1);
        await(PATH_INAPP_POLL, 1);
        popup(PAGE + "a");
    }
}
