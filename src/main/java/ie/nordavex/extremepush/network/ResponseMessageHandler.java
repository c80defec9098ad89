/*
 * Parses a message-fetch response and routes each message one of three ways. Native in-app
 * messages go to the connector. In-app messages with no text or title are queued as unhandled and
 * broadcast within the app's own package. All others are recorded as opened and then either
 * broadcast for immediate processing or turned into a notification. Failures use the inherited
 * logging.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.ResponseMessage;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

final class ResponseMessageHandler extends LogResponseHandler {

    private static final String TAG = ResponseMessageHandler.class.getSimpleName();

    private WeakReference<Context> contextHolder;

    public ResponseMessageHandler(Context context, String tag, String errorMessage) {
        super(tag, errorMessage);
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received message:" + responseString);

        // Parsing is given the weak reference itself; a null result means there is nothing to
        // route.
        ResponseMessage response = ResponseParser.parseResponseMessage(responseString, contextHolder);
        if (response == null) return;
        Context context = contextHolder.get();
        if (context == null) return;
        for (Message message : response.getMessages()) {
            // The flag is compared as the string "1"; a message without the key falls through to
            // the other branches.
            if (message.data.containsKey("inapp_native")
                    && message.data.get("inapp_native").equals("1")) {
                PushConnector.mPushConnector.nativeInappReceived(message);
            } else if (message.inapp != null
                    && TextUtils.isEmpty(message.text)
                    && TextUtils.isEmpty(message.title)) {
                Intent i = new Intent("ie.nordavex.extremepush.action_message")
                        .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString())
                        .putExtra("inapp_message_broadcast", true)
                        .setPackage(context.getPackageName());
                // The same intent is kept in the connector's unhandled list as well as broadcast.
                PushConnector.responseMessagesUnhandled.add(i);
                context.sendBroadcast(i);
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: in-app intent with action_message");
            } else {
                PushConnector.mPushConnector.pushOpened("push", message, "present", null);

                // The app is visible and foreground notifications are off: a broadcast is sent
                // only when immediate processing is enabled, otherwise this message gets neither a
                // broadcast nor a notification here.
                if (SharedPrefUtils.getActivityVisible(context) && !SharedPrefUtils.getShowForegroundNotifications(context)) {
                    if (SharedPrefUtils.getActivityVisible(context) && SharedPrefUtils.getImmediatePushProcessing((context))) {
                        context.sendBroadcast(new Intent("ie.nordavex.extremepush.action_message")
                                .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString())
                                .putExtra("ie.nordavex.extremepush.extras_immediate_processing", true)
                                .setPackage(context.getPackageName()));
                        LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: notification intent with action_message");
                    }
                } else {
                    // The app is not visible, or foreground notifications are allowed: the message
                    // goes to the carousel check with the application context, and no broadcast is
                    // sent.
                    UrlUtils.checkCarousel(message, null, contextHolder.get().getApplicationContext());
                    LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast not sent. Notification generated");
                }
            }
        }
    }
}
