/*
 * Turns a tapped notification intent into its outcome: a carousel page turn, an intent that opens
 * an app activity, or an action-button result. handleNotificationClick rebuilds the message from
 * the intent extras and compares the clicked id with the message id; a match means the body was
 * tapped, and any other id is looked up among the message's actions. Activity intents use the
 * stored main or handler activity, which a data-supplied class or a whitelist default may replace,
 * and are saved through SharedPrefUtils and returned for the caller to start. Action clicks cancel
 * the notification, launch a url, deeplink or custom intent, and report through ConnectionManager
 * and PushConnector.
 */
package ie.nordavex.extremepush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandler {
	private static String TAG = NotificationOnClickHandler.class.getSimpleName();
	/**
	 * Holds the last activity intent built by handleNotificationClick; each call that builds one
	 * overwrites it.
	 */
	Intent intentToSave;

	/**
	 * Returns an intent for the caller to start when the body, or an action in foreground mode,
	 * should open an app activity. Returns null for carousel buttons, for action clicks handled
	 * here, and when no activity name is available. Expects the intent to carry extras with the
	 * message JSON.
	 */
	@SuppressWarnings({ "deprecation", "null" })
	public Intent handleNotificationClick(Context context, Intent intent) {
		Message message = new Message(intent.getExtras().getString("ie.nordavex.extremepush.GCMIntenService.extras_push_message"));
		if (message == null) {
			return null;
		}
		// Carousel arrows re-render the notification in place: a carouselButton extra equal to
		// leftButton, in any case, steps back, any other value steps forward, and no activity is
		// opened.
		if(intent.hasExtra("carouselButton")){
			if(intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")){
				carouselLeft(context, message);
			}else{
				carouselRight(context, message);
			}
			return null;
		}
		String pushClicked;
		// Without a clicked-id extra the click counts as a tap on the notification body, so
		// pushClicked becomes the message id and the first branch runs.
		if(intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
			pushClicked = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
		} else {
			pushClicked = message.id;
		}
		if (pushClicked.equalsIgnoreCase(message.id)) {
			String mainActivityPackage = context.getApplicationContext().getPackageName();
			String mainActivityName = SharedPrefUtils.getMainActivityName(context);
			// A configured handler activity takes precedence over the stored main activity.
			if(!TextUtils.isEmpty(SharedPrefUtils.getNotificationHandlerActivity(context))){
				mainActivityName = SharedPrefUtils.getNotificationHandlerActivity(context);
			}
			// A notifyintent value in the message data overrides both, but only if Class.forName
			// can load it; otherwise the failure is logged and the earlier name stays.
			if ( message.data.containsKey("notifyintent") ) {
				String notifyActivityName = message.data.get("notifyintent");
				if ( !TextUtils.isEmpty(notifyActivityName) ) {
					try {
						Class.forName(notifyActivityName);
						mainActivityName = notifyActivityName;
					} catch (ClassNotFoundException e) {
						LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: "+notifyActivityName);
					}
				}
			}
			if (!TextUtils.isEmpty(mainActivityName)) {
				try {
					// The whitelist applies only when it is non-empty: a name not in it is swapped
					// for the default activity, and kept if no default is set. Any exception here
					// is logged and the launch goes ahead with the current name.
					Set<String> notificationActivitiesWhitelist = SharedPrefUtils.getNotificationWhitelist(context);
					String defaultActivity = SharedPrefUtils.getNotificationDefaultActivity(context);
					if (notificationActivitiesWhitelist != null && notificationActivitiesWhitelist.size() > 0) {
						if (!notificationActivitiesWhitelist.contains(mainActivityName)) {
							if (!TextUtils.isEmpty(defaultActivity)) {
								mainActivityName = defaultActivity;
							}
						}
					}

				} catch (Exception e) {
					LogEventsUtils.sendLogErrorMessage(TAG, e);
				}
				intentToSave = new Intent();
				intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
				intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
				intentToSave.setClassName(mainActivityPackage, mainActivityName);
				// SINGLE_TOP lets an activity already on top receive the intent instead of a new
				// instance, and the action embeds the message id so intents for different messages
				// are not equal.
				intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentToSave.setAction("open activity" + message.id);
				SharedPrefUtils.setNewIntent(intentToSave);
				return intentToSave;
			}
		} else if (message.actions != null && message.actions.size() > 0) {
			ArrayList<MessageAction> messageActions = message.actions;
			for (int i = 0; i < messageActions.size(); i++) {
				if (messageActions.get(i).id.equalsIgnoreCase(pushClicked)) {
					NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
					// The notification id is the message id cut to its last nine characters, which
					// keeps the parsed value within int range; for example id 12345678901 cancels
					// notification 345678901. The id must be numeric for parseInt.
					mNotificationManager.cancel(Integer.parseInt(message.id.length() >= 9 ? message.id.substring(message.id.length() - 9) : message.id));
					// an action that opens nothing is reported as a dismiss
					Integer actionClick = null, actionDismiss = 1;
					if (messageActions.get(i).dismiss.equals("1")) { }
					Intent urlBackgroundIntent = null;
					// A url is opened from the background only when the action is not in
					// foreground mode; the literal string null marks an absent url. The view
					// intent is built here but started only after the click is reported.
					if (!messageActions.get(i).url.equals("null") && !messageActions.get(i).mode.equals("foreground")) {
						LogEventsUtils.sendLogTextMessage(TAG, "type = url");
						String url = messageActions.get(i).url;
						// The url is decoded twice, so a doubly encoded %253A becomes %3A and then
						// a colon.
						urlBackgroundIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(url))));
						urlBackgroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						actionClick = Message.OPEN;
						actionDismiss = null;
					}
					// A deeplink wins over a custom intent; either one turns the report into an
					// open click.
					if (!messageActions.get(i).deeplink.equals("null")) {
						LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");
						PushConnector.mPushConnector.handleDeeplink(messageActions.get(i).deeplink);
						actionClick = Message.OPEN;
						actionDismiss = null;
					} else if (messageActions.get(i).intent != null )  {
						try {
							JSONObject jsonObject = messageActions.get(i).intent;
							Intent actionIntent = new Intent(jsonObject.getString("action"));

							if (jsonObject.has("data")) {
								actionIntent.setData(Uri.parse(jsonObject.getString("data")));
							}

							if (jsonObject.has("extraLong")) {
								JSONArray jsonArray = jsonObject.getJSONArray("extraLong");

								for (int k = 0; k < jsonArray.length(); k++) {
									Iterator<String> keysIterator = ((JSONObject) jsonArray.get(k)).keys();
									String currentKey = null;
									while (keysIterator.hasNext()) {
										currentKey = keysIterator.next();
										actionIntent.putExtra(currentKey, ((JSONObject) jsonArray.get(k)).getLong(currentKey));
									}
								}
							}

							if (jsonObject.has("extraString")) {
								JSONArray jsonArray = jsonObject.getJSONArray("extraString");

								for (int k = 0; k < jsonArray.length(); k++) {
									Iterator<String> keysIterator = ((JSONObject) jsonArray.get(k)).keys();
									String currentKey = null;
									while (keysIterator.hasNext()) {
										currentKey = keysIterator.next();
										actionIntent.putExtra(currentKey, ((JSONObject) jsonArray.get(k)).getString(currentKey));
									}
								}
							}

							if (jsonObject.has("type")) {
								actionIntent.setType(jsonObject.getString("type"));
							}

							actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Send actions are wrapped in a system chooser titled Share Url; the
							// chooser is a separate intent, so it gets its own NEW_TASK flag.
							if (jsonObject.getString("action").equals(Intent.ACTION_SEND)) {
								Intent shareIntent = Intent.createChooser(actionIntent, "Share Url");
								shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(shareIntent);
							} else {
								context.startActivity(actionIntent);
							}
							actionClick = Message.OPEN;
							actionDismiss = null;
						} catch (JSONException e) {
							LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
						}
					}
					// Foreground mode opens the app activity instead: the action's url and
					// deeplink are copied onto the message so the receiving activity sees them, an
					// open click is reported, and the method returns before the generic report
					// below, so pushOpened is not called on this path.
					if (messageActions.get(i).mode.equals("foreground")) {
						String mainActivityPackage = context.getApplicationContext().getPackageName();
						String mainActivityName = SharedPrefUtils.getMainActivityName(context);
						if (!TextUtils.isEmpty(SharedPrefUtils.getNotificationHandlerActivity(context))) {
							mainActivityName = SharedPrefUtils.getNotificationHandlerActivity(context);
						}
						// The url is copied only when its decoded form is not the literal null;
						// the deeplink is copied unconditionally.
						if ( !URLDecoder.decode(URLDecoder.decode(messageActions.get(i).url)).equals("null") ) {
							message.url = URLDecoder.decode(URLDecoder.decode(messageActions.get(i).url));
						}
						message.deeplink = messageActions.get(i).deeplink;
						if ( message.data.containsKey("notifyintent") ) {
							String notifyActivityName = message.data.get("notifyintent");
							if ( !TextUtils.isEmpty(notifyActivityName) ) {
								try {
									Class.forName(notifyActivityName);
									mainActivityName = notifyActivityName;
								} catch (ClassNotFoundException e) {
									LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + notifyActivityName);
								}
							}
						}
						if (!TextUtils.isEmpty(mainActivityName)) {
							intentToSave = new Intent();
							// Unlike the body-click intent, this one also carries the clicked
							// action id.
							intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", pushClicked);
							intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
							intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
							intentToSave.setClassName(mainActivityPackage, mainActivityName);
							intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intentToSave.setAction("open activity" + message.id);
							SharedPrefUtils.setNewIntent(intentToSave);
							ConnectionManager.getInstance().hitAction(context, message.id, pushClicked, Message.OPEN, null, null, TextUtils.equals(message.type, Message.INBOX));
							return intentToSave;
						}
						// With no activity name the foreground action falls through and is
						// reported below as an open click.
						actionClick = Message.OPEN;
						actionDismiss = null;
					}
					// An action that opened nothing keeps actionDismiss at 1, is reported with no
					// action id, and pushOpened receives the type dismiss.
					String type = "click";
					if (actionDismiss != null && actionDismiss == 1) {
						type = "dismiss";
						pushClicked = null;
					}
					ConnectionManager.getInstance().hitAction(context,
							message.id,
							pushClicked,
							actionClick,
							actionDismiss,
							null,
							TextUtils.equals(message.type, Message.INBOX));
					if (PushConnector.mPushConnector != null) { PushConnector.mPushConnector.pushOpened("push", message, type, messageActions.get(i).id); }
					// The background url is launched last, after both reports.
					if (urlBackgroundIntent != null) {
						context.startActivity(urlBackgroundIntent);
					}
				}
			}

		}

		return null;
	}


	public void startActivity() {

	}

	/**
	 * Moves the message's carousel index back by one, starting from 0 when the message has no
	 * index yet, so a first left press yields -1, then rebuilds the carousel deeplink and
	 * regenerates the notification. The index map in UrlUtils is keyed by message id and shared
	 * with carouselRight.
	 */
	public static void carouselLeft(Context context, Message message){
		if(UrlUtils.currentIndexes.get(message.id) == null){
			UrlUtils.currentIndexes.put(message.id, 0);
		}
		UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id)-1);
		message = UrlUtils.setCarouselDeeplink(message);
		UrlUtils.generateNotification(context.getApplicationContext(), message, null, true);
	}

	/**
	 * Mirror of carouselLeft: a first right press moves the index from 0 to 1.
	 */
	public static void carouselRight(Context context, Message message){
		if(UrlUtils.currentIndexes.get(message.id) == null){
			UrlUtils.currentIndexes.put(message.id, 0);
		}
		UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id)+1);
		message = UrlUtils.setCarouselDeeplink(message);
		UrlUtils.generateNotification(context.getApplicationContext(), message, null, true);
	}
}
