/*
 * Connects an app's activities to a push, in-app, inbox and location messaging service through one
 * shared PushConnector instance. Builder.create(Application) saves the Builder and registers
 * LifecycleListener. On the first activity that is not excluded, the listener calls
 * savedBuilder.create, which writes the settings to SharedPrefUtils and builds the singleton in
 * mPushConnector. After that, each activity lifecycle callback goes to the matching on* method,
 * which registers or unregisters the event bus subscriber, the local broadcast receiver and the
 * popup manager, and runs message intents through processIntent. Outgoing tags, events,
 * impressions and actions go to ConnectionManager, and inbox icon and badge views are drawn from
 * stored preferences.
 */
package ie.nordavex.extremepush;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;
import ie.nordavex.extremepush.beacons.BeaconServiceController;
import ie.nordavex.extremepush.config.LocationConfig;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.location.GeoServiceController;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.HitStrategy;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.LocationDialogActivity;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.PopupDialogStateManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Singleton facade. Most instance methods read the current context from mActivityHolder. Static
 * fields (mPushConnector, savedBuilder, exclusionList, the unhandled message queue and the session
 * and pause flags) carry state across activities and across instances.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PushConnector implements ApplicationStateObserver.ApplicationStateListener {

    public static final String ACTION_EVENT_MESSAGE = "ie.nordavex.extremepush.action_event_message";
    public static final String EXTRAS_EVENT_MESSAGE = "extras_message";
    private static final String TAG = PushConnector.class.getSimpleName();
    /**
     * Marker passed as the actionString argument of processIntent, not as a real intent action.
     * processIntent turns it into an empty action string and records the message id as a
     * notification id instead of a broadcast id.
     */
    private static final String IS_INTENT_FROM_NOTIFICATION = "is_intent_from_notification";
    /**
     * Extra key checked in onActivityResumed. A stored new intent carrying it is replayed through
     * mockActivityResult, as if the inbox had returned a result.
     */
    public static final String NEW_INTENT_FROM_INBOX = "new_intent_from_inbox";

    /**
     * The one shared connector. Builder.create(Activity) and Builder.restore set it, and both
     * return early or reuse it when it is already non-null. LifecycleListener forwards every
     * callback to it.
     */
    public static PushConnector mPushConnector = null;

    /**
     * Set by Builder.save, which registers it with the Application so every activity's lifecycle
     * reaches the connector.
     */
    public static LifecycleListener mLifecycleListener;
    /**
     * Set by Builder.save. LifecycleListener.onActivityCreated calls create on it for each
     * non-excluded activity, so save must run before any activity lifecycle callback arrives.
     */
    private static Builder savedBuilder;
    /**
     * Request code passed to requestPermissions for the location permission pair, both from
     * Builder.create and from requestLocationsPermissions.
     */
    private static int PERMISSION_REQUEST_LOCATION = 20;
    /**
     * checkPermissions reads index 0 and index 1 directly, so this array must keep exactly these
     * two entries, coarse first and fine second.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Default rationale dialog texts. The Builder copies them as its defaults, and
     * requestLocationsPermissions always uses them unchanged.
     */
    private static String locationPermissionTitle = "This app needs location access";
    private static String locationPermissionMessage = "Please grant location access so this app can detect beacons and geo-fences.";
    /**
     * Set true at the end of onPause and cleared by onResume and onStop. On API 24 and above,
     * onStop uses it to tell a stop that directly follows a pause, and only then marks the
     * activity inactive and drops the receiver.
     */
    private static boolean justPaused = false;
    /**
     * Built only when push or in-app was enabled in preferences when the connector was
     * constructed, otherwise null. onResume, onPause and onStop use it only behind that same flag
     * check.
     */
    private final PopupDialogStateManager mPopupStateManager;
    /**
     * Weak reference to the latest non-inbox activity, or to the context passed to the
     * constructor. It does not keep a finished activity alive, so callers going through get() can
     * receive null.
     */
    private WeakReference<Context> mActivityHolder;
    private PushListener mPushListener;
    private static MessageResponseListener mMessageResponseListener;
    private DeeplinkListener mDeeplinkListener;
    private InboxBadgeListener mBadgeListener;
    private InboxBadgeUpdateListener mBadgeUpdateListener;
    private BroadcastReceiver mMessageReceiver;
    /**
     * Intent delivered through onNewIntent and held for the next onResume, which processes it
     * instead of the activity's own intent. processIntent clears the field when it handles it.
     */
    private Intent mPendingIntent;
    /**
     * Together with inappMessage, holds an in-app message opened from the inbox. The message is
     * posted by the next onResume once the inbox activity has returned, rather than while it is
     * still on screen.
     */
    private boolean inboxMessageOpened = false;
    /**
     * Set by onApplicationStart when the inbox is enabled. The next onResume consumes it and
     * requests the inbox HTML.
     */
    private boolean mRefreshInbox = false;
    private Message inappMessage = null;
    private WeakReference<Menu> mMenuBarHolder;
    /**
     * Asks the next onResume to refresh the inbox badge. mCallInboxBadgeApi then decides whether
     * the count is fetched from the server or taken from preferences.
     */
    private boolean mRefreshInboxBadge = false;
    private boolean mCallInboxBadgeApi = false;
    /**
     * Compared with the activity's current multi-window state in onRotation to choose between
     * letting the popup handle a rotation and rebinding the popup to the activity.
     */
    public static boolean wasInMultiWindow = false;
    public static final int START_LOCATION_ACTIVITY_CODE = 1;
    /**
     * Simple class names (getSimpleName, for example "SplashActivity", not the fully qualified
     * name) of activities that LifecycleListener logs and then ignores.
     */
    public static List exclusionList;
    private Queue<String> qe;

    /**
     * Private; only Builder.create and Builder.restore construct it, and each stores the result in
     * mPushConnector.
     */
    private PushConnector(Context aContext) {
        super();


        // An InboxActivity is never stored as the holder and never registers with
        // ApplicationStateObserver. A connector constructed from it keeps a null mActivityHolder
        // until onResume sets one.
        if (aContext instanceof Activity) {
            if (!((Activity) aContext).getClass().getName().equals(InboxActivity.class.getName())){
                mActivityHolder = new WeakReference<>(aContext);
                ApplicationStateObserver.getInstance().addListener(this);
            }
        } else {
            mActivityHolder = new WeakReference<>(aContext);
            ApplicationStateObserver.getInstance().addListener(this);
        }

        // Log event utilities are initialised before anything below can log through them.
        LogEventsUtils.init(aContext);

        // Reads the flags Builder.create wrote just before calling this constructor, so the order
        // of those preference writes matters.
        if (SharedPrefUtils.getGCMEnabled(aContext)
                || SharedPrefUtils.getInAppEnabled(aContext)) {
            mPopupStateManager = new PopupDialogStateManager();
        } else {
            mPopupStateManager = null;
        }

        // The Google connection manager is created once with the application context. The provider
        // check runs only for an Activity context because it may start the location dialog.
        if (SharedPrefUtils.getGeoEnabled(aContext)) {
            if (!GoogleConnectionManager.isCreated()) {
                GoogleConnectionManager.create(aContext.getApplicationContext());
            }
            if (aContext instanceof Activity){
                checkLocationProviders();
            }
        }
    }

    /**
     * The list is created on first use. Names are appended without checking for duplicates, and a
     * name added twice makes no difference to the contains check.
     */
    public static void addToExclusionList(String className){
        if(exclusionList == null)
            exclusionList = new ArrayList();
        exclusionList.add(className);
    }

    /**
     * Tries three ways in turn. API 17 and above use the public static call. Older versions use
     * reflection on the hidden (Context, WebView) constructor. Any exception falls back to a
     * throwaway WebView. The method returns "" only when the fallback also fails, and callers
     * treat that as no agent.
     */
    @SuppressWarnings("deprecation")
    public static String getDefaultUserAgentString(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return NewApiWrapper.getDefaultUserAgent(context);
            }
            // The hidden constructor is made accessible only for the single newInstance call. The
            // finally block resets it even when construction throws.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            try {
                return new WebView(context).getSettings().getUserAgentString();
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * Keeps the API 17 method reference in its own class, so it is reached only after the SDK
     * check in getDefaultUserAgentString has passed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class NewApiWrapper {
        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    public static void postInEventBus(Object event) {
        BusProvider.getBus().post(event);
    }

    public static void registerInEventBus(Object obj) {
        BusProvider.getBus().register(obj);
    }

    public static void unregisterInEventBus(Object obj) {
        BusProvider.getBus().unregister(obj);
    }

    public static GoogleConnectionManager getGoogleConnectionManager() {
        return GoogleConnectionManager.getInstance();
    }

    /**
     * Writes both location flags and starts or stops the beacon and geo services at once. Unlike
     * enableGeo and enableBeacon, false really turns them off.
     */
    public void locationEnabled(Context context, boolean aLocationEnable) {
        SharedPrefUtils.setGeoEnabled(context, aLocationEnable);
        SharedPrefUtils.setBeaconsEnabled(context, aLocationEnable);

        if (aLocationEnable) {
            BeaconServiceController.getInstance().startService(context);
            GeoServiceController.startService(context);
        } else {
            BeaconServiceController.getInstance().stopService();
            GeoServiceController.stopService(context);
        }
    }

    /**
     * Acts only when geo is true; false does nothing and disables nothing. connect() is called
     * only when the Google connection manager is created here, not when it already existed.
     * restore does nothing if a connector already exists.
     */
    public void enableGeo(Context context, boolean geo) {
        if (geo) {
            SharedPrefUtils.setGeoEnabled(context, geo);
            if (!GoogleConnectionManager.isCreated()) {
                GoogleConnectionManager.create(context.getApplicationContext());
                GoogleConnectionManager.getInstance().connect();
            }
            Builder.restore(context);
        }
    }

    /**
     * Like enableGeo, only true has an effect. It marks beacons enabled, starts the beacon
     * controller with the given context and restores the connector if none exists.
     */
    public void enableBeacon(Context context, boolean beacon) {
        if (beacon) {
            SharedPrefUtils.setBeaconsEnabled(context, beacon);
            BeaconServiceController.getInstance().onStart();
            BeaconServiceController.getInstance().setContext(context);
            Builder.restore(context);
        }
    }

    /**
     * Runs only on API 23 and above. When either permission is missing, both are requested
     * together. If the system wants a rationale for either one, a dialog is shown first, and the
     * request is made on dismiss, so OK, back and tapping outside all lead to the same request. A
     * NoSuchMethodError is logged, not rethrown.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void checkPermissions(Activity activity, int permissionCode, String[] permissions, String dialogTitle, String dialogMessage) {
        final Activity mActivity = activity;
        final String[] mPermissions = permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (ContextCompat.checkSelfPermission(mActivity, mPermissions[0])
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mActivity, mPermissions[1])
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request directly unless a rationale dialog should be shown first
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0])&&!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[1])) {
                        ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);

                    }
                    else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                        dialogBuilder.setTitle(dialogTitle);
                        dialogBuilder.setMessage(dialogMessage);
                        dialogBuilder.setPositiveButton(android.R.string.ok, null);
                        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
                            }
                        });
                        dialogBuilder.show();
                    }
                }
            }
            catch (NoSuchMethodError e){
                LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
            }
        }
    }

    /**
     * The permission request is asynchronous. The two enable calls below run at once with the
     * stored flags and do not wait for the user's answer.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void requestLocationsPermissions(Activity activity) {
        checkPermissions(activity, PERMISSION_REQUEST_LOCATION, locationPermissions, locationPermissionTitle, locationPermissionMessage);
        enableBeacon(activity.getApplicationContext(), SharedPrefUtils.getBeaconsEnabled(activity.getApplicationContext()));
        enableGeo(activity.getApplicationContext(), SharedPrefUtils.getGeoEnabled(activity.getApplicationContext()));
    }

    /**
     * Always has deviceToken and XPushDeviceID, and has external_id only when a non-empty one is
     * stored. The capacity of 2 is only a starting size; the map grows to hold a third key.
     */
    public HashMap<String, String> getDeviceInfo(Context context){
        HashMap<String,String> infopair = new HashMap<String,String>(2);
        infopair.put("deviceToken",SharedPrefUtils.getRegistrationId(context));
        infopair.put("XPushDeviceID",SharedPrefUtils.getServerDeviceId(context));
        if(!TextUtils.isEmpty(SharedPrefUtils.getSharedExternalId(context)))
            infopair.put("external_id",SharedPrefUtils.getSharedExternalId(context));

        return infopair;
    }

    /**
     * Uses the default tag store limit from LocationConfig.
     */
    public void setTagsBatchingEnabled(boolean enabled) {
        setTagsBatchingEnabled(enabled, LocationConfig.TAG_STORE_LIMIT);
    }

    /**
     * VISIBILITY batches tags and INSTANT sends each tag at once. The choice and the limit are
     * saved to preferences through the held context and then applied to ConnectionManager, so they
     * also hold after Builder.restore.
     */
    public void setTagsBatchingEnabled(boolean enable, int aTagsStoreLimit) {
        final HitStrategy.Type mTagStrategy;
        if (enable) {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching enabled");
            mTagStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching disabled");
            mTagStrategy = HitStrategy.Type.INSTANT;
        }
        SharedPrefUtils.setTagsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setTagStoreLimit(aTagsStoreLimit, mActivityHolder.get());
        ConnectionManager.getInstance().setTagStrategy(mTagStrategy, aTagsStoreLimit);
    }

    /**
     * Forwards straight to ConnectionManager, which applies the current tag strategy.
     */
    public void hitTag(String tag) {
        ConnectionManager.getInstance().hitTag(tag);
    }

    public void hitTag(String tag,String payload){
        ConnectionManager.getInstance().hitTag(tag,payload);
    }

    /**
     * The context argument is ignored; ConnectionManager uses its own.
     */
    @Deprecated
    public void hitTag(Context context, String tag) {
        hitTag(tag);
    }

    @Deprecated
    public void hitTag(Context context, String tag, String payload) {
        hitTag(tag, payload);
    }

    @Deprecated
    public void hitEvent(Context context, String event, String payload) {
        hitEvent(event, payload);
    }

    /**
     * Sends the event with an empty payload string.
     */
    public void hitEvent(String event){
        hitEvent(event,"");
    }

    /**
     * Every event from the public API is sent under the "custom" category. The session start event
     * in onResume uses "session_start" instead.
     */
    public void hitEvent(String event, String payload) {
        ConnectionManager.getInstance().hitEvent("custom", event, payload);
    }

    /**
     * Same as the string form, but the payload map goes through ConnectionManager.hitEventMap.
     */
    public void hitEvent(String event, HashMap<String, String> payload) {
        ConnectionManager.getInstance().hitEventMap("custom", event, payload);
    }

    /**
     * Uses the default impressions store limit from LocationConfig.
     */
    public void setImpressionsBatchingEnabled(boolean enabled) {
        setImpressionsBatchingEnabled(enabled, LocationConfig.IMPRESSIONS_STORE_LIMIT);
    }

    /**
     * Same scheme as setTagsBatchingEnabled: VISIBILITY batches and INSTANT sends at once. The
     * choice and limit are saved and then applied to ConnectionManager.
     */
    public void setImpressionsBatchingEnabled(boolean enable, int aImpressionsStoreLimit) {
        final HitStrategy.Type mImpressionStrategy;
        if (enable) {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching enabled");
            mImpressionStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching disabled");
            mImpressionStrategy = HitStrategy.Type.INSTANT;
        }
        SharedPrefUtils.setImpressionsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setImpressionStoreLimit(aImpressionsStoreLimit, mActivityHolder.get());
        ConnectionManager.getInstance().setImpressionStrategy(mImpressionStrategy, aImpressionsStoreLimit);
    }

    /**
     * Forwards to ConnectionManager under the current impression strategy.
     */
    public void hitImpression(String impression){
        ConnectionManager.getInstance().hitImpression(impression);
    }

    public void hitImpression(String impression, String payload){
        ConnectionManager.getInstance().hitImpression(impression, payload);
    }

    /**
     * The context argument is ignored in both deprecated overloads.
     */
    @Deprecated
    public void hitImpression(Context context, String impression){
        hitImpression(impression);
    }

    @Deprecated
    public void hitImpression(Context context, String impression, String payload){
        hitImpression(impression, payload);
    }
    

    /**
     * Does nothing when no context is held. Otherwise delegates with the application context.
     */
    public void setExternalId(String aExternalId){
        if(mActivityHolder!=null && mActivityHolder.get()!=null){
            setExternalId(mActivityHolder.get().getApplicationContext(), aExternalId);
        }
    }

    /**
     * Stores the id first, so the device update sent next can include it.
     */
    public void setExternalId(Context c, String aExternalId){
        SharedPrefUtils.setSharedExternalId(aExternalId, c);
        ConnectionManager.getInstance().updateDevice(c);
    }

    /**
     * Returns "" instead of null when no context is held.
     */
    public String getExternalId(){
        if(mActivityHolder!=null && mActivityHolder.get()!=null){
            return getExternalId(mActivityHolder.get().getApplicationContext());
        }
        return "";
    }
    

    public String getExternalId(Context c){
        return SharedPrefUtils.getSharedExternalId(c);
    }

    /**
     * Stored as the string "1" for true or "0" for false, then pushed with a device update. Does
     * nothing when no context is held.
     */
    public void setSubscription(boolean pushOnline) {
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            SharedPrefUtils.setSubscriptionStatus(pushOnline ? "1" : "0", mActivityHolder.get().getApplicationContext());
            ConnectionManager.getInstance().updateDevice(mActivityHolder.get().getApplicationContext());
        }
    }

    /**
     * Delegates with read = 2.
     */
    public void getPushlist(Context c, int offset, int limit) {
        getPushlist(c, offset, limit, 2);
    }

    public void getPushlist(Context c, int offset, int limit, int read) {
        ConnectionManager.getInstance().getPushlist(c, offset, limit, read);
    }

    /**
     * Static so it outlives a connector instance. onApplicationStart or onApplicationForeground
     * set it, and the next onResume sends a single "session_start" event and clears it.
     */
    private static boolean sessionStartFlag = false;

    /**
     * Static queue of message intents. registerReceiver and every received broadcast empty it
     * through processIntent before handling anything new.
     */
    public static LinkedList<Intent> responseMessagesUnhandled = new LinkedList<Intent>();

    /**
     * Extra marking a broadcast as coming from an in-app message. The receiver ignores such
     * broadcasts, and processIntent skips pushOpened for them.
     */
    public static final String INAPP_MESSAGE_BROADCAST = "inapp_message_broadcast";

    /**
     * Called by LifecycleListener.onActivityStarted. The application state observer is updated
     * before the attribution data is refreshed.
     */
    public void onStart(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStart");

        ApplicationStateObserver.getInstance().onStart(a);
        updateAttributionData(a);
    }

    /**
     * Runs only when a connector exists. The ad id is fetched off the main thread, and only when
     * attributions are enabled and Play Services returns SUCCESS. onPostExecute runs on the main
     * thread, stores a non-empty ad id and user agent through the connector's held context (not
     * through a), and then sends one device update so the server gets both.
     */
    private void updateAttributionData(final Activity a) {
        if (mPushConnector != null) {
            AsyncTask<Void,Void,String[]> task = new AsyncTask<Void, Void, String[]>() {
                @Override protected String[] doInBackground(Void... params) {
                    Context aContext = a.getApplicationContext();
                    // A one-slot array whose "" default means no ad id was obtained. onPostExecute
                    // checks the length before storing.
                    String[] resultString = new String[]{""};   // Ad ID
                    try {
                        // The whole lookup is in one try block, so a missing Play Services client
                        // or a lookup failure only logs and leaves the slot at "".
                        if (SharedPrefUtils.getAttributionsEnabled(aContext)) {
                            //Attempt to get an ad identifier
                            int availableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(aContext);
                            if (availableCode == ConnectionResult.SUCCESS) {
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(aContext);
                                resultString[0] = adInfo.getId().trim();
                            }
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving Ad ID and User Agent: " + e.getMessage());
                    }
                    return resultString;
                }
                @Override protected void onPostExecute(String[] resultString) {
                    if (resultString[0].length() != 0) {
                        SharedPrefUtils.setAdID(resultString[0], mPushConnector.mActivityHolder.get());
                    }
                    String userAgent = getDefaultUserAgentString(mPushConnector.mActivityHolder.get());
                    if (userAgent.length()!=0){
                        SharedPrefUtils.setUserAgent(userAgent, mPushConnector.mActivityHolder.get());
                    }
                    ConnectionManager.getInstance().updateDevice(mPushConnector.mActivityHolder.get());
                    if (SharedPrefUtils.getAttributionsEnabled(mPushConnector.mActivityHolder.get())) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Attributions checks complete");
                    } else {
                        LogEventsUtils.sendLogTextMessage(TAG, "User Agent check complete");
                    }
                }
            };
            // A failure to start the task is logged and ignored, so no device update is sent on
            // that start.
            try {
                task.execute();
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Error executing task: " + e.getMessage());
            }
        }
    }

    /**
     * Called by LifecycleListener.onActivityResumed. The order matters: the popup manager is bound
     * and registered before any in-app is posted, the holder is updated before the refresh and
     * intent steps read it, and the receiver is registered before the launch intent is processed.
     */
    public void onResume(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onResume");


        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
            mPopupStateManager.setCurrentActivity(a);
            BusProvider.getBus().register(mPopupStateManager);

            // Posts an in-app held from an inbox result. If a rotation set usingOnRotate, the post
            // is skipped and only the flag is cleared, because the popup is already handling that
            // in-app. The held message is cleared in both cases.
            if (this.inboxMessageOpened && this.inappMessage != null) {
                if (!PopupDialogStateManager.usingOnRotate){
                    mPopupStateManager.postInApp(this.inappMessage);
                }
                else {
                    mPopupStateManager.usingOnRotate = false;
                }
                this.inboxMessageOpened = false;
                this.inappMessage = null;
            }
        }

        // The inbox activity is never stored as the holder, so callbacks keep pointing at the
        // activity that opened it.
        if (!a.getClass().getName().equals(InboxActivity.class.getName())){
            mActivityHolder = new WeakReference<>(a);
        }

        BusProvider.getBus().register(this);

        // Both refresh flags are cleared after use, so each requested refresh happens on one
        // resume only.
        if (mRefreshInbox) {
            refreshInbox(a);
        }
        mRefreshInbox = false;

        if (mRefreshInboxBadge) {
            refreshInboxBadge(a);
        }
        mRefreshInboxBadge = false;

        SharedPrefUtils.setActivityState(true, a);

        SharedPrefUtils.setMainActivityName(a);

        // Any previous receiver is unregistered first, so only one receiver is registered at a
        // time, even on API 24 and above where onPause can leave it in place.
        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
            if (mMessageReceiver != null) {
                LocalBroadcastManager.getInstance(a).unregisterReceiver(mMessageReceiver);
            }
            registerReceiver(a);
        }

        justPaused = false;

        MonitoringUtils.startSession(a);

        // With no pending intent, the activity's own launch intent is processed as a notification
        // intent. A pending intent from onNewIntent is processed with an empty action string, so
        // only its extras are checked.
        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
            processIntent(mPendingIntent == null ? a.getIntent() : mPendingIntent,
                    mPendingIntent == null ? IS_INTENT_FROM_NOTIFICATION : "");
        }

        if (sessionStartFlag) {
            LogEventsUtils.sendLogTextMessage(TAG, "sessionStart flag true, so sending sessionStart event");
            ConnectionManager.getInstance().hitEvent("session_start", "", "");
            sessionStartFlag = false;
        }

        // Beacon scanning resumes with this activity as its context, matching the onStop in
        // onPause.
        if (SharedPrefUtils.getBeaconsEnabled(a)) {
            BeaconServiceController.getInstance().onStart();
            BeaconServiceController.getInstance().setContext(a);
        }

        // Marks the launch intent after processing, so a later processIntent on this same intent
        // skips pushOpened and the listeners are not called twice.
        a.getIntent().putExtra("XPushAlreadyUsed",true);
    }

    public void onPause(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onPause");

        BusProvider.getBus().unregister(this);

        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
            mPopupStateManager.onPause(a);
            BusProvider.getBus().unregister(mPopupStateManager);
        }

        MonitoringUtils.stopSession(a);

        if (SharedPrefUtils.getBeaconsEnabled(a)) {
            BeaconServiceController.getInstance().onStop();
        }

        // Below API 24 the activity is marked inactive and the receiver dropped on every pause. On
        // API 24 and above this is put off to onStop, and an activity paused in multi-window mode
        // is still counted as visible.
        if (Build.VERSION.SDK_INT < 24) {
            SharedPrefUtils.setActivityState(false, a);

            if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
                LocalBroadcastManager.getInstance(a).unregisterReceiver(mMessageReceiver);
                mMessageReceiver = null;
            }
        }
        else {
            // activity was in multiwindow mode, we assume it should remain active
            if (!a.isInMultiWindowMode()) {
                SharedPrefUtils.setActivityState(false, a);
            }

        }

        // Tells onStop that this pause came just before it.
        justPaused = true;
    }

    /**
     * The flag is set first, so the next onResume does not post the held inbox in-app again while
     * the popup deals with the rotation.
     */
    public void onRotation(Activity a) {
        mPopupStateManager.usingOnRotate = true;

        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)){

            // Below API 24 the state is treated as multi-window, but that branch always delegates
            // to the popup's own rotation handling.
            boolean inMultiWindow = true;
            if(Build.VERSION.SDK_INT >= 24) {
                inMultiWindow = a.isInMultiWindowMode();

                // If the multi-window state is unchanged, let the popup handle the rotation;
                // otherwise update the activity for the popup
                if (wasInMultiWindow == inMultiWindow) {
                    mPopupStateManager.onRotation();
                } else {
                    mPopupStateManager.setCurrentActivity(a);
                }
            }
            else {
                mPopupStateManager.onRotation();
            }
        }
    }

    /**
     * Called by LifecycleListener.onActivityStopped. The application state observer is told before
     * any preference change.
     */
    public void onStop(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStop");

        ApplicationStateObserver.getInstance().onStop(a);

        // On API 24 and above, a stop that follows a pause marks the activity inactive and drops
        // the receiver, which onPause left in place there. justPaused is then cleared, so a second
        // stop without a pause does not repeat this.
        if (Build.VERSION.SDK_INT >= 24) {
            if (Build.VERSION.SDK_INT >= 24 && justPaused){
                SharedPrefUtils.setActivityState(false, a);
                if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
                    LocalBroadcastManager.getInstance(a).unregisterReceiver(mMessageReceiver);
                    mMessageReceiver = null;
                }
            }
        }
        justPaused = false;

        // The popup manager gets its stop only when push or in-app is enabled, matching where it
        // was created.
        if (SharedPrefUtils.getGCMEnabled(a) || SharedPrefUtils.getInAppEnabled(a)) {
            mPopupStateManager.onStop(a);
        }
    }

    /**
     * Only logs and forwards to the application state observer.
     */
    public void onDestroy(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onDestroy");
        ApplicationStateObserver.getInstance().onDestroy(a);
    }

    /**
     * Releases batched tags manually
     */
    public void sendTags() {
        // Flushes the tags batched under the VISIBILITY strategy without waiting for
        // ConnectionManager's own release.
        ConnectionManager.getInstance().releaseTags();
    }

    /**
     * Releases batched impressions manually
     */
    public void sendImpressions() {
        // Flushes the impressions batched under the VISIBILITY strategy.
        ConnectionManager.getInstance().releaseImpressions();
    }

    /**
     * Call this to submit banners clicks
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The held in-app state is cleared first, so a result without an id drops any earlier held
        // message.
        LogEventsUtils.sendLogTextMessage(TAG, "onActivityResult");
        inboxMessageOpened = false;
        inappMessage = null;
        // Request code START_LOCATION_ACTIVITY_CODE (1) only rechecks location providers. Any
        // other code, including the 0 that openInbox uses, is read as an inbox result.
        if (requestCode == START_LOCATION_ACTIVITY_CODE) {
            checkLocationProviders();
        } else if (data!=null){
            // inboxMessage is passed as true, so handleWebViewActionButtonClick holds an in-app
            // message for onResume instead of posting it over the inbox. A missing "open" extra
            // defaults to -1.
            if (data.hasExtra("id")) {
                    inboxMessageOpened = true;
                    handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(data.getStringExtra("id"),
                            data.getStringExtra("url"),
                            data.getStringExtra("deeplink"),
                            data.getStringExtra("inapp"),
                            data.getStringExtra("button"),
                            data.getIntExtra("open", -1), inboxMessageOpened, data.getStringExtra("payload")));
                }
            // Asks the next onResume to redraw the badge. It uses the stored count unless a
            // foreground event also set mCallInboxBadgeApi.
            if (data.hasExtra("badgeRefresh")){
                mRefreshInboxBadge = true;
            }
        }
    }

    /**
     * Simulates onActivityResult() with the data carried in an intent
     */
    public void mockActivityResult(Intent data){
        LogEventsUtils.sendLogTextMessage(TAG, "mockActivityResult");
        this.inboxMessageOpened = false;
        this.inappMessage = null;
        if(data!=null){
            if(data.hasExtra("id")) {
                this.inboxMessageOpened = true;
                handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(data.getStringExtra("id"),
                        data.getStringExtra("url"),
                        data.getStringExtra("deeplink"),
                        data.getStringExtra("inapp"),
                        data.getStringExtra("button"),
                        data.getIntExtra("open", -1), inboxMessageOpened, data.getStringExtra("payload")));
                }

            if (data.hasExtra("badgeRefresh")){
                mRefreshInboxBadge = true;
            }
        }
    }

    /**
     * Stores the intent so it is processed on the next resume
     */
    public void onNewIntent(Intent intent) {
        LogEventsUtils.sendLogTextMessage(TAG, "onNewIntent");
        if (intent == null) {
            return;
        }
        mPendingIntent = intent;
    }

    /**
     * Reached by direct calls from the activity-result methods and, while registered, through the
     * event bus. It does nothing when no context is held. The action is always reported first.
     * Then an in-app wins over a URL, which wins over a deeplink.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void handleWebViewActionButtonClick(WebViewActionButtonClickEvent clickEvent) {
        final Message pm = clickEvent.getData().pm;
        Context c = mActivityHolder.get();
        if (c == null) {
            return;
        }

        ConnectionManager.getInstance().hitAction(c, pm.id, clickEvent.getData().button, clickEvent.getData().open);

        // inappMessage and pm are the same object, so the device id put in below is also seen by
        // postInApp. When the click came from the inbox, or there is no popup manager, the message
        // stays held for onResume.
        if (pm.inapp != null && SharedPrefUtils.getInAppEnabled(c)) {
            inappMessage = pm;
            // Replaces every literal "_id_" in the in-app content with the server device id before
            // display.
            inappMessage.inapp = inappMessage.inapp.replaceAll("_id_", SharedPrefUtils.getServerDeviceId(c));
            if (!clickEvent.getData().inboxMessage && mPopupStateManager != null) {
                mPopupStateManager.postInApp(pm);
                inappMessage = null;
            }
        } else if (pm.url != null) {
            UrlUtils.openUrlInBrowser(c, pm.url);
        } else {
            if (pm.deeplink != null) {
                UrlUtils.openUrlAsDeepLink(c, pm.deeplink);
            }
        }
    }

    /**
     * Reports an in-app action as delivered, using the id carried by the event. Does nothing when
     * no context is held.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void handleInAppActionDelivered(InAppActionDeliveredEvent deliveredEvent) {
        Context c = mActivityHolder.get();
        if (c == null) {
            return;
        }

        ConnectionManager.getInstance().actionDelivered(c, deliveredEvent.getData().id);
    }

    /**
     * Reports a redeem for the event's action id. Does nothing when no context is held.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void handleInAppRedeem(WebViewRedeemEvent redeemEvent) {
        Context c = mActivityHolder.get();
        if (c == null) {
            return;
        }
        ConnectionManager.getInstance().actionRedeem(c, redeemEvent.mActionId);
    }

    /**
     * Set push callback
     *
     * @deprecated please use {@link PushConnector#setMessageResponseListener(MessageResponseListener)}
     */
    @Deprecated
    public void setPushListener(PushListener pushListener) {
        mPushListener = pushListener;
    }

    /**
     * Set MessageResponseListener callback
     */
    public void setMessageResponseListener(MessageResponseListener messageResponseListener) {
        // Writes a static field, so the listener is shared by every instance and outlives a
        // replaced connector.
        this.mMessageResponseListener = messageResponseListener;
    }

    /**
     * Used only by handleDeeplink, which does nothing while this is null.
     */
    public void setDeeplinkListener(DeeplinkListener deeplinkListener) {
        mDeeplinkListener = deeplinkListener;
    }


    /**
     * Set inbox badge callback
     *
     * @deprecated please use {@link PushConnector#setInboxBadgeUpdateListener(InboxBadgeUpdateListener)}
     */
    @Deprecated
    public void setInboxBadgeListener(InboxBadgeListener badgeListener) {
        // When set, updateBadgeNumbers calls this listener and skips the newer
        // InboxBadgeUpdateListener.
        mBadgeListener = badgeListener;
    }

    /**Sets the listener that receives the inbox badge count
     * @param badgeListener InboxBadgeUpdateListener receives the int back
     */
    public void setInboxBadgeUpdateListener(InboxBadgeUpdateListener badgeListener){
        // The count is given together with the holder reference, so the callback can reach the
        // current activity.
        mBadgeUpdateListener = badgeListener;
    }

    /**
     * The argument is unused; the held context is read instead. The inbox HTML is requested only
     * when the inbox is enabled and the stored HTML is marked ready for update, or debug mode is
     * on.
     */
    private void refreshInbox(Context c) {
        if (SharedPrefUtils.getInboxEnabled(mActivityHolder.get())) {
            if(SharedPrefUtils.getInboxHtmlReadyForUpdate(mActivityHolder.get())||SharedPrefUtils.getDebugEnabled(mActivityHolder.get()))
                ConnectionManager.getInstance().getInbox(mActivityHolder.get());
        }
    }

    /**
     * Stores the inbox HTML
     * @param inboxMessage model created from the server response
     */
    @Subscribe
    public void saveInbox(InboxMessage inboxMessage){
        if(inboxMessage==null) return;


        if (!TextUtils.isEmpty(inboxMessage.mInbox))
            SharedPrefUtils.setInboxHtml(inboxMessage.mInbox, mActivityHolder.get());
    }

    /**
     * Started for result with request code 0, so the inbox's result comes back through
     * onActivityResult's inbox branch. The intent is built with the held context but started from
     * c.
     */
    public void openInbox(Activity c){
        if (c==null) return;
        Intent i = new Intent(mActivityHolder.get(),InboxActivity.class);
        c.startActivityForResult(i,0);
    }


    /**
     * Inflates the inbox menu item, shown only when it fits
     */
    public void inflateInboxMenuItem(Menu menu, Activity c ){
        inflateInboxMenuItem(menu, c, false);
    }

    /**
     * Inflates a menu item into the action bar with a layered button and badge counter with width set to whatever it is by default
     * @param menu Menu object of the activity holding the action bar
     * @param c reference to the activity using this activity
     * @param showAlways should the button be displayed always or only when it fits
     */
    public void inflateInboxMenuItem(Menu menu, Activity c, boolean showAlways){
        final WeakReference<Activity> activityHolder = new WeakReference<Activity>(c);
        if(activityHolder.get()==null || menu == null)return;


        mMenuBarHolder = new WeakReference<>(menu);

        activityHolder.get().getMenuInflater().inflate(R.menu.xp_inbox_menu_items, menu);
        MenuItem menuItem = menu.findItem(R.id.xp_inbox_menu_items);
        MenuItemCompat.setActionView(menuItem, R.layout.xp_inbox_button);
        // setShowAsAction is called only on API 11 and above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            if (showAlways)
                menuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            else
                menuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }

        View view = MenuItemCompat.getActionView(menuItem);

        final ImageButton inboxButton = (ImageButton) view.findViewById(R.id.xp_inbox_button);
        configureInboxButton(inboxButton, activityHolder);

        TextView badgeView = (TextView) view.findViewById(R.id.xp_inbox_badge);
        configureBadges(badgeView);

    }

    /**
     * Skips all setup when the button is missing from the layout or no context is held. The stored
     * icon name is tried as a drawable, then a mipmap. For example, a name matching only a mipmap
     * gets resId 0 on the first lookup and the mipmap on the second. The same name is then tried
     * as a color, which tints the button when found.
     */
    private void configureInboxButton(ImageButton inboxButton, final WeakReference<Activity> activityHolder){
        // Set up button
        if(inboxButton!=null&&mActivityHolder.get()!=null) {
            Resources appR = mActivityHolder.get().getResources();
            if(SharedPrefUtils.getInboxIcon(mActivityHolder.get())!=null) {
                int resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "drawable", mActivityHolder.get().getPackageName());
                if(resId==0) {
                    resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "mipmap", mActivityHolder.get().getPackageName());
                }
                if(resId!=0) inboxButton.setImageResource(resId);

                resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "color", mActivityHolder.get().getPackageName());
                if(resId!=0) {
                    int color = appR.getColor(resId);
                    inboxButton.setColorFilter(color);
                }
            }

            // The click captures the weak activity reference, so a button outliving its activity
            // does nothing.
            inboxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityHolder.get() != null)
                        openInbox(activityHolder.get());
                }
            });
        }
    }

    /**
     * The count and colors are read from preferences each time. With a count of 3 and badges
     * enabled the text is "3" and the badge is shown. A count of 0, or badges disabled, hides it.
     * A background or foreground color of -1 means unset, and the default styling is kept.
     */
    private void configureBadges(TextView badge){
        if (badge!=null){
            if (SharedPrefUtils.getInboxBadge(mActivityHolder.get()) > 0){
                badge.setText(String.valueOf(SharedPrefUtils.getInboxBadge(mActivityHolder.get())));
                badge.setVisibility(View.VISIBLE);
            }
            if((SharedPrefUtils.getInboxBadge(mActivityHolder.get()) == 0)||!SharedPrefUtils.getBadgeEnabled(mActivityHolder.get())){
                badge.setVisibility(View.GONE);
            }else {
                if (SharedPrefUtils.getBadgeBackground(mActivityHolder.get()) != -1) {
                    // Assumes the badge background is a GradientDrawable. mutate() keeps the color
                    // change from reaching other views that share the drawable.
                    GradientDrawable sd = (GradientDrawable) badge.getBackground().mutate();
                    sd.setColor(SharedPrefUtils.getBadgeBackground(mActivityHolder.get()));
                }

                if (SharedPrefUtils.getBadgeForeground(mActivityHolder.get()) != -1) {
                    badge.setTextColor(SharedPrefUtils.getBadgeForeground(mActivityHolder.get()));
                }
            }
        }
    }

    /**
     * Updates the badge on a the button in the actionbar
     * @param badgeActivity an object of InboxBadge containing the activity
     */
    @Subscribe
    public void updateBadgeNumbers(InboxBadge badgeActivity){
        WeakReference<Activity> activityHolder = badgeActivity.mActivityHolder;
        final Activity activity = activityHolder.get();
        if(activity != null){
            TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
            configureBadges(badge);

            // A missing saved menu or action view throws inside this block. That is logged and
            // does not stop the listener callback below.
            try{
                if (mMenuBarHolder.get() != null) {
                    MenuItem menuItem = mMenuBarHolder.get().findItem(R.id.xp_inbox_menu_items);
                    View view =  MenuItemCompat.getActionView(menuItem);
                    TextView badgeView = (TextView) view.findViewById(R.id.xp_inbox_badge);
                    configureBadges(badgeView);
                }
            } catch (Exception e){
                LogEventsUtils.sendLogTextMessage(TAG, "No inbox badge to update in action bar");
            }

            if(mBadgeListener!=null) mBadgeListener.inboxBadgeUpdated(SharedPrefUtils.getInboxBadge(mActivityHolder.get()));

            else if(mBadgeUpdateListener != null){
                mBadgeUpdateListener.inboxBadgeUpdated(SharedPrefUtils.getInboxBadge(mActivityHolder.get()),mActivityHolder);
                LogEventsUtils.sendLogTextMessage(TAG, "Inbox badge updated: " + SharedPrefUtils.getInboxBadge(mActivityHolder.get()));
            }
        }

    }

    /**
     * mCallInboxBadgeApi is a one-shot flag. When set, it is cleared and the count is fetched from
     * the server with the activity held weakly. Otherwise the badge is redrawn at once from the
     * stored count.
     */
    private void refreshInboxBadge(Activity activity){
        if (mCallInboxBadgeApi){
            mCallInboxBadgeApi = false;
            ConnectionManager.getInstance().getInboxBadge(mActivityHolder.get(), new WeakReference<>(activity));
        } else {
            updateBadgeNumbers(new InboxBadge(new WeakReference<>(activity)));
        }
    }

    /**
     * provides a method to other classes that they can use to trigger API calls and UI updates
     */
    public void checkInboxUpdate(){
        if (SharedPrefUtils.getActivityVisible(mActivityHolder.get()) && (SharedPrefUtils.getInboxEnabled(mActivityHolder.get()))
                && (mActivityHolder.get() != null) && (mActivityHolder.get() instanceof Activity)) {
            mPushConnector.mCallInboxBadgeApi = true;
            mPushConnector.refreshInboxBadge((Activity) (mActivityHolder.get()));
        }
    }

    /**
     * Returns the last stored count without contacting the server.
     */
    public int getInboxBadge(){
        return SharedPrefUtils.getInboxBadge(mActivityHolder.get());
    }

    /**
     * ApplicationStateListener callback. A session start is queued for the next onResume only when
     * plain start sessions are enabled and foreground sessions are not, so the two modes never
     * both fire. An inbox refresh is queued when the inbox is enabled.
     */
    @Override
    public void onApplicationStart(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationStart");

        if (SharedPrefUtils.getStartSessionEnabled(a) && !SharedPrefUtils.getStartForegroundSessionEnabled(a)) {
            sessionStartFlag = true;
        }
        if (SharedPrefUtils.getInboxEnabled(a)) {
            mRefreshInbox = true;
        }
    }

    @Override
    public void onApplicationStop(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationStop");
    }

    /**
     * Queues a session start when foreground sessions are enabled. It also asks for a badge
     * refresh that fetches the count from the server on the next onResume.
     */
    @Override
    public void onApplicationForeground(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationForeground");

        if (SharedPrefUtils.getStartForegroundSessionEnabled(a)) {
            sessionStartFlag = true;
        }
        if (SharedPrefUtils.getInboxEnabled(a)) {
            // refresh the inbox badge from the server on the next resume
            mRefreshInboxBadge = true;
            mCallInboxBadgeApi = true;
        }
    }

    @Override
    public void onApplicationBackground(Activity a) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationBackground");
    }

    /**
     * The queue is emptied both now and at the start of every broadcast, so queued intents are
     * handled before new ones, in queue order. The filter has two actions, but processIntent only
     * accepts the message action. A "register_on_server_please" broadcast therefore only empties
     * the queue and then returns early in processIntent.
     */
    private void registerReceiver(final Context c) {
        //create receiver for push notifications
        IntentFilter filter = new IntentFilter();
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                LogEventsUtils.sendLogTextMessage(TAG, "receiver registered and broadcast received");

                while (responseMessagesUnhandled.size() > 0) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Processing message queue");
                    processIntent(responseMessagesUnhandled.poll(), "ie.nordavex.extremepush.action_message");
                }

                // Skip intents that came from an InApp
                if (!intent.hasExtra(INAPP_MESSAGE_BROADCAST)) {
                    processIntent(intent, "ie.nordavex.extremepush.action_message");
                }

            }
        };

        while (responseMessagesUnhandled.size() > 0) {
            LogEventsUtils.sendLogTextMessage(TAG, "Processing message queue");
            processIntent(responseMessagesUnhandled.poll(), "ie.nordavex.extremepush.action_message");
        }

        filter.addAction("ie.nordavex.extremepush.action_message");
        filter.addAction("ie.nordavex.extremepush.register_on_server_please");
        LocalBroadcastManager.getInstance(c).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Rejects in this order: no context, empty action string with no extras, mismatched action, no
     * parcelled message, then a null or repeated id. A message that passes is recorded, clicked
     * and reported, and then shown as an in-app or opened as a URL or deeplink.
     */
    private void processIntent(Intent intent, String actionString) {
        LogEventsUtils.sendLogTextMessage(TAG, "Processing Intent");
        // Cleared first so a pending intent from onNewIntent is used exactly once, even when the
        // method returns early below. Other intents, such as queued broadcasts, leave it in place.
        if (intent == mPendingIntent) {
            mPendingIntent = null;
        }
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        LogEventsUtils.sendLogTextMessage(TAG, "Receive broadcast");
        Boolean isNotification = false;

        // The notification marker becomes an empty action string. The intent is then checked only
        // for extras, and its id is stored as the last notification id.
        if (actionString.equals(IS_INTENT_FROM_NOTIFICATION)) {
            actionString = "";
            isNotification = true;
        }

        // An empty action string (launch or pending intent) needs only extras. A named action
        // string needs the intent's action to match it exactly.
        if (actionString.isEmpty()) {
            if (extras==null)
            {   LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: actionString is empty");
                return;
            }
        } else if (action == null || !action.equals(actionString)) {
            LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: action is null or action != actionString");
            return;
        }

        final Message message = extras.getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
        if (message == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: message is null");
            return;
        }


        // A repeated id stops processing. For example, a launch intent whose id was stored as the
        // last notification id on an earlier resume is ignored the next time it is processed. Ids
        // are compared with both stored ids, so a message seen once as a broadcast is not handled
        // again as a notification.
        if (message.id == null
                ||    message.id.equals(SharedPrefUtils.getLastPushId(context))
                ||    message.id.equals(SharedPrefUtils.getLastNotificationPushId(context))) {
            if (message.id == null){
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = null");
                return;
                }
            if (message.id.equals(SharedPrefUtils.getLastPushId(context))){
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastPushId");
                }
            if (message.id.equals(SharedPrefUtils.getLastNotificationPushId(context))){
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastNotificationPushId");
                }


            return;
        }

        // The stored id is updated for every message, including an in-app-only message (no
        // title, no text), so the duplicate check above covers it on a later resume.
        // Launch intents and broadcasts keep separate last ids.
        if (isNotification) {
            SharedPrefUtils.setLastNotificationPushId(context, message.id);
        } else {
            SharedPrefUtils.setLastPushId(mActivityHolder.get(), message.id);
        }

        // The top-level click is reported only when no action-button click extra is present. A
        // message with a button click is reported as that action elsewhere, not here.
        Integer pmClicked = 1;
        // Record the top level click only if the message has a title or text, or no inapp
        if (!TextUtils.isEmpty(message.title) || !TextUtils.isEmpty(message.text)
                || message.inapp == null) {

            if (!intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                ConnectionManager.getInstance().hitAction(context, message.id, null, pmClicked, null);
            }
        }

        // The defaults are a push click on the "default" action. A clicked-action extra replaces
        // the action id, and the immediate-processing extra changes the response type to
        // "present".
        String messageType = "push";
        String responseType = "click";
        String action_id = "default";
        if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
            action_id = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
        }
        if (intent.hasExtra("ie.nordavex.extremepush.extras_immediate_processing")) {responseType = "present";}




        // A copy made through a Parcel goes to the listeners, so pushOpened's type change or any
        // change a listener makes does not reach the message used below.
        if(!intent.hasExtra("XPushAlreadyUsed") && !intent.hasExtra(INAPP_MESSAGE_BROADCAST)){
            // Make a copy of the message through a parcel
            Parcel tempParcel = Parcel.obtain();
            message.writeToParcel(tempParcel, 0);
            tempParcel.setDataPosition(0);
            Message tempMessage = Message.CREATOR.createFromParcel(tempParcel);
            tempParcel.recycle();

            pushOpened(messageType, tempMessage, responseType, action_id);
        }


        // An enabled in-app is posted to the popup manager. Otherwise a URL or deeplink opens only
        // when the message has non-empty text, and a URL takes precedence over a deeplink.
        if (message.inapp != null && SharedPrefUtils.getInAppEnabled(context)) {
            LogEventsUtils.sendLogTextMessage(TAG, "Posting inApp message");
            mPopupStateManager.postInApp(message);
        }  else {
            LogEventsUtils.sendLogTextMessage(TAG, "ReceiveMessage"+message);
            if (message.text != null && !message.text.isEmpty()) {
                if (message.url != null) {
                    UrlUtils.openUrlInBrowser(context, message.url);
                }
                else if (message.deeplink != null) {
                    UrlUtils.openUrlAsDeepLink(context, message.deeplink);
                }
            }
        }



    }

    /**
     * Forwards the message with the held context to UrlUtils.checkCarousel, passing null as its
     * second argument.
     */
    public void showNotification(Message message){
        UrlUtils.checkCarousel(message,null, this.mActivityHolder.get());

    }

    /**
     * Sends the message to NotificationOnClickHandlerService. When an action id is given, the
     * intent action becomes the message id followed by the action id, and the clicked-action extra
     * is added.
     */
    public void clickMessage(Message message, String actionId) {
        Intent i = new Intent(this.mActivityHolder.get(), NotificationOnClickHandlerService.class);
        i.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        if(actionId!=null) {
            i.setAction(message.id+actionId);
            i.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", actionId);
        }
        mActivityHolder.get().startService(i);
    }

    /**
     * An action id is reported only if it matches an action of the message. For example, with
     * actions "a" and "b", an id of "c" is reported as a plain click with a null action. The two
     * numbers are 1, 0 for a click, against 0, 1 in reportMessageDismissed.
     */
    public void reportMessageClicked(Message message, String actionId) {

        if (actionId != null && message.actions != null) {
            for (int i=0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(actionId)) {
                    ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, actionId, 1, 0);
                    return;
                }
            }
            ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, null, 1, 0);
        } else {
            ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, null, 1, 0);
        }
    }

    /**
     * Dismissal without an action id.
     */
    public void reportMessageDismissed(Message message) { reportMessageDismissed(message, null); }

    /**
     * Same matching as reportMessageClicked, but with the numbers swapped to 0, 1.
     */
    public void reportMessageDismissed(Message message, String actionId) {
        if (actionId != null && message.actions != null) {
            for (int i=0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(actionId)) {
                    ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, actionId, 0, 1);
                    return;
                }
            }
            ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, null, 0, 1);
        } else {
            ConnectionManager.getInstance().hitAction(this.mActivityHolder.get(), message.id, null, 0, 1);
        }
    }


    /**
     * Sets the type on the payload. The deprecated listener always gets the payload. The response
     * listener gets a map built from it, and for a "present" response only while an activity is
     * visible. For example, a push with url "u" whose clicked action "b" has url "v" produces url
     * "v", no inapp, action "b" and type "click".
     */
    public void pushOpened(String messageType, Message messagePayload, String responseType, String action_id) {
        messagePayload.type = messageType;
            if (mPushListener != null) {
                mPushListener.pushReceived(messagePayload);
            }

            if (mMessageResponseListener != null) {
                String mUrl = messagePayload.url;
                String mDeeplink = messagePayload.deeplink;
                String mInapp = messagePayload.inapp;
                HashMap<String, String> responsePayload = new HashMap<>();

                // A matched action button replaces the message-level url and deeplink with its
                // own, even when they are null, and drops the in-app. An action id with no match
                // keeps the message-level values.
                if (messagePayload.type.equals("push") && action_id != null && messagePayload.actions != null) {
                    for (int i=0; i < messagePayload.actions.size(); i++) {
                        if (messagePayload.actions.get(i).id.equals(action_id)) {
                            mUrl = messagePayload.actions.get(i).url;
                            mDeeplink = messagePayload.actions.get(i).deeplink;
                            mInapp = null;
                            break;
                        }
                    }
                }
                // The literal string "null" is treated like a missing value, so such a field is
                // left out of the map.
                if (mUrl != null && !mUrl.equals("null")) {
                    responsePayload.put("url", mUrl);
                }
                if (mDeeplink != null && !mDeeplink.equals("null"))  {
                    responsePayload.put("deeplink", mDeeplink);
                }
                if (mInapp != null && !mInapp.equals("null"))  {
                    responsePayload.put("inapp", mInapp);
                }

                if (action_id != null) {
                    responsePayload.put("action", action_id);
                }

                responsePayload.put("type", responseType);

                // The listener gets a UI reference only when the held context is an Activity.
                // Otherwise it gets null.
                WeakReference<Context> uiReference = null;
                if (mActivityHolder.get() instanceof Activity) {
                    uiReference = mActivityHolder;
                }

                if  (
                        (responseType.equals("present") && SharedPrefUtils.getActivityVisible(mActivityHolder.get())) || (!responseType.equals("present"))
                        ) {
                    mMessageResponseListener.messageResponseReceived(messagePayload, responsePayload, uiReference);
                    LogEventsUtils.sendLogTextMessage(TAG, "messageResponseReceived callback: "+messageType+" - "+messagePayload.toString()+" - "+responseType+" - "+responsePayload.toString());
                }
            }
    }

    /**
     * Passes the URL and the current holder to the deeplink listener. Nothing happens without one.
     */
    public void handleDeeplink(String url) {
        if (mDeeplinkListener != null) {
            this.mDeeplinkListener.deeplinkReceived(url, mActivityHolder);
        }
    }


    /**
     * Returns when no context is held or LocationUtils reports location not enabled. Otherwise,
     * when no provider is enabled and the prompt preference is on, the location dialog activity is
     * started. FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context.
     */
    private void checkLocationProviders() {
        Context context = mActivityHolder.get();
        if (context == null) return;
        if (!LocationUtils.isLocationEnabled(context)) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!LocationUtils.isLocationProvidersEnabled(locationManager)) {
            if (SharedPrefUtils.getPromptTurnLocation(context)) {
                Intent i = new Intent(context, LocationDialogActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Each callback first makes sure a connector exists. If none does, it calls the previous
     * callback in the chain. For example, onActivityPaused with no connector runs
     * onActivityResumed, then onActivityStarted, then onActivityCreated, which builds it, so the
     * start and resume steps also run before the pause. Excluded activities are logged and
     * skipped.
     */
    public static class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        public void registerForLifeCycle(Application mApp) {
            mApp.registerActivityLifecycleCallbacks(this);
        }

        /**
         * Calls savedBuilder.create for every non-excluded activity. create builds the connector
         * the first time and afterwards rewrites the UI and location preferences and refreshes the
         * listeners on the existing one.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("DebugTrace","Here in pushConnector lifecycle onCreate");
            String logMessage = "onActivityCreated"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage);
                Log.d("DebugTrace","Here in pushConnector savedBuilder :"+savedBuilder.toString());

                mPushConnector = savedBuilder.create(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d("DebugTrace","Here in pushConnector lifecycle start");

            if (mPushConnector == null) {
                Log.d("DebugTrace","Here in pushConnector lifecycle start connector = null");
                onActivityCreated(activity, null);
            }


            String logMessage = "onActivityStarted"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            // Excluded activities return before the badge, intent and onStart handling below.
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            // Views from the activity's own layout, when it has them. The configure methods skip a
            // null view.
            if(activity!=null){
                TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
                mPushConnector.configureBadges(badge);

                ImageButton inboxButton = (ImageButton) activity.findViewById(R.id.xp_inbox_button);
                mPushConnector.configureInboxButton(inboxButton, new WeakReference<>(activity));
            }

            // API 24 and above only. A stored intent carrying a push message becomes the
            // activity's intent, so onResume processes it. Any other stored intent is replayed as
            // an inbox result. It is cleared either way so it is handled once.
            if (Build.VERSION.SDK_INT >= 24 && SharedPrefUtils.getNewIntent() != null){
                if(SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")){
                    activity.setIntent(SharedPrefUtils.getNewIntent());
                }
                else {
                    mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                }
                SharedPrefUtils.setNewIntent(null);
            }

            mPushConnector.onStart(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d("DebugTrace","Here in pushConnector lifecycle onResume");
            if (mPushConnector == null)
            { Log.d("DebugTrace","Here in pushConnector lifecycle onResume Connector = null");
                onActivityStarted(activity);
            }


            String logMessage = "onActivityResumed"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            // Runs on every API level. Unlike onActivityStarted, a non-push intent is replayed
            // only when it has the inbox extra. An intent with neither extra is cleared without
            // effect.
            if (SharedPrefUtils.getNewIntent() != null){
                if(SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")){
                    activity.setIntent(SharedPrefUtils.getNewIntent());
                }
                if (SharedPrefUtils.getNewIntent().hasExtra(NEW_INTENT_FROM_INBOX)){
                    mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                }
                SharedPrefUtils.setNewIntent(null);
            }

            // Runs after any stored push intent was set as the activity's intent above, so
            // processIntent sees it.
            mPushConnector.onResume(activity);


        }

        /**
         * Creates the connector through the resume chain if needed, then forwards to onPause
         * unless the activity is excluded.
         */
        @Override
        public void onActivityPaused(Activity activity) {

            if (mPushConnector == null)
            {
                onActivityResumed(activity);
            }

            String logMessage = "onActivityPaused"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            mPushConnector.onPause(activity);

        }

        /**
         * Same pattern as onActivityPaused, forwarding to onStop.
         */
        @Override
        public void onActivityStopped(Activity activity) {

            if (mPushConnector == null)
            {
                onActivityPaused(activity);
            }

            String logMessage = "onActivityStopped"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            mPushConnector.onStop(activity);

        }

        /**
         * No state is saved; the connector keeps its own state in preferences and static fields.
         */
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        /**
         * Same pattern, forwarding to onDestroy, which only updates the application state
         * observer.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {

            if (mPushConnector == null)
            {  onActivityStopped(activity);
            }

            String logMessage = "onActivityDestroyed"
                    +"\nActivityName\t:\t"+activity.getLocalClassName()
                    +"\ntask\t:\t"+activity.getTaskId();
            if(exclusionList!=null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage+"\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            mPushConnector.onDestroy(activity);
        }
    }

    /**
     * Collects settings with chained setters. create(Application) saves the Builder and hooks the
     * activity lifecycle. create(Activity) writes the settings to SharedPrefUtils and builds or
     * updates the shared connector. restore rebuilds a connector from preferences alone.
     */
    public static class Builder {
        private final String mAppKey;
        private final String mSenderId;
        private boolean mInApp;
        private boolean mGCMEnabled;
        private String mServerUrl;
        private boolean mDebugMode = false;
        private boolean mInboxEnabled = false;
        private boolean mDebugLogs = false;
        private boolean mDebugLogIntents;
        private boolean mEnableStartSession;
        private boolean mEnableStartForegroundSession;
        private int mTimeOut;
        private int mDistance;
        private PushListener mListener;
        private MessageResponseListener mMessageResponseListener;
        private DeeplinkListener mDeeplinkListener;
        private InboxBadgeListener mBadgeListener;
        private InboxBadgeUpdateListener mBadgeUpdateListener;
        private boolean mBeacons;
        private boolean mLowPowerBeacons;
        private boolean mGeo;
        private boolean mLowPowerGeo;
        private boolean mLocationDialog;
        private long mUpdate;
        private float mBeaconBackgroundTimeOut;
        private float mBeaconBackgroundScan;
        private float mBeaconForegroundTimeOut;
        private float mBeaconForegroundScan;
        private float mBeaconExitDelay;
        private HitStrategy.Type mTagStrategy;
        private HitStrategy.Type mImpressionStrategy;
        /**
         * Keys are stored in upper case, and the set starts with the default key from
         * LocationConfig. The public key setters clear it, or set it to null when given null, and
         * that null reaches SharedPrefUtils and ConnectionManager unchanged.
         */
        private Set<String> mPublicKeys = new HashSet<String>();
        private int mTagsStoreLimit;
        private int mImpressionsStoreLimit;
        private int mSessionsStoreLimit;
        private boolean mNotifyInForeground;
        private String mIcon;
        private String mWearNotificationBackground;
        private boolean mAttributionsEnabled;
        private boolean mRequestPermissions;
        private String mRequestPermissionsTitle;
        private String mRequestPermissionsMessage;
        private boolean mImmediatePushProcessing;
        private boolean mShowForegroundNotifications;
        private String mNotificationHandlerActivity;
        private String mInboxUnavailable;
        private String mInboxIcon;
        private boolean mBadgeEnabled;
        /**
         * -1 marks an unset badge color; configureBadges then keeps the layout's own color.
         */
        private int mBackgroundColor;
        private int mForegroundColor;

        /**
         * Create Builder
         *
         * @param appKey
         */
        public Builder(String appKey) {
            // Uses an empty sender id, which leaves push disabled.
            this(appKey, "");
        }

        /**
         * Create Builder
         *
         * @param senderId
         * @param appKey
         */
        public Builder(String appKey, String senderId) {

            this.mAppKey = appKey;
            this.mSenderId = senderId;

            mInApp = true;
            // Push messaging is enabled exactly when a non-empty sender id is given. In-app is on
            // by default whatever the sender id.
            mGCMEnabled = !senderId.isEmpty();
            mServerUrl = "https://api.xtremepush.com";
            mTimeOut = LocationConfig.LOCATION_CHECK_TIMEOUT;
            mUpdate = LocationConfig.LOCATION_UPDATE_PERIOD;
            mDistance = LocationConfig.LOCATION_DISTANCE;
            mBeaconForegroundTimeOut = LocationConfig.BEACON_FOREGROUND_TIMEOUT;
            mBeaconBackgroundTimeOut = LocationConfig.BEACON_BACKGROUND_TIMEOUT;
            mBeaconForegroundScan = LocationConfig.BEACON_FOREGROUND_SCAN;
            mBeaconBackgroundScan = LocationConfig.BEACON_BACKGROUND_SCAN;
            mBeaconExitDelay = LocationConfig.BEACON_EXIT_DELAY;
            mTagsStoreLimit = LocationConfig.TAG_STORE_LIMIT;
            mImpressionsStoreLimit = LocationConfig.IMPRESSIONS_STORE_LIMIT;
            mSessionsStoreLimit = LocationConfig.SESSIONS_STORE_LIMIT;

            mPublicKeys.add(LocationConfig.DEFAULT_PUBLIC_KEY.toUpperCase());

            mTagStrategy = HitStrategy.Type.INSTANT;
            mImpressionStrategy = HitStrategy.Type.INSTANT;


            mNotifyInForeground = true;
            mAttributionsEnabled = false;

            mRequestPermissions = true;
            mRequestPermissionsTitle = locationPermissionTitle;
            mRequestPermissionsMessage = locationPermissionMessage;

            mImmediatePushProcessing = false;
            mShowForegroundNotifications = true;
            mLowPowerGeo = false;
            mLowPowerBeacons = false;
            mLocationDialog = true;
            mBadgeEnabled = true;
            mBackgroundColor = -1;
            mForegroundColor = -1;

        }

        /**
         * Rebuilds the connector from stored preferences when none exists, for callers that have
         * only a context. A null context, or one SharedPrefUtils.checkContext rejects, makes it
         * return quietly. The services are started with the application context.
         */
        public static void restore(Context context) {
           if (mPushConnector != null){
               return;
           }
            try {
                if (context == null) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Context to restore PushConnector is null");
                    throw new Exception("Context Error");
                }
                if (!SharedPrefUtils.checkContext(context)) {
                    throw new Exception("Context Error");
                }
            } catch (Exception e) {
                return;
            }
            mPushConnector = new PushConnector(context);
            // Batching is stored as a boolean, so true maps back to VISIBILITY and false to
            // INSTANT.
            HitStrategy.Type tagStrategy = SharedPrefUtils.getTagsBatching(context) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;
            HitStrategy.Type impStrategy = SharedPrefUtils.getImpressionsBatching(context) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;

            ConnectionManager.getInstance().init(context, tagStrategy, impStrategy,
                    SharedPrefUtils.getPublicKeys(context),
                    SharedPrefUtils.getTagStoreLimit(context), SharedPrefUtils.getImpressionStoreLimit(context));
            MonitoringUtils.init(SharedPrefUtils.getSessionStoreLimit(context));
            if (SharedPrefUtils.getBeaconsEnabled(context)) {
                BeaconServiceController.getInstance().startService(context.getApplicationContext());
            }

            if (SharedPrefUtils.getGeoEnabled(context)) {
                    GeoServiceController.startService(context.getApplicationContext());
            }
        }

        public Builder setAttributionsEnabled(boolean enabled){
            this.mAttributionsEnabled = enabled;
            return this;
        }

        public Builder setRequestPermissions(boolean requestPermissions){
            this.mRequestPermissions = requestPermissions;
            return this;
        }

        /**
         * Also replaces the rationale dialog title and message used by create.
         */
        public Builder setRequestPermissions(boolean requestPermissions, String permissionTitle, String permissionMessage){
            this.mRequestPermissions = requestPermissions;
            this.mRequestPermissionsTitle = permissionTitle;
            this.mRequestPermissionsMessage = permissionMessage;
            return this;
        }

        /**
         * The value is only written to preferences in create.
         */
        @Deprecated
        public Builder setImmediatePushProcessing(boolean enabled) {
            this.mImmediatePushProcessing = enabled;
            return this;
        }

        public Builder setShowForegroundNotifications(boolean show) {
            this.mShowForegroundNotifications = show;
            return this;
        }

        public Builder setNotifyInForeground(boolean notifyInForeground) {
            this.mNotifyInForeground = notifyInForeground;
            return this;
        }

        public Builder setIcon(String icon) {
            this.mIcon = icon;
            return this;
        }

        public Builder setInboxIcon(String iconName){
            this.mInboxIcon = iconName;
            return this;
        }

        public Builder setInboxBadgeEnabled(boolean enabled){
            this.mBadgeEnabled = enabled;
            return this;
        }
        /**
         * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
         * strings it cannot parse. Both colors are parsed here, at configuration time.
         */
        public Builder setInboxBadgeColors(String background, String foreground){
            this.mBackgroundColor = Color.parseColor(background);
            this.mForegroundColor = Color.parseColor(foreground);
            return this;
        }

        public Builder setInboxUnavailableMessage(String msg) {
            this.mInboxUnavailable = msg;
            return this;
        }




        public Builder setWearNotificationBackground(String image) {
            this.mWearNotificationBackground = image;
            return this;
        }

        /**
         * Data API server Url
         *
         * @param url
         */
        public Builder setServerUrl(String url) {
            this.mServerUrl = url;
            return this;
        }

        /**
         * Turn on Debug mode.
         * You must set to false for production
         *
         * @param turnOn
         * @return
         */
        public Builder turnOnDebugMode(boolean turnOn) {
            this.mDebugMode = turnOn;
            return this;
        }

        /**
         * Enable banners inbox.
         * Default false
         *
         * @param inboxEnabled
         * @return
         */
        public Builder setInboxEnabled(boolean inboxEnabled) {
            this.mInboxEnabled = inboxEnabled;
            return this;
        }

        /**
         * Output logs.
         * You must set to false for production
         *
         * @param turnOn
         * @return
         */
        public Builder turnOnDebugLogs(boolean turnOn) {
            this.mDebugLogs = turnOn;
            return this;
        }

        /**
         * Output intent data to the logs.
         * You must set to false for production
         *
         * @param turnOn
         * @return
         */
        public Builder turnOnDebugLogIntents(boolean turnOn) {
            this.mDebugLogIntents = turnOn;
            return this;
        }

        /**
         * Set default timeout for location service.
         * 30 by default.
         *
         * @param minutes
         * @return
         */
        public Builder setLocationCheckTimeout(int minutes) {
            this.mTimeOut = minutes;
            return this;
        }

        /**
         * Set timeout for beacon scanner when app is in background.
         *
         * @param seconds
         * @return
         */
        public Builder setBeaconLocationBackgroundTimeout(float seconds) {
            this.mBeaconBackgroundTimeOut = seconds;
            return this;
        }

        /**
         * Time to scan beacons in background.
         *
         * @param seconds
         * @return
         */
        public Builder setBeaconBackgroundScanDuration(float seconds) {
            this.mBeaconBackgroundScan = seconds;
            return this;
        }

        /**
         * Set timeout for beacon scanner when app is in foreground.
         *
         * @param seconds
         * @return
         */
        public Builder setBeaconLocationForegroundTimeout(float seconds) {
            this.mBeaconForegroundTimeOut = seconds;
            return this;
        }

        /**
         * Time to scan beacons in foreground.
         *
         * @param seconds
         * @return
         */
        public Builder setBeaconForegroundScanDuration(float seconds) {
            this.mBeaconForegroundScan = seconds;
            return this;
        }

        /**
         * Time to delay beacon event on exit.
         *
         * @param seconds
         * @return
         */
        public Builder setBeaconExitDelay(float seconds) {
            this.mBeaconExitDelay = seconds;
            return this;
        }

        /**
         * Set location check distance.
         *
         * @param meters
         * @return
         */
        public Builder setLocationCheckDistance(int meters) {
            this.mDistance = meters;
            return this;
        }

        /**
         * Set push callback
         *
         * @deprecated please use this {@link PushConnector.Builder#setMessageResponseListener(MessageResponseListener)}
         *
         * @param listener
         * @return
         */
        @Deprecated
        public Builder setPushListener(PushListener listener) {
            this.mListener = listener;
            return this;
        }

        /**
         * Set MessageResponseListener callback
         *
         * @param listener
         * @return
         */
        public Builder setMessageResponseListener(MessageResponseListener listener) {
            this.mMessageResponseListener = listener;
            return this;
        }

        public Builder setDeeplinkListener(DeeplinkListener listener) {
            this.mDeeplinkListener = listener;
            return this;
        }

        public Builder setInboxBadgeListener(InboxBadgeListener listener) {
            this.mBadgeListener = listener;
            return this;
        }

        /**
         * Clears the deprecated badge listener, because create gives the deprecated one priority
         * when both are set.
         */
        public Builder setInboxBadgeUpdateListener(InboxBadgeUpdateListener listener) {
            this.mBadgeUpdateListener = listener;
            this.mBadgeListener = null;
            return this;
        }


        /**
         * Set In-App callbacks
         * On by default
         *
         * @param enable
         * @return
         */
        public Builder setEnableInApp(boolean enable) {
            this.mInApp = enable;
            return this;
        }

        /**
         * Enable or disable both Beacons and Geo monitoring.
         *
         * @param enable
         * @return
         */

        public Builder setEnableLocations(boolean enable) {
            // Sets both flags through their own setters, so the device check in setEnableBeacons
            // still applies.
            setEnableBeacons(enable);
            setEnableGeo(enable);
            return this;
        }

        /**
         * Enable or disable beacons monitoring.
         * Off by default. Always off on HTC devices running Android 6.0.1.
         *
         * @param enable
         */
        public Builder setEnableBeacons(boolean enable) {
            // Beacons stay off when the manufacturer string matches the one checked here and the
            // release is 6.0.1, whatever is requested.
            this.mBeacons = enable;
            if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.equalsIgnoreCase("htc") && Build.VERSION.RELEASE.equalsIgnoreCase("6.0.1")) {
                this.mBeacons = false;
            }
            return this;
        }

        public Builder setLowPowerBeacons(boolean enable) {
            mLowPowerBeacons = enable;
            return this;
        }


        /**
         * Enable or disable events on entering/exiting geo areas.
         * Off By default.
         */
        public Builder setEnableGeo(boolean enable) {
            this.mGeo = enable;
            return this;
        }

        public Builder setLowPowerGeo(boolean enable) {
            mLowPowerGeo = enable;
            return this;
        }

        public Builder setEnableLocationDialog(boolean enable) {
            this.mLocationDialog = enable;
            return this;
        }

        public Builder setEnableStartSession(boolean enable) {
            this.mEnableStartSession = enable;
            return this;
        }

        public Builder setEnableStartForegroundSession(boolean enable) {
            this.mEnableStartForegroundSession = enable;
            return this;
        }

        /**
         * Enable tag batching to reduce mobile data usage.
         * This disabled by defaults
         *
         * @return
         */
        public Builder setTagsBatchingEnabled(boolean enable) {
            // VISIBILITY batches tags and INSTANT sends them at once. Only whether VISIBILITY was
            // chosen is saved to preferences.
            if (enable) {
                mTagStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                mTagStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        /**
         * Enable impression batching to reduce mobile data usage.
         * This disabled by defaults
         *
         * @return
         */
        public Builder setImpressionsBatchingEnabled(boolean enable) {
            if (enable) {
                mImpressionStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                mImpressionStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        /**
         * Set the expected server public key.
         *
         * @param key
         * @return
         */
        public Builder setServerExpectedPublicKey(String key) {
            // Replaces the default key with one upper-cased key. Null removes the set entirely
            // instead of leaving it empty.
            mPublicKeys.clear();
            if (key != null) {
                mPublicKeys.add(key.toUpperCase());
            } else {
                mPublicKeys = null;
            }

            return this;
        }

        /**
         * Set the expected server public keys.
         *
         * @param keys
         * @return
         */
        public Builder setServerExpectedPublicKeys(Set<String> keys) {
            mPublicKeys.clear();
            if (keys != null) {
                // Each element is turned into a string and upper-cased, like the default key.
                for (Iterator key = keys.iterator(); key.hasNext(); ) {
                    mPublicKeys.add(((key.next() + "").toUpperCase()));
                }
            } else {
                mPublicKeys = null;
            }
            return this;
        }

        /**
         * Set tags store limit.
         * Required only if batching turn on {@link PushConnector.Builder#setTagsBatchingEnabled(boolean)}
         * 1000 by default.
         *
         * @param size
         * @return
         */
        public Builder setTagsStoreLimit(int size) {
            mTagsStoreLimit = size;
            return this;
        }

        /**
         * Set impressions store limit.
         * Required only if batching turn on {@link PushConnector.Builder#setImpressionsBatchingEnabled(boolean)}
         * 1000 by default.
         *
         * @param size
         * @return
         */
        public Builder setImpressionsStoreLimit(int size) {
            mImpressionsStoreLimit = size;
            return this;
        }

        /**
         * Set sessions store limit.
         * Required only if monitoring enabled {@link PushConnector.Builder#setEnableStartSession(boolean)}
         * 1000 by default.
         *
         * @param size
         * @return
         */
        public Builder setSessionsStoreLimit(int size) {
            mSessionsStoreLimit = size;
            return this;
        }

        /**
         * Stores the fully qualified class name, which create writes to preferences.
         */
        public Builder setNotificationHandlerActivity(Class activityClass) {
            this.mNotificationHandlerActivity = activityClass.getName();
            return this;
        }

        /**
         * Stored as given and written to preferences in create.
         */
        public Builder setLocationUpdateTimeout(long seconds) {
            this.mUpdate = seconds;
            return this;
        }

        @TargetApi(Build.VERSION_CODES.ECLAIR)
        private void checkPermissions(Activity activity, int permissionCode, String[] permissions, String dialogTitle, String dialogMessage) {
            final Activity mActivity = activity;
            final String[] mPermissions = permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (ContextCompat.checkSelfPermission(mActivity, mPermissions[0])
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mActivity, mPermissions[1])
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request directly unless a rationale dialog should be shown first
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0])&&!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[1])) {
                            ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);

                        }
                        else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                            dialogBuilder.setTitle(dialogTitle);
                            dialogBuilder.setMessage(dialogMessage);
                            dialogBuilder.setPositiveButton(android.R.string.ok, null);
                            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
                                }
                            });
                            dialogBuilder.show();
                        }
                    }
                }
                catch (NoSuchMethodError e){
                        LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
                }
            }
        }

        /**
         * Keeps this Builder in the static savedBuilder and registers a new LifecycleListener on
         * the Application. Later activities create the connector from it.
         */
        public void save(Application mApp){
            savedBuilder = this;
            mLifecycleListener = new LifecycleListener();
            mLifecycleListener.registerForLifeCycle(mApp);

        }

        /**
         * Only saves and registers. The connector itself is built on the first non-excluded
         * activity callback.
         */
        public void create(Application mApp){
            save(mApp);
        }

        /**
         * Runs once per non-excluded activity creation. The permission check and the first block
         * of preferences run every time. When a connector already exists, only the observer and
         * listeners are refreshed and it is returned. Otherwise the remaining preferences are
         * written, and the connector and its services are built.
         */
        public PushConnector create(Activity a) {
            if (a!=null) {
                // Location permissions are requested only when the Builder asks for them and geo
                // or beacons are enabled.
                if (mRequestPermissions && (mGeo || mBeacons)) {
                    PushConnector.checkPermissions(a, PERMISSION_REQUEST_LOCATION, locationPermissions, mRequestPermissionsTitle, mRequestPermissionsMessage);
                }
            }

            // Rewritten on every call, so these inbox, badge, icon and location settings always
            // follow the saved Builder.
            SharedPrefUtils.setInboxEnabled(this.mInboxEnabled, a);
            SharedPrefUtils.setInboxIcon(this.mInboxIcon, a);
            SharedPrefUtils.setBadgeEnabled(this.mBadgeEnabled, a);
            SharedPrefUtils.setBadgeBackground(this.mBackgroundColor, a);
            SharedPrefUtils.setBadgeForeground(this.mForegroundColor, a);
            SharedPrefUtils.setDebugEnabled(this.mDebugMode, a);
            SharedPrefUtils.setNotificationHandlerActivity(this.mNotificationHandlerActivity, a);
            SharedPrefUtils.setIcon(this.mIcon, a);
            SharedPrefUtils.setWearNotificationBackground(this.mWearNotificationBackground, a);
            SharedPrefUtils.setGeoEnabled(a, mGeo);
            SharedPrefUtils.setBeaconsEnabled(a, mBeacons);
            SharedPrefUtils.setRequestPermissions(this.mRequestPermissions,a);
            if (!TextUtils.isEmpty(this.mInboxUnavailable)) {
                SharedPrefUtils.setInboxUnavailableMessage(this.mInboxUnavailable, a);
            }
            // The connector already exists here, so the settings from setGCMEnabled onward below
            // are not rewritten.
            if (mPushConnector != null) {
                ApplicationStateObserver.getInstance().onCreate(a);


                // Message listeners are attached only when push, in-app or the inbox is enabled.
                if (mGCMEnabled || mInApp || mInboxEnabled) {
                    if (mListener != null) {
                        mPushConnector.setPushListener(mListener);
                    }
                    if (mMessageResponseListener != null) {
                        mPushConnector.setMessageResponseListener(mMessageResponseListener);
                    }
                }

                // Badge listeners are attached only with the inbox enabled, and the deprecated one
                // takes priority.
                if (this.mInboxEnabled && mBadgeListener!=null){
                    mPushConnector.setInboxBadgeListener(this.mBadgeListener);
                }
                else if(this.mInboxEnabled && mBadgeUpdateListener!=null) {
                    mPushConnector.setInboxBadgeUpdateListener(this.mBadgeUpdateListener);
                }

                if (mDeeplinkListener != null) {
                    mPushConnector.setDeeplinkListener(mDeeplinkListener);
                }

                return mPushConnector;
            }



            // Written only when no connector exists, so changes to these settings apply only when
            // a connector is next built from scratch.
            SharedPrefUtils.setGCMEnabled(mGCMEnabled, a);
            SharedPrefUtils.setInAppEnabled(mInApp, a);
            SharedPrefUtils.setNotifyInForeground(mNotifyInForeground, a);
            SharedPrefUtils.setLowPowerGeo(a, mLowPowerGeo);
            SharedPrefUtils.setPromptTurnLocation(a, mLocationDialog);
            SharedPrefUtils.setLowPowerBeacons(a, mLowPowerBeacons);
            SharedPrefUtils.setSenderId(this.mSenderId, a);
            SharedPrefUtils.setLocationCheckTimeout(this.mTimeOut, a);
            SharedPrefUtils.setLocationUpdateTimeout(this.mUpdate, a);
            SharedPrefUtils.setLocationDistance(this.mDistance, a);
            SharedPrefUtils.setBeaconForegroundTimeout(this.mBeaconForegroundTimeOut, a);
            SharedPrefUtils.setBeaconForegroundScan(this.mBeaconForegroundScan, a);
            SharedPrefUtils.setBeaconBackgroundTimeout(this.mBeaconBackgroundTimeOut, a);
            SharedPrefUtils.setBeaconBackgroundScan(this.mBeaconBackgroundScan, a);
            SharedPrefUtils.setBeaconExitDelay(this.mBeaconExitDelay, a);
            SharedPrefUtils.setAttributionsEnabled(this.mAttributionsEnabled, a);
            SharedPrefUtils.setTagsBatching(mTagStrategy == HitStrategy.Type.VISIBILITY, a);
            SharedPrefUtils.setImpressionsBatching(mImpressionStrategy == HitStrategy.Type.VISIBILITY, a);
            SharedPrefUtils.setPublicKeys(mPublicKeys, a);
            SharedPrefUtils.setTagStoreLimit(mTagsStoreLimit, a);
            SharedPrefUtils.setImpressionStoreLimit(mImpressionsStoreLimit, a);
            SharedPrefUtils.setSessionStoreLimit(mSessionsStoreLimit, a);
            SharedPrefUtils.setServerUrl(mServerUrl, a);
            SharedPrefUtils.setAppKey(mAppKey, a);
            SharedPrefUtils.setLogsEnabled(mDebugLogs, a);
            SharedPrefUtils.setLogIntentsEnabled(mDebugLogIntents, a);
            SharedPrefUtils.setStartSessionEnabled(mEnableStartSession, a);
            SharedPrefUtils.setStartForegroundSessionEnabled(mEnableStartForegroundSession, a);
            SharedPrefUtils.setMainActivityName(a);
            SharedPrefUtils.setImmediatePushProcessing(mImmediatePushProcessing, a);
            SharedPrefUtils.setShowForegroundNotifications(mShowForegroundNotifications, a);

            // Built after the preferences above, because the constructor reads the push, in-app
            // and geo flags from them.
            mPushConnector = new PushConnector(a);

            if (mGCMEnabled || mInApp || mInboxEnabled) {

                if (mListener != null) {
                    mPushConnector.setPushListener(mListener);
                }
                if (mMessageResponseListener != null) {
                    mPushConnector.setMessageResponseListener(mMessageResponseListener);
                }
            }

            // ConnectionManager gets the Builder's values directly here. restore reads the same
            // values back from preferences.
            ConnectionManager.getInstance().init(a, mTagStrategy, mImpressionStrategy,
                    mPublicKeys, mTagsStoreLimit, mImpressionsStoreLimit);
            MonitoringUtils.init(mSessionsStoreLimit);
            if (mBeacons) {
                BeaconServiceController.getInstance().startService(a.getApplicationContext());
            }
            if (mGeo) {
                GeoServiceController.startService(a.getApplicationContext());
            }

            // The observer is told about this activity in both branches, after the services have
            // started.
            ApplicationStateObserver.getInstance().onCreate(a);

            if(this.mInboxEnabled && mBadgeListener != null){
                mPushConnector.setInboxBadgeListener(this.mBadgeListener);
            }
            else if(this.mInboxEnabled && mBadgeUpdateListener != null) {
                mPushConnector.setInboxBadgeUpdateListener(this.mBadgeUpdateListener);
            }


            if (mDeeplinkListener != null) {
                mPushConnector.setDeeplinkListener(mDeeplinkListener);
            }
            return mPushConnector;

        }

    }
}
