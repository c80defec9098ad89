package ie.nordavex.extremepush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ie.nordavex.extremepush.api.model.EventsPushlistWrapper;
import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.stubs.keystore.AndroidKeyStoreProvider;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Starting the SDK with its Builder settings, the permission prompts, the encrypted preferences
 * and the event-bus bridge.
 */
public class SettingsTest extends SdkTest {

    /** A host splash screen the host keeps away from the SDK. */
    public static class SplashActivity extends Activity {
    }

    /** A host object with an @Subscribe method. */
    public static class Subscriber {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onPushList(EventsPushlistWrapper event) {
            events.add(event);
        }
    }

    @Override
    protected JSONObject serverData() throws Exception {
        return new JSONObject().put("messages", new JSONArray().put(new JSONObject()
                .put("id", "11").put("title", "Hello").put("alert", "there").put("show", new JSONArray().put("push"))));
    }

    // Settings are stored at create and read back where they take effect; the SDK object
    // exists from the host's first (not excluded) activity on.
    @Test
    public void startsAtTheFirstHostActivityWithTheBuilderSettings() throws Exception {
        PushConnector.addToExclusionList(SplashActivity.class.getSimpleName());
        builder().setInboxEnabled(true).setNotificationChannelName("Offers").create(app);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        assertNull(PushConnector.mPushConnector);
        assertTrue(server.received().isEmpty());

        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertNotNull(PushConnector.mPushConnector);
        assertEquals("example-app-key", await(XtremeRestClient.PATH_DEVICE_REGISTER, 1).getString("appkey"));
        await(XtremeRestClient.PATH_INBOX_HTML, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Offers", nm.getNotificationChannel("xp_default_channel").getName().toString());
    }

    // The Builder's notification prompt at start, and the prompts a host asks for.
    @Test
    public void requestsThePermissionsTheHostAsksFor() throws Exception {
        PushConnector pc = start(builder().requestNotificationPermission(true));
        Activity act = activity.get();
        assertRequested(act, 22, Manifest.permission.POST_NOTIFICATIONS);
        // Asked once and no rationale due: the user refused for good.
        assertFalse(pc.canRequestNotificationPermission(act));
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(pc.canRequestNotificationPermission(act));

        pc.requestLocationPermissions(act);
        assertRequested(act, 20, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        pc.requestBeaconPermissions(act);
        assertRequested(act, 21, Manifest.permission.BLUETOOTH_SCAN);
    }

    // A rationale first shows the host's explanation, which asks on OK; a granted permission is
    // not asked again.
    @Test
    public void explainsBeforeAskingAndSkipsGrantedPermissions() throws Exception {
        PushConnector pc = start(builder());
        Activity act = activity.get();
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        pc.requestNotificationPermissions(act, "Stay informed", "We send offers");
        assertNull(shadowOf(act).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We send offers", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertRequested(act, 22, Manifest.permission.POST_NOTIFICATIONS);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        pc.requestBeaconPermissions(act);
        assertEquals(22, shadowOf(act).getLastRequestedPermission().requestCode);
    }

    // Encrypted preferences on the keystore stand-in (the host installs it as Android provides its
    // keystore): a plain install's values move into the encrypted store and out of gcmlib_pref,
    // and the store outlives the process.
    @Test
    public void encryptedPreferencesTakeOverAPlainInstallAndOutliveTheProcess() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        app.getSharedPreferences("gcmlib_pref", 0).edit().putString("SHARED_USER_ID", "u0")
                .putStringSet("shared_notification_whitelist", Set.of("a.B")).commit();
        PushConnector.useEncryptedSharedPref(app, true);
        PushConnector pc = start(builder());
        pc.setExternalId(app, "e1");
        assertEquals("e1", pc.getExternalId(app));
        assertEquals("u0", SharedPrefUtils.getSharedUserId(app));
        assertEquals(Set.of("a.B"), SharedPrefUtils.getNotificationWhitelist(app));
        assertFalse(app.getSharedPreferences("gcmlib_pref", 0).contains("SHARED_USER_ID"));
        String deviceId = SharedPrefUtils.getServerDeviceId(app);
        assertFalse(deviceId.isEmpty());

        activity.pause().stop().destroy();
        newProcess();
        PushConnector.useEncryptedSharedPref(app, true);
        builder().create(app);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        Thread.sleep(500);
        idle();
        assertEquals(deviceId, SharedPrefUtils.getServerDeviceId(app));
        assertEquals("e1", PushConnector.mPushConnector.getExternalId(app));
        assertEquals(1, server.requests(XtremeRestClient.PATH_DEVICE_REGISTER).size());
    }

    // A host subscriber receives the SDK's events and the host's own posts until it
    // unregisters.
    @Test
    public void hostSubscribersReceiveBusEvents() throws Exception {
        PushConnector pc = start(builder());
        Subscriber host = new Subscriber();
        PushConnector.registerInEventBus(host);
        pc.getPushlist(app, 0, 10);
        await(XtremeRestClient.PATH_PUSH_LIST, 1);
        assertEquals(1, host.events.size());
        assertEquals("11", ((EventsPushlistWrapper) host.events.get(0)).pushmessageList.get(0).message.id);

        EventsPushlistWrapper own = new EventsPushlistWrapper(new ArrayList<>());
        PushConnector.postInEventBus(own);
        assertEquals(own, host.events.get(1));
        PushConnector.unregisterInEventBus(host);
        PushConnector.postInEventBus(own);
        assertEquals(2, host.events.size());
    }

    private static void assertRequested(Activity act, int code, String... permissions) {
        PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }
}
