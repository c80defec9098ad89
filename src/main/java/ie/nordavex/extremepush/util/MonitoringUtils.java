package ie.nordavex.extremepush.util;

import android.content.Context;

import androidx.annotation.NonNull;

import ie.nordavex.extremepush.config.LocationConfig;
import ie.nordavex.extremepush.network.ConnectionManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records sessions and sends them to the server as statistics. An activity session runs from
 * onResume (startSession) to onPause (stopSession), an app session from foreground
 * (startAppSession) to background (endAppSession). Each closed session is kept in memory under its
 * start time in milliseconds, with the value {"type":"activity"|"app","end":ms,"user_id":id}. At
 * most the store limit of them are kept, the oldest are dropped first.
 * sendAccumulatedSessions sends all kept sessions through ConnectionManager.sendStatistics. The
 * lock allows one send at a time, and the sent sessions are removed only when the server answers
 * with code 200, so a failed send is retried with the next one.
 */
public final class MonitoringUtils {
    private static final String TAG = MonitoringUtils.class.getSimpleName();

    private static final TreeMap<Long, String> sessions = new TreeMap<>();
    private static int storeLimit = LocationConfig.SESSIONS_STORE_LIMIT;
    private static boolean lock = false;
    /**
     * Start times of the open sessions, 0 while none is open.
     */
    private static long appSessionStart = 0;
    private static long activitySessionStart = 0;
    /**
     * The current user, as last read from the preferences, recorded with each session.
     */
    private static String userId = "";

    private MonitoringUtils() {
    }

    public static synchronized void init(int sessionStoreLimit) {
        storeLimit = sessionStoreLimit;
    }

    public static synchronized void startAppSession() {
        if (appSessionStart == 0) {
            appSessionStart = System.currentTimeMillis();
        }
    }

    public static synchronized void endAppSession() {
        appSessionStart = store("app", appSessionStart);
    }

    public static synchronized void startSession(Context context) {
        userId = SharedPrefUtils.getCurrentUser(context);
        if (activitySessionStart == 0) {
            activitySessionStart = System.currentTimeMillis();
        }
    }

    public static synchronized void stopSession(Context context) {
        userId = SharedPrefUtils.getCurrentUser(context);
        activitySessionStart = store("activity", activitySessionStart);
    }

    /**
     * Closes the open sessions for the current user and sends them, makes newUserId the current
     * user, and opens the same sessions again for it.
     */
    public static void switchSessions(WeakReference<Context> contextHolder, String newUserId) {
        Context context = contextHolder == null ? null : contextHolder.get();
        if (context == null) {
            return;
        }
        boolean appOpen;
        boolean activityOpen;
        synchronized (MonitoringUtils.class) {
            userId = SharedPrefUtils.getCurrentUser(context);
            appOpen = appSessionStart != 0;
            activityOpen = activitySessionStart != 0;
            appSessionStart = store("app", appSessionStart);
            activitySessionStart = store("activity", activitySessionStart);
        }
        sendAccumulatedSessions(context);
        SharedPrefUtils.setSharedCurrentUser(context, newUserId);
        synchronized (MonitoringUtils.class) {
            userId = newUserId;
            long now = System.currentTimeMillis();
            if (appOpen) {
                appSessionStart = now;
            }
            if (activityOpen) {
                activitySessionStart = now;
            }
        }
    }

    public static void sendAccumulatedSessions(Context context) {
        final Map<Long, String> sent;
        synchronized (MonitoringUtils.class) {
            if (lock || sessions.isEmpty() || context == null) {
                return;
            }
            lock = true;
            sent = new HashMap<>(sessions);
        }
        try {
            // sendStatistics releases the lock itself when the device is not registered.
            ConnectionManager.getInstance().sendStatistics(context, sent, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Sessions not sent: " + e.getMessage());
                    forceReleaseLock();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    try {
                        // As in UnauthorizedHandler, the "code" of the body decides, not the HTTP
                        // status.
                        if (new JSONObject(response.body().string()).optInt("code") == 200) {
                            removeSent(sent);
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Sessions response not read: " + e.getMessage());
                    } finally {
                        response.close();
                        forceReleaseLock();
                    }
                }
            });
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Sessions not sent: " + e.getMessage());
            forceReleaseLock();
        }
    }

    public static synchronized void forceReleaseLock() {
        lock = false;
    }

    private static synchronized void removeSent(Map<Long, String> sent) {
        for (Map.Entry<Long, String> session : sent.entrySet()) {
            if (session.getValue().equals(sessions.get(session.getKey()))) {
                sessions.remove(session.getKey());
            }
        }
    }

    /**
     * Keeps the session that started at start, unless start is 0, and returns 0, the mark for no
     * open session. A start time already used is moved on by 1 ms so no session is overwritten.
     */
    private static long store(String type, long start) {
        if (start == 0) {
            return 0;
        }
        try {
            JSONObject session = new JSONObject();
            session.put("type", type);
            session.put("end", System.currentTimeMillis());
            session.put("user_id", userId);
            long key = start;
            while (sessions.containsKey(key)) {
                key++;
            }
            sessions.put(key, session.toString());
            while (!sessions.isEmpty() && sessions.size() > storeLimit) {
                sessions.pollFirstEntry();
            }
        } catch (JSONException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Session not stored: " + e.getMessage());
        }
        return 0;
    }
}
