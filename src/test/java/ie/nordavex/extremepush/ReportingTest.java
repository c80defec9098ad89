/*
 * Robolectric tests for delivery receipts, reports the host makes about a message, and the push
 * list. A push payload that asks for a delivery receipt is checked against the default endpoint
 * and against a custom one. The host's click, open, dismiss, read and delivered reports are
 * matched against the action and delivered endpoints. A push-list request with an offset and limit
 * is followed to both the listener and an Otto bus subscriber.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.stubs.server.StandInServer;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Delivery receipts, manual message reporting and the push list.
 */
public class ReportingTest extends SdkTest {

    /**
     * "delivery-receipt" set to "1" asks for a receipt; "cid" becomes the campaign_id the custom
     * endpoint receives.
     */
    private static final String PUSH = "{\"xpush\":1,\"id\":\"2001\",\"cid\":\"camp-7\",\"title\":\"T\",\"alert\":\"A\",\"delivery-receipt\":\"1\"}";

    @Override
    protected JSONObject serverData() throws Exception {
        // Two listed messages; the push-list test asks from offset 1 and expects only the second
        // one, 5002.
        return new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject("{\"id\":\"5001\",\"title\":\"Hello\",\"alert\":\"First\",\"show\":[\"push\"]}"))
                .put(new JSONObject("{\"id\":\"5002\",\"title\":\"Bye\",\"alert\":\"Second\",\"show\":[\"push\"]}")));
    }

    @Test
    public void deliveryReceiptGoesToTheDefaultEndpoint() throws Exception {
        start(builder().setDeliveryReceiptsEnabled(true));
        receive("message", PUSH);
        // The receipt carries the push id as action_id. The notification is still shown under id
        // 2001.
        assertEquals("2001", await(XtremeRestClient.PATH_ACTION_DELIVERED, 1).getString("action_id"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2001));
    }

    @Test
    public void deliveryReceiptGoesToTheCustomEndpoint() throws Exception {
        start(builder().setDeliveryReceiptsEnabled(true, server.customDeliveryUrl()));
        receive("message", PUSH);
        JSONObject receipt = await(StandInServer.PATH_CUSTOM_DELIVERED, 1);
        assertEquals("2001", receipt.getString("action_id"));
        assertEquals("camp-7", receipt.getString("campaign_id"));
        // With a custom URL the receipt goes only there; nothing reaches the default delivered
        // endpoint.
        assertTrue(server.requests(XtremeRestClient.PATH_ACTION_DELIVERED).isEmpty());
    }

    @Test
    public void hostReportsWhatItDidWithAMessage() throws Exception {
        PushConnector pc = start(builder());
        Message m = new Message();
        m.id = "3001";
        // Gives the message a known action "b1". The later "not-an-action" id and null both leave
        // the "button" field empty.
        m.addActions(new JSONArray("[{\"id\":\"b1\"}]"));
        pc.reportMessageClicked(m, "b1");
        pc.reportMessageOpened(m, "not-an-action", new JSONObject().put("screen", "home"));
        pc.reportMessageDismissed(m, null);
        pc.markPushAsRead("3002");
        pc.reportMessageDelivered(m);
        // reportMessageDelivered uses the delivered endpoint, so only the other four reports are
        // awaited on PATH_ACTION.
        assertEquals("3001", await(XtremeRestClient.PATH_ACTION_DELIVERED, 1).getString("action_id"));
        await(XtremeRestClient.PATH_ACTION, 4);
        // action id : button : click open close (requests may arrive in any order)
        Set<String> hits = new HashSet<>();
        for (JSONObject a : server.requests(XtremeRestClient.PATH_ACTION)) {
            // Builds a key such as "3001:b1:100", where the digits are click, open and close.
            // getInt needs all three fields in every request.
            hits.add(a.getString("action_id") + ":" + a.optString("button") + ":" + a.getInt("click") + a.getInt("open") + a.getInt("close"));
            // Only the opened report carries the context object passed to reportMessageOpened.
            if (a.getInt("open") == 1) {
                assertEquals("home", a.getJSONObject("context").getString("screen"));
            }
        }
        // markPushAsRead counts as a click on 3002 with no button. A set is compared because
        // arrival order varies.
        assertEquals(new HashSet<>(Arrays.asList("3001:b1:100", "3001::010", "3001::001", "3002::100")), hits);
    }

    @Test
    public void pushListReachesTheListenerAndTheBus() throws Exception {
        List<Message> listed = new CopyOnWriteArrayList<>();
        // The cast picks the PushListListener overload of the lambda.
        PushConnector pc = start(builder().setPushListListener((PushListListener) (list, holder) -> listed.addAll(list)));
        Subscriber subscriber = new Subscriber();
        PushConnector.registerInEventBus(subscriber);
        List<EventsPushlistWrapper> posted = subscriber.posted;
        // Offset and limit arrive at the server as strings, "1" and "5".
        pc.getPushlist(app, 1, 5);
        JSONObject request = await(XtremeRestClient.PATH_PUSH_LIST, 1);
        assertEquals("1", request.getString("offset"));
        assertEquals("5", request.getString("limit"));
        // Waits for both deliveries, since the listener and the bus are filled after the response.
        until(() -> !listed.isEmpty() && !posted.isEmpty());
        assertEquals(1, listed.size());
        assertEquals("5002", listed.get(0).id);
        // The bus wrapper exposes the message's "alert" as message.text.
        assertEquals("Second", posted.get(0).pushmessageList.get(0).message.text);
    }

    /** A host object on the SDK's bus (public: the bus calls it from its own package). */
    public static class Subscriber {
        /**
         * A thread-safe list, because the test thread polls it while bus callbacks add to it.
         */
        final List<EventsPushlistWrapper> posted = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onPushList(EventsPushlistWrapper wrapper) {
            posted.add(wrapper);
        }
    }
}
