/*
 * Robolectric tests that deliver push payloads, take the resulting notifications' PendingIntents
 * from the shadow NotificationManager and replay them through OnclickPushActivity. Each test then
 * checks three things: which activity was started, which hits reached the server's PATH_ACTION
 * endpoint, and which listener callbacks were recorded in `calls`. For content taps the started
 * intent is handed back to the host activity with openHost. The assertions about the click report
 * and the URL come after that step.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

/**
 * Notification and button clicks through OnclickPushActivity, and how a click is routed by
 * what the message or the button carries.
 */
public class ClickTest extends SdkTest {
    /**
     * Listener callbacks in arrival order, each formatted as "type id action url" or "deeplink
     * url", so a test can compare the whole sequence as one string.
     */
    private final List<String> calls = new ArrayList<>();

    private PushConnector.Builder listening() {
        return builder()
                .setMessageResponseListener((m, p, ui) -> {
                    if (!"present".equals(p.get("type"))) calls.add(p.get("type") + " " + m.id + " " + p.get("action") + " " + p.get("url"));
                })
                .setDeeplinkListener((url, ui) -> calls.add("deeplink " + url));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * `rest` is pasted just before the closing brace, so it must begin with a comma. The id must
     * be numeric because it is also used as the notification id.
     */
    private Notification push(String id, String rest) {
        receive("message", "{\"xpush\":1,\"id\":\"" + id + "\",\"title\":\"T\",\"alert\":\"Body\"" + rest + "}");
        return shadowOf(nm()).getNotification(Integer.parseInt(id));
    }

    /** The user taps: the system starts OnclickPushActivity; returns what was started then, if anything. */
    private Intent tap(PendingIntent pi) {
        // Rebuilds the activity from the intent saved in the PendingIntent and only creates it.
        // idle() then lets the work it queued finish before the started activity is read.
        Robolectric.buildActivity(OnclickPushActivity.class, shadowOf(pi).getSavedIntent()).create();
        idle();
        // Takes the next started activity off the shadow queue. The result is null when the tap
        // started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The host activity, behind the notification shade, comes back with the intent it was sent. */
    private void openHost(Intent intent) {
        // Redelivers the intent to the already running host activity through pause, newIntent and
        // resume, the way Android hands an intent to an existing activity.
        activity.pause().newIntent(intent).resume();
        idle();
    }

    @Test
    public void aTapOpensTheAppReportsTheClickAndOpensTheUrl() throws Exception {
        start(listening());
        Notification n = push("81", ",\"url\":\"http://shop/x\"");

        // The content tap has to start the host activity. The click report and the URL are checked
        // only after the host receives the intent.
        Intent open = tap(n.contentIntent);
        assertEquals(ExampleActivity.class.getName(), open.getComponent().getClassName());
        openHost(open);

        JSONObject hit = await(XtremeRestClient.PATH_ACTION, 1);
        assertEquals("81", hit.getString("action_id"));
        assertEquals(1, hit.getInt("click"));
        assertEquals("[click 81 default http://shop/x]", calls.toString());
        // The message URL opens as an ACTION_VIEW activity once the host has handled the click.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop/x", view.getDataString());
    }

    @Test
    public void aTapOnADeeplinkOrInAppPushGoesToTheListenerOrThePopup() throws Exception {
        start(listening().setEnableInApp(true));
        openHost(tap(push("82", ",\"deeplink\":\"app://d\"").contentIntent));
        assertEquals("[click 82 default null, deeplink app://d]", calls.toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        openHost(tap(push("83", ",\"inapp\":\"http://host/ia.html\",\"url\":\"http://shop/no\"").contentIntent));
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup's WebView is taken as the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://host/ia.html", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // One action hit for each of the two taps.
        assertEquals(2, server.requests(XtremeRestClient.PATH_ACTION).size());
    }

    @Test
    public void aButtonIsRoutedByWhatItCarries() throws Exception {
        start(listening());
        // The five buttons cover URL, deeplink, nothing, explicit intent, and no background mode.
        // The payload order b1, b2, b3, b5, b4 fixes the actions[] indexes used below.
        Notification n = push("84", ",\"actions\":["
                + "{\"id\":\"b1\",\"title\":\"Web\",\"url\":\"http://shop/b\",\"mode\":\"background\"},"
                + "{\"id\":\"b2\",\"title\":\"Link\",\"deeplink\":\"app://b2\",\"mode\":\"background\"},"
                + "{\"id\":\"b3\",\"title\":\"No\",\"mode\":\"background\"},"
                + "{\"id\":\"b5\",\"title\":\"Call\",\"intent\":{\"action\":\"android.intent.action.DIAL\",\"data\":\"tel:123\"},\"mode\":\"background\"},"
                + "{\"id\":\"b4\",\"title\":\"App\",\"url\":\"http://shop/f\"}]");

        assertEquals("http://shop/b", tap(n.actions[0].actionIntent).getDataString());
        // The notification is gone after the first button tap. The later taps still work because
        // their PendingIntents stay held in `n`.
        assertNull(shadowOf(nm()).getNotification(84));
        JSONObject hit = await(XtremeRestClient.PATH_ACTION, 1);
        assertEquals("b1", hit.getString("button"));
        assertEquals(1, hit.getInt("click"));

        assertNull(tap(n.actions[1].actionIntent));
        assertEquals("b2", await(XtremeRestClient.PATH_ACTION, 2).getString("button"));

        // A button with no target counts as a close: the hit has close=1, carries no "button"
        // field, and the listener sees "dismiss".
        assertNull(tap(n.actions[2].actionIntent));
        hit = await(XtremeRestClient.PATH_ACTION, 3);
        assertFalse(hit.has("button"));
        assertEquals(1, hit.getInt("close"));

        Intent dial = tap(n.actions[3].actionIntent);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
        hit = await(XtremeRestClient.PATH_ACTION, 4);
        assertEquals("b5", hit.getString("button"));
        assertEquals(1, hit.getInt("click"));
        // For b2 the deeplink callback comes before its click report.
        assertEquals("[click 84 b1 http://shop/b, deeplink app://b2, click 84 b2 null, dismiss 84 b3 null, click 84 b5 null]", calls.toString());

        // Without a background mode, the button opens the host and passes the button id in
        // EXTRAS_PUSH_CLICKED. Its URL opens only after openHost.
        Intent open = tap(n.actions[4].actionIntent);
        assertEquals("b4", open.getStringExtra(XPFirebaseMessagingService.EXTRAS_PUSH_CLICKED));
        assertEquals("b4", await(XtremeRestClient.PATH_ACTION, 5).getString("button"));
        openHost(open);
        assertEquals("http://shop/f", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(calls.contains("click 84 b4 http://shop/f"));
        // The pause lets any late request arrive, so the count of 5 shows that openHost did not
        // report b4 a second time.
        Thread.sleep(300);
        assertEquals(5, server.requests(XtremeRestClient.PATH_ACTION).size());
    }
}
