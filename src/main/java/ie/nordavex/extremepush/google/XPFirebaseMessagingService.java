/*
 * Receives FCM events and turns push payloads into app actions. New tokens are stored and, once
 * the server has assigned a device id, sent on through a device update. Each incoming message
 * first restores the PushConnector settings and then takes one of two paths: an encrypted payload
 * in the "encryption" field is decrypted with the stored RSA private key, either directly or
 * through an RSA-wrapped AES secret, and otherwise the plain "message" field is used. Both paths
 * lead to processMessage, which parses the payload, drops repeats of recent ids, sends delivery
 * receipts, notifies PushConnector, and then shows a notification or broadcasts to the visible
 * app.
 */
package ie.nordavex.extremepush.google;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FCM Receiver service
 */
public class XPFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action of the broadcast sent by processMessage for immediate foreground handling; the
     * broadcast is restricted to this app's package.
     */
    public static final String ACTION_MESSAGE = "ie.nordavex.extremepush.action_message";
    public static final String ACTION_REGISTER_ON_SERVER = "ie.nordavex.extremepush.register_on_server_please";
    public static final String EXTRAS_PUSH_MESSAGE      = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    public static final String EXTRAS_PUSH_CLICKED      = "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked";
    public static final String EXTRAS_FROM_NOTIFICATION = "ie.nordavex.extremepush.extras_from_notification";
    public static final String EXTRAS_IMMEDIATE_PROCESSING = "ie.nordavex.extremepush.extras_immediate_processing";
    private static final String TAG = XPFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String registrationId) {
        handleNewToken(this, registrationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleMessageReceived(this, remoteMessage);
    }

    /**
     * Handle new token event.
     * @param context current context
     * @param newToken assigned from the server
     */
    static public void handleNewToken(Context context, String newToken){

        // The token is stored even when the device has no server id yet; the device update is only
        // sent once that id is non-empty.
        SharedPrefUtils.setRegistrationId(newToken, context);

        if (!SharedPrefUtils.getServerDeviceId(context).equals("")) {
            ConnectionManager.getInstance().updateDevice(context);
        }
    }

    /**
     * Message received event
     * @param context current context
     * @param remoteMessage received message
     */
    @SuppressWarnings("WeakerAccess")
    public static void handleMessageReceived(Context context, RemoteMessage remoteMessage) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received FCM message");

        // Restores the stored connector settings before any message work, so the later calls see
        // that configuration.
        PushConnector.Builder.restore(context);

        // A missing or non-JSON "encryption" value throws, and the exception is swallowed, leaving
        // jo null; that sends the message down the plain path below.
        JSONObject jo = null;
        try{
            jo = new JSONObject(remoteMessage.getData().get("encryption"));
        } catch (Exception ignored) {

        }
        // Decrypt the message if encrypted messages are enabled and an encrypted payload is present
        if (jo != null && SharedPrefUtils.getEncryptedMessagesEnabled(context) && jo.has("data")) {

            try {

                // Only "rsa" and "rsa+aes" are handled; any other type falls through with nothing
                // processed and nothing logged.
                String encryptionType = jo.getString("type");
                if (TextUtils.equals(encryptionType, "rsa")) {

                    // The whole data string is RSA-decrypted into JSON whose "message" field holds
                    // the push payload.
                    JSONObject messageJSON = new JSONObject(SecurePushCredentials.decryptRSA(jo.getString("data"),
                            SharedPrefUtils.getPushRSAPrivate(context)));
                    String message = messageJSON.getString("message");

                    // An empty message string is dropped rather than parsed.
                    if (!TextUtils.equals(message, "")) {
                        processMessage(context, message);
                    }

                } else if (TextUtils.equals(encryptionType, "rsa+aes")) {

                    // The AES key arrives RSA-encrypted in "aes"; it is decrypted first and then
                    // used to decrypt "data".
                    String aesSecret = SecurePushCredentials.decryptRSA(jo.getString("aes"),
                            SharedPrefUtils.getPushRSAPrivate(context));
                    String messageDecrypt = SecurePushCredentials.decryptAES(jo.getString("data"), aesSecret);
                    JSONObject messageJSON = new JSONObject(messageDecrypt);
                    String message = messageJSON.getString("message");

                    if (!TextUtils.equals(message, "")) {
                        processMessage(context, message);
                    }
                }
            } catch (Exception ex) {
                // A decryption or JSON failure is only logged; the message is dropped, and the
                // plain "message" field is not tried instead.
                LogEventsUtils.sendLogTextMessage(TAG, "Could not decrpyt message : " + ex.getMessage());
            }
        } else {
            // Otherwise process the unencrypted message, if there is one
            if (!TextUtils.isEmpty(remoteMessage.getData().get("message"))) {

                String message = remoteMessage.getData().get("message");
                processMessage(context, message);
            }
        }
    }

    /**
     * Process received push message and call PushConnector.pushOpened, delivered event if needed etc...
     * @param context current context
     * @param message payload
     */
    private static void processMessage(Context context, String message) {
        try {
            LogEventsUtils.sendLogTextMessage(TAG, message);

            // The application context is passed through a weak reference; a null result ends
            // processing without a log.
            Message pushMessage = ResponseParser.parsePushMessage(message, new WeakReference<>(context.getApplicationContext()), false);

            if (pushMessage == null) {
                return;
            }

            //Check for duplicated one
            if (pushMessage.id != null && (pushMessage.id.equals(SharedPrefUtils.getLastNotificationPushId(context)) || pushMessage.id.equals(SharedPrefUtils.getLastPushId(context)))) {
                // Reached when the id matches either the last notified id or the last push id; a
                // message with a null id skips this check entirely.
                LogEventsUtils.sendLogTextMessage(TAG, "Duplicate push notification blocked: " + pushMessage.id);
                return;
            }

            // Receipt errors are caught separately, so a failed delivery report does not stop the
            // connector update or the notification below.
            try {
                // Send a delivery receipt only if requested by the message and enabled in settings
                if (pushMessage.data.containsKey("delivery-receipt") && TextUtils.equals(pushMessage.data.get("delivery-receipt"), "1")
                        && SharedPrefUtils.getPushDeliveryReceipts(context)) {

                    // A non-empty custom endpoint takes precedence and also receives the campaign
                    // id; otherwise the standard delivered action is sent with null.
                    if (!TextUtils.equals(SharedPrefUtils.getPushDeliveryReceiptsCustomEndpoint(context), "")) {
                        ConnectionManager.getInstance().actionDeliveredCustomEndpoint(context, pushMessage.id, pushMessage.campaignId);
                    } else {
                        ConnectionManager.getInstance().actionDelivered(context, pushMessage.id, null);
                    }
                }
            }
            catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
            }

            // When the connector is not set up, the inbox refresh and the "present" open event are
            // both skipped, but notification handling still runs.
            if (PushConnector.mPushConnector != null) {
                PushConnector.mPushConnector.checkInboxUpdate();
                PushConnector.mPushConnector.pushOpened("push", pushMessage, "present", null);
            }
            //App in background or foreground notifications enabled: show notification
            if (!SharedPrefUtils.getActivityVisible(context) || SharedPrefUtils.getShowForegroundNotifications(context)) {
                // Recording the id here lets a later redelivery of the same message be blocked by
                // the duplicate check above.
                SharedPrefUtils.setLastNotificationPushId(context, pushMessage.id);
                UrlUtils.checkCarousel(pushMessage, null, context.getApplicationContext());
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast not sent. Notification generated");
            } else if (SharedPrefUtils.getActivityVisible(context) && SharedPrefUtils.getImmediatePushProcessing(context)) {
                //App is in foreground but immediate message processing is enabled
                LogEventsUtils.sendLogTextMessage(TAG, "Immediate push processing selected");

                // This branch runs only when the activity is visible and foreground notifications
                // are off; if immediate processing is also off, nothing is shown or sent.
                context.sendBroadcast(new Intent(ACTION_MESSAGE)
                        .putExtra(EXTRAS_PUSH_MESSAGE, pushMessage.toString())
                        .putExtra(EXTRAS_IMMEDIATE_PROCESSING, true)
                        .setPackage(context.getPackageName()));
            }
        } catch (Exception e) {
            // Any parsing or dispatch failure is logged as an error and the message is dropped.
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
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
    public void onSendError(String msgId, Exception exception) {
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message send error. Id=" + msgId
                + ", error=" + exception.getMessage());
    }
    
    /**
     * Check if notification has duplicated id
     * @param context current context
     * @param id notification id to be searched AND appended
     * @return {@code true} if its a duplicated one
     */
    @SuppressWarnings("unused")
    public static Boolean checkIfDuplicatedPush(Context context, String id) {
        // Keeps a rolling list of the latest 20 ids in shared preferences; an unseen id is
        // appended and saved, so one call both tests and records it.
        try {

            JSONArray recentNotifications = SharedPrefUtils.getLatestNotifications(context);

            boolean seen = false;
            for (int i = 0; i < recentNotifications.length(); i++) {
                // The loop continues after a match; only the final value of the flag is used.
                seen = seen || id.equals(recentNotifications.optString(i));
            }
            if (seen) {
                return true;

            } else {
                recentNotifications.put(id);

                // Example: with 20 ids stored, appending a 21st makes the length 21, so the oldest
                // entry at index 0 is dropped, leaving 20.
                if (recentNotifications.length() > 20) {
                    // JSONArray.remove exists only from API 19, so older levels copy the last 20
                    // entries into a new array instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        while (recentNotifications.length() > 20) {
                            recentNotifications.remove(0);
                        }
                    } else {
                        JSONArray tempArray = new JSONArray();
                        for (int i = recentNotifications.length() - 20; i < recentNotifications.length(); i++) {
                            tempArray.put(recentNotifications.get(i));
                        }

                        recentNotifications = tempArray;
                    }
                }
                SharedPrefUtils.setLatestNotifications(recentNotifications, context);
            }

        }
        catch (Exception ignored) {

        }
        // Any exception, such as a failed read or write of the stored list, is swallowed and
        // reported as not a duplicate.
        return false;
    }
}
