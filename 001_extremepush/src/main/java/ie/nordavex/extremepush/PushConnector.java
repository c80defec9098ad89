package ie.nordavex.extremepush;

import android.Manifest;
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
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;
import ie.nordavex.extremepush.beacons.BeaconServiceController;
import ie.nordavex.extremepush.config.LocationConfig;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.location.GeoServiceController;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.BundleMemory;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.HitStrategy;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.LocationDialogActivity;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.NotificationUtils;
import ie.nordavex.extremepush.util.PopupDialogStateManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * This is the main interface class for the Client SDK.
 */
@TargetApi(14)
public class PushConnector implements ApplicationStateObserver.ApplicationStateListener {
    public final static String EXTRAS_EVENT_MESSAGE = "extras_message";
    public final static String ACTION_EVENT_MESSAGE = "ie.nordavex.extremepush.action_event_message";
    public static final String NEW_INTENT_FROM_INBOX = "new_intent_from_inbox";
    public static final int START_LOCATION_ACTIVITY_CODE = 1;
    public final static String INAPP_MESSAGE_BROADCAST = "inapp_message_broadcast";

    private static final String TAG = PushConnector.class.getSimpleName();
    private static final String IS_INTENT_FROM_NOTIFICATION = "is_intent_from_notification";
    public static PushConnector mPushConnector;
    public static LifecycleListener mLifecycleListener;
    public static boolean wasInMultiWindow = false;
    public static List exclusionList;
    /**
     * Intents wait here until a receiver is registered, and registerReceiver drains them in
     * arrival order.
     */
    public static LinkedList<Intent> responseMessagesUnhandled = new LinkedList<>();
    public static WeakReference<Context> appContextHolder;
    private static Builder savedBuilder;
    private static int PERMISSION_REQUEST_LOCATION = 20;

    /* Location permissions requested for beacons and geo-fences */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /* Default strings for permissions */
    private static String locationPermissionTitle = "This app needs location access";
    private static String locationPermissionMessage = "Please grant location access so this app can detect beacons and geo-fences.";

    private static boolean justPaused = false;
    private static MessageResponseListener mMessageResponseListener;
    private static boolean sessionStartFlag = false;
    private final PopupDialogStateManager mPopupStateManager;
    public WeakReference<Context> mActivityHolder;
    private PushListener mPushListener;
    private DeeplinkListener mDeeplinkListener;
    private InboxBadgeListener mBadgeListener;
    private InboxBadgeUpdateListener mBadgeUpdateListener;
    private BroadcastReceiver mMessageReceiver;
    private CredentialUpdateListener mCredentialUpdateListener;
    private Intent mPendingIntent;
    private boolean inboxMessageOpened = false;
    private boolean mRefreshInbox = false;
    private Message inappMessage = null;
    private WeakReference<Menu> mMenuBarHolder;
    private boolean mRefreshInboxBadge = false;
    private boolean mCallInboxBadgeApi = false;
    private Queue<String> qe;
    private InboxListListener mInboxListListener;
    /**
     * <p>This flag is used to stop the inbox from being opened on top of itself.</p>
     */
    public static boolean inboxShowing = false;

    /**
     * Only the application context goes into appContextHolder. An InboxActivity context is neither
     * held nor added as an app-state listener, so mActivityHolder stays null for it. Any other
     * context, including null, is held weakly and registered.
     */
    private PushConnector(Context context) {
        if (context != null) {
            appContextHolder = new WeakReference<>(context.getApplicationContext());
        }
        if (context instanceof Activity) {
            if (!(((Activity) context).getClass().getName().equals(InboxActivity.class.getName()))) {
                mActivityHolder = new WeakReference<>(context);
                ApplicationStateObserver.getInstance().addListener(this);
            }
        } else {
            mActivityHolder = new WeakReference<>(context);
            ApplicationStateObserver.getInstance().addListener(this);
        }

        LogEventsUtils.init(context);

        // The popup manager exists only if push or in-app was enabled in prefs at construction
        // time. The field is final, so whether it exists is fixed for this instance.
        if (SharedPrefUtils.getGCMEnabled(context) || SharedPrefUtils.getInAppEnabled(context)) {
            mPopupStateManager = new PopupDialogStateManager();
        } else {
            mPopupStateManager = null;
        }

        if (SharedPrefUtils.getGeoEnabled(context)) {

            if (!GoogleConnectionManager.isCreated()) {
                GoogleConnectionManager.create(context.getApplicationContext());
            }

            // The location-provider prompt starts LocationDialogActivity from the held context, so
            // it is attempted only for an Activity.
            if (context instanceof Activity) {
                checkLocationProviders();
            }
        }

    }

    /**
     * Excludes Activities from triggering the SDK. Provide only simple activity names, e.g. MainActivity
     *
     * @param className Simple activity name
     */
    public static void addToExclusionList(String className) {
        // Entries are compared with getClass().getSimpleName(). A fully qualified name never
        // matches, and classes with the same simple name in different packages are all excluded.
        if (exclusionList == null) {
            exclusionList = new ArrayList<>();
        }
        exclusionList.add(className);
    }

