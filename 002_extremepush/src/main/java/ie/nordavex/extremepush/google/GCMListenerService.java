/*
 * Receives GCM push payloads, parses the "message" string into a Message and reports it to the
 * shared PushConnector when one exists. It then either broadcasts the message locally or passes it
 * to UrlUtils.checkCarousel, which produces a notification. Stored flags for activity visibility,
 * foreground notifications and immediate processing decide which path runs. The other callbacks
 * only log.
 */
package ie.nordavex.extremepush.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

public class GCMListenerService extends GcmListenerService {

    public static final String ACTION_MESSAGE = "ie.nordavex.extremepush.action_message";
    public static final String ACTION_REGISTER_ON_SERVER = "ie.nordavex.extremepush.register_on_server_please";
    public static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    public static final String EXTRAS_PUSH_CLICKED = "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked";
    public static final String EXTRAS_FROM_NOTIFICATION = "ie.nordavex.extremepush.extras_from_notification";
    public static final String EXTRAS_IMMEDIATE_PROCESSING = "ie.nordavex.extremepush.extras_immediate_processing";

    private static final String TAG = GCMListenerService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores PushConnector state when the service is created, before any message callback
        // runs.
        PushConnector.Builder.restore(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received GCM message");
        // Payloads without a non-empty "message" string are ignored.
        if (!TextUtils.isEmpty(data.getString("message"))) {
            String msg = data.getString("message");
            Message push = ResponseParser.parsePushMessage(msg, new WeakReference<Context>(getApplication()
                .getApplicationContext()), false);
            // A payload that fails to parse stops here, so no inbox check, report or notification
            // happens.
            if (push == null) return;
            // The inbox check and the "present" report are skipped when no PushConnector instance
            // is set.
            if (PushConnector.mPushConnector != null) {
                PushConnector.mPushConnector.checkInboxUpdate();
                PushConnector.mPushConnector.pushOpened("push", push, "present", null);
            }
            // Example: with the activity visible and foreground notifications off, immediate
            // processing on gives a local broadcast, and immediate processing off gives neither a
            // broadcast nor a notification. When the activity is not visible, or foreground
            // notifications are on, the else branch generates a notification.
            if (SharedPrefUtils.getActivityVisible(this) &&
                !SharedPrefUtils.getShowForegroundNotifications(this)) {
                if (SharedPrefUtils.getActivityVisible(this) &&
                    SharedPrefUtils.getImmediatePushProcessing(this)) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Immediate push processing selected");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_MESSAGE)
                        .putExtra(EXTRAS_PUSH_MESSAGE, push)
                        .putExtra(EXTRAS_IMMEDIATE_PROCESSING, true));
                }
            } else {
                UrlUtils.checkCarousel(push, null, getApplicationContext());
                LogEventsUtils.sendLogTextMessage(TAG,
                    "Local broadcast not sent. Notification generated");
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        LogEventsUtils.sendLogTextMessage(TAG, "Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message send error. Id=" +
            msgId + ", error" + error);
    }

}
