/*
 * Robolectric tests for tag, impression and event hits. Each test reads the bodies the server
 * received on the matching path. The server data defines two messages shown by events: 1001, a
 * notification on "purchase", and 1002, a native in-app on "viewed". With batching off, each hit
 * goes out as its own request. With batching on, hits wait for sendTags or sendImpressions and
 * then go out together in the order they were hit.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Tags, impressions, custom events and the messages they trigger.
 */
public class HitsTest extends SdkTest {

    @Override
    protected JSONObject serverData() throws Exception {
        return new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject("{\"id\":\"1001\",\"title\":\"Sale\",\"alert\":\"Half price\",\"show\":[\"event:purchase\"]}"))
                .put(new JSONObject("{\"id\":\"1002\",\"title\":\"Card\",\"alert\":\"Inline\",\"inapp_native\":\"1\",\"show\":[\"event:viewed\"]}")));
    }

    @Test
    public void tagsGoOutAtOnceOrWhenTheHostSendsThem() throws Exception {
        PushConnector pc = start(builder());
        // One tag with a value and one without. With batching off each is its own request, so two
        // requests are awaited.
        pc.hitTag("level", "3");
        pc.hitTag("vip");
        await(XtremeRestClient.PATH_TAGS, 2);
        List<String> sent = new ArrayList<>();
        for (JSONObject body : server.requests(XtremeRestClient.PATH_TAGS)) {
            JSONObject tag = body.getJSONArray("tags").getJSONObject(0);
            // optString gives "" for a missing value, so "vip" reads "vip=".
            sent.add(tag.getString("tag") + "=" + tag.optString("value"));
        }
        // Sorted because the two single-tag requests can arrive in either order.
        Collections.sort(sent);
        assertEquals("[level=3, vip=]", sent.toString());

        // From here tags are held back. The pause and the unchanged count of 2 show that neither
        // new hit was sent.
        pc.setTagsBatchingEnabled(true);
        pc.hitTag("a");
        pc.hitTag("b", "x");
        Thread.sleep(300);
        assertEquals(2, server.requests(XtremeRestClient.PATH_TAGS).size());
        pc.sendTags();
        // sendTags posts both held tags in one request, in hit order: "a" first, then "b" with
        // value "x".
        JSONArray batch = await(XtremeRestClient.PATH_TAGS, 3).getJSONArray("tags");
        assertEquals("a", batch.getJSONObject(0).getString("tag"));
        assertEquals("x", batch.getJSONObject(1).getString("value"));
    }

    @Test
    public void impressionsAreBatchedOrSentAtOnce() throws Exception {
        // Batching is turned on at build time, so no impression request appears until
        // sendImpressions.
        PushConnector pc = start(builder().setImpressionsBatchingEnabled(true));
        pc.hitImpression("banner");
        pc.hitImpression("card", "home");
        Thread.sleep(300);
        assertTrue(server.requests(XtremeRestClient.PATH_IMPRESSIONS).isEmpty());
        pc.sendImpressions();
        JSONArray batch = await(XtremeRestClient.PATH_IMPRESSIONS, 1).getJSONArray("impressions");
        assertEquals("banner", batch.getJSONObject(0).getString("impression"));
        assertEquals("home", batch.getJSONObject(1).getString("value"));

        // Turning batching off sends the next impression at once, as a second request of one
        // entry.
        pc.setImpressionsBatchingEnabled(false);
        pc.hitImpression("video");
        JSONArray single = await(XtremeRestClient.PATH_IMPRESSIONS, 2).getJSONArray("impressions");
        assertEquals("video", single.getJSONObject(0).getString("impression"));
    }

    @Test
    public void eventShowsTheNotificationTheServerTriggers() throws Exception {
        PushConnector pc = start(builder());
        // The "purchase" event matches message 1001's "show" rule. The notification is posted
        // under id 1001 with the message's title and alert.
        pc.hitEvent("purchase", "9.99");
        JSONObject hit = await(XtremeRestClient.PATH_EVENT, 1);
        assertEquals("custom", hit.getString("type"));
        assertEquals("purchase", hit.getString("title"));
        assertEquals("9.99", hit.getString("value"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the triggered notification appears, since it arrives after the event
        // request.
        until(() -> shadowOf(nm).getNotification(1001) != null);
        Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eventWithAMapTriggersANativeInAppForTheListener() throws Exception {
        List<Message> received = new CopyOnWriteArrayList<>();
        PushConnector pc = start(builder().setNativeInappListener(received::add));
        HashMap<String, String> value = new HashMap<>();
        value.put("sku", "A1");
        // A map value is sent as a JSON object, so "sku" is read from the "value" object in the
        // request.
        pc.hitEvent("viewed", value);
        assertEquals("A1", await(XtremeRestClient.PATH_EVENT, 1).getJSONObject("value").getString("sku"));
        // Message 1002 is native in-app, so it reaches the listener and no notification is posted.
        until(() -> !received.isEmpty());
        assertEquals("1002", received.get(0).id);
        assertEquals("Card", received.get(0).title);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }
}
