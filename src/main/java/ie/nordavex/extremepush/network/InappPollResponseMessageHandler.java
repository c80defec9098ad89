/*
 * Handles the reply to an in-app poll. It clears the poll state's request-in-progress flag, parses
 * the body into messages and routes each one. Native in-app messages go to the PushConnector.
 * In-app messages with no text or title are broadcast to the app's own package and also kept in
 * PushConnector's unhandled list. All others are recorded as presented pushes, then either
 * broadcast for immediate processing or passed to checkCarousel. A failed poll clears the flag and
 * queues the next poll after the default retry delay.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.ResponseMessage;
import ie.nordavex.extremepush.util.InAppPollStateManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

final class InappPollResponseMessageHandler extends LogResponseHandler {


    private static final String TAG = ResponseMessageHandler.class.getSimpleName();
    private WeakReference<Context> contextHolder;


    /**
     * url and error go to LogResponseHandler; only the Context is kept here, and only weakly.
     */
    public InappPollResponseMessageHandler(Context context, String url, String error) {
        super(url, error);
        this.contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received message:" + responseString);
        // The flag is cleared before parsing, so it is reset even when the reply yields no
        // messages.
        InAppPollStateManager.getInstance().setRequestOngoing(false);

        // A null result ends handling. The Context is checked only after this point.
        ResponseMessage appMessage = ResponseParser.parseResponseMessage(responseString, contextHolder);
        if (appMessage == null)
            return;

        Context context = contextHolder.get();
        if (context == null)
            return;

        //Dispatch received messages
        for(Message msg: appMessage.getMessages()){
            // containsKey guards the get. Only the exact string "1" routes a message to the native
            // path; any other value falls through.
            if (msg.data.containsKey("inapp_native") && msg.data.get("inapp_native").equals("1")) {
                PushConnector.mPushConnector.nativeInappReceived(msg);
            } else if (msg.inapp != null && TextUtils.isEmpty(msg.text) && TextUtils.isEmpty(msg.title)) {
                Intent i = new Intent("ie.nordavex.extremepush.action_message")
                                        .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", msg.toString())
                                        .putExtra("inapp_message_broadcast", true)
                                        .setPackage(context.getPackageName());
                // The intent is stored in responseMessagesUnhandled as well as being broadcast.
                PushConnector.responseMessagesUnhandled.add(i);

                context.sendBroadcast(i);
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: in-app intent with action_message");
            } else {
	            // Presentation is recorded for every message in this branch before deciding how to
	            // show it.
	            PushConnector.mPushConnector.pushOpened("push", msg, "present", null);
	            // If activity is visible, and the running processes config to not show notifications as foreground, send a local push
	            if (SharedPrefUtils.getActivityVisible(context) && !SharedPrefUtils.getShowForegroundNotifications(context)) {
		            // Reached only when the activity is visible and foreground notifications are
		            // off. With immediate processing also off, nothing is broadcast and no
		            // notification is made. For example, visible true, foreground false and
		            // immediate false shows nothing.
		            if (SharedPrefUtils.getActivityVisible(context) && SharedPrefUtils.getImmediatePushProcessing(context)) {
			            //Broadcast intent
			            context.sendBroadcast(new Intent("ie.nordavex.extremepush.action_message")
										            .putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", msg.toString())
										            .putExtra("ie.nordavex.extremepush.extras_immediate_processing", true)
										            .setPackage(context.getPackageName()));
			            LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast sent: notification intent with action_message");
		            }
	            }else{
                    // Reached when the activity isn't visible or foreground notifications are
                    // allowed. The application Context is passed, with null as the second
                    // argument.
                    UrlUtils.checkCarousel(msg, null, contextHolder.get().getApplicationContext());

		            LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast not sent. Notification generated");
	            }
            }
        }

    }


    @Override
    public void onFailure(int statusCode, String responseString, Throwable error) {
        InAppPollStateManager.getInstance().setRequestOngoing(false);
        // On failure the next poll is queued, which a success reply does not do here.
        InAppPollStateManager.getInstance().queueNextPoll(InAppPollStateManager.DEFAULT_RETRY);
    }
}
