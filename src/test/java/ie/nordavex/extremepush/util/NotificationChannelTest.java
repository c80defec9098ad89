/*
 * Checks how the SDK sets up notification channels and which channel a received push is posted on.
 * Each test starts the SDK with a builder setting, then reads the NotificationManager through
 * Robolectric's shadow. channelOf needs start to have run first.
 */
package ie.nordavex.extremepush.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Notification channels and appearance, and the rule that picks a push's channel.
 */
public class NotificationChannelTest extends SdkTest {

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The id is also the notification id read back with Integer.parseInt, so it must be numeric
     * and unique within a test; extra is raw JSON that goes inside the object and starts with a
     * comma, e.g. "63" with ",\"priority\":\"1\"" builds
     * {"xpush":1,"id":"63","alert":"hi","priority":"1"}.
     */
    private String channelOf(String id, String extra) {
        receive("message", "{\"xpush\":1,\"id\":\"" + id + "\",\"alert\":\"hi\"" + extra + "}");
        return shadowOf(nm()).getNotification(Integer.parseInt(id)).getChannelId();
    }

    @Test
    public void postsOnTheNamedChannelWithoutDotsAndWithTheAppIcon() throws Exception {
        start(builder().setNotificationChannelName("News").setNotificationBadge(false).setIcon("xpush_no_image"));

        NotificationChannel channel = nm().getNotificationChannel("xp_nd_channel");
        assertEquals("News_nd", channel.getName());
        assertFalse(channel.canShowBadge());
        assertEquals("priority_News_nd", nm().getNotificationChannel("xp_nd_priority_channel").getName());
        // With a named channel set, the SDK's default channel is not created.
        assertNull(nm().getNotificationChannel("xp_default_channel"));

        assertEquals("xp_nd_channel", channelOf("61", ""));
        Notification n = shadowOf(nm()).getNotification(61);
        assertEquals(R.drawable.xpush_no_image, n.getSmallIcon().getResId());
    }

    @Test
    public void picksTheSoundChannelOrThePriorityChannel() throws Exception {
        start(builder());
        // Besides "chime", this creates a "chimepriority" channel whose sound is the app's raw
        // "chime" resource.
        PushConnector.createNotificationChannel(app, "Chime", "chime");
        assertEquals("android.resource://" + app.getPackageName() + "/raw/chime",
                nm().getNotificationChannel("chimepriority").getSound().toString());

        // No sound or priority gives the default channel; priority "1" gives the priority channel
        // unless the sound file matches a created channel, whose priority twin is then used;
        // priority "high" counts as no priority.
        assertEquals("xp_default_channel", channelOf("62", ""));
        assertEquals("xp_priority_channel", channelOf("63", ",\"priority\":\"1\",\"sound\":\"other.mp3\""));
        assertEquals("chime", channelOf("64", ",\"sound\":\"chime.mp3\""));
        assertEquals("chimepriority", channelOf("65", ",\"sound\":\"chime.mp3\",\"priority\":\"1\""));
        assertEquals("xp_default_channel", channelOf("68", ",\"priority\":\"high\""));
    }

    @Test
    public void usesTheHostsOwnChannels() throws Exception {
        start(builder().setUsingOwnNotificationChannel(
                new NotificationChannel("own", "Own", NotificationManager.IMPORTANCE_DEFAULT),
                new NotificationChannel("own_high", "Own high", NotificationManager.IMPORTANCE_HIGH)));

        assertEquals("Own high", nm().getNotificationChannel("own_high").getName());
        assertNull(nm().getNotificationChannel("xp_default_channel"));
        assertEquals("own", channelOf("66", ""));
        // Priority "2" picks the second of the host's two channels.
        assertEquals("own_high", channelOf("67", ",\"priority\":\"2\""));
    }
}