    /**
     * <p>Sets the 'whitelist' of Activities that the SDK may launch in response
     * to Push Messages, together with the default activity.</p>
     * <p>If no default activity is given, the first non-null whitelisted activity is used as the default.</p>
     * <p>To stop using the whitelist, you can pass an empty array to this method.</p>
     *
     * @param whitelistActivities an Array of the classes that are allowed to be launched in response to push messages.
     * @param defaultActivity    Class to use as the default handler for processing deeplinks from push notifications.
     * @param context            to store this setting
     */
    public static void setNotificationWhitelist(Class[] whitelistActivities, Class defaultActivity, Context context) {
        // Nothing is stored when context is null. Null entries in the array are skipped. Example:
        // ([A, B], null) stores {A, B} with A as the default, while (empty array, null) stores
        // null for both, which turns the whitelist off. Exceptions are logged, not thrown.
        if (context != null) {
            try {
                Set<String> tempWhitelist = new HashSet<>();
                String tempDefaultActivity = null;

                //Check for default activity
                if (defaultActivity != null) {
                    tempDefaultActivity = defaultActivity.getName();
                }

                //Check whitelisted activities
                if (whitelistActivities != null) {
                    for (Class activityClass : whitelistActivities) {
                        if (activityClass != null) {
                            // The default comes from array order, because the HashSet does not
                            // keep insertion order.
                            if (TextUtils.isEmpty(tempDefaultActivity)) {
                                tempDefaultActivity = activityClass.getName();
                            }
                            tempWhitelist.add(activityClass.getName());
                        }
                    }
                }
                // An empty set is stored as null rather than as an empty set.
                if (tempWhitelist.isEmpty()) {
                    tempWhitelist = null;
                }

                //Store settings
                SharedPrefUtils.setNotificationWhitelist(tempWhitelist, context);
                SharedPrefUtils.setNotificationDefaultActivity(tempDefaultActivity, context);
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, e);
            }
        }
    }

    //Provides default user agent string
    public static String getDefaultUserAgentString(Context context) {
        // Always returns a non-null string, and "" only when every approach fails. API 17 and
        // later use the public static call. Older releases build WebSettings through its
        // non-public (Context, WebView) constructor, and if that throws, a throwaway WebView is
        // created instead.
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                return NewApiWrapper.getDefaultUserAgent(context);
            }
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                // Accessibility is reset even when newInstance throws.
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
     * <p>Method that can be used to request the inbox list explicitly.</p>
     * <p>The result is delivered to the <pre>InboxListListener</pre> that has been set up.</p>
     *
     * @param context the activity context in which the method is called
     * @param start   the index from which to begin retrieving the inbox
     * @param count   the number of inbox list records to retrieve
     */
    public void inboxListWithOffset(Context context, int start, int count) {
        if (context != null) {
            ConnectionManager.getInstance().getInboxList(context, start, count);
        }
    }

    /**
     * <p>Provides a convenience method for posting an event in the Otto event bus.</p>
     *
     * @param event the Object that will be posted to the Otto event bus
     */
    public static void postInEventBus(Object event) {
        BusProvider.getBus().post(event);
    }

    /**
     * <p>Provides a convenience method to allow the registration of an object in the Otto Event Bus used by the SDK.</p>
     *
     * @param obj the Object to register with the Otto event bus.
     */
    public static void registerInEventBus(Object obj) {
        BusProvider.getBus().register(obj);
    }

    /**
     * <p>Unregisters an Object from the Otto event bus.</p>
     *
     * @param obj the Object to unregister from the Otto event bus.
     */
    public static void unregisterInEventBus(Object obj) {
        BusProvider.getBus().unregister(obj);
    }

    /**
     * <p>Method to expose the GoogleConnectionManager if needed.</p>
     *
     * @return the <pre>GoogleConnectionManager</pre> instance
     */
    public static GoogleConnectionManager getGoogleConnectionManager() {
        return GoogleConnectionManager.getInstance();
    }

    /**
     * Enables or disables the beacon and geo location services.
     *
     * @param context          to store the setting and start/stop the services
     * @param aLocationEnabled true to enable location services, false to disable them
     */
    public void locationEnabled(Context context, boolean aLocationEnabled) {
        // The geo and beacon flags are always set together, and both services are started or
        // stopped together.
        SharedPrefUtils.setGeoEnabled(context, aLocationEnabled);
        SharedPrefUtils.setBeaconsEnabled(context, aLocationEnabled);

        if (aLocationEnabled) {
            BeaconServiceController.getInstance().startService(context);
            GeoServiceController.startService(context);
        } else {
            BeaconServiceController.getInstance().stopService();
            GeoServiceController.stopService(context);
        }
    }

    /**
     * <p>Retrieves the device parameters saved by the SDK.</p>
     *
     * @param context to get shared prefs
     * @return a {@code HashMap<String, String>} containing device specific params
     */
    public HashMap<String, String> getDeviceInfo(Context context) {
        // The capacity is only a hint; the map can hold three entries. deviceToken and
        // XPushDeviceID are always present, possibly with null values. external_id is added only
        // when a non-empty value is stored.
        HashMap<String, String> infopair = new HashMap<>(2);
        infopair.put("deviceToken", SharedPrefUtils.getRegistrationId(context));
        infopair.put("XPushDeviceID", SharedPrefUtils.getServerDeviceId(context));
        if (!TextUtils.isEmpty(SharedPrefUtils.getSharedExternalId(context))) {
            infopair.put("external_id", SharedPrefUtils.getSharedExternalId(context));
        }
        return infopair;
    }

    /**
     * <p>Toggles the delivery of tags to the backend so that they can be
     * saved in batches.</p>
     * <p>By default the store limit for the tag queue will be set to 1000 if this method is used. If you wish
     * to increase the number of tags that are concurrently stored use the method
     * <p>
     * <pre>setTagsBatchingEnabled(boolean enable, int storeLimit)</pre>
     *
     * @param enable toggle whether tags are sent in batches or not.
     */
    public void setTagsBatchingEnabled(boolean enable) {
        // 1000 matches the Builder's default tag store limit.
        setTagsBatchingEnabled(enable, LocationConfig.TAG_STORE_LIMIT);
    }

    /**
     * <p>Toggles the batching of tags to the backend so that they can be
     * saved in batches.</p>
     * <p>A call to <pre>sendTags()</pre> transmits all previously batched tags to the backend immediately.</p>
     *
     * @param enable     toggle whether tags are sent in batches or not.
     * @param storeLimit number of tags to cache in instances where your user is offline. (Increase this figure with caution)
     */
    public void setTagsBatchingEnabled(boolean enable, int storeLimit) {
        // VISIBILITY is the batching strategy and INSTANT sends each hit at once. The flag and the
        // limit are saved so that Builder.restore rebuilds the same strategy. Both writes go
        // through mActivityHolder, which must still hold a context.
        HitStrategy.Type mTagStrategy;
        if (enable == true) {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching enabled");
            mTagStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching disabled");
            mTagStrategy = HitStrategy.Type.INSTANT;
        }

        //update shared prefs
        SharedPrefUtils.setTagsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setTagStoreLimit(storeLimit, mActivityHolder.get());

        //update batch strategy
        ConnectionManager.getInstance().setTagStrategy(mTagStrategy, storeLimit);
    }

    /**
     * <p>Passes the defined tag to the backend</p>
     * <p>Whether or not these are batched depends on a call to <pre>setTagsBatchingEnabled(..)</pre></p>
     *
     * @param tag defines a simple tag representation within the backend.
     */
    public void hitTag(String tag) {
        ConnectionManager.getInstance().hitTag(tag);
    }

    /**
     * <p>Passes the defined tag to the backend with some associated data.</p>
     * <p>Whether or not these are batched depends on a call to <pre>setTagsBatchingEnabled(..)</pre></p>
     *
     * @param tag  defines a tag that will be associated with the given value
     * @param data the value to be applied to the tag
     */
    public void hitTag(String tag, String data) {
        ConnectionManager.getInstance().hitTag(tag, data);
    }

    /**
     * @deprecated The context is not used. Use <pre>hitTag(String tag)</pre> instead.
     */
    @Deprecated
    public void hitTag(Context context, String tag) {
        hitTag(tag);
    }

    /**
     * @deprecated The context is not used. Use <pre>hitTag(String tag, String data)</pre> instead.
     */
    @Deprecated
    public void hitTag(Context context, String tag, String data) {
        hitTag(tag, data);
    }

    /**
     * @deprecated The context is not used. Use <pre>hitEvent(String key, String value)</pre> instead.
     */
    @Deprecated
    public void hitEvent(Context context, String key, String value) {
        hitEvent(key, value);
    }

    /**
     * <p>Allows developers to report an event with an empty value.</p>
     *
     * @param key defines a simple representation of the event within the backend.
     */
    public void hitEvent(String key) {
        // Sends "" as the value, never null.
        hitEvent(key, "");
    }

    /**
     * <p>Allows developers to report an event.</p>
     * <p>Use this method when you need to publish an event to the backend and associate a key and value pair</p>
     *
     * @param key   defines a simple representation of the event within the backend.
     * @param value the value to be associated with the event
     */
    public void hitEvent(String key, String value) {
        // All developer events go under the "custom" category, kept apart from the session_start
        // event sent in onResume.
        ConnectionManager.getInstance().hitEvent("custom", key, value);
    }


    /**
     * <p>Alternative method for creating events.
     * This allows you to pass a HashMap of values for an event.</p>
     *
     * @param key           defines the name/key of the event to create
     * @param valuesHashMap the values to use in the event
     */
    public void hitEvent(String key, HashMap<String, String> valuesHashMap) {
        ConnectionManager.getInstance().hitEventMap("custom", key, valuesHashMap);
    }

    /**
     * <p>Toggles the delivery of impressions to the backend so that they can be
     * saved in batches.</p>
     * <p>By default the store limit for the impression queue will be set to 1000 if this method is used. If you wish
     * to increase the number of impression that are concurrently stored use the method
     * <p>
     * <pre>setImpressionsBatchingEnabled(boolean enable, int storeLimit)</pre>
     *
     * @param enable toggle whether impressions are sent in batches or not.
     */
    public void setImpressionsBatchingEnabled(boolean enable) {
        // 1000 matches the Builder's default impression store limit.
        setImpressionsBatchingEnabled(enable, LocationConfig.IMPRESSIONS_STORE_LIMIT);
    }

    /**
     * <p>Toggles the batching of impressions to the backend so that they can be
     * saved in batches.</p>
     * <p>A call to <pre>sendImpressions()</pre> transmits all previously batched impressions to the backend immediately.</p>
     *
     * @param enable     toggle whether impressions are sent in batches or not.
     * @param storeLimit number of impressions to cache in instances where your user is offline. (Increase this figure with caution).
     */
    public void setImpressionsBatchingEnabled(boolean enable, int storeLimit) {
        // Same rules as setTagsBatchingEnabled, applied to the impression queue.
        HitStrategy.Type mImpressionStrategy;
        if (enable == true) {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching enabled");
            mImpressionStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching disabled");
            mImpressionStrategy = HitStrategy.Type.INSTANT;
        }

        //Update shared prefs
        SharedPrefUtils.setImpressionsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setImpressionStoreLimit(storeLimit, mActivityHolder.get());

        //Update batch strategy
        ConnectionManager.getInstance().setImpressionStrategy(mImpressionStrategy, storeLimit);
    }

    /**
     * Passes the defined impression to the backend.
     * <p>Whether or not these are batched depends on a call to <pre>setImpressionsBatchingEnabled(..)</pre></p>
     *
     * @param data defines the data associated with a specific impression view within the backend.
     */
    public void hitImpression(String data) {
        ConnectionManager.getInstance().hitImpression(data);
    }

    /**
     * <p>Passes an impression to the backend, with the data associated with a key.</p>
     * <p>Whether or not these are batched depends on a call to <pre>setImpressionsBatchingEnabled(..)</pre></p>
     *
     * @param key  defines the associated key with the given impression data
     * @param data the impression data JSON
     */
    public void hitImpression(String key, String data) {
        ConnectionManager.getInstance().hitImpression(key, data);
    }

    /**
     * @deprecated The context is not used. Use <pre>hitImpression(String data)</pre> instead.
     */
    @Deprecated
    public void hitImpression(Context context, String data) {
        hitImpression(data);
    }

    /**
     * @deprecated The context is not used. Use <pre>hitImpression(String key, String data)</pre> instead.
     */
    @Deprecated
    public void hitImpression(Context context, String key, String data) {
        hitImpression(key, data);
    }

    /**
     * Saves the given external id shared preferences and updates it for the existing installation.
     *
     * @param c the current context
     * @param externalId the string value that identifies your user to something outside of the SDK/GCM
     */
    public void setExternalId(Context c, String externalId) {
        SharedPrefUtils.setSharedExternalId(externalId, c);
        ConnectionManager.getInstance().updateDevice(c);
    }

    /**
     * This method retrieves an External Id from the internal save.
     * <p>It will return an empty string if no context is available.</p>
     *
     * @return a String containing the existing saved external id value.
     */
    public String getExternalId() {
        // Returns "" rather than null when no context is held.
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            return getExternalId(mActivityHolder.get().getApplicationContext());
        }
        return "";
    }

    /**
     * <p>Allows the developer to tie the device to an identifier of their choice.</p>
     * <p>For example, this could be the user's email address, or an Id of some sort tied to the user's record.</p>
     *
     * @param externalId the identifier used by you as the app developer to refer to this user
     */
    public void setExternalId(String externalId) {
        // Silently does nothing when no context is held.
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            setExternalId(mActivityHolder.get().getApplicationContext(), externalId);
        }
    }

    /**
     * @param c the current context
     * @return the stored external id value.
     */
    public String getExternalId(Context c) {
        return SharedPrefUtils.getSharedExternalId(c);
    }

    /**
     * <p>Sets a flag to indicate that the user has either opted in or out of push
     * and updates the device on the server.</p>
     *
     * @param subStatus the flag to update the Subscription state of this device to isSubscribed/isUnsubscribed
     */
    public void setSubscription(boolean subStatus) {
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            // Stored as the string "1" or "0". The whole method does nothing when no context is
            // held.
            SharedPrefUtils.setSubscriptionStatus(subStatus == true ? "1" : "0", mActivityHolder.get().getApplicationContext());
            ConnectionManager.getInstance().updateDevice(mActivityHolder.get().getApplicationContext());
        }
    }

    /**
     * <p>This method requests the push notification list from the backend.</p>
     *
     * @param context the activity context in which the method is called
     * @param start   the index from which to begin retrieving the push notifications
     * @param count   the number of push notifications to retrieve
     */
    public void getPushlist(Context context, int start, int count) {
        getPushlist(context, start, count, 2);
    }

    /**
     * <p>This method requests the push notification list from the backend.</p>
     *
     * @param context the activity context in which the method is called
     * @param start   the index from which to begin retrieving the push notifications
     * @param count   the number of push notifications to retrieve
     * @param read    the read filter passed with the request
     */
    public void getPushlist(Context context, int start, int count, int read) {
        ConnectionManager.getInstance().getPushlist(context, start, count, read);
    }

    /**
     * Runs on every activity start via LifecycleListener, so the ad id and user agent are
     * refreshed each time.
     */
    public void onStart(final Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStart");
        ApplicationStateObserver.getInstance().onStart(activity);
        updateAttributionData(new WeakReference<Activity>(activity));
    }

    /**
     * Fetches the advertising id on a worker thread, because getAdvertisingIdInfo blocks. The
     * result, the user agent and a device update are then handled on the main thread. Nothing runs
     * while mPushConnector is null.
     */
    private void updateAttributionData(final WeakReference<Activity> activity) {
        if (mPushConnector != null) {
            AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    // A one-element array, where "" means "no ad id". An empty result is not
                    // stored, so any earlier saved id is kept.
                    String[] resultString = {""};
                    if(activity.get() == null){
                        return resultString;
                    }
                    Context mContext = activity.get().getApplicationContext();
                    try {
                        // The ad id is requested only when attributions are enabled and Play
                        // services report SUCCESS. Any exception leaves the result empty and is
                        // logged.
                        if (SharedPrefUtils.getAttributionsEnabled(mContext)) {
                            int availableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                            if (availableCode == ConnectionResult.SUCCESS) {
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                                resultString[0] = adInfo.getId().trim();
                            }
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving Ad ID and User Agent: " + e.getMessage());
                    }
                    return resultString;
                }

                @Override
                protected void onPostExecute(String[] resultString) {
                    if (resultString[0].length() != 0) {
                        SharedPrefUtils.setAdID(resultString[0], mPushConnector.mActivityHolder.get());
                    }

                    // onPostExecute runs on the main thread, which the WebView fallback in
                    // getDefaultUserAgentString needs. An empty user agent is not stored.
                    String userAgent = getDefaultUserAgentString(mPushConnector.mActivityHolder.get());
                    if (userAgent.length() != 0) {
                        SharedPrefUtils.setUserAgent(userAgent, mPushConnector.mActivityHolder.get());
                    }

                    // The device update is sent even when neither value changed.
                    ConnectionManager.getInstance().updateDevice(mPushConnector.mActivityHolder.get());

                    if (SharedPrefUtils.getAttributionsEnabled(mPushConnector.mActivityHolder.get())) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Attributions checks complete");
                    } else {
                        LogEventsUtils.sendLogTextMessage(TAG, "User Agent check complete");
                    }

                }
            };
            // A failure to start the task is logged, not rethrown.
            try {
                task.execute();
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Error executing task: " + e.getMessage());
            }
        }
    }

    /**
     * Per-activity resume hook, called from LifecycleListener. The order matters: the popup
     * manager gets the new activity before any held in-app is posted, the receiver is replaced
     * before the intent is processed, and the launch intent is tagged as used only after it has
     * been processed.
     */
    public void onResume(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onResume");

        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 notifications need a channel. The default channel is created only when
            // it is missing.
            if (!NotificationUtils.hasXPNotificationChannel(activity, "xp_default_channel")) {
                NotificationUtils.createNotificationChannel(activity);
            }
        }
        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {

            mPopupStateManager.setCurrentActivity(activity);
            BusProvider.getBus().register(mPopupStateManager);

            // An in-app opened from the inbox waits in inappMessage until the host activity
            // resumes. When the resume follows onRotation, usingOnRotate is set: the held message
            // is not posted, and the flag is reset instead. In both cases the held message is then
            // discarded.
            if (inboxMessageOpened == true && inappMessage != null) {
                if (PopupDialogStateManager.usingOnRotate != true) {

                    mPopupStateManager.postInApp(inappMessage);
                } else {
                    PopupDialogStateManager.usingOnRotate = false;
                }

                inboxMessageOpened = false;
                inappMessage = null;
            }
        }

        // InboxActivity never becomes the holder, so deeplinks, listeners and popups keep
        // targeting the activity behind the inbox.
        if (!(activity.getClass().getName().equals(InboxActivity.class.getName()))) {
            mActivityHolder = new WeakReference<Context>(activity);
        }

        // This object is on the bus only between resume and pause. Events posted while paused do
        // not reach it.
        BusProvider.getBus().register(this);

        // These flags are set by onApplicationStart and onApplicationForeground. They are consumed
        // by the next resume and cleared whether or not the refresh ran.
        if (mRefreshInbox == true) {
            refreshInbox(activity);
        }

        mRefreshInbox = false;

        if (mRefreshInboxBadge == true) {
            refreshInboxBadge(activity);
        }

        mRefreshInboxBadge = false;

        SharedPrefUtils.setActivityState(true, activity);
        SharedPrefUtils.setMainActivityName(activity);

        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            // The previous receiver is removed first so that only one is ever registered.
            // Otherwise each broadcast would be processed once per registration.
            if (mMessageReceiver != null) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
            }

            registerReceiver(activity);
        }

        justPaused = false;

        MonitoringUtils.startSession(activity.getApplicationContext());

        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            // A pending intent from onNewIntent takes priority over the activity's intent. Only
            // the activity's intent is marked as notification-sourced.
            processIntent(mPendingIntent == null ? activity.getIntent() : mPendingIntent, mPendingIntent == null ? IS_INTENT_FROM_NOTIFICATION : "");
        }

        // At most one session_start event is sent per flag set. The flag is cleared right after
        // sending.
        if (sessionStartFlag == true) {
            LogEventsUtils.sendLogTextMessage(TAG, "sessionStart flag true, so sending sessionStart event");
            ConnectionManager.getInstance().hitEvent("session_start", "", "");
            sessionStartFlag = false;
        }

        if (SharedPrefUtils.getBeaconsEnabled(activity)) {
            BeaconServiceController.getInstance().onStart();
            BeaconServiceController.getInstance().setContext(activity);
        }


        // Tags the launch intent so later resumes of this activity do not report the same push to
        // the listeners again.
        activity.getIntent().putExtra("XPushAlreadyUsed", true);

        // Geofence monitoring that was postponed for lack of permission is retried once, on the
        // next resume.
        if (LocationsCheckGeofence.locationsPermissionNotSetFlag == true) {
            LocationsCheckGeofence.locationsPermissionNotSetFlag=false;
            LocationsCheckGeofence.getInstance().beginLocationMonitoring();
        }
    }

    /**
     * Below API 24 the app counts as hidden and the receiver is removed as soon as an activity
     * pauses. From API 24 a paused activity can still be on screen in multi-window mode, so the
     * receiver is removed in onStop, and only if this pause was not followed by a resume.
     */
    public void onPause(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onPause");

        BusProvider.getBus().unregister(this);

        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            mPopupStateManager.onPause(activity);
            BusProvider.getBus().unregister(mPopupStateManager);
        }
        MonitoringUtils.stopSession(activity.getApplicationContext());

        if (SharedPrefUtils.getBeaconsEnabled(activity)) {
            BeaconServiceController.getInstance().onStop();
        }

        if (Build.VERSION.SDK_INT < 24) {
            SharedPrefUtils.setActivityState(false, activity);

            if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
                mMessageReceiver = null;
            }
        } else {
            // In multi-window mode a paused activity can stay visible, so its state is not cleared
            // here.
            if (activity.isInMultiWindowMode() != true) {
                SharedPrefUtils.setActivityState(false, activity);
            }
        }

        // Read by onStop. Reset by both onResume and onStop, so it is true only between a pause
        // and the next resume or stop.
        justPaused = true;

    }

    /**
     * usingOnRotate tells the next onResume not to post the in-app held from the inbox again.
     */
    public void onRotation(final Activity activity) {
        PopupDialogStateManager.usingOnRotate = true;

        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            //Do not close if in multi-window/screen
            boolean inMultiWindow = true;

            // inMultiWindow is read only on API 24 and later. When the multi-window state differs
            // from wasInMultiWindow, the popup manager is only rebound to the activity instead of
            // being given a rotation. wasInMultiWindow is not written here.
            if (Build.VERSION.SDK_INT >= 24) {
                inMultiWindow = activity.isInMultiWindowMode();

                if (wasInMultiWindow == inMultiWindow) {
                    mPopupStateManager.onRotation();
                } else {
                    mPopupStateManager.setCurrentActivity(activity);
                }
            } else {
                mPopupStateManager.onRotation();
            }
        }
    }

    public void onStop(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStop");

        ApplicationStateObserver.getInstance().onStop(activity);

        // Completes the hiding deferred by onPause on API 24 and later. If the activity resumed in
        // between, justPaused is false and the receiver stays registered.
        if (Build.VERSION.SDK_INT >= 24) {
            if (justPaused == true) {
                SharedPrefUtils.setActivityState(false, activity);

                if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
                    mMessageReceiver = null;
                }
            }
        }

        justPaused = false;

        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            mPopupStateManager.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onDestroy");

        ApplicationStateObserver.getInstance().onDestroy(activity);
    }

    /**
     * <p>Flushes the existing stored tags to the server immediately.</p>
     */
    public void sendTags() {
        ConnectionManager.getInstance().releaseTags();
    }

    /**
     * <p>Flushes the existing stored impressions to the server immediately.</p>
     */
    public void sendImpressions() {
        ConnectionManager.getInstance().releaseImpressions();
    }

    /**
     * <p>For the SDK to function correctly, the developer needs to use this method in the onActivityResult method of their Activity class.</p>
     * <pre>public void onActivityResult(int requestCode, int resultCode, Intent data)
     {
       PushConnector.mPushConnector.onActivityResult(requestCode, resultCode, data);
     }
     </pre>
     *
     * @param requestCode to identify request
     * @param resultCode  to identify response
     * @param data        use to process response from request
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears any in-app held from an earlier inbox visit. START_LOCATION_ACTIVITY_CODE
        // re-checks the location providers. Any other result with an "id" extra is a WebView
        // button press and is handled as an inbox message, so an in-app it opens waits for
        // onResume. "open" defaults to -1 when the extra is missing.
        LogEventsUtils.sendLogTextMessage(TAG, "onActivityResult");
        inboxMessageOpened = false;
        inappMessage = null;

        if (requestCode == START_LOCATION_ACTIVITY_CODE) {
            checkLocationProviders();
        } else if (data != null) {
            if (data.hasExtra("id")) {
                //WebView callback data to be handled here
                inboxMessageOpened = true;

                handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(
                        data.getStringExtra("id"),
                        data.getStringExtra("url"),
                        data.getStringExtra("deeplink"),
                        data.getStringExtra("inapp"),
                        data.getStringExtra("button"),
                        data.getIntExtra("open", -1),
                        inboxMessageOpened,
                        data.getStringExtra("payload")));
            }

            // badgeRefresh makes the next onResume redraw or refetch the inbox badge.
            if (data.hasExtra("badgeRefresh")) {
                mRefreshInboxBadge = true;
            }
        }
    }

    /**
     * <p>This method is used to trigger an onActivityResult method for internal app purposes.</p>
     *
     * @param data the intent representing the response.
     */
    public void mockActivityResult(Intent data) {
        // Same handling as onActivityResult without a request code. It is used for stored intents
        // replayed by LifecycleListener.
        LogEventsUtils.sendLogTextMessage(TAG, "mockActivityResult");
        inboxMessageOpened = false;
        inappMessage = null;

        if (data != null) {
            if (data.hasExtra("id")) {
                //WebView callback data to be handled here
                inboxMessageOpened = true;

                handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(
                        data.getStringExtra("id"),
                        data.getStringExtra("url"),
                        data.getStringExtra("deeplink"),
                        data.getStringExtra("inapp"),
                        data.getStringExtra("button"),
                        data.getIntExtra("open", -1),
                        inboxMessageOpened,
                        data.getStringExtra("payload")));
            }

            if (data.hasExtra("badgeRefresh")) {
                mRefreshInboxBadge = true;
            }
        }
    }

    /**
     * <p>For the SDK to function correctly, the developer needs to use this method in the onNewIntent method of their Activity class.</p>
     * <p></p>
     * <pre>protected void onNewIntent(Intent intent)
     {
         PushConnector.mPushConnector.onNewIntent(intent);
     } </pre>
     * <p>The intent is kept and processed on the next resume.</p>
     *
     * @param intent from the receiving activity
     */
    public void onNewIntent(Intent intent) {

        LogEventsUtils.sendLogTextMessage(TAG, "onNewIntent");
        // A null intent is ignored, so an earlier pending intent is not lost. A later non-null
        // intent replaces one that has not been processed yet.
        if (intent == null) return;

        mPendingIntent = intent;
    }

    @Subscribe
    public void handleWebViewActionButtonClick(WebViewActionButtonClickEvent clickEvent) {
        // The action is reported first. Then the precedence is: in-app (if enabled), then url,
        // then deeplink. For an inbox message the in-app is held in inappMessage and posted by
        // onResume after the inbox closes. Otherwise it is posted now and not held.
        Message pm = clickEvent.getData().pm;
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }
        ConnectionManager.getInstance().hitAction(context, pm.id, clickEvent.getData().button, clickEvent.getData().open);

        if (pm.inapp != null && SharedPrefUtils.getInAppEnabled(context)) {
            inappMessage = pm;
            // Every _id_ placeholder is replaced by the server device id. inappMessage and pm are
            // the same object, so pm's content changes too.
            inappMessage.inapp = inappMessage.inapp.replaceAll("_id_", SharedPrefUtils.getServerDeviceId(context));
            if (!clickEvent.getData().inboxMessage && mPopupStateManager != null) {
                mPopupStateManager.postInApp(pm);
                inappMessage = null;
            }
        } else if (pm.url != null) {
            UrlUtils.openUrlInBrowser(context, pm.url);
        } else if (pm.deeplink != null) {
            UrlUtils.openUrlAsDeepLink(context, pm.deeplink);
        }
    }

    @Subscribe
    public void handleInAppActionDelivered(InAppActionDeliveredEvent deliveredEvent) {
        // Without a held context the delivery is dropped without a report. handleInAppRedeem
        // follows the same rule.
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }
        ConnectionManager.getInstance().actionDelivered(context, deliveredEvent.getData().id);
    }

    @Subscribe
    public void handleInAppRedeem(WebViewRedeemEvent redeemEvent) {
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }
        ConnectionManager.getInstance().actionRedeem(context, redeemEvent.mActionId);
    }

    /**
     * Callback triggered when a push message is opened
     *
     * @param pushListener callback for push messages
     * @deprecated Use the Message Response listener instead.
     */
    @Deprecated
    public void setPushListener(PushListener pushListener) {
        mPushListener = pushListener;
    }

    /**
     * Callback triggered when a message response is received
     *
     * @param messageResponseListener callback for getting message responses
     */
    public void setMessageResponseListener(MessageResponseListener messageResponseListener) {
        mMessageResponseListener = messageResponseListener;
    }

    /**
     * <p>Sets the listener for Deeplink callbacks.</p>
     *
     * @param deeplinkListener class to handle the deeplink callback.
     */
    public void setDeeplinkListener(DeeplinkListener deeplinkListener) {
        mDeeplinkListener = deeplinkListener;
    }

    /**
     * <p>Sets a listener that receives credential key/value pairs.</p>
     * <p>It is up to you to set the parent app up to handle those keys</p>
     *
     * @param credentialUpdateListener the CredentialUpdateListener to listen for key/value pairs.
     */
    public void setCredentialUpdateListener(CredentialUpdateListener credentialUpdateListener) {
        mCredentialUpdateListener = credentialUpdateListener;
    }

    /**
     * <p>Callback triggered when Inbox badge has been updated.</p>
     *
     * @param badgeListener class that will receive callback from plugin with revised badge count.
     * @deprecated Use <pre>setInboxBadgeUpdateListener</pre> instead, which also passes the activity holder.
     */
    @Deprecated
    public void setInboxBadgeListener(InboxBadgeListener badgeListener) {
        mBadgeListener = badgeListener;
    }

    /**
     * <p>Setup a callback to contain the returned results from an inbox list call to the backend.</p>
     *
     * @param inboxListListener the InboxListListener that is designed to receive the inbox response.
     */
    public void setInboxListListener(InboxListListener inboxListListener) {
        mInboxListListener = inboxListListener;
    }

    /**
     * <p>Callback triggered when Inbox badge has been updated.</p>
     * <p>This listener passes the provided ActivityHolder back to the Listener when called.</p>
     *
     * @param badgeListener class that will receive callback from plugin with revised badge count
     *                      and the holder that can be used to perform operations.
     */
    public void setInboxBadgeUpdateListener(InboxBadgeUpdateListener badgeListener) {
        mBadgeUpdateListener = badgeListener;
    }

    /**
     * <p>Requests the inbox HTML if the inbox is enabled and it is ready for an update or debug mode is on.</p>
     */
    private void refreshInbox(Context context) {
        // Fetches the inbox HTML only when the inbox is enabled and either the stored HTML is due
        // for an update or debug mode is on, which forces a fetch every time.
        if (SharedPrefUtils.getInboxEnabled(mActivityHolder.get())) {
            if (SharedPrefUtils.getInboxHtmlReadyForUpdate(mActivityHolder.get()) || SharedPrefUtils.getDebugEnabled(mActivityHolder.get())) {
                ConnectionManager.getInstance().getInbox(mActivityHolder.get());
            }
        }
    }

    /**
     * This method is used for the saving of the inbox HTML.
     * <p>It receives an {@link InboxMessage} with the HTML content that is used when opening the Inbox
     * and saves it in sharedPreferences.</p>
     *
     * @param inboxMessage the InboxMessage model to extract the HTML from.
     */
    @Subscribe
    public void saveInbox(InboxMessage inboxMessage) {
        if (inboxMessage == null) return;
        // An empty HTML string keeps the previously saved inbox.
        if (!TextUtils.isEmpty(inboxMessage.mInbox)) {
            SharedPrefUtils.setInboxHtml(inboxMessage.mInbox, mActivityHolder.get());
        }
    }

    /**
     * <p>Launches InboxActivity class.</p>
     */
    public void openInbox(Activity activity) {
        // inboxShowing is set before launching so that a second tap cannot stack another inbox.
        // SINGLE_TOP also avoids a new copy when the inbox is already on top. Request code 0
        // routes the result back through onActivityResult.
        if (activity == null || inboxShowing == true) return;
        Intent inbox = new Intent(mActivityHolder.get(), InboxActivity.class);
        inbox.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        inboxShowing = true;
        activity.startActivityForResult(inbox, 0);
    }

    /**
     * <p>Inflates the app's options menu with the inbox button, shown if there is room.</p>
     *
     * @param menu     the menu bar for the hosting activity
     * @param activity the hosting activity
     */
    public void inflateInboxMenuItem(Menu menu, Activity activity) {
        inflateInboxMenuItem(menu, activity, false);
    }

    /**
     * <p>Inflates the your app's options menu with the inbox button.</p>
     * <p>You can allow the option to site alongside other items by using this code:</p>
     * <pre>@Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
         getMenuInflater().inflate(R.menu.main_activity, menu);
         PushConnector.mPushConnector.inflateInboxMenuItem(menu, this, false);
     }</pre>
     * <p>You can insure the inbox button always shows with this code:</p>
     * <pre>@Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
         getMenuInflater().inflate(R.menu.main_activity, menu);
         PushConnector.mPushConnector.inflateInboxMenuItem(menu, this, true);
     }</pre>
     *
     * @param menu            the menu bar for the hosting activity
     * @param activity        the hosting activity
     * @param showAlwaysIcons flag to show the inbox icon irrespective of the composition of the existing menu
     */
    public void inflateInboxMenuItem(Menu menu, Activity activity, boolean showAlwaysIcons) {
        WeakReference<Activity> activityHolder = new WeakReference<>(activity);
        if (activityHolder.get() == null || menu == null) return;
        // The menu is kept weakly so that updateBadgeNumbers can redraw the action-view badge
        // later.
        mMenuBarHolder = new WeakReference<>(menu);
        activityHolder.get().getMenuInflater().inflate(R.menu.xpush_inbox_menu_items, menu);
        MenuItem menuItem = menu.findItem(R.id.xp_inbox_menu_items);
        MenuItemCompat.setActionView(menuItem, R.layout.xpush_inbox_button);

        // setShowAsAction exists only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            if (showAlwaysIcons) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        View view = MenuItemCompat.getActionView(menuItem);
        ImageButton inboxButton = (ImageButton) view.findViewById(R.id.xp_inbox_button);
        configureInboxButton(inboxButton, activityHolder);
        TextView badge = (TextView) view.findViewById(R.id.xp_inbox_badge);
        configureBadges(badge);
    }

    private void configureInboxButton(ImageButton inboxButton, final WeakReference<Activity> activityHolder) {
        if (inboxButton == null || mActivityHolder.get() == null) return;
        Resources appR = mActivityHolder.get().getResources();

        // The inbox icon name is looked up as a drawable, then as a mipmap. If neither resolves,
        // the layout's image stays. The same name is then looked up as a color resource, which
        // tints the button when found.
        if (SharedPrefUtils.getInboxIcon(mActivityHolder.get()) != null) {
            int resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "drawable", mActivityHolder.get().getPackageName());
            if (resId == 0) {
                resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "mipmap", mActivityHolder.get().getPackageName());
            }

            if (resId != 0) {
                inboxButton.setImageResource(resId);
            }

            //Custom colour
            resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "color", mActivityHolder.get().getPackageName());
            if (resId != 0) {
                int color = appR.getColor(resId);
                inboxButton.setColorFilter(color);
            }
        }

        inboxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The activity is held weakly so the click listener does not keep it alive. A
                // click after the activity is gone does nothing.
                if (activityHolder.get() != null) {
                    openInbox(activityHolder.get());
                }
            }
        });
    }

    private void configureBadges(TextView badge) {
        if (badge == null) {
            return;
        } else {
            // A count above 0 shows the number. A zero count or a disabled badge hides it.
            if (SharedPrefUtils.getInboxBadge(mActivityHolder.get()) > 0) {
                badge.setText(String.valueOf(SharedPrefUtils.getInboxBadge(mActivityHolder.get())));
                badge.setVisibility(View.VISIBLE);
            }

            if (SharedPrefUtils.getInboxBadge(mActivityHolder.get()) != 0 && SharedPrefUtils.getBadgeEnabled(mActivityHolder.get())) {
                // -1 means no custom colour, so the layout default stays. mutate() keeps the
                // recolouring off other views that share the same background drawable.
                if (SharedPrefUtils.getBadgeBackground(mActivityHolder.get()) != -1) {
                    GradientDrawable sd = (GradientDrawable) badge.getBackground().mutate();
                    sd.setColor(SharedPrefUtils.getBadgeBackground(mActivityHolder.get()));

                }

                if (SharedPrefUtils.getBadgeForeground(mActivityHolder.get()) != -1) {
                    badge.setTextColor(SharedPrefUtils.getBadgeForeground(mActivityHolder.get()));
                }
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void updateBadgeNumbers(InboxBadge badgeActivity) {
        // Redraws the badge in the activity layout and in the action-bar menu, then notifies one
        // listener. mBadgeListener takes precedence over mBadgeUpdateListener when both are set.
        WeakReference<Activity> activityHolder = badgeActivity.mActivityHolder;
        Activity activity = activityHolder.get();
        if (activity == null) return;

        TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
        configureBadges(badge);

        try {
            // mMenuBarHolder is null until inflateInboxMenuItem has run, and the menu may lack the
            // item. Any exception here only means there is no action-bar badge to update.
            if (mMenuBarHolder.get() != null) {
                MenuItem menuItem = mMenuBarHolder.get().findItem(R.id.xp_inbox_menu_items);
                View view = MenuItemCompat.getActionView(menuItem);
                TextView badgeView = (TextView) view.findViewById(R.id.xp_inbox_badge);
                configureBadges(badgeView);
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "No inbox badge to update in action bar");
        }

        if (mBadgeListener != null) {
            mBadgeListener.inboxBadgeUpdated(SharedPrefUtils.getInboxBadge(mActivityHolder.get()));
        } else if (mBadgeUpdateListener != null) {
            mBadgeUpdateListener.inboxBadgeUpdated(SharedPrefUtils.getInboxBadge(mActivityHolder.get()), mActivityHolder);
            LogEventsUtils.sendLogTextMessage(TAG, "Inbox badge updated: " + SharedPrefUtils.getInboxBadge(mActivityHolder.get()));
        }
    }

    private void refreshInboxBadge(Activity activity) {
        // mCallInboxBadgeApi is one-shot. It is cleared before the request, so each foreground
        // event or checkInboxUpdate call causes at most one fetch. Otherwise the stored count is
        // simply redrawn.
        if (mCallInboxBadgeApi == true) {
            mCallInboxBadgeApi = false;
            ConnectionManager.getInstance().getInboxBadge(mActivityHolder.get(), new WeakReference<>(activity));
        } else {
            updateBadgeNumbers(new InboxBadge(new WeakReference<>(activity)));
        }
    }

    public void checkInboxUpdate() {
        // Applies only while the app is visible, the inbox is enabled and the held context is an
        // Activity. In that case it forces a server fetch of the badge.
        if (SharedPrefUtils.getActivityVisible(mActivityHolder.get()) && SharedPrefUtils.getInboxEnabled(mActivityHolder.get()) && mActivityHolder.get() != null && mActivityHolder.get() instanceof Activity) {
            mPushConnector.mCallInboxBadgeApi = true;
            mPushConnector.refreshInboxBadge((Activity) mActivityHolder.get());
        }
    }

    public int getInboxBadge() {
        return SharedPrefUtils.getInboxBadge(mActivityHolder.get());
    }

    @Override
    public void onApplicationStart(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationStart");

        // When foreground sessions are enabled, only onApplicationForeground sets the session
        // flag. This way a single session_start is sent.
        if (SharedPrefUtils.getStartSessionEnabled(activity) && !SharedPrefUtils.getStartForegroundSessionEnabled(activity)) {
            sessionStartFlag = true;
        }

        if (SharedPrefUtils.getInboxEnabled(activity)) {
            mRefreshInbox = true;
        }
    }

    @Override
    public void onApplicationStop(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationStop");
    }

    @Override
    public void onApplicationForeground(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationForeground");

        // Both flags set here are consumed by the next onResume.
        if (SharedPrefUtils.getStartForegroundSessionEnabled(activity)) {
            sessionStartFlag = true;
        }

        if (SharedPrefUtils.getInboxEnabled(activity)) {
            mRefreshInboxBadge = true;
            mCallInboxBadgeApi = true;
        }
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationBackground");
    }

    /**
     * <p>Registers a receiver for the selected context. Will register the {@link BroadcastReceiver}
     * to listen to applicable incoming intents.</p>
     *
     * @param context the context where the {@link BroadcastReceiver} should be registered.
     */
    private void registerReceiver(Context context) {
        // Intents queued in responseMessagesUnhandled while no receiver existed are drained now,
        // and again on every broadcast. poll takes the head, so they are processed in arrival
        // order.
        IntentFilter filter = new IntentFilter();

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context activity, Intent intent) {
                LogEventsUtils.sendLogTextMessage(TAG, "receiver registered and broadcast received");

                while (responseMessagesUnhandled.size() > 0) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Processing message queue");
                    processIntent(responseMessagesUnhandled.poll(), "ie.nordavex.extremepush.action_message");
                }

                // A broadcast carrying INAPP_MESSAGE_BROADCAST only triggers the queue drain and
                // is not processed itself.
                if (!intent.hasExtra(INAPP_MESSAGE_BROADCAST)) {
                    processIntent(intent, "ie.nordavex.extremepush.action_message");
                }
            }
        };

        //Process messages queued before the receiver was registered
        while (responseMessagesUnhandled.size() > 0) {
            LogEventsUtils.sendLogTextMessage(TAG, "Processing message queue");
            processIntent(responseMessagesUnhandled.poll(), "ie.nordavex.extremepush.action_message");
        }

        filter.addAction("ie.nordavex.extremepush.action_message");
        filter.addAction("ie.nordavex.extremepush.register_on_server_please");
        // Local broadcasts only, so the receiver hears intents sent within this app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * <p>Process an intent and perform the required action based on the intent, such as
     * reporting the message, calling the response listeners and displaying in-app messages.</p>
     *
     * @param intent       to process
     * @param actionString the expected action.
     */
    private void processIntent(Intent intent, String actionString) {
        // Handles a push payload from one of three sources: the activity's own intent, a pending
        // intent from onNewIntent, or a local broadcast. The pending intent is cleared before any
        // early return when it is the intent processed, so an onNewIntent intent is tried at most
        // once, even if it turns out to hold no message. A NullPointerException anywhere below
        // aborts only this message and is logged.
        try {
            LogEventsUtils.sendLogTextMessage(TAG, "Processing Intent");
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

            Boolean notificationMessage = false;

            // IS_INTENT_FROM_NOTIFICATION is a marker, not an intent action. It becomes an empty
            // actionString, which means "accept any action as long as extras are present". It also
            // records that the message came from the launching intent, so its id is stored in the
            // notification slot rather than the broadcast slot.
            if (actionString.equals(IS_INTENT_FROM_NOTIFICATION)) {
                actionString = "";
                notificationMessage = true;
            }

            if (actionString.isEmpty()) {
                if (extras == null) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: actionString is empty");
                    return;
                }
            } else if (action == null || !action.equals(actionString)) {
                // A broadcast must carry exactly the expected action. The receiver also listens
                // for the register_on_server_please action, and those intents stop here.
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: action is null or action != actionString");
                return;
            }

            // Every later step needs the parcelled Message under this key. Without it nothing is
            // reported, shown or passed to a listener.
            Message message = extras.getParcelable("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
            if (message == null) {
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: message is null");
                return;
            }

            /* Skip messages without id or already processed */
            if (message.id != null && !message.id.equals(SharedPrefUtils.getLastPushId(context)) && !message.id.equals(SharedPrefUtils.getLastNotificationPushId(context))) {
                Integer pmClicked = 1;

                // Every message has its id stored, including one with no title and no text but
                // with an in-app payload. Only the latest id of each source is remembered. For
                // example, after ids A and then B, a repeated A is processed again, while a
                // repeated B is dropped by the else branch.
                if (notificationMessage) {
                    SharedPrefUtils.setLastNotificationPushId(context, message.id);
                } else {
                    SharedPrefUtils.setLastPushId(mActivityHolder.get(), message.id);
                }

                /* Check for empty message */
                if (!TextUtils.isEmpty(message.title) || !TextUtils.isEmpty(message.text) || message.inapp == null) {
                    // A message with no title and no text but with an in-app payload gets no click
                    // report. It still reaches the listener and the in-app display below.
                    //Report the click unless a button click is already attached
                    if (!intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                        ConnectionManager.getInstance().hitAction(context, message.id, null, pmClicked, null);
                    }
                }

                /* Response details */
                String messageType = "push";
                String responseType = "click";
                String button = "default";
                if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                    button = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
                }

                if (intent.hasExtra("ie.nordavex.extremepush.extras_immediate_processing")) {
                    responseType = "present";
                }

                /* Check if this push has already been processed */
                if (!intent.hasExtra("XPushAlreadyUsed") && !intent.hasExtra(INAPP_MESSAGE_BROADCAST)) {
                    // onResume tags the activity's intent with XPushAlreadyUsed after it has been
                    // processed, so resuming again with the same intent does not call the
                    // listeners a second time. Broadcasts carrying INAPP_MESSAGE_BROADCAST also
                    // skip the callback.
                    Parcel tempParcel = Parcel.obtain();
                    message.writeToParcel(tempParcel, 0);  //Duplicate the message object so the listener gets its own copy
                    tempParcel.setDataPosition(0);

                    // The listener gets a parcel copy. pushOpened overwrites its type field, and
                    // the copy keeps that change off the message that is then passed to postInApp.
                    Message tempMessage = Message.CREATOR.createFromParcel(tempParcel);
                    tempParcel.recycle();

                    /* Generate push callback */
                    pushOpened(messageType, tempMessage, responseType, button);
                }

                /* Show inApp or open url/deeplink depending on payload */
                if (message.inapp != null && SharedPrefUtils.getInAppEnabled(context)) {
                    // An in-app payload takes precedence over url and deeplink. When in-app
                    // display is disabled, an in-app message falls through to the url/deeplink
                    // branch instead.
                    LogEventsUtils.sendLogTextMessage(TAG, "Posting inApp message");
                    mPopupStateManager.postInApp(message);
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "ReceiveMessage" + message);
                    // A message without text opens neither its url nor its deeplink, even when one
                    // is set.
                    if (message.text == null || message.text.isEmpty()) {
                        return;
                    }
                    if (message.url != null) {
                        UrlUtils.openUrlInBrowser(context, message.url);
                    } else if (message.deeplink != null) {
                        UrlUtils.openUrlAsDeepLink(context, message.deeplink);
                    }
                }
            } else {
                // Reached only for a missing or already processed id. Each check just logs why the
                // message was dropped.
                if (message.id == null) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = null");
                    return;
                }
                if (TextUtils.equals(message.id, SharedPrefUtils.getLastPushId(context))) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastPushId");
                    return;
                }

                if (TextUtils.equals(message.id, SharedPrefUtils.getLastNotificationPushId(context))) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastNotificationPushId");
                    return;
                }
            }
        } catch (NullPointerException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "process intent aborted due to null value");
        }
    }

    /**
     * <p>Allows you to trigger a notification internally.</p>
     *
     * @param message the Message payload from the server
     */
    public void showNotification(Message message) {
        UrlUtils.checkCarousel(message, null, mActivityHolder.get().getApplicationContext());
    }

    /**
     * <p>Handles a click on a push message by starting the notification click handler service.</p>
     *
     * @param message the Message payload from the server
     * @param action  the custom button identifier set from the web portal
     */
    public void clickMessage(Message message, String action) {
        Intent notificationIntent = new Intent(mActivityHolder.get(), NotificationOnClickHandlerService.class);
        notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message);
        if (action != null) {
            // The action combines message id and button, e.g. "42" + "reply" gives "42reply".
            // Intents for different buttons of one message therefore do not compare equal.
            notificationIntent.setAction(message.id + action);
            notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action);
        }
        mActivityHolder.get().startService(notificationIntent);
    }

    /**
     * Reports a clicked push message to the backend.
     *
     * @param message the Message payload from the server
     * @param action  the custom button identifier set from the web portal
     */
    public void reportMessageClicked(Message message, String action) {
        // The button id is reported only if it matches one of the message's actions. Otherwise the
        // click is reported with a null button. The trailing arguments are 1, 0 here and 0, 1 in
        // reportMessageDismissed.
        if (action == null || message.actions == null) {
            ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, null, 1, 0);
        } else {
            for (int i = 0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(action)) {
                    ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, action, 1, 0);
                    return;
                }
            }

            ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, null, 1, 0);
        }
    }

    /**
     * Reports a Message (push) being dismissed/swiped away/deleted to the backend.
     *
     * @param message the Message payload from the server
     * @param action  the custom button identifier set from the web portal
     */
    public void reportMessageDismissed(Message message, String action) {
        // Same matching rule as reportMessageClicked, with the trailing arguments reversed.
        if (action == null || message.actions == null) {
            ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, null, 0, 1);
        } else {
            for (int i = 0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(action)) {
                    ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, action, 0, 1);
                    return;
                }
            }

            ConnectionManager.getInstance().hitAction(mActivityHolder.get(), message.id, null, 0, 1);
        }
    }

    /**
     * Passes an opened message and its response details to the registered listeners.
     *
     * @param messageType     the type of message ("push")
     * @param messagePayload  the Message payload from the server
     * @param responseType    whether the response is because of a "click" or "present" on Message
     * @param action          the custom button identifier set from the web portal
     */
    public void pushOpened(String messageType, Message messagePayload, String responseType, String action) {
        // Overwrites type on the given message. processIntent passes a copy.
        messagePayload.type = messageType;
        if (mPushListener != null) {
            mPushListener.pushReceived(messagePayload);
        }

        if (mMessageResponseListener != null) {
            String mUrl = messagePayload.url;
            String mDeeplink = messagePayload.deeplink;
            String mInapp = messagePayload.inapp;

            HashMap<String, String> responsePayload = new HashMap<>();

            /* Set values based on specific button click */
            if (messagePayload.type.equals("push") && action != null && messagePayload.actions != null) {
                // A matching button replaces the message's url and deeplink with its own and drops
                // the in-app. An unmatched button, or a push without actions, keeps the message's
                // values.
                for (int i = 0; i < messagePayload.actions.size(); i++) {
                    if (messagePayload.actions.get(i).id.equals(action)) {
                        mUrl = messagePayload.actions.get(i).url;
                        mDeeplink = messagePayload.actions.get(i).deeplink;
                        mInapp = null;
                        break;
                    }
                }
            }

            /* Populate response payload */
            if (mUrl != null && !mUrl.equals("null")) {
                // The literal string "null" counts as missing, so that key is left out of the
                // payload.
                responsePayload.put("url", mUrl);
            }
            if (mDeeplink != null && !mDeeplink.equals("null")) {
                responsePayload.put("deeplink", mDeeplink);
            }
            if (mInapp != null && !mInapp.equals("null")) {
                responsePayload.put("inapp", mInapp);
            }

            if (action != null) {
                responsePayload.put("action", action);
            }

            responsePayload.put("type", responseType);

            // uiReference stays null unless the held context is an Activity.
            WeakReference<Context> uiReference = null;
            if (mActivityHolder.get() instanceof Activity) {
                uiReference = mActivityHolder;
            }

            // "present" responses reach the listener only while the app is visible. Every other
            // response type is always delivered.
            if (responseType.equals("present") && SharedPrefUtils.getActivityVisible(mActivityHolder.get()) || !responseType.equals("present")) {
                mMessageResponseListener.messageResponseReceived(messagePayload, responsePayload, uiReference);
                LogEventsUtils.sendLogTextMessage(TAG, "messageResponseReceived callback: " + messageType + " - " + messagePayload.toString() + " - " + responseType + " - " + responsePayload.toString());
            }
        }
    }

    /**
     * <p>Passes a deeplink to the registered {@link DeeplinkListener}.</p>
     *
     * @param url the String value of the deeplink passed from the message to be processed.
     */
    public void handleDeeplink(String url) {
        if (mDeeplinkListener != null) {
            mDeeplinkListener.deeplinkReceived(url, mActivityHolder);
        }
    }

    /**
     * <p>Passes a custom parameter to the registered {@link CredentialUpdateListener}.</p>
     *
     * @param key   the parameter for the update
     * @param value the value of the parameter
     */
    public void credentialUpdated(String key, String value) {
        if (mCredentialUpdateListener != null) {
            mCredentialUpdateListener.credentialUpdated(key, value);
        }
    }

    /**
     * <p>When this method is called from a successful inbox list request, the {@link InboxMessageListItem} ArrayList
     * is packaged up and passed to the developer via the {@link InboxListListener} interface</p>
     *
     * @param mList the {@link InboxMessageListItem} object that is passed through to the {@link InboxListListener} callback.
     */
    public void returnInboxList(ArrayList<InboxMessageListItem> mList) {
        if (mInboxListListener != null) {
            mInboxListListener.inboxListReceived(mList, mActivityHolder);
        }
    }

    /**
     * Method to check Location Providers on the user's device.
     * <p>If no compatible provider is present, the function will prompt the dialog activity screen.</p>
     */
    private void checkLocationProviders() {
        Context context = mActivityHolder.get();
        if (context != null && LocationUtils.isLocationEnabled(context)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!LocationUtils.isLocationProvidersEnabled(locationManager) && SharedPrefUtils.getPromptTurnLocation(context)) {
                Intent i = new Intent(context, LocationDialogActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Sets the user id for your installation.
     * <p><b>NOTE:</b> if the user id changes, this method will immediately update the device</p>
     *
     * @param userId The user ID to save
     */
    public void setUser(String userId) {
        // Null is treated as "". Only a real change sends a device update. Example: current "" to
        // "u1" just stores u1 as the current user, while "u1" to "u2" switches the monitoring
        // session to u2.
        if (userId == null) userId = "";
        String oldId = SharedPrefUtils.getCurrentUser(mActivityHolder.get());
        SharedPrefUtils.setSharedUserId(mActivityHolder.get(), userId);
        if (!oldId.equals(userId)) {
            ConnectionManager.getInstance().updateDevice(mActivityHolder.get());
            if (!oldId.equals("")) {
                MonitoringUtils.switchSessions(new WeakReference<Context>(mActivityHolder.get().getApplicationContext()), userId);
            } else {
                SharedPrefUtils.setSharedCurrentUser(mActivityHolder.get(), userId);
            }
        }
    }

    /**
     * Sets a temporary user id for your installation.
     * <p>It is also possible to clear the temporary ID by supplying an empty String, in which case, the session will switch
     * back the previously supplied user id</p>
     *
     * @param tempId The user ID to save
     */
    public void setTempUser(String tempId) {
        // Null is treated as "". A non-empty temp id that differs from the current user switches
        // the session to it. An empty one switches back to the stored user id, or to "" when there
        // is none. Example: user "u1" with temp "t1" gives session t1, and temp "" then gives u1.
        if (tempId == null) tempId = "";
        String oldId = SharedPrefUtils.getCurrentUser(mActivityHolder.get());
        SharedPrefUtils.setSharedTempId(mActivityHolder.get(), tempId);
        if (!tempId.equals("") && !tempId.equals(oldId)) {
            MonitoringUtils.switchSessions(new WeakReference<Context>(mActivityHolder.get().getApplicationContext()), tempId);
        } else if (!tempId.equals(oldId) && tempId.equals("")) {
            if (!SharedPrefUtils.getSharedUserId(mActivityHolder.get()).equals("")) {
                MonitoringUtils.switchSessions(new WeakReference<Context>(mActivityHolder.get().getApplicationContext()), SharedPrefUtils.getSharedUserId(mActivityHolder.get()));
            } else {
                MonitoringUtils.switchSessions(new WeakReference<Context>(mActivityHolder.get().getApplicationContext()), "");
            }
         }
    }

    public static void createNotificationChannel(Context c, String channelName, String description){
        // Channels exist only from API 26, so this does nothing on earlier releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.createNotificationChannel(c, channelName, description);
        }
    }

    /**
     * This static inner class is used to allow the user to select options for how
     * they want the SDK to function and then use those settings to create an instance of the SDK.
     * <br/><br/>
     * There are two ways to create an instance of the SDK using the Builder class.
     * <br/><br/>
     * Method 1: The Builder is saved and the SDK is created in the first activity created.<br/>
     * <pre>
     * Builder xPush = new PushConnector.Builder("Your app key");
     * xPush.create(Application app);
     * PushConnector mPush = PushConnector.mPushConnector;
     * </pre>
     * Method 2: The SDK is created immediately with the given Activity.<br/>
     * <pre>
     * Builder xPush = new PushConnector.Builder("Your app key");
     * PushConnector mPush = xPush.create(Activity activity);
     * </pre>
     */
    public static class Builder {
        private boolean mDebugMode;
        private boolean mInboxEnabled;
        private boolean mDebugLogs;
        private boolean mDebugLogIntents;
        private int mTimeOut;
        private int mDistance;
        private PushListener mListener;
        private MessageResponseListener mMessageResponseListener;
        private DeeplinkListener mDeeplinkListener;
        private CredentialUpdateListener mCredentialUpdateListener;
        private InboxBadgeListener mBadgeListener;
        private InboxBadgeUpdateListener mBadgeUpdateListener;
        private InboxListListener mInboxListListener;
        private boolean mInApp;
        private boolean mGCMEnabled;
        private final String mSenderId;
        private final String mAppKey;
        private boolean mBeacons;
        private boolean mLowPowerBeacons;
        private boolean mGeo;
        private boolean mLowPowerGeo;
        private boolean mLocationDialog;
        private long mUpdate;
        private float mBeaconScanTime;
        private float mBeaconScanInterval;
        private float mBeaconBackgroundTimeOut;
        private float mBeaconBackgroundScan;
        private float mBeaconForegroundTimeOut;
        private float mBeaconForegroundScan;
        private float mBeaconExitDelay;
        private HitStrategy.Type mTagStrategy;
        private HitStrategy.Type mImpressionStrategy;
        private Set<String> mPublicKeys;
        private int mTagsStoreLimit;
        private int mImpressionsStoreLimit;
        private int mSessionsStoreLimit;
        private String mIcon;
        private String mWearNotificationBackground;
        private String mServerUrl;
        private boolean mEnableStartSession;
        private boolean mEnableStartForegroundSession;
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
        private int mBackgroundColor;
        private int mForegroundColor;
        private String mNotificationChannelName;
        private  boolean mInboxFullscreen;

        /**
         * Creates a new instance of the Builder for setting up the SDK.
         *
         * @param appKey   key shown in the web portal to identify your app to the server.
         * @param senderId Google Cloud sender ID used for push messages.
         */
        public Builder(String appKey, String senderId) {
            // senderId must not be null; an empty one disables GCM. The beacon foreground and
            // background values copy the scan interval and scan time here, so later calls to
            // setBeaconScanInterval or setBeaconScanTime do not change them.
            mDebugMode = false;
            mInboxEnabled = false;
            mDebugLogs = false;
            mAppKey = appKey;
            mSenderId = senderId;

            //Set defaults
            mInApp = true;
            mGCMEnabled = !senderId.isEmpty();
            mServerUrl = "https://api.service.example";
            mTimeOut = LocationConfig.LOCATION_CHECK_TIMEOUT;
            mUpdate = LocationConfig.LOCATION_UPDATE_PERIOD;
            mDistance = LocationConfig.LOCATION_DISTANCE;
            mBeaconScanTime = LocationConfig.BEACON_SCAN_TIME;
            mBeaconScanInterval = LocationConfig.BEACON_SCAN_INTERVAL;
            mBeaconForegroundTimeOut = mBeaconScanInterval;
            mBeaconBackgroundTimeOut = mBeaconScanInterval;
            mBeaconForegroundScan = mBeaconScanTime;
            mBeaconBackgroundScan = mBeaconScanTime;
            mBeaconExitDelay = LocationConfig.BEACON_EXIT_DELAY;
            mTagsStoreLimit = LocationConfig.TAG_STORE_LIMIT;
            mImpressionsStoreLimit = LocationConfig.IMPRESSIONS_STORE_LIMIT;
            mSessionsStoreLimit = LocationConfig.SESSIONS_STORE_LIMIT;
            // Keys are stored uppercased here and in the setters, so a hex key given in either
            // case compares equal.
            mPublicKeys = new HashSet<>();

            //Expected public key of the default server
            mPublicKeys.add(LocationConfig.DEFAULT_PUBLIC_KEY.toUpperCase());

            mTagStrategy = HitStrategy.Type.INSTANT;
            mImpressionStrategy = HitStrategy.Type.INSTANT;
            mAttributionsEnabled = false;
            mRequestPermissions = true;
            mRequestPermissionsTitle = PushConnector.locationPermissionTitle;
            mRequestPermissionsMessage = PushConnector.locationPermissionMessage;
            mImmediatePushProcessing = false;
            mShowForegroundNotifications = true;
            mLowPowerGeo = false;
            mLowPowerBeacons = false;
            mLocationDialog = true;
            mBadgeEnabled = true;
            // -1 means no custom badge colour; configureBadges skips it.
            mBackgroundColor = -1;
            mForegroundColor = -1;
            mNotificationChannelName = "";
            mInboxFullscreen = false;
        }

        /**
         * Creates a new instance of the Builder for setting up the SDK.
         *
         * @param appKey key shown in the web portal to identify your app to the server.
         */
        public Builder(String appKey) {
            this(appKey, "");
        }

        public Builder setInboxFullscreen(boolean enabled){
            mInboxFullscreen = enabled; return this;
        }

        /**
         * <p>Restores a PushConnector instance from the stored settings in situations
         * where the SDK has been destroyed in the background.</p>
         * <p>Using this static method provides some safety checks and
         * means that we do not expose the PushConnector constructor unnecessarily.</p>
         *
         * @param context to check against for restoring context
         */
        public static void restore(Context context) {
            // Rebuilds only when no instance exists. An invalid context returns silently. Settings
            // come from saved prefs rather than a Builder, so listeners are not restored. Location
            // services start only when the permission check passes.
            if (mPushConnector != null) return;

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

            // Saved batching flags map back as true to VISIBILITY and false to INSTANT.
            HitStrategy.Type tagStrategy = (SharedPrefUtils.getTagsBatching(context)) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;
            HitStrategy.Type impStrategy = (SharedPrefUtils.getImpressionsBatching(context)) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;
            ConnectionManager.getInstance().init(context, tagStrategy, impStrategy, SharedPrefUtils.getPublicKeys(context), SharedPrefUtils.getTagStoreLimit(context), SharedPrefUtils.getImpressionStoreLimit(context));
            MonitoringUtils.init(SharedPrefUtils.getSessionStoreLimit(context));
            //Check permissions
            if (!CoreBroadcastReceiver.checkLocationPermission(context)) {
                return;
            }
            if (SharedPrefUtils.getBeaconsEnabled(context)) {
                BeaconServiceController.getInstance().startService(context.getApplicationContext());
            }
            if (SharedPrefUtils.getGeoEnabled(context)) {
                GeoServiceController.startService(context.getApplicationContext());
            }
        }

        /**
         * Sets the callback for the inbox list response
         */
        public Builder setInboxListListener(InboxListListener listener) {
            mInboxListListener = listener;
            return this;
        }

        public Builder setNotificationChannelName(String name){
            mNotificationChannelName = name;
            return this;
        }
        public Builder setAttributionsEnabled(boolean enabled) {
            mAttributionsEnabled = enabled;
            return this;
        }

        public Builder setRequestPermissions(boolean requestPermissions) {
            mRequestPermissions = requestPermissions;
            return this;
        }

        public Builder setRequestPermissions(boolean requestPermissions, String permissionTitle, String permissionMessage) {
            mRequestPermissions = requestPermissions;
            mRequestPermissionsTitle = permissionTitle;
            mRequestPermissionsMessage = permissionMessage;
            return this;
        }

        /**
         * @deprecated
         */
        @Deprecated
        public Builder setImmediatePushProcessing(boolean enabled) {
            mImmediatePushProcessing = enabled;
            return this;
        }

        public Builder setShowForegroundNotifications(boolean show) {
            mShowForegroundNotifications = show;
            return this;
        }

        public Builder setIcon(String icon) {
            mIcon = icon;
            return this;
        }

        public Builder setInboxIcon(String iconName) {
            mInboxIcon = iconName;
            return this;
        }

        public Builder setInboxBadgeEnabled(boolean enabled) {
            mBadgeEnabled = enabled;
            return this;
        }

        public Builder setInboxBadgeColors(String background, String foreground) {

            // parseColor throws IllegalArgumentException for an unknown colour string. If only the
            // foreground fails, the background has already been changed.
            mBackgroundColor = Color.parseColor(background);
            mForegroundColor = Color.parseColor(foreground);
            return this;
        }

        public Builder setInboxUnavailableMessage(String msg) {
            mInboxUnavailable = msg;
            return this;
        }

        public Builder setWearNotificationBackground(String image) {
            mWearNotificationBackground = image;
            return this;
        }

        /**
         * <p>Sets the URL for the default server application</p>
         * <p>The method should be used when specific customer servers are needed to handle requests.</p>
         *
         * @param url the URL endpoint for the server backend.
         * @return the instance of the Builder where the method is being used.
         */
        public Builder setServerUrl(String url) {
            mServerUrl = url;
            return this;
        }

        public Builder turnOnDebugMode(boolean turnOn) {
            mDebugMode = turnOn;
            return this;
        }

        public Builder setInboxEnabled(boolean inboxEnabled) {
            mInboxEnabled = inboxEnabled;
            return this;
        }

        public Builder turnOnDebugLogs(boolean turnOn) {
            mDebugLogs = turnOn;
            return this;
        }

        public Builder turnOnDebugLogIntents(boolean turnOn) {
            mDebugLogIntents = turnOn;
            return this;
        }

        public Builder setLocationCheckTimeout(int minutes) {
            this.mTimeOut = minutes;
            return this;
        }

        public Builder setBeaconScanTime(float seconds) {
            this.mBeaconScanTime = seconds;
            return this;
        }

        public Builder setBeaconScanInterval(float seconds) {
            this.mBeaconScanInterval = seconds;
            return this;
        }

        public Builder setBeaconLocationBackgroundTimeout(float seconds) {
            this.mBeaconBackgroundTimeOut = seconds;
            return this;
        }

        public Builder setBeaconBackgroundScanDuration(float seconds) {
            this.mBeaconBackgroundScan = seconds;
            return this;
        }

        public Builder setBeaconLocationForegroundTimeout(float seconds) {
            this.mBeaconForegroundTimeOut = seconds;
            return this;
        }

        public Builder setBeaconForegroundScanDuration(float seconds) {
            this.mBeaconForegroundScan = seconds;
            return this;
        }

        public Builder setBeaconExitDelay(float seconds) {
            this.mBeaconExitDelay = seconds;
            return this;
        }

        public Builder setLocationUpdateTimeout(long seconds) {
            this.mUpdate = seconds;
            return this;
        }

        public Builder setLocationCheckDistance(int distance) {
            this.mDistance = distance;
            return this;
        }

        /**
         * Callback triggered when push message is opened
         *
         * @param listener callback for push messages
         * @deprecated Use <pre>setMessageResponseListener</pre> instead.
         */
        @Deprecated
        public Builder setPushListener(PushListener listener) {
            this.mListener = listener;
            return this;
        }

        /**
         * Callback triggered when a message response is received
         *
         * @param listener callback for getting message responses
         */
        public Builder setMessageResponseListener(MessageResponseListener listener) {
            this.mMessageResponseListener = listener;
            return this;
        }

        /**
         * Sets the listener that receives deeplinks together with the activity holder.
         *
         * @param listener called on receipt of a new deeplink.
         */
        public Builder setDeeplinkListener(DeeplinkListener listener) {
            this.mDeeplinkListener = listener;
            return this;
        }

        /**
         * <p>Sets a listener that receives credential key/value pairs. It is up to you to setup your parent app to handle those keys</p>
         *
         * @param listener called on receipt of a new credential pair
         */
        public Builder setCredentialUpdateListener(CredentialUpdateListener listener) {
            this.mCredentialUpdateListener = listener;
            return this;
        }

        public Builder setPushListListener(InboxListListener listener) {
            this.mInboxListListener = listener;
            return this;
        }

        /**
         * Callback triggered when Inbox badge has been updated.
         * For new code, <pre>setInboxBadgeUpdateListener</pre> is recommended, as it also passes
         * the ActivityHolder back to the Listener when called.
         *
         * @param listener class that will receive callback from plugin with revised badge count
         */
        public Builder setInboxBadgeListener(InboxBadgeListener listener) {
            this.mBadgeListener = listener;
            return this;
        }

        /**
         * Callback triggered when Inbox badge has been updated. Please note only one listener
         * (InboxBadgeListener or InboxBadgeUpdateListener) can be registered for inbox badge updates per instance.
         * If an inbox badge listener is set, it will be replaced by the inbox badge update listener.
         *
         * @param listener class that will receive callback from plugin with revised badge count
         *                 and the holder that can be used to perform operations.
         *                 NOTE: it is up to the user to ensure the reference
         *                 to the holder has not been released in a background process
         */
        public Builder setInboxBadgeUpdateListener(InboxBadgeUpdateListener listener) {
            this.mBadgeUpdateListener = listener;
            this.mBadgeListener = null;
            return this;
        }

        /**
         * Toggles the delivery of in-app messages.
         * By default this value is true
         *
         * @param enable if true in-apps will be displayed on the device. If false the device will ignore in-apps.
         */
        public Builder setEnableInApp(boolean enable) {
            this.mInApp = enable;
            return this;
        }

        /**
         * <p>Toggles the delivery of location based content, such as geo-fencing and beacon perimeters.
         * By default this value is false.</p>
         * <p>This configuration call in effect calls <pre>setEnableBeacons()</pre> and <pre>setEnableGeo()</pre>
         *
         * @param enable if true location services will be enabled for retrieving beacon and geo-fence content
         */
        public Builder setEnableLocations(boolean enable) {
            setEnableBeacons(enable);
            setEnableGeo(enable);
            return this;
        }

        /**
         * Toggles the delivery of Beacon based content.
         * By default this value is false.
         *
         * @param enable if true location services will be enabled
         */
        public Builder setEnableBeacons(boolean enable) {
            // setEnableLocations also goes through this check, so the device exclusion applies
            // there as well.
            this.mBeacons = enable;

            /* Ensure Beacons are not enabled on specific manufacturered devices */
            if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.equalsIgnoreCase("htc") && Build.VERSION.RELEASE.equalsIgnoreCase("6.0.1")) {
                this.mBeacons = false;
            }
            return this;
        }

        public Builder setLowPowerBeacons(boolean enable) {
            this.mLowPowerBeacons = enable;
            return this;
        }

        /**
         * Toggles the delivery of geo-fence based content.
         * By default this value is false.
         *
         * @param enable if true location services will be enabled
         */
        public Builder setEnableGeo(boolean enable) {
            this.mGeo = enable;
            return this;
        }

        public Builder setLowPowerGeo(boolean enable) {
            this.mLowPowerGeo = enable;
            return this;
        }

        public Builder setEnableLocationDialog(boolean enable) {
            this.mLocationDialog = enable;
            return this;
        }

        /**
         * Toggles the delivery of a session start custom event when the application starts.
         * By default this value is false.
         *
         * @param enable if true a session start event will be sent per session.
         */
        public Builder setEnableStartSession(boolean enable) {
            this.mEnableStartSession = enable;
            return this;
        }

        /**
         * <p>Toggles the delivery of a session start event each time the application comes to the foreground.</p>
         *
         * @param enable if true a session start event will be sent when the application comes to the foreground.
         */
        public Builder setEnableStartForegroundSession(boolean enable) {
            this.mEnableStartForegroundSession = enable;
            return this;
        }

        /**
         * Enables batching of the different tag types to the backend.
         * By default tags are not batched.
         *
         * @param enable if true tags will be sent to the server in batches, otherwise they will be sent immediately.
         */
        public Builder setTagsBatchingEnabled(boolean enable) {
            if (enable == true) {
                this.mTagStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                this.mTagStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        /**
         * Enables batching of the different impression types to the backend.
         * By default impressions are not batched.
         *
         * @param enable if true impressions will be sent to the server in batches otherwise they will be sent immediately.
         */
        public Builder setImpressionsBatchingEnabled(boolean enable) {
            if (enable == true) {
                this.mImpressionStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                this.mImpressionStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        /**
         * Sets the public key to use to securely connect to the server.
         * Server connections will only be allowed if the public key returned by the server matches this string.
         * By default the key of the default server is used.
         *
         * @param key the public key to check server response.
         */
        public Builder setServerExpectedPublicKey(String key) {
            // Replaces the default key. Passing null sets the key set to null.
            mPublicKeys.clear();
            if (key != null) {
                mPublicKeys.add(key.toUpperCase());
            } else {
                mPublicKeys = null;
            }

            return this;
        }

        /**
         * Sets the public keys to use to securely connect to the server.
         * Server connections will only be allowed if the public key returned by the server matches this string.
         * By default the key of the default server is used.
         *
         * @param keys the public keys to check server response against.
         */
        public Builder setServerExpectedPublicKeys(Set<String> keys) {
            // Replaces all keys, including the default. Each key is converted to a string and
            // uppercased.
            mPublicKeys.clear();
            if (keys != null) {
                for (Object key : keys) {
                    mPublicKeys.add((key + "").toUpperCase());
                }
            } else {
                mPublicKeys = null;
            }

            return this;
        }

        /**
         * Sets the maximum number of tags that are cached locally if the user is offline.
         *
         * @param size number of tags saved in the cache
         */
        public Builder setTagsStoreLimit(int size) {
            this.mTagsStoreLimit = size;
            return this;
        }

        /**
         * Sets the maximum number of impressions that are cached locally if the user offline.
         *
         * @param size number of impressions saved in the cache
         */
        public Builder setImpressionsStoreLimit(int size) {
            this.mImpressionsStoreLimit = size;
            return this;
        }

        /**
         * Sets the maximum number of sessions that are cached locally if the user is offline.
         *
         * @param size number of sessions saved in the cache
         */
        public Builder setSessionsStoreLimit(int size) {
            this.mSessionsStoreLimit = size;
            return this;
        }

        /**
         * Sets the default activity that will be built in response to GCM push notifications.
         *
         * @param activityClass default handler activity that will work with push notifications
         */
        public Builder setNotificationHandlerActivity(Class activityClass) {
            // activityClass must not be null. Only its class name is stored.
            mNotificationHandlerActivity = activityClass.getName();
            return this;
        }

        /**
         * Runtime permissions apply only from API 23. permissions must hold at least two entries,
         * since only indexes 0 and 1 are checked and requested. When a rationale is due, the
         * request is made once the dialog is dismissed, whichever way it is closed. The outcome
         * arrives in the activity's own permission callback with permissionCode.
         */
        private void checkPermissions(final Activity activity, final int permissionCode, final String[] permissions, String dialogTitle, String dialogMessage) {
            final Activity mActivity = activity;
            final String[] mPermissions = permissions;
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    if ((ContextCompat.checkSelfPermission(mActivity, mPermissions[0]) != PackageManager.PERMISSION_GRANTED) ||
                            (ContextCompat.checkSelfPermission(mActivity, mPermissions[1]) != PackageManager.PERMISSION_GRANTED)) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0]) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[1])) {

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);

                            dialogBuilder.setTitle(dialogTitle);
                            dialogBuilder.setMessage(dialogMessage);
                            dialogBuilder.setPositiveButton(android.R.string.ok, null);

                            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                public void onDismiss(DialogInterface dialog) {
                                    ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
                                }
                            });

                            dialogBuilder.show();

                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(mActivity, mPermissions, permissionCode);
                        }
                    }
                } catch (NoSuchMethodError e) {
                    // Logged when the support library in use lacks one of these calls.
                    LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
                }
            }
        }

        /**
         * <p>Save the Builder in order to create the PushConnector once the first activity is created</p>
         */
        public void save(Application app) {

            // The channel name is stored at once. The builder is kept statically, and the instance
            // is created by the first non-excluded onActivityCreated.
            SharedPrefUtils.setNotificationChannelName(mNotificationChannelName, app.getApplicationContext());
            savedBuilder = PushConnector.Builder.this;
            mLifecycleListener = new LifecycleListener();
            mLifecycleListener.registerForLifeCycle(app);
        }

        /**
         * <p>Create the PushConnector when the first activity is created. You should call this
         * from your {@link Application} class.</p>
         * <pre>
         *  {@link Application}{@code{
         *
         *    void onCreate()
         *      {
         *        new PushConnector.Builder(APP_KEY, SENDER_ID)
         *              .turnOnDebugMode(BuildConfig.DEBUG)
         *              .create(application);
         *      }
         *    }
         * </pre>
         */
        public void create(Application app) {
            //Store location settings before the first activity is created
            SharedPrefUtils.setGeoEnabled(app.getApplicationContext(), mGeo);
            // Geo and beacon flags are stored before any activity exists.
            SharedPrefUtils.setBeaconsEnabled(app.getApplicationContext(), mBeacons);

            save(app);
        }


        /**
         * <p>Create the PushConnector with the given activity, storing the Builder settings
         * and starting the enabled services.</p>
         *
         * @param activity The first activity created.
         * @return instance of the PushConnector
         */
        public PushConnector create(final Activity activity) {
            // The permission prompt appears only when requested and either geo or beacons are
            // enabled.
            if (activity != null && mRequestPermissions && (mGeo || mBeacons)) {
                checkPermissions(activity, PushConnector.PERMISSION_REQUEST_LOCATION, PushConnector.locationPermissions, mRequestPermissionsTitle, mRequestPermissionsMessage);
            }

            if (activity != null) {
                PushConnector.appContextHolder = new WeakReference<>(activity.getApplicationContext());
            }

            // These UI and location prefs are rewritten on every call, even when an instance
            // already exists.
            SharedPrefUtils.setInboxEnabled(mInboxEnabled, activity);
            SharedPrefUtils.setInboxIcon(mInboxIcon, activity);
            SharedPrefUtils.setBadgeEnabled(mBadgeEnabled, activity);
            SharedPrefUtils.setBadgeBackground(mBackgroundColor, activity);
            SharedPrefUtils.setBadgeForeground(mForegroundColor, activity);
            SharedPrefUtils.setDebugEnabled(mDebugMode, activity);
            SharedPrefUtils.setNotificationHandlerActivity(mNotificationHandlerActivity, activity);
            SharedPrefUtils.setIcon(mIcon, activity);
            SharedPrefUtils.setWearNotificationBackground(mWearNotificationBackground, activity);
            SharedPrefUtils.setGeoEnabled(activity, mGeo);
            SharedPrefUtils.setBeaconsEnabled(activity, mBeacons);
            SharedPrefUtils.setRequestPermissions(mRequestPermissions, activity);

            if (!TextUtils.isEmpty(mInboxUnavailable)) {
                SharedPrefUtils.setInboxUnavailableMessage(mInboxUnavailable, activity);
            }

            // With an existing instance only app state and listeners are refreshed. Network
            // settings, beacon settings, session limits and services are left as they are.
            // LifecycleListener calls create for every activity, so this path runs for all
            // activities after the first.
            if (mPushConnector != null) {
                ApplicationStateObserver.getInstance().onCreate(activity);

                if (mGCMEnabled || mInApp || mInboxEnabled) {
                    if (mListener != null) {
                        mPushConnector.setPushListener(mListener);
                    }

                    if (mMessageResponseListener != null) {
                        mPushConnector.setMessageResponseListener(mMessageResponseListener);
                    }
                }

                // A badge listener is set only when the inbox is enabled. The plain listener wins
                // if both are present.
                if (mInboxEnabled && mBadgeListener != null) {
                    mPushConnector.setInboxBadgeListener(mBadgeListener);
                } else if (mInboxEnabled && mBadgeUpdateListener != null) {
                    mPushConnector.setInboxBadgeUpdateListener(mBadgeUpdateListener);
                }

                if (mDeeplinkListener != null) {
                    mPushConnector.setDeeplinkListener(mDeeplinkListener);
                }

                if (mCredentialUpdateListener != null) {
                    mPushConnector.setCredentialUpdateListener(mCredentialUpdateListener);
                }

                if (mInboxListListener != null) {
                    mPushConnector.setInboxListListener(mInboxListListener);
                }
                return mPushConnector;
            }


            // All prefs are written before the constructor runs, because it reads the GCM, in-app
            // and geo flags to decide on the popup manager and the location check.
            SharedPrefUtils.setGCMEnabled(mGCMEnabled, activity);
            SharedPrefUtils.setInAppEnabled(mInApp, activity);
            SharedPrefUtils.setLowPowerGeo(activity, mLowPowerGeo);
            SharedPrefUtils.setPromptTurnLocation(activity, mLocationDialog);
            SharedPrefUtils.setLowPowerBeacons(activity, mLowPowerBeacons);
            SharedPrefUtils.setSenderId(mSenderId, activity);
            SharedPrefUtils.setLocationCheckTimeout(mTimeOut, activity);
            SharedPrefUtils.setLocationUpdateTimeout(mUpdate, activity);
            SharedPrefUtils.setLocationDistance(mDistance, activity);
            SharedPrefUtils.setBeaconScanTime(mBeaconScanTime, activity);
            SharedPrefUtils.setBeaconScanInterval(mBeaconScanInterval, activity);
            SharedPrefUtils.setBeaconForegroundTimeout(mBeaconForegroundTimeOut, activity);
            SharedPrefUtils.setBeaconForegroundScan(mBeaconForegroundScan, activity);
            SharedPrefUtils.setBeaconBackgroundTimeout(mBeaconBackgroundTimeOut, activity);
            SharedPrefUtils.setBeaconBackgroundScan(mBeaconBackgroundScan, activity);
            SharedPrefUtils.setBeaconExitDelay(mBeaconExitDelay, activity);
            SharedPrefUtils.setAttributionsEnabled(mAttributionsEnabled, activity);
            SharedPrefUtils.setTagsBatching(mTagStrategy == HitStrategy.Type.VISIBILITY, activity);
            SharedPrefUtils.setImpressionsBatching(mImpressionStrategy == HitStrategy.Type.VISIBILITY, activity);
            SharedPrefUtils.setPublicKeys(mPublicKeys, activity);
            SharedPrefUtils.setTagStoreLimit(mTagsStoreLimit, activity);
            SharedPrefUtils.setImpressionStoreLimit(mImpressionsStoreLimit, activity);
            SharedPrefUtils.setSessionStoreLimit(mSessionsStoreLimit, activity);
            SharedPrefUtils.setServerUrl(mServerUrl, activity);
            SharedPrefUtils.setAppKey(mAppKey, activity);
            SharedPrefUtils.setLogsEnabled(mDebugLogs, activity);
            SharedPrefUtils.setLogIntentsEnabled(mDebugLogIntents, activity);
            SharedPrefUtils.setStartSessionEnabled(mEnableStartSession, activity);
            SharedPrefUtils.setStartForegroundSessionEnabled(mEnableStartForegroundSession, activity);
            SharedPrefUtils.setMainActivityName(activity);
            SharedPrefUtils.setImmediatePushProcessing(mImmediatePushProcessing, activity);
            SharedPrefUtils.setShowForegroundNotifications(mShowForegroundNotifications, activity);
            SharedPrefUtils.setNotificationChannelName(mNotificationChannelName, activity);
            SharedPrefUtils.setInboxFullscreen(mInboxFullscreen,activity);
            mPushConnector = new PushConnector(activity);

            if (mGCMEnabled || mInApp || mInboxEnabled) {
                if (mListener != null) {
                    mPushConnector.setPushListener(mListener);
                }

                if (mMessageResponseListener != null) {
                    mPushConnector.setMessageResponseListener(mMessageResponseListener);
                }
            }

            /* Setup tag and impression strategies */
            ConnectionManager.getInstance().init(activity, mTagStrategy, mImpressionStrategy, mPublicKeys, mTagsStoreLimit, mImpressionsStoreLimit);

            /* Setup session tracking */
            MonitoringUtils.init(mSessionsStoreLimit);

            if (mBeacons) {
                BeaconServiceController.getInstance().startService(activity.getApplicationContext());
            }

            if (mGeo) {
                GeoServiceController.startService(activity.getApplicationContext());
            }

            // Reported after the services have been started.
            ApplicationStateObserver.getInstance().onCreate(activity);

            if (mInboxEnabled && mBadgeListener != null) {
                mPushConnector.setInboxBadgeListener(mBadgeListener);
            } else if (mInboxEnabled && mBadgeUpdateListener != null) {
                mPushConnector.setInboxBadgeUpdateListener(mBadgeUpdateListener);
            }

            if (mDeeplinkListener != null) {
                mPushConnector.setDeeplinkListener(mDeeplinkListener);
            }

            if (mCredentialUpdateListener != null) {
                mPushConnector.setCredentialUpdateListener(mCredentialUpdateListener);
            }

            if (mInboxListListener != null) {
                mPushConnector.setInboxListListener(mInboxListListener);
            }

            return mPushConnector;
        }
    }

    /**
     * Forwards activity lifecycle calls to mPushConnector and skips excluded activities, matched
     * by simple class name. save must have run first, since onActivityCreated uses savedBuilder.
     */
    public static class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        public void registerForLifeCycle(Application mApp) {
            mApp.registerActivityLifecycleCallbacks(this);
            BundleMemory.tLock = false;
        }


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            final String logMessage = "onActivityCreated\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            // create returns the existing instance after the first activity.
            mPushConnector = savedBuilder.create(activity);
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            final String logMessage = "onActivityStarted\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            //Inbox badge
            if (activity != null) {
                TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
                mPushConnector.configureBadges(badge);
                ImageButton inboxButton = (ImageButton) activity.findViewById(R.id.xp_inbox_button);
                mPushConnector.configureInboxButton(inboxButton, new WeakReference<Activity>(activity));
            }

            // On API 24 and later, a stored intent is applied on start. One with a push payload
            // replaces the activity's intent, and any other is replayed as an activity result. It
            // is cleared so it is applied only once.
            if (Build.VERSION.SDK_INT >= 24) {
                if (SharedPrefUtils.getNewIntent() != null) {
                    if (SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message") == true) {
                        activity.setIntent(SharedPrefUtils.getNewIntent());
                    } else {
                        mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                    }
                    SharedPrefUtils.setNewIntent(null);
                }
            }

            mPushConnector.onStart(activity);
        }


        @Override
        public void onActivityResumed(Activity activity) {
            final String logMessage = "onActivityResumed\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);

            // Also applied on resume at every API level. On API 24 and later, onActivityStarted
            // usually consumes it first.
            if (SharedPrefUtils.getNewIntent() != null) {
                //Set new intent if it has a push payload
                if (SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message") == true) {
                    activity.setIntent(SharedPrefUtils.getNewIntent());
                }

                if (SharedPrefUtils.getNewIntent().hasExtra(NEW_INTENT_FROM_INBOX)) {
                    mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                }

                SharedPrefUtils.setNewIntent(null);
            }

            mPushConnector.onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            final String logMessage = "onActivityPaused\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            final String logMessage = "onActivityStopped\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            final String logMessage = "onActivityDestroyed\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from the SDK");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onDestroy(activity);
        }
    }

    /**
     * Keeps the API 17 call in its own class, which is reached only after the version check.
     */
    @TargetApi(17)
    static class NewApiWrapper {

        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }

    }
}
