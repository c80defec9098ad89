package ie.nordavex.extremepush.google;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.Map;
import java.util.UUID;

/**
 * Sends an event to the server as an FCM upstream message, addressed to the sender id. The outcome
 * is reported to XPFirebaseMessagingService.onMessageSent / onSendError.
 */
public class FCMSender {

    private static final String TAG = FCMSender.class.getSimpleName();

    public void sendUpstream(Context context, Map<String, String> data) {
        try {
            String messageId = UUID.randomUUID().toString();
            FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(SharedPrefUtils.getSenderId(context) + "@fcm.googleapis.com")
                    .setMessageId(messageId)
                    .setData(data)
                    .build());
            LogEventsUtils.sendLogTextMessage(TAG, "Upstream message queued. Id=" + messageId + " " + data);
        } catch (Exception e) {
            // Without a FirebaseApp, getInstance throws and the event is dropped.
            LogEventsUtils.sendLogErrorMessage(TAG, "Upstream message not sent: " + data, e);
        }
    }
}
