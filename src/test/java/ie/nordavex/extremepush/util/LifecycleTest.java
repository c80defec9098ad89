package ie.nordavex.extremepush.util;

import static ie.nordavex.extremepush.network.XtremeRestClient.PATH_DEVICE_STATISTICS;
import static ie.nordavex.extremepush.network.XtremeRestClient.PATH_EVENT;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.testing.SdkTest;

/**
 * The app lifecycle as the SDK follows it: session_start events, and the sessions recorded by
 * MonitoringUtils and sent as statistics.
 */
public class LifecycleTest extends SdkTest {

    // A session_start per app start; the activity session goes out when the app goes to the
    // background, the app session (closed after that send) when it comes back.
    @Test
    public void sessionStartAndSessionsSentWhenTheAppLeaves() throws Exception {
        start(builder().setEnableStartSession(true));
        assertEquals("session_start", await(PATH_EVENT, 1).getString("type"));

        activity.pause().stop();
        List<JSONObject> sent = sessions(await(PATH_DEVICE_STATISTICS, 1));
        assertEquals(1, sent.size());
        assertEquals("activity", sent.get(0).getString("type"));

        activity.restart().resume();
        sent = sessions(await(PATH_DEVICE_STATISTICS, 2));
        assertEquals("app", sent.get(0).getString("type"));
        assertEquals(1, server.requests(PATH_EVENT).size());
    }

    @Test
    public void foregroundSessionsStartOnEveryReturn() throws Exception {
        start(builder().setEnableStartForegroundSession(true));
        await(PATH_EVENT, 1);
        activity.pause().stop();
        activity.restart().resume();
        assertEquals("session_start", await(PATH_EVENT, 2).getString("type"));
    }

    // The store keeps at most its limit of sessions until they are sent.
    @Test
    public void theStoreKeepsSessionsUpToItsLimit() throws Exception {
        start(builder().setSessionsStoreLimit(2));
        activity.pause().resume().pause().resume().pause().stop();
        assertEquals(2, sessions(await(PATH_DEVICE_STATISTICS, 1)).size());
    }

    // Sessions the server did not take are kept and go with the next send; one send runs at a time.
    @Test
    public void unsentSessionsAreKeptAndOneSendRunsAtATime() throws Exception {
        start(builder());
        String id = SharedPrefUtils.getServerDeviceId(app);
        activity.pause();
        SharedPrefUtils.setServerDeviceId(app, "dev-unknown"); // the server answers 901
        MonitoringUtils.sendAccumulatedSessions(app);
        await(PATH_DEVICE_STATISTICS, 1);

        SharedPrefUtils.setServerDeviceId(app, id);
        MonitoringUtils.sendAccumulatedSessions(app);
        MonitoringUtils.sendAccumulatedSessions(app);
        assertEquals(1, sessions(await(PATH_DEVICE_STATISTICS, 2)).size());
        Thread.sleep(300);
        assertEquals(2, server.requests(PATH_DEVICE_STATISTICS).size());
        assertEquals(1, server.device(id).getJSONObject("sessions").length());
    }

    // A new user closes and sends the open sessions of the previous one; the first user just
    // takes over the running sessions.
    @Test
    public void switchingUsersSendsThePreviousUsersSessions() throws Exception {
        PushConnector pc = start(builder());
        pc.setUser("u1");
        pc.setUser("u2");
        List<JSONObject> sent = sessions(await(PATH_DEVICE_STATISTICS, 1));
        TreeSet<String> types = new TreeSet<>();
        for (JSONObject session : sent) {
            assertEquals("u1", session.getString("user_id"));
            types.add(session.getString("type"));
        }
        assertEquals("[activity, app]", types.toString());

        activity.pause().stop();
        assertEquals("u2", sessions(await(PATH_DEVICE_STATISTICS, 2)).get(0).getString("user_id"));
    }

    private static List<JSONObject> sessions(JSONObject statistics) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject sessions = statistics.getJSONObject("sessions");
        for (Iterator<String> keys = sessions.keys(); keys.hasNext(); ) {
            out.add(new JSONObject(sessions.getString(keys.next())));
        }
        return out;
    }
}
