/*
 * Turns a tap on a push notification into its follow-up: carousel arrow presses move the slide and
 * redraw the notification, a tap on the notification body opens an app activity, and a tap on an
 * action button runs that action's URL, deeplink, custom intent or foreground launch and reports
 * the outcome. onStartCommand reads the Message parcel from the start intent, branches on its
 * extras, and always stops itself with START_NOT_STICKY. App activity launches go through
 * startActivity(), which reads the intentToSave field, so that field must be filled just before
 * each call. Carousel positions live in the shared UrlUtils.currentIndexes map, keyed by message
 * id.
 */
package ie.nordavex.extremepush;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles notification clicks.
 * 
 */
public class NotificationOnClickHandlerService extends Service {
	private static String TAG = NotificationOnClickHandlerService.class.getSimpleName();

	/**
	 * Built in onStartCommand and read by startActivity(). It holds the launch target for the app
	 * activity and is replaced on each body tap or foreground action.
	 */
	Intent intentToSave;
	
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused with null.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        Bundle bundle = intent.getExtras();
        // The Message arrives as a Parcelable extra. A start intent without it ends the service at
        // once.
        Message message = bundle.getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if(message==null) {
        	stopSelf(startId);
        	return START_NOT_STICKY;
        }
        
        // Carousel arrows carry a carouselButton extra. Any value other than leftButton, ignoring
        // case, moves the carousel right.
        if(intent.hasExtra("carouselButton")){    
        	if(intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")){
        		carouselLeft(message);
        	}
        	else{
        		carouselRight(message);
        	}
        }
        else{
        	String actionId;
            // Without an explicit clicked extra, the tap counts as a tap on the notification body,
            // whose action id equals the message id.
            if(intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")){
            	actionId = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            }
            else{
            	actionId = message.id;
            }
        	
        	// Body tap: open the main activity stored in shared preferences, or the activity named
        	// by the notifyintent data key instead.
        	if(actionId.equalsIgnoreCase(message.id)){
        		String packageName = getApplicationContext().getPackageName();
                String activityName = SharedPrefUtils.getMainActivityName(this);

                if (message.data.containsKey("notifyintent")) {
                    String customActivityName = message.data.get("notifyintent");
                    if (!TextUtils.isEmpty(customActivityName)) {
                        try {
                            // Class.forName checks that the override class exists. If it does not,
                            // the miss is logged and the stored main activity is kept.
                            Class.forName(customActivityName);
                            activityName = customActivityName;
                        } catch (ClassNotFoundException e) {
                        	LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + customActivityName);
                        }
                    }
                }

                // With no activity name at all, nothing is launched, but the service still stops
                // at the end.
                if (!TextUtils.isEmpty(activityName)) {
                	intentToSave = new Intent();
                    intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
                    intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
                    intentToSave.setClassName(packageName, activityName);
                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Putting the message id in the action makes intents for different messages
                    // differ; for example, message 42 gives "open activity42".
                    intentToSave.setAction("open activity" + message.id);
                    startActivity();
                }
        	}
        	else if(message.actions!=null) {
        		ArrayList<MessageAction> actions = message.actions;
        		for(int i=0; i<actions.size(); i++){	
	        		if(actions.get(i).id.equalsIgnoreCase(actionId)){
	        			Integer clicked = null;
	        			// clicked and dismiss are sent to hitAction. They start as a dismiss
	        			// (clicked null, dismiss 1), and each handled branch below turns them into
	        			// a click (clicked 1, dismiss null).
	        			Integer dismiss = 1;
	            		Intent urlIntent = null;
	            		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this); 
	            		// The notification id is the message id parsed as an int, so a non-numeric
	            		// id throws NumberFormatException here.
	            		notificationManager.cancel(Integer.valueOf(message.id));     
	                    
	            		if(actions.get(i).dismiss.equals("1")){
	                      
	                	}
	                	
	                	// The string "null" marks an absent URL. In foreground mode the URL goes
	                	// to the app activity below instead. Otherwise a VIEW intent is built here
	                	// but only started after reporting. The URL is decoded twice, so %253A
	                	// becomes %3A and then ":".
	                	if(!(actions.get(i).url.equals("null")) && !(actions.get(i).mode.equals("foreground"))){
	            			LogEventsUtils.sendLogTextMessage(TAG, "type = url");
	            			String url = actions.get(i).url;
	            			urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(url))));
	            			urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                		clicked = 1;
	                		dismiss = null;
	            		}
	            		
	            		// The deeplink goes to the PushConnector instance if one exists. The
	            		// action counts as clicked even when none does.
	            		if(!(actions.get(i).deeplink.equals("null"))) {
	            			LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");
	            			if (PushConnector.mPushConnector != null) {
	            				PushConnector.mPushConnector.handleDeeplink(actions.get(i).deeplink);
	            			}
	            			clicked = 1;
	            			dismiss = null;
	            		}
	            		else if(actions.get(i).intent!=null) {
	            			try {
	            				JSONObject forgroundIntent = actions.get(i).intent;
	            				Intent appIntent = new Intent(forgroundIntent.getString("action"));
	            				if(forgroundIntent.has("data")) {
		                			appIntent.setData(Uri.parse(forgroundIntent.getString("data")));
		                		}
		                		if(forgroundIntent.has("extraLong")) {
		                			// extraLong is an array of objects, and each key becomes a
		                			// long extra; for example, [{"count":5}] adds the extra
		                			// count=5L.
		                			JSONArray extraLong = forgroundIntent.getJSONArray("extraLong");
		                			for(int j=0; j<extraLong.length(); j++) {
		                				Iterator<String> iter = ((JSONObject)extraLong.get(j)).keys();
		                				while(iter.hasNext()){
		                				    String key = iter.next();
		                				    appIntent.putExtra(key, ((JSONObject)extraLong.get(j)).getLong(key));
		                				}
		                			}
		                		}
		                		if(forgroundIntent.has("extraString")) {
		                			// extraString works the same way, adding string extras.
		                			JSONArray extraString =forgroundIntent.getJSONArray("extraString");
		                			for(int j=0; j<extraString.length(); j++) {
		                				Iterator<String> iter = ((JSONObject)extraString.get(j)).keys();
		                				while(iter.hasNext()){
		                				    String key = iter.next();
		                				    appIntent.putExtra(key, ((JSONObject)extraString.get(j)).getString(key));
		                				}
		                			}
		                		}
		                		if(forgroundIntent.has("type")) {
		                			appIntent.setType(forgroundIntent.getString("type"));
		                		}
		                		appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                		// SEND actions are wrapped in a chooser titled "Share Url" so the
		                		// user picks the target. The chooser needs its own NEW_TASK flag
		                		// because it is started from a service.
		                		if(forgroundIntent.getString("action").equals("android.intent.action.SEND")) {
		                            Intent chooser = Intent.createChooser(appIntent, "Share Url");
		                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                            startActivity(chooser);
		                		}
		                		else {
		                			startActivity(appIntent);
		                		}
		                		clicked = 1;
		                		dismiss = null;
	            			} catch (JSONException e) {
	            				LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
							}	                		
	            		}
	            		
	            		// Foreground mode copies the action's URL and deeplink onto the message,
	            		// then opens the app activity with the clicked action id as an extra, so
	            		// the app handles the action itself.
	            		if(actions.get(i).mode.equals("foreground")){
	                		String packageName = getApplicationContext().getPackageName();
	                        String activityName = SharedPrefUtils.getMainActivityName(this);

	                        String tmpUrl = actions.get(i).url;
	                        tmpUrl = URLDecoder.decode(URLDecoder.decode(tmpUrl));

	                        // The check runs on the decoded value. A URL of "null" leaves
	                        // message.url as it was.
	                        if(!tmpUrl.equals("null")) {
	                            message.url = URLDecoder.decode(URLDecoder.decode(actions.get(i).url));
	                        }
	                        message.deeplink = actions.get(i).deeplink;
	                        if (message.data.containsKey("notifyintent")) {
	                            String customActivityName = message.data.get("notifyintent");
	                            if (!TextUtils.isEmpty(customActivityName)) {
	                                try {
	                                    Class.forName(customActivityName);
	                                    activityName = customActivityName;
	                                } catch (ClassNotFoundException e) {
	                                	LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + customActivityName);
	                                }
	                            }
	                        }

	                        if (!TextUtils.isEmpty(activityName)) {
	                            intentToSave = new Intent();
	                            intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", actionId);
	                            intentToSave.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
	                            intentToSave.putExtra("ie.nordavex.extremepush.extras_from_notification", true);
	                            intentToSave.setClassName(packageName, activityName);
	                            intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	                            intentToSave.setAction("open activity" + message.id);
	                            startActivity();
	                        }
	            			clicked = 1;
	            			dismiss = null;
	            		}
	            		
	            		// an action that neither opened anything nor ran in foreground counts as a dismiss
	            		String messageType = "click";
	            		if(dismiss != null && dismiss.intValue() == 1) {
	            			messageType = "dismiss";
	            			// For a dismiss, no action id is passed to hitAction.
	            			actionId = null;
	            		}
	            		
	                	// Reports the message id, the action id and the clicked/dismiss pair
	                	// through the shared ConnectionManager.
	                	ConnectionManager.getInstance().hitAction(this, message.id, actionId, clicked, dismiss);
	                	
	                	if (PushConnector.mPushConnector != null) {
	            			// The callback gets the original action id even when a dismiss has
	            			// nulled actionId.
	            			PushConnector.mPushConnector.pushOpened("push", message, messageType , actions.get(i).id);
	            		}
	                	
	                	// The URL intent is started only after the report and the pushOpened
	                	// callback.
	                	if(urlIntent != null) {
	                		startActivity(urlIntent);
	                	}
	                	
	    	            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the
	    	            // opened screen is visible.
	    	            Intent closeNotificationShader = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    	        	this.sendBroadcast(closeNotificationShader);
	                }
	        	}
        	}	
        }
        // Every path through onStartCommand ends here. START_NOT_STICKY means a killed service is
        // not restarted to redeliver.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
    
    /**
	 * saves the intent in shared preferences and starts the onclick push activity
	 */
    public void startActivity(){
    	// Stores intentToSave through SharedPrefUtils and also passes it to OnclickPushActivity as
    	// the mIntent extra. NEW_TASK is needed to start from a service context, and CLEAR_TASK
    	// clears the existing task first.
    	SharedPrefUtils.setNewIntent(intentToSave);
    	
        Intent i = new Intent(this, OnclickPushActivity.class);
        i.putExtra("mIntent", intentToSave);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
    
	/**
	 * Method which is called when slide is changed to left, switches message deeplink to the slide on left and updates notification
	 * @param message
	 */
	public void carouselLeft(Message message){
		// A message with no stored index starts at 0, so a first left press gives -1. The index is
		// not bounded here; setCarouselDeeplink gets the raw value.
		if(UrlUtils.currentIndexes.get(message.id)==null) {
			UrlUtils.currentIndexes.put(message.id, 0);
		}
		UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id)-1);
		message = UrlUtils.setCarouselDeeplink(message);
		// Redraws the notification from the updated message.
		UrlUtils.generateNotification(this.getApplicationContext(), message, null, true);
	}
	
	/**
	 * Method which is called when slide is changed to right, switches message deeplink to the slide on right and updates notification
	 * @param message
	 */
	public void carouselRight(Message message){
		if(UrlUtils.currentIndexes.get(message.id)==null) {
			UrlUtils.currentIndexes.put(message.id, 0);
		}
		// A message with no stored index starts at 0, so a first right press gives 1.
		UrlUtils.currentIndexes.put(message.id, UrlUtils.currentIndexes.get(message.id)+1);
		message = UrlUtils.setCarouselDeeplink(message);
		UrlUtils.generateNotification(this.getApplicationContext(), message, null, true);
	}
}
