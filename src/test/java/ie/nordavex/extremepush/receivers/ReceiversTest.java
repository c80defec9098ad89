package ie.nordavex.extremepush.receivers;

import static ie.nordavex.extremepush.network.XtremeRestClient.PATH_TAGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * What reaches the SDK through the system: the install referrer, boot, the COMMAND broadcast; the
 * restore in a new process; the debug logs.
 */
public class ReceiversTest extends SdkTest {

    private static final String LOG_ACTION = "ie.nordavex.extremepush.action_event_message";

    // The install referrer and the user agent reach the device record; no ad id without Play
    // services.
    @Test
    public void installReferrerReachesTheDevice() throws Exception {
        builder().setAttributionsEnabled(true).create(app);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news"));
        openHost();
        JSONObject fields = deviceFields("user_agent");
        assertEquals("utm_source=news", fields.getString("referrer"));
        assertFalse(fields.has("device_adid"));
    }

    @Test
    public void withoutAttributionsTheReferrerStaysOnTheDevice() throws Exception {
        builder().create(app);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=news"));
        openHost();
        assertFalse(deviceFields("user_agent").has("referrer"));
    }

    // After process death, boot restarts the SDK from the stored settings (tag batching
    // here, which the new process's Builder no longer sets), but only with location permission.
    @Test
    public void bootRestoresTheSdkFromStoredSettings() throws Exception {
        start(builder().setTagsBatchingEnabled(true));
        activity.pause().stop().destroy();
        newProcess();
        builder().create(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(PushConnector.mPushConnector);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        PushConnector pc = PushConnector.mPushConnector;
        assertNotNull(pc);
        pc.hitTag("a");
        pc.hitTag("b");
        pc.sendTags();
        assertEquals(2, await(PATH_TAGS, 1).getJSONArray("tags").length());
        assertEquals(1, server.devices().size());
    }

    // A device never registered (no activity yet) registers from the saved Builder on restore.
    @Test
    public void restoreRegistersADeviceNotYetRegistered() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        builder().create(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("example-app-key", await(XtremeRestClient.PATH_DEVICE_REGISTER, 1).getString("appkey"));
        assertNotNull(PushConnector.mPushConnector);
    }

    // Debug logs go to logcat and, as broadcasts, to the app.
    @Test
    public void debugLogsGoToLogcatAndToTheApp() throws Exception {
        start(builder().turnOnDebugLogs(true).turnOnDebugLogIntents(true));
        assertTrue(sdkLogged());
        Intent log = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (LOG_ACTION.equals(intent.getAction())) log = intent;
        }
        assertNotNull(log);
        assertEquals(app.getPackageName(), log.getPackage());
        assertTrue(log.getStringExtra(PushConnector.EXTRAS_EVENT_MESSAGE).startsWith("[XPush]-"));
    }

    // The COMMAND broadcast with ENABLE_DEBUG_LOGS turns the logs on from the next start; without
    // the extra it does nothing.
    @Test
    public void commandBroadcastEnablesDebugLogsFromTheNextStart() throws Exception {
        start(builder());
        app.sendBroadcast(new Intent("ie.nordavex.extremepush.COMMAND"));
        restart();
        assertFalse(sdkLogged());

        app.sendBroadcast(new Intent("ie.nordavex.extremepush.COMMAND").putExtra("ENABLE_DEBUG_LOGS", true));
        restart();
        assertTrue(sdkLogged());
    }

    private void restart() throws Exception {
        idle();
        activity.pause().stop().destroy();
        newProcess();
        ShadowLog.clear();
        start(builder());
    }

    private void openHost() throws Exception {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        await(XtremeRestClient.PATH_DEVICE_REGISTER, 1);
    }

    private static boolean sdkLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("[XPush]-")) return true;
        }
        return false;
    }

    private JSONObject deviceFields(String key) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            JSONObject fields = server.devices().get(0).getJSONObject("fields");
            if (fields.has(key)) return fields;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + key + " in " + server.devices());
    }
}
