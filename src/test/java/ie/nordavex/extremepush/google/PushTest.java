/*
 * Tests how pushes arrive and are shown, using the SdkTest harness with its test server, start,
 * receive, until, await and idle helpers. Each test builds a connector, feeds push JSON through
 * receive, and then reads the posted notifications from the NotificationManager shadow, the
 * PendingIntents they carry, or the order of listener callbacks kept in calls. Images come from a
 * local HTTP server that each test starts and stopImages stops. Carousel slides are driven through
 * OnclickPushActivity, and native in-app messages are fetched by an in-app poll.
 */
package ie.nordavex.extremepush.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.ImageHandlerJobService;

/**
 * Receiving a push and showing it, native in-app content, and the rules they rest on.
 */
public class PushTest extends SdkTest {
    /**
     * Listener callbacks in the order they fire: "push <id>" from the push listener and "<type>
     * <id>" from the message response listener, so a test can assert both which callbacks came and
     * their order.
     */
    private final List<String> calls = new ArrayList<>();
    private HttpServer images;
    private String image;

    /**
     * A builder with both recording listeners set; tests that pass plain builder() leave calls
     * empty.
     */
    private PushConnector.Builder listening() {
        return builder()
                .setPushListener(m -> calls.add("push " + m.id))
                .setMessageResponseListener((m, p, ui) -> calls.add(p.get("type") + " " + m.id));
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Rebuilds the Message from the JSON string the SDK stored as an extra on the intent saved
     * inside the PendingIntent, so a test can check which push and deeplink a tap would open.
     */
    private Message messageOf(PendingIntent pi) {
        return new Message(shadowOf(pi).getSavedIntent().getStringExtra(XPFirebaseMessagingService.EXTRAS_PUSH_MESSAGE));
    }

    /**
     * Wraps push JSON under the "message" data key, the same key receive uses, for the static
     * isXpushMessage check.
     */
    private static RemoteMessage remote(String message) {
        return new RemoteMessage.Builder("host@fcm.googleapis.com").addData("message", message).build();
    }

    /** Serves a small PNG, as the image host of a push would. */
    private void serveImage() throws Exception {
        // Encodes an all-black 8x8 RGB image to PNG bytes once; the handler answers every path
        // with those bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port, which is read back below to build the image URL.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        image = "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png";
    }

    @After
    public void stopImages() {
        // Runs after every test, but only the tests that called serveImage have a server to stop.
        if (images != null) images.stop(0);
    }

    @Test
    public void showsAPushWithItsButtonsAndThenItsImages() throws Exception {
        serveImage();
        start(listening());
        // Priority "1", an icon and a picture from the local server, and two buttons; only the
        // first button has a url and a mode.
        receive("message", "{\"xpush\":1,\"id\":\"1234567890\",\"title\":\"Sale\",\"alert\":\"Half off\",\"priority\":\"1\","
                + "\"icon\":\"" + image + "\",\"picture\":\"" + image + "\",\"actions\":[{\"id\":\"b1\",\"title\":\"Buy\","
                + "\"url\":\"http://shop/b\",\"mode\":\"background\"},{\"id\":\"b2\",\"title\":\"Later\"}]}");

        // The notification for push id "1234567890" is expected under id 234567890, while the
        // short ids in the other tests (12, 22, 77) keep their value.
        Notification n = shadowOf(nm()).getNotification(234567890);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half off", n.extras.getString(Notification.EXTRA_TEXT));
        // Priority "1" is expected to pick the priority channel, set priority 1 and keep the
        // default sound bit.
        assertEquals("xp_priority_channel", n.getChannelId());
        assertEquals(1, n.priority);
        assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
        assertEquals("Buy", n.actions[0].title);
        assertEquals("Later", n.actions[1].title);
        assertEquals(OnclickPushActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1234567890", messageOf(n.contentIntent).id);
        // Each button's intent carries its button id, so a tap on "Buy" reports "b1".
        assertEquals("b1", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(XPFirebaseMessagingService.EXTRAS_PUSH_CLICKED));
        // The push listener fires before the "present" response while the activity is in front.
        assertEquals(Arrays.asList("push 1234567890", "present 1234567890"), calls);

        // The picture and the large icon come with the image job the system runs.
        JobInfo job = null;
        // Takes the last pending job that targets ImageHandlerJobService; job stays null and the
        // next line throws if none was scheduled.
        for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (j.getService().getClassName().equals(ImageHandlerJobService.class.getName())) job = j;
        }
        // Runs the image job by hand on a freshly created service, passing the pending job's id.
        Robolectric.buildService(ImageHandlerJobService.class).create().get().onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
        // The images download off the test thread, so this polls until the reposted notification
        // carries the big picture; the large icon is checked after that.
        until(() -> shadowOf(nm()).getNotification(234567890).extras.get(NotificationCompat.EXTRA_PICTURE) != null);
        assertNotNull(shadowOf(nm()).getNotification(234567890).getLargeIcon());
    }

    @Test
    public void showsACarouselAndMovesThroughItsSlides() throws Exception {
        serveImage();
        start(builder());
        receive("message", "{\"xpush\":1,\"id\":\"77\",\"title\":\"Pick\",\"alert\":\"one\",\"carouselImages\":[{\"image\":\""
                + image + "\",\"deeplink\":\"app://one\"},{\"image\":\"" + image + "\",\"deeplink\":\"app://two\"}]}");
        // The carousel notification does not appear right after receive, so the test polls for it.
        until(() -> shadowOf(nm()).getNotification(77) != null);
        Notification n = shadowOf(nm()).getNotification(77);
        assertNotNull(n.bigContentView);
        // The content intent starts out on the first slide's deeplink.
        assertEquals("app://one", messageOf(n.contentIntent).deeplink);

        // Right then left: each arrow reposts notification 77 with a content intent for the new
        // slide, two then back to one.
        slide(n, R.id.carouselRight);
        assertEquals("app://two", messageOf(shadowOf(nm()).getNotification(77).contentIntent).deeplink);
        slide(shadowOf(nm()).getNotification(77), R.id.carouselLeft);
        assertEquals("app://one", messageOf(shadowOf(nm()).getNotification(77).contentIntent).deeplink);
    }

    /** The user taps a carousel arrow: its PendingIntent starts OnclickPushActivity. */
    private void slide(Notification n, int arrow) {
        // Inflates the expanded layout and clicks the arrow view, which fires the PendingIntent
        // set on it.
        n.bigContentView.apply(app, null).findViewById(arrow).performClick();
        // Runs the activity the click started, with that intent, so it can move the carousel.
        Robolectric.buildActivity(OnclickPushActivity.class, shadowOf(app).getNextStartedActivity()).create();
    }

    @Test
    public void dropsDuplicatesAndShowsNothingForSilentOrForeignPushes() throws Exception {
        start(listening());
        // Five pushes: "11" is silent (no alert), "12" is sent twice, "13" lacks xpush, and "abc"
        // is not a number.
        receive("message", "{\"xpush\":1,\"id\":\"11\"}");
        receive("message", "{\"xpush\":1,\"id\":\"12\",\"alert\":\"once\"}");
        receive("message", "{\"xpush\":1,\"id\":\"12\",\"alert\":\"once\"}");
        receive("message", "{\"id\":\"13\",\"alert\":\"not ours\"}");
        receive("message", "{\"xpush\":1,\"id\":\"abc\",\"alert\":\"bad id\"}");

        // Only the first "12" shows: the silent push, the duplicate, the foreign push and the
        // non-numeric id post nothing.
        assertEquals(1, shadowOf(nm()).size());
        assertNotNull(shadowOf(nm()).getNotification(12));
        assertFalse(PushConnector.isXpushMessage(app, remote("{\"id\":\"13\"}")));
        assertTrue(PushConnector.isXpushMessage(app, remote("{\"xpush\":1,\"id\":\"13\"}")));
        // The listeners still see the silent "11" and the non-numeric "abc", see "12" only once,
        // and never see the push without xpush.
        assertEquals(Arrays.asList("push 11", "present 11", "push 12", "present 12", "push abc", "present abc"), calls);
        // an id that is only part of a recent one is new
        assertFalse(XPFirebaseMessagingService.checkIfDuplicatedPush(app, "123"));
        // "23" is new although it is part of "123"; checking it records it, so the second check of
        // the same id is a duplicate.
        assertFalse(XPFirebaseMessagingService.checkIfDuplicatedPush(app, "23"));
        assertTrue(XPFirebaseMessagingService.checkIfDuplicatedPush(app, "23"));
    }

    @Test
    public void presentsOnlyWhileVisibleAndShowsInForegroundOnlyIfAllowed() throws Exception {
        // Foreground notifications are turned off, so a push that comes while the activity is
        // resumed posts nothing but is still presented.
        start(listening().setShowForegroundNotifications(false));
        receive("message", "{\"xpush\":1,\"id\":\"21\",\"alert\":\"in front\"}");
        assertNull(shadowOf(nm()).getNotification(21));

        // Once the activity is stopped the push is shown as a notification, and no "present 22"
        // follows, since presenting happens only while the app is visible.
        activity.pause().stop();
        receive("message", "{\"xpush\":1,\"id\":\"22\",\"alert\":\"behind\"}");
        assertNotNull(shadowOf(nm()).getNotification(22));
        assertEquals(Arrays.asList("push 21", "present 21", "push 22"), calls);
    }

    @Test
    public void playsTheSoundThePushNames() throws Exception {
        start(builder());
        // "silent" clears the default sound and sets no sound URI.
        receive("message", "{\"xpush\":1,\"id\":\"31\",\"alert\":\"a\",\"sound\":\"silent\"}");
        receive("message", "{\"xpush\":1,\"id\":\"32\",\"alert\":\"b\",\"sound\":\"chime.mp3\"}");

        Notification silent = shadowOf(nm()).getNotification(31);
        assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);
        assertNull(silent.sound);
        Notification chime = shadowOf(nm()).getNotification(32);
        // A named sound becomes a raw resource URI with the extension dropped, "chime.mp3" giving
        // /raw/chime, and the default sound bit is cleared.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/chime", chime.sound.toString());
        assertEquals(0, chime.defaults & Notification.DEFAULT_SOUND);
        receive("message", "{\"xpush\":1,\"id\":\"33\",\"alert\":\"c\",\"sound\":\"chime\"}");
        // A name without an extension yields the same URI.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/chime", shadowOf(nm()).getNotification(33).sound.toString());
    }

    @Test
    public void handsNativeInAppMessagesToTheListener() throws Exception {
        // The poll's answer holds one message flagged inapp_native and shown as "inapp".
        server.data().put("messages", new JSONArray().put(new JSONObject()
                .put("id", "42").put("title", "Inline").put("inapp_native", "1").put("show", new JSONArray().put("inapp"))));
        List<Message> got = new ArrayList<>();
        PushConnector pc = start(builder().setNativeInappListener(got::add));
        // Polling needs a running activity; the test waits until the server has seen one poll.
        pc.startInappPoll(activity.get());
        await(XtremeRestClient.PATH_INAPP_POLL, 1);
        assertEquals("42", got.get(0).id);
        assertEquals("Inline", got.get(0).title);
        // A native in-app message goes only to its listener and posts no notification.
        assertEquals(0, shadowOf(nm()).size());
    }

}
