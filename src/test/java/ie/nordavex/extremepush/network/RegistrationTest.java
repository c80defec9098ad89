/*
 * Tests registration against the test server, reading the requests it received and the device ids
 * it issued. Tasks raised before registration are held and sent with the device id once
 * registration succeeds. RegisterOnServerHandler decides whether to retry and UnauthorizedHandler
 * decides which failures reach the wrapped handler. ConnectionConfig and SharedPrefUtils values
 * are set directly to reach each case, and the main looper is advanced so that scheduled retries
 * run.
 */
package ie.nordavex.extremepush.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Rules of registration: tasks wait until the device is registered, a failed registration is
 * retried (not after a 401, not past the retry count), a 901 unregisters the device so the next
 * start registers it again, and UnauthorizedHandler's routing of answer codes.
 */
public class RegistrationTest extends SdkTest {

    /**
     * A copy-on-write list, since the handler adds codes from network callbacks while the test
     * thread polls its size.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final XPResponseHandler recorder = new XPResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String responseString) {
            codes.add(statusCode);
        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable throwable) {
            codes.add(statusCode);
        }
    };

    @Test
    public void registrationFailedWhileOfflineIsRetriedAndHeldTasksThenGoOut() throws Exception {
        // The port is kept so the server can be restarted on the same URL after the offline start.
        int port = URI.create(server.url()).getPort();
        server.stop();
        builder().create(app);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The event is raised while registration cannot succeed, so it is held.
        PushConnector.mPushConnector.hitEvent("opened");
        Thread.sleep(1000);

        server.start(port);
        // Advancing the main looper by the connection timeout lets the scheduled registration
        // retry run now that the server is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConnectionConfig.SERVER_CONNECTION_TIMEOUT));
        await(XtremeRestClient.PATH_DEVICE_REGISTER, 1);
        JSONObject event = await(XtremeRestClient.PATH_EVENT, 1);
        assertEquals("opened", event.getString("title"));
        // The held event goes out only after registration, carrying the device id the server
        // issued.
        assertEquals(server.devices().get(0).getString("id"), event.getString("id"));
    }

    @Test
    public void registrationIsNotRetriedAfterA401NorPastTheRetryCount() throws Exception {
        start(builder());
        // One retry allowed. A 401 is not retried, so only the registration sent at start reaches
        // the server.
        ConnectionConfig.SERVER_CONNECTION_RETRIES = 1;
        RegisterOnServerHandler handler = new RegisterOnServerHandler(app);
        handler.onFailure(401, "{\"code\":401}", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        Thread.sleep(300);
        assertEquals(1, server.requests(XtremeRestClient.PATH_DEVICE_REGISTER).size());

        // Two transport failures with one retry allowed: one more registration, two in all, and no
        // third.
        handler.onFailure(-1, null, null);
        handler.onFailure(-1, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        await(XtremeRestClient.PATH_DEVICE_REGISTER, 2);
        Thread.sleep(300);
        assertEquals(2, server.requests(XtremeRestClient.PATH_DEVICE_REGISTER).size());
    }

    @Test
    public void a901UnregistersHoldsTasksAndTheNextStartRegistersAgain() throws Exception {
        PushConnector pc = start(builder());
        await(XtremeRestClient.PATH_DEVICE_UPDATE, 1);
        // Swaps in a device id the server does not know, so the next event is answered with 901.
        SharedPrefUtils.setServerDeviceId(app, "dev-forgotten");
        pc.hitEvent("first");
        await(XtremeRestClient.PATH_EVENT, 1);
        // The 901 clears the stored device id and marks the device unregistered.
        until(() -> SharedPrefUtils.getServerDeviceId(app).isEmpty());
        assertFalse(ConnectionManager.getInstance().getRegistered());
        pc.hitEvent("second");
        Thread.sleep(300);
        // An event raised while unregistered is held, so the server still has only the first.
        assertEquals(1, server.requests(XtremeRestClient.PATH_EVENT).size());

        PushConnector.reConfigurePushConnector(app);
        // Restarting the connector registers a second device and releases the held event with that
        // device's new id.
        await(XtremeRestClient.PATH_DEVICE_REGISTER, 2);
        JSONObject event = await(XtremeRestClient.PATH_EVENT, 2);
        assertEquals("second", event.getString("title"));
        assertEquals(server.devices().get(1).getString("id"), event.getString("id"));
    }

    @Test
    public void onlyTransportAuthAndGcmFailuresReachTheWrappedHandler() throws Exception {
        start(builder());
        // A working call passes its 200 through to the recorder.
        XtremeRestClient.hitDeviceConfig(app, new UnauthorizedHandler(app, recorder));
        until(() -> codes.size() == 1);

        UnauthorizedHandler handler = new UnauthorizedHandler(app, recorder);
        // Of -1, -2, the GCM code, 401, 500 and 901, only -1, the GCM code and 401 reach the
        // recorder.
        for (int code : new int[]{-1, -2, ResponseParser.GCMErrorCode, 401, 500, 901}) {
            handler.onFailure(code, "{\"code\":" + code + "}", null);
        }
        // The 901 in the loop also clears the device id and the registered flag.
        assertEquals("", SharedPrefUtils.getServerDeviceId(app));
        assertFalse(ConnectionManager.getInstance().getRegistered());

        server.stop();
        // With the server down, the real transport failure arrives as -1, making five codes in
        // all.
        XtremeRestClient.hitDeviceConfig(app, new UnauthorizedHandler(app, recorder));
        until(() -> codes.size() == 5);
        assertEquals(Arrays.asList(200, -1, ResponseParser.GCMErrorCode, 401, -1), codes);
    }
}
