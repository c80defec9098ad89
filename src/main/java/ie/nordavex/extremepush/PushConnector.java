/*
 * Connects an Android app to a push, in-app and inbox messaging back end. The app builds a static
 * Builder, whose create(Application) or save(Application) stores it and registers a
 * LifecycleListener. Each activity creation then runs Builder.create(Activity); the first one
 * persists the full configuration, initialises ConnectionManager and starts location services, and
 * later ones only reattach listeners to the single static mPushConnector. The listener forwards
 * start, resume, pause, stop and destroy to the instance, which registers on the event bus, binds
 * the popup manager and a broadcast receiver, and turns incoming intents into reports, listener
 * callbacks and in-app popups. Most settings live in SharedPrefUtils rather than fields, so
 * instance methods read them back through mActivityHolder or appContextHolder. Tags, events,
 * impressions and message actions are forwarded to the ConnectionManager singleton.
 */
package ie.nordavex.extremepush;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.api.model.InboxBadge;
import ie.nordavex.extremepush.api.model.InboxMessage;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewEventData;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;
import ie.nordavex.extremepush.beacons.BeaconServiceController;
import ie.nordavex.extremepush.config.LocationConfig;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.location.GeoServiceController;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.network.BundleMemory;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.HitStrategy;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.network.security.SecurePushCredentials;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.LocationDialogActivity;
import ie.nordavex.extremepush.ui.LoyaltyActivity;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.InAppPollStateManager;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.NotificationUtils;
import ie.nordavex.extremepush.util.PermissionManager;
import ie.nordavex.extremepush.util.PopupDialogStateManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements the application-state listener, so ApplicationStateObserver calls its
 * onApplicationStart, Stop, Foreground and Background methods once the constructor has registered
 * it. Callers normally reach the instance through the static mPushConnector field, which the
 * Builder and LifecycleListener replace whenever they construct a new instance.
 */
@TargetApi(14)
@SuppressWarnings("unused")
public class PushConnector implements ApplicationStateObserver.ApplicationStateListener {

    /**
     * Intent extra keys that openLoyalty puts on the LoyaltyActivity intent. The path is added
     * only when it is non-empty, and the JSON parameters are added as a string only when the
     * object has at least one key.
     */
    public final static String LOYALTY_PATH = "ie.nordavex.extremepush.loyalty_path";
    public final static String LOYALTY_PARAMS = "ie.nordavex.extremepush.loyalty_params";

    public final static String ACTION_EVENT_MESSAGE = "ie.nordavex.extremepush.action_event_message";
    public final static String EXTRAS_EVENT_MESSAGE = "extras_message";

    /**
     * Extra key that onActivityResumed looks for on the stored new intent. An intent that carries
     * it is replayed through mockActivityResult as if the inbox had returned a result.
     */
    public static final String NEW_INTENT_FROM_INBOX = "new_intent_from_inbox";

    /**
     * Request code compared in onActivityResult. A result with this code only rechecks the
     * location providers and skips the inbox result handling.
     */
    public static final int START_LOCATION_ACTIVITY_CODE = 1;

    /**
     * Extra that marks an intent as an in-app broadcast. The receiver does not process such an
     * intent directly, and processIntent skips pushOpened and URL or deeplink opening for it,
     * although it can still post the in-app.
     */
    public static final String INAPP_MESSAGE_BROADCAST = "inapp_message_broadcast";
    public static final String AUTH_TOKEN = "auth_token";

    private static final String TAG = PushConnector.class.getSimpleName();

    /**
     * This is a marker value passed as processIntent's actionString argument, not a real intent
     * action. processIntent replaces it with an empty string and records the message id as the
     * last notification id instead of the last push id.
     */
    private static final String IS_INTENT_FROM_NOTIFICATION = "is_intent_from_notification";
    //this reference is initialised on successful loading of the first activity
    public static PushConnector mPushConnector;
    /**
     * Set by Builder.save, which registers it for activity lifecycle callbacks on the Application.
     */
    public static LifecycleListener mLifecycleListener;
    /**
     * onRotation compares this with the activity's current multi-window state. An unchanged state
     * lets the popup manager handle a rotation, and a changed state re-attaches the popup manager
     * to the activity.
     */
    public static boolean wasInMultiWindow = false;

    //list of classes not to monitor for xpush
    public static List exclusionList;

    /**
     * Queued intents are drained by registerReceiver and again at the start of each broadcast the
     * receiver gets. Each drained intent is processed with the action-message action string, so
     * only intents whose action is that string get past processIntent's action check.
     */
    public static LinkedList<Intent> responseMessagesUnhandled = new LinkedList<>();

    /**
     * Holds the application context and not an activity, so it can outlive screens. The
     * constructor and repeatPushConnectorConfig set it, and the user, token and import methods
     * read it.
     */
    public static WeakReference<Context> appContextHolder;

    /**
     * openInbox sets this to true before starting InboxActivity and refuses to start another inbox
     * while it stays true.
     */
    public static boolean inboxShowing = false;

    /**
     * Created only when push or in-app is enabled in preferences at construction time, and null
     * otherwise. Callers guard their use with the same preference check.
     */
    private final PopupDialogStateManager mPopupStateManager;
    /**
     * The Builder last passed to save(). onActivityCreated, restore and reConfigurePushConnector
     * reuse its settings, so save must have run before any of them.
     */
    private static Builder savedBuilder;

    /**
     * Set by onNewIntent. onResume processes it in preference to the activity's own intent, and
     * processIntent clears it before any other step so it is handled at most once.
     */
    private Intent mPendingIntent;
    /**
     * Set from an inbox activity result that carries a message id. onResume then reposts the
     * in-app message held in inappMessage once the host activity is resumed, and clears both
     * fields.
     */
    private boolean inboxMessageOpened = false;
    public WeakReference<Context> mActivityHolder;
    private BroadcastReceiver mMessageReceiver;
    private PushListener mPushListener;
    private static MessageResponseListener mMessageResponseListener;

    private DeeplinkListener mDeeplinkListener;
    private CredentialUpdateListener mCredentialUpdateListener;
    private InboxBadgeListener mBadgeListener;
    private LoyaltyTokenHandler mLoyaltyTokenHandler;
    private boolean mRefreshInbox = false;
    private Message inappMessage = null;

    /**
     * Weak reference to the menu passed to inflateInboxMenuItem, so updateBadgeNumbers can redraw
     * the action bar badge without keeping the menu alive.
     */
    private WeakReference<Menu> mMenuBarHolder;
    /**
     * Set on foreground and from an inbox result that carries badgeRefresh. onResume consumes it
     * and then resets it whatever happened.
     */
    private boolean mRefreshInboxBadge = false;
    /**
     * Chooses the path inside refreshInboxBadge: when true the badge count is fetched from the
     * server, and when false the badge is only redrawn from the stored count. It is reset as soon
     * as the fetch starts.
     */
    private boolean mCallInboxBadgeApi = false;
    private Queue<String> qe;

    private InboxBadgeUpdateListener mBadgeUpdateListener;
    /**
     * Default texts for the location and beacon permission dialogs. The Builder uses the location
     * pair as its default, and the single-argument request methods below use them.
     */
    private static String locationPermissionTitle = "This app needs location access";
    private static String locationPermissionMessage ="Please grant location access so this app can detect beacons and geo-fences.";
    private static String beaconPermissionTitle = "This app needs bluetooth access";
    private static String beaconPermissionMessage ="Please grant bluetooth access so this app can detect beacons and geo-fences.";

    /**
     * Public and static, so Builder.requestNotificationPermission with texts replaces them for
     * every instance as soon as it is called, before create runs.
     */
    public static String notificationPermissionTitle = "This app uses notification";
    public static String notificationPermissionMessage ="This helps you keep up to date with the latest information";

    private PushListListener mPushListListener;
    private InboxListListener mInboxListListener;
    /**
     * Set by onPause and cleared by onResume and onStop. On API 24 and later onStop unregisters
     * the receiver and marks the app invisible only when a pause came just before the stop,
     * because onPause on those versions keeps the receiver registered.
     */
    private static boolean justPaused = false;

    /**
     * Sender id read from the app's resources by create(Activity) when it differs from the stored
     * one. reconfigurePushConnector writes it back to preferences after rewriting the startup
     * configuration.
     */
    protected static String confSenderId;
    /**
     * Last value passed to useEncryptedSharedPref. Builder.create(Application) passes this current
     * value back in, so a value set before create is what gets persisted.
     */
    private static boolean mEncryptedPref = false;

    /**
     * Creates the list on first use. Adding a name twice only stores a duplicate, which does not
     * change the contains checks in LifecycleListener.
     */
    public static void addToExclusionList(String className) {
        if (exclusionList == null) {
            exclusionList = new ArrayList<>();
        }
        exclusionList.add(className);
    }

    /**
     * Saves which activities may receive notification clicks and which activity is the default.
     * The default is the explicit defaultActivity when given, otherwise the first non-null
     * whitelist entry. For example, whitelist {A, B} with a null default stores whitelist {A, B}
     * and default A. A null context returns without saving anything, and any exception is logged
     * rather than thrown.
     */
    public static void setNotificationWhitelist(Class[] whitelistActivities, Class defaultActivity, Context context) {
        if (context == null) return;
        try {
            Set<String> tempWhitelist = new HashSet<>();
            String tempDefaultActivity = null;

            if (defaultActivity != null)
                tempDefaultActivity = defaultActivity.getName();

            if (whitelistActivities != null) {
                for (Class activityClass : whitelistActivities) {
                    if (activityClass != null) {
                        // An empty default is filled only once, so the first non-null class in the
                        // array wins and later entries are only added to the set.
                        if (TextUtils.isEmpty(tempDefaultActivity))
                            tempDefaultActivity = activityClass.getName();
                        tempWhitelist.add(activityClass.getName());
                    }
                }
            }
            // An empty set is stored as null, so passing no classes or only null classes clears
            // the whitelist instead of saving an empty one.
            if (tempWhitelist.isEmpty()) {
                tempWhitelist = null;
            }

            SharedPrefUtils.setNotificationWhitelist(tempWhitelist, context);
            SharedPrefUtils.setNotificationDefaultActivity(tempDefaultActivity, context);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /**
     * Returns the device's default WebView user agent in three tiers. API 17 and later use the
     * static platform call. Older versions build a WebSettings through its hidden (Context,
     * WebView) constructor with a null WebView. Any exception falls back to creating a real
     * WebView, and if that fails too the result is an empty string, which is why callers test the
     * length. updateAttributionData calls it from onPostExecute, which runs on the main thread.
     */
    public static String getDefaultUserAgentString(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                return NewApiWrapper.getDefaultUserAgent(context);
            }
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            // The constructor is made accessible only for the single newInstance call, and the
            // finally block restores the flag even if newInstance throws.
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
     * Keeps the API 17 call inside this nested class, so the method is referenced only from here
     * and reached only after the version check passes.
     */
    @TargetApi(17)
    static class NewApiWrapper {
        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }

    }

    /**
     * Replays the saved Builder. reconfigurePushConnector rewrites the startup preferences, which
     * constructs a new static instance, then the sender id, then reinitialises ConnectionManager.
     * After that, repeatPushConnectorConfig rewrites the inbox, badge and location preferences.
     * savedBuilder must already be set by save().
     */
    public static void reConfigurePushConnector(Context context) {
        savedBuilder.reconfigurePushConnector(context);
        savedBuilder.repeatPushConnectorConfig(context);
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

    /**
     * Creates the library's notification channel only on API 26 and later, and skips it when the
     * app has declared its own channels through the Builder.
     */
    public static void createNotificationChannel(Context c, String channelName, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!SharedPrefUtils.getOwnNotificationChannel(c)) {
                NotificationUtils.createNotificationChannel(c, channelName, description);
            }
        }
    }

    /**
     * Private, so instances come only from the Builder. Any Activity except InboxActivity becomes
     * the weak mActivityHolder, and a non-activity context is stored there as well, so the holder
     * can contain an application context. A construction from InboxActivity leaves the holder null
     * and does not register with the state observer. The popup manager exists only if push or
     * in-app is enabled at this moment, and the location-provider prompt is checked only for
     * Activity contexts.
     */
    private PushConnector(Context context) {
        if (context != null) {
            appContextHolder = new WeakReference<>(context.getApplicationContext());
        }
        if (context instanceof Activity) {
            if (!((Activity) context).getClass().getName().equals(InboxActivity.class.getName())) {
                mActivityHolder = new WeakReference<>(context);
                ApplicationStateObserver.getInstance().addListener(this);
            }
        } else {
            mActivityHolder = new WeakReference<>(context);
            ApplicationStateObserver.getInstance().addListener(this);
        }
        LogEventsUtils.init(context);
        if (SharedPrefUtils.getGCMEnabled(context) || SharedPrefUtils.getInAppEnabled(context)) {
            mPopupStateManager = new PopupDialogStateManager();
        } else {
            mPopupStateManager = null;
        }

        //check if location settings turned on
        if (SharedPrefUtils.getGeoEnabled(context)) {
            // The check can start LocationDialogActivity, so it runs only when an activity is
            // available to own the prompt.
            if (context instanceof Activity) {
                checkLocationProviders();
            }
        }
    }

    /**
     * Requests one page of inbox items from ConnectionManager with the given offset and limit. A
     * null context is ignored.
     */
    public void inboxListWithOffset(Context context, int offset, int limit) {
        if (context != null) {
            ConnectionManager.getInstance().getInboxList(context, offset, limit);
        }
    }

    /**
     * Geo and beacon flags are always set together. Enabling starts geo before beacons, and
     * disabling stops beacons before geo.
     */
    public void locationEnabled(Context context, boolean aLocationEnabled) {
        SharedPrefUtils.setGeoEnabled(context, aLocationEnabled);
        SharedPrefUtils.setBeaconsEnabled(context, aLocationEnabled);
        if (aLocationEnabled) {
            GeoServiceController.startService(context);
            BeaconServiceController.getInstance().startService(context);
        } else {
            BeaconServiceController.getInstance().stopService();
            GeoServiceController.stopService(context);
        }
    }

    /**
     * The map always has deviceToken and XPushDeviceID, with whatever values are stored.
     * external_id is added only when a non-empty external id is stored, so the map holds two or
     * three entries.
     */
    public HashMap<String, String> getDeviceInfo(Context context) {
        HashMap<String, String> infopair = new HashMap<>(2);
        infopair.put("deviceToken", SharedPrefUtils.getRegistrationId(context));
        infopair.put("XPushDeviceID", SharedPrefUtils.getServerDeviceId(context));

        if (!TextUtils.isEmpty(SharedPrefUtils.getSharedExternalId(context))) {
            infopair.put("external_id", SharedPrefUtils.getSharedExternalId(context));
        }

        return infopair;
    }

    public void setTagsBatchingEnabled(boolean enable) {
        setTagsBatchingEnabled(enable, LocationConfig.TAG_STORE_LIMIT);
    }

    /**
     * Batching maps to the VISIBILITY hit strategy and no batching to INSTANT. Both the flag and
     * the limit are persisted through the current holder context, so restore() rebuilds the same
     * strategy and limit after a restart. The limit is also passed straight to ConnectionManager.
     */
    public void setTagsBatchingEnabled(boolean enable, int tagsStoreLimit) {
        HitStrategy.Type mTagStrategy;
        if (enable) {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching enabled");
            mTagStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag batching disabled");
            mTagStrategy = HitStrategy.Type.INSTANT;
        }
        SharedPrefUtils.setTagsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setTagStoreLimit(tagsStoreLimit, mActivityHolder.get());
        ConnectionManager.getInstance().setTagStrategy(mTagStrategy, tagsStoreLimit);
    }

    /**
     * Tags go straight to ConnectionManager, which applies the strategy last set by
     * setTagsBatchingEnabled or by initialisation.
     */
    public void hitTag(String tag) {
        ConnectionManager.getInstance().hitTag(tag);

    }

    public void hitTag(String tag, String data) {
        ConnectionManager.getInstance().hitTag(tag, data);

    }

    /**
     * The deprecated overloads ignore the context argument and call the context-free versions.
     */
    @Deprecated
    public void hitTag(Context context, String tag) {
        hitTag(tag);

    }

    @Deprecated
    public void hitTag(Context context, String tag, String data) {
        hitTag(tag, data);
    }

    @Deprecated
    public void hitEvent(Context context, String title, String value) {
        hitEvent(title, value);

    }

    /**
     * A title-only event is sent with an empty string as its value.
     */
    public void hitEvent(String title) {
        hitEvent(title, "");

    }

    /**
     * Every event sent through these methods uses the type "custom". onResume sends session starts
     * separately under the type "session_start".
     */
    public void hitEvent(String title, String value) {
        ConnectionManager.getInstance().hitEvent("custom", title, value);

    }

    public void hitEvent(String title, HashMap<String, String> value) {
        ConnectionManager.getInstance().hitEventMap("custom", title, value);

    }

    public void setImpressionsBatchingEnabled(boolean enable) {
        setImpressionsBatchingEnabled(enable, LocationConfig.IMPRESSIONS_STORE_LIMIT);
    }

    /**
     * Same as setTagsBatchingEnabled but for impressions: batching selects VISIBILITY, otherwise
     * INSTANT, and both flag and limit are persisted before ConnectionManager is updated.
     */
    public void setImpressionsBatchingEnabled(boolean enable, int impressionsStoreLimit) {
        HitStrategy.Type mImpressionStrategy;
        if (enable) {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching enabled");
            mImpressionStrategy = HitStrategy.Type.VISIBILITY;
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression batching disabled");
            mImpressionStrategy = HitStrategy.Type.INSTANT;
        }
        SharedPrefUtils.setImpressionsBatching(enable, mActivityHolder.get());
        SharedPrefUtils.setImpressionStoreLimit(impressionsStoreLimit, mActivityHolder.get());
        ConnectionManager.getInstance().setImpressionStrategy(mImpressionStrategy, impressionsStoreLimit);
    }

    /**
     * Impressions follow the strategy last set by setImpressionsBatchingEnabled or by
     * initialisation.
     */
    public void hitImpression(String impression) {
        ConnectionManager.getInstance().hitImpression(impression);

    }

    public void hitImpression(String impression, String data) {
        ConnectionManager.getInstance().hitImpression(impression, data);

    }

    @Deprecated
    public void hitImpression(Context context, String impression) {
        hitImpression(impression);

    }

    @Deprecated
    public void hitImpression(Context context, String impression, String data) {
        hitImpression(impression, data);

    }

    /**
     * Stores the id first and then calls updateDevice, so the update that is sent already carries
     * the new external id.
     */
    @Deprecated
    public void setExternalId(Context c, String externalId) {
        SharedPrefUtils.setSharedExternalId(externalId, c);
        ConnectionManager.getInstance().updateDevice(c);
    }

    /**
     * Returns an empty string when no context is held, and the stored external id otherwise.
     */
    public String getExternalId() {
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            return getExternalId(mActivityHolder.get().getApplicationContext());
        }
        return "";
    }

    /**
     * Reaches the context overload through the held context, and does nothing when none is held.
     */
    @Deprecated
    public void setExternalId(String externalId) {
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            setExternalId(mActivityHolder.get().getApplicationContext(), externalId);
        }
    }

    public String getExternalId(Context c) {
        return SharedPrefUtils.getSharedExternalId(c);
    }

    /**
     * Does nothing when no context is held.
     */
    public void setSubscription(boolean subStatus) {
        if (mActivityHolder != null && mActivityHolder.get() != null) {
            setSubscription(mActivityHolder.get(), subStatus);
        }
    }

    /**
     * The status is stored as the string "1" or "0", and the device record is then updated so the
     * change reaches the server. A null context is ignored.
     */
    public void setSubscription(Context c, boolean subStatus) {
        if (c != null) {
            SharedPrefUtils.setSubscriptionStatus(subStatus ? "1" : "0", c.getApplicationContext());
            ConnectionManager.getInstance().updateDevice(c.getApplicationContext());
        }
    }

    /**
     * Returns the stored string ("1" or "0" once setSubscription has run).
     */
    public String getSubscription(Context c) {
        return SharedPrefUtils.getSubscriptionStatus(c.getApplicationContext());
    }

    /**
     * Uses 2 as the read argument when the caller does not give one.
     */
    public void getPushlist(Context context, int offset, int limit) {
        getPushlist(context, offset, limit, 2);
    }

    public void getPushlist(Context context, int offset, int limit, int read) {
        ConnectionManager.getInstance().getPushlist(context, offset, limit, read);
    }

    /**
     * The context is only null-checked: the poll itself runs through the InAppPollStateManager
     * singleton.
     */
    public void startInappPoll(Context context) {
        if (context != null) {
            InAppPollStateManager.getInstance().startInappPoll();
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "failed to start inapp poll, context null");
        }
    }

    /**
     * Stops the poll whatever context is passed.
     */
    public void stopInappPoll(Context context) {
        InAppPollStateManager.getInstance().stopInappPoll();
    }

    /**
     * The state observer hears of the start first, then the advertising id and user agent are
     * refreshed asynchronously.
     */
    public void onStart(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStart");

        ApplicationStateObserver.getInstance().onStart(activity);

        updateAttributionData(new WeakReference<>(activity));
    }

    /**
     * Refreshes the advertising id and user agent only when the static instance exists.
     * doInBackground returns a one-element array holding the trimmed advertising id, or an empty
     * string when attributions are off, Play Services is unavailable, the activity is gone or an
     * exception occurs. onPostExecute stores the non-empty values and then always calls
     * updateDevice, even when both values are empty. It reads the static instance's holder rather
     * than the activity passed in.
     */
    private void updateAttributionData(final WeakReference<Activity> activity) {
        if (mPushConnector != null) {
            AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {

                @Override
                protected String[] doInBackground(Void... params) {
                    String[] resultString = {""};
                    // The activity is held weakly, so the task does not keep a finished activity
                    // alive, and it returns the empty result when the activity is gone.
                    if (activity.get() == null) return resultString;
                    Context mContext = activity.get().getApplicationContext();
                    try {
                        if (SharedPrefUtils.getAttributionsEnabled(mContext)) {
                            // The advertising id is read only when attributions are enabled and
                            // Play Services reports SUCCESS.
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
                    try {
                        if (mPushConnector != null && mPushConnector.mActivityHolder != null && mPushConnector.mActivityHolder.get() != null) {
                            if (resultString[0].length() != 0) {
                                SharedPrefUtils.setAdID(resultString[0], mPushConnector.mActivityHolder.get());
                            }

                            // Computed here and not in the background, because the fallback path
                            // in getDefaultUserAgentString can create a WebView, and onPostExecute
                            // runs on the main thread.
                            final String userAgent = getDefaultUserAgentString(mPushConnector.mActivityHolder.get());
                            if (userAgent.length() != 0) {
                                SharedPrefUtils.setUserAgent(userAgent, mPushConnector.mActivityHolder.get());
                            }

                            ConnectionManager.getInstance().updateDevice(mPushConnector.mActivityHolder.get());
                            if (SharedPrefUtils.getAttributionsEnabled(mPushConnector.mActivityHolder.get())) {
                                LogEventsUtils.sendLogTextMessage(TAG, "Attributions checks complete");
                            } else {
                                LogEventsUtils.sendLogTextMessage(TAG, "User Agent check complete");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // execute can throw, for example when the task state does not allow it, so the failure
            // is logged and the start continues.
            try {
                task.execute();
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Error executing task: " + e.getMessage());
            }
        }
    }


    /**
     * Binds the library to the resumed activity. It ensures the notification channel exists,
     * attaches the popup manager and bus subscriptions, reposts an in-app saved from the inbox,
     * refreshes the inbox when flagged, re-registers the receiver, processes the pending or launch
     * intent, sends a flagged session start, restarts beacon scanning and creates encryption
     * credentials if missing. onPause undoes the bus registrations, so the two calls must stay
     * paired.
     */
    public void onResume(Activity activity) {

        LogEventsUtils.sendLogTextMessage(TAG, "onResume");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Which channel id is checked depends on the badge setting: "xp_default_channel" when
            // badges are on, "xp_nd_channel" when they are off. Both branches make the same create
            // call when that channel is missing. Apps with their own channels skip the whole
            // check.
            if (!SharedPrefUtils.getOwnNotificationChannel(activity)) {
                if (SharedPrefUtils.getNotificationBadgeEnabled(activity)) {
                    if (!NotificationUtils.hasXPNotificationChannel(activity, "xp_default_channel")) {
                        NotificationUtils.createNotificationChannel(activity);
                    }
                } else {
                    if (!NotificationUtils.hasXPNotificationChannel(activity, "xp_nd_channel")) {
                        NotificationUtils.createNotificationChannel(activity);
                    }
                }
            }

        }
        // The popup manager is pointed at this activity and registered on the bus only while push
        // or in-app is enabled, and the same check guards the unregister in onPause.
        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            mPopupStateManager.setCurrentActivity(activity);
            BusProvider.getBus().register(mPopupStateManager);
            if (inboxMessageOpened) {
                if (inappMessage != null) {
                    try {
                        // getString throws when the JSON has no "inapp" key. The catch only logs,
                        // so the message is still posted below with its content unchanged.
                        JSONObject jo = new JSONObject(inappMessage.toJson());
                        String s = jo.getString("inapp");
                        String separator = "&url=";
                        int sepPos = s.indexOf(separator);
                        // The value after "&url=" is decoded first and then encoded again, so it
                        // ends up encoded exactly once. For example "a%2Fb" decodes to "a/b" and
                        // encodes back to "a%2Fb", and a raw "a b" becomes "a+b". Everything
                        // before the separator is kept as it was, and content without it is kept whole.
                        if (sepPos >= 0) {
                            // The offset 5 is the length of "&url=", so the substring starts just
                            // after the separator and the prefix keeps the separator.
                            String decoded = URLDecoder.decode(s.substring(sepPos + 5), "utf-8");
                            String encoded = URLEncoder.encode(decoded, "utf-8");
                            String inapp = s.substring(0, sepPos + 5) + encoded;

                            inappMessage.setInapp(inapp);
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                    }

                    // onRotation sets this flag. When it is set, the stored in-app is not posted
                    // again, and the flag is cleared so only one resume after a rotation is
                    // skipped.
                    if (!PopupDialogStateManager.usingOnRotate)
                        mPopupStateManager.postInApp(inappMessage);
                    else
                        PopupDialogStateManager.usingOnRotate = false;

                    inboxMessageOpened = false;
                    inappMessage = null;
                }

            }
        }
        // InboxActivity never replaces the holder, so URL opening and listener callbacks keep
        // targeting the activity beneath the inbox.
        if (!activity.getClass().getName().equals(InboxActivity.class.getName())) {
            mActivityHolder = new WeakReference<>(activity);
        }
        BusProvider.getBus().register(this);
        // Both flags are consumed once per resume and reset even when no refresh ran, so a flag
        // set on foreground acts on the next resumed activity only.
        if (mRefreshInbox) {
            refreshInbox(activity);
        }
        mRefreshInbox = false;

        if (mRefreshInboxBadge) {
            refreshInboxBadge(activity);
        }
        mRefreshInboxBadge = false;

        // The visible flag set here is what processIntent, pushOpened and checkInboxUpdate read.
        // onPause or onStop clears it.
        SharedPrefUtils.setActivityState(true, activity);
        SharedPrefUtils.setMainActivityName(activity);

        // The old receiver is unregistered before a new one is registered, so at most one receiver
        // from this instance is active, and registration also drains the queue of unhandled
        // intents.
        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            unregisterReceiver(activity.getApplicationContext());
            registerReceiver(activity.getApplicationContext());
        }

        justPaused = false;

        MonitoringUtils.startSession(activity.getApplicationContext());

        // A pending intent from onNewIntent wins and is processed with an empty action string,
        // which accepts any intent that has extras and records its id as the last push id.
        // Otherwise the activity's own launch intent is processed with the notification marker, so
        // its id is recorded as the last notification id.
        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            processIntent(mPendingIntent == null ? activity.getIntent() : mPendingIntent,
                    mPendingIntent == null ? IS_INTENT_FROM_NOTIFICATION : "");
        }

        // The flag is set by onApplicationStart or onApplicationForeground, and one session_start
        // event is sent per flag.
        if (sessionStartFlag) {
            LogEventsUtils.sendLogTextMessage(TAG, "sessionStart flag true, so sending sessionStart event");
            ConnectionManager.getInstance().hitEvent("session_start", "", "");
            sessionStartFlag = false;
        }

        if (SharedPrefUtils.getBeaconsEnabled(activity)) { // if beacons enabled
            BeaconServiceController.getInstance().setContext(activity);
            BeaconServiceController.getInstance().onStart(); // on start
        }

        try {
            // This runs after processIntent, so the launch intent is handled once in full. Later
            // passes over the same intent see the extra and skip pushOpened and URL or deeplink
            // opening.
            activity.getIntent().putExtra("XPushAlreadyUsed", true);
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Error adding extra to intent");
        }

        if(LocationsCheckGeofence.locationsPermissionNotSetFlag){ // if location perms not set
            LocationsCheckGeofence.locationsPermissionNotSetFlag = false;
            LocationsCheckGeofence.getInstance().beginLocationMonitoring(); // start location monitoring
        }

        // New credentials are requested when either stored RSA key is empty. generateCredentials
        // itself does nothing unless encrypted messages are enabled.
        if(TextUtils.isEmpty(SharedPrefUtils.getPushRSAPrivate(activity.getApplicationContext()))
                || TextUtils.isEmpty(SharedPrefUtils.getPushRSAPublic(activity.getApplicationContext()))){
            generateCredentials();
        }

    }

    /**
     * Requires a held context and the encrypted-messages preference, and does nothing otherwise.
     */
    public void generateCredentials(){
        if (mActivityHolder != null && mActivityHolder.get() != null &&
                SharedPrefUtils.getEncryptedMessagesEnabled(mActivityHolder.get().getApplicationContext())) { // if encrypted messages turned on
            SecurePushCredentials.generateCredentials(mActivityHolder.get().getApplicationContext());
        }
    }

    /**
     * Undoes the bus registrations made by onResume and stops the monitoring session. Before API
     * 24 the app is marked invisible and the receiver unregistered immediately. From API 24 on the
     * app is marked invisible only outside multi-window mode, because a paused multi-window
     * activity can still be visible. The receiver then stays registered until onStop sees
     * justPaused.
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            SharedPrefUtils.setActivityState(false, activity);
            if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
                unregisterReceiver(activity.getApplicationContext());
            }
        } else {
            if (!activity.isInMultiWindowMode()) {
                SharedPrefUtils.setActivityState(false, activity);
            }
        }

        // Tells the following onStop that this pause happened, so it can finish the deferred
        // visibility and receiver work on API 24 and later.
        justPaused = true;
    }

    /**
     * Sets the rotation flag even when push and in-app are disabled, and onResume consumes it. On
     * API 24 and later an unchanged multi-window state means a real rotation for the popup
     * manager, while a changed state re-attaches the manager to the activity. Older versions
     * always treat the call as a rotation.
     */
    public void onRotation(Activity activity) {
        PopupDialogStateManager.usingOnRotate = true;
        if (SharedPrefUtils.getGCMEnabled(activity) || SharedPrefUtils.getInAppEnabled(activity)) {
            boolean inMultiWindow = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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

    /**
     * On API 24 and later the app is marked invisible and the receiver unregistered only if
     * onPause ran just before. justPaused is then cleared on every version, so a second stop
     * without a pause does nothing extra.
     */
    public void onStop(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onStop");
        ApplicationStateObserver.getInstance().onStop(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (justPaused) {
                SharedPrefUtils.setActivityState(false, activity);
                unregisterReceiver(activity.getApplicationContext());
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
     * Flushes tags held back by the VISIBILITY batching strategy.
     */
    public void sendTags() {
        ConnectionManager.getInstance().releaseTags();
    }

    /**
     * Flushes impressions held back by the VISIBILITY batching strategy.
     */
    public void sendImpressions() {
        ConnectionManager.getInstance().releaseImpressions();
    }


    /**
     * Clears any saved in-app state first, so an earlier inbox result cannot be reposted. The
     * location request code only rechecks providers. Any other result that carries an id becomes a
     * click event from its extras, where a missing "open" extra becomes -1. The event is built
     * with the inbox flag set to true, so the click handler keeps the in-app for onResume instead
     * of posting it at once. A badgeRefresh extra makes the next onResume refresh the badge.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogEventsUtils.sendLogTextMessage(TAG, "onActivityResult");
        inboxMessageOpened = false;
        inappMessage = null;

        if (requestCode == START_LOCATION_ACTIVITY_CODE) {
            checkLocationProviders();
        }
        else {
            if (data != null) {
                if (data.hasExtra("id")) {
                    inboxMessageOpened = true;
                    handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(data.getStringExtra("id"), data.getStringExtra("url"),
                            data.getStringExtra("deeplink"), data.getStringExtra("inapp"), data.getStringExtra("button"), data.getIntExtra("open", -1), inboxMessageOpened, data.getStringExtra("payload")));
                }
                if (data.hasExtra("badgeRefresh")) {
                    mRefreshInboxBadge = true;
                }
            }
        }
    }

    /**
     * Does the same as the non-location branch of onActivityResult without needing a request code.
     * LifecycleListener uses it to replay an intent that was stored in preferences as a new
     * intent.
     */
    public void mockActivityResult(Intent data) {
        LogEventsUtils.sendLogTextMessage(TAG, "mockActivityResult");
        inboxMessageOpened = false;
        inappMessage = null;

        if (data != null) {
            if (data.hasExtra("id")) {
                inboxMessageOpened = true;
                handleWebViewActionButtonClick(new WebViewActionButtonClickEvent(data.getStringExtra("id"), data.getStringExtra("url"),
                        data.getStringExtra("deeplink"), data.getStringExtra("inapp"), data.getStringExtra("button"), data.getIntExtra("open", -1), inboxMessageOpened, data.getStringExtra("payload")));
            }
            if (data.hasExtra("badgeRefresh")) {
                mRefreshInboxBadge = true;
            }
        }
    }

    /**
     * Only stores the intent, and onResume processes it. A null intent leaves any earlier pending
     * intent in place.
     */
    public void onNewIntent(Intent intent) {
        LogEventsUtils.sendLogTextMessage(TAG, "onNewIntent");
        if (intent == null) {
            return;
        }
        mPendingIntent = intent;

    }

    /**
     * Runs as a bus subscriber and is also called directly from activity results. It reports the
     * action with close set to 1 only when open is 0, for example open 0 gives close 1, while open
     * 1 or -1 gives a null close. A permission-request click asks for notification permission when
     * the holder is an Activity and opens no content. Otherwise an enabled in-app wins, then the
     * URL, then the deeplink.
     */
    @Subscribe
    public void handleWebViewActionButtonClick(WebViewActionButtonClickEvent clickEvent) {
        Message pm = clickEvent.getData().pm;
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }

        Integer close = null;
        if (clickEvent.getData().open == 0) {
            close = 1;
        }
        ConnectionManager.getInstance().hitAction(context, pm.id, clickEvent.getData().button,
                clickEvent.getData().open, close, null, TextUtils.equals(pm.type, "inbox"));

        if (clickEvent.getData().requestPushPermission) {
            Activity activity = context instanceof Activity ? ((Activity) context) : null;
            if (activity != null) {
                requestNotificationPermissions(activity);
            }
            return;
        }

        if (pm.inapp != null && SharedPrefUtils.getInAppEnabled(context)) {
            // The stored message is the same object as pm, so replacing the placeholder also
            // changes pm.inapp. replaceAll treats "_id_" as a pattern, but it has no special
            // characters, so every literal occurrence becomes the server device id.
            inappMessage = pm;
            inappMessage.inapp = inappMessage.inapp.replaceAll("_id_", SharedPrefUtils.getServerDeviceId(context));
            // An in-app that comes from the inbox is kept in inappMessage for onResume. Any other
            // in-app is posted now and cleared, but it stays stored when there is no popup
            // manager.
            if (!clickEvent.getData().inboxMessage) {
                if (mPopupStateManager != null) {
                    mPopupStateManager.postInApp(pm);
                    inappMessage = null;
                }
            }
        } else if (pm.url != null) {
            UrlUtils.openUrlInBrowser(context, pm.url);
        } else if (pm.deeplink != null) {
            UrlUtils.openUrlAsDeepLink(context, pm.deeplink);
        }
    }

    /**
     * Reports delivery of the event's message id with a null context object. No report is made
     * when no context is held.
     */
    @Subscribe
    public void handleInAppActionDelivered(InAppActionDeliveredEvent deliveredEvent) {
        Context context = mActivityHolder.get();

        if (context == null) {
            return;
        }

        ConnectionManager.getInstance().actionDelivered(context, deliveredEvent.getData().id, null);
    }

    /**
     * Sends a redeem for the event's action id, and does nothing when no context is held.
     */
    @Subscribe
    public void handleInAppRedeem(WebViewRedeemEvent redeemEvent) {
        Context context = mActivityHolder.get();

        if (context == null) {
            return;
        }

        ConnectionManager.getInstance().actionRedeem(context, redeemEvent.mActionId);

    }

    @Deprecated
    public void setPushListener(PushListener pushListener) {
        mPushListener = pushListener;
    }

    /**
     * This listener field is static, so it survives the new instances created by
     * startupPushConnectorConfig. The other listener fields are per instance, which is why
     * Builder.create attaches them again on each activity creation.
     */
    public void setMessageResponseListener(MessageResponseListener messageResponseListener) {
        mMessageResponseListener = messageResponseListener;
    }

    public void setDeeplinkListener(DeeplinkListener deeplinkListener) {
        mDeeplinkListener = deeplinkListener;
    }

    public void setCredentialUpdateListener(CredentialUpdateListener credentialUpdateListener) {
        mCredentialUpdateListener = credentialUpdateListener;
    }

    @Deprecated
    public void setInboxBadgeListener(InboxBadgeListener badgeListener) {
        mBadgeListener = badgeListener;
    }

    public void setInboxListListener(InboxListListener inboxListListener) {
        mInboxListListener = inboxListListener;
    }

    /**
     * Set through setInlineContentListener, and called by nativeInappReceived.
     */
    private NativeInappListener mNativeInappListener;



    public void setInlineContentListener(NativeInappListener nativeInappListener) {
        mNativeInappListener = nativeInappListener;
    }

    public void setInboxBadgeUpdateListener(InboxBadgeUpdateListener badgeListener) {
        mBadgeUpdateListener = badgeListener;
    }

    public void setPushListListener(PushListListener pushListListener) {
        mPushListListener = pushListListener;
    }

    public void setLoyaltyTokenHandler(LoyaltyTokenHandler loyaltyTokenHandler) {
        mLoyaltyTokenHandler = loyaltyTokenHandler;
    }

    /**
     * Fetches fresh inbox HTML only when the inbox is enabled and either the stored HTML is marked
     * ready for an update or debug mode is on. The context parameter is not read; every check uses
     * the held context.
     */
    private void refreshInbox(Context context) {
        if (SharedPrefUtils.getInboxEnabled(mActivityHolder.get()) &&
                (SharedPrefUtils.getInboxHtmlReadyForUpdate(mActivityHolder.get()) || SharedPrefUtils.getDebugEnabled(mActivityHolder.get()))) {

            ConnectionManager.getInstance().getInbox(mActivityHolder.get());
        }
    }

    /**
     * Subscriber for inbox responses. A null message or empty HTML is ignored, so the stored inbox
     * is kept rather than blanked.
     */
    @Subscribe
    public void saveInbox(InboxMessage inboxMessage) {
        if (inboxMessage == null) {
            return;
        }

        if (!TextUtils.isEmpty(inboxMessage.mInbox)) {
            SharedPrefUtils.setInboxHtml(inboxMessage.mInbox, mActivityHolder.get());


        }
    }

    /**
     * The inboxShowing guard allows only one inbox at a time. Request code 0 differs from
     * START_LOCATION_ACTIVITY_CODE, so the inbox's result goes through the message-click branch of
     * onActivityResult. The intent is built with the held context but started from the given
     * activity.
     */
    public void openInbox(Activity activity) {
        if (activity != null && !inboxShowing) {
            Intent inbox = new Intent(mActivityHolder.get(), InboxActivity.class);
            inbox.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            inboxShowing = true;
            activity.startActivityForResult(inbox, 0);
        }
    }

    public void openLoyalty(Activity activity) {
        openLoyalty(activity, null, null);
    }

    public void openLoyalty(Activity activity, String path) {
        openLoyalty(activity, path, null);
    }

    /**
     * Opens LoyaltyActivity for a result with optional path and JSON parameters, using request
     * code 0 and SINGLE_TOP. The activity can rebuild the address the way getLoyaltyUrl does, and
     * a null activity is ignored.
     */
    public void openLoyalty(Activity activity, String path, JSONObject urlParams) {
        if (activity != null) {
            Intent loyalty = new Intent(mActivityHolder.get(), LoyaltyActivity.class);
            if (path != null && !path.isEmpty()) {
                loyalty.putExtra(PushConnector.LOYALTY_PATH, path);
            }
            if (urlParams != null && urlParams.length() > 0) {
                loyalty.putExtra(PushConnector.LOYALTY_PARAMS, urlParams.toString());
            }
            loyalty.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(loyalty, 0);
        }
    }

    public void inflateInboxMenuItem(Menu menu, Activity activity) {
        inflateInboxMenuItem(menu, activity, false);
    }

    /**
     * Inflates the library's inbox menu item, sets its action-view layout and chooses always or
     * if-room placement on API 11 and later. It then wires the button and badge inside that view.
     * The menu is kept weakly so updateBadgeNumbers can redraw the action-bar badge later.
     */
    public void inflateInboxMenuItem(Menu menu, Activity activity, boolean showAlways) {
        WeakReference<Activity> activityHolder = new WeakReference<>(activity);
        if (activityHolder.get() == null || menu == null) {
            return;
        }
        mMenuBarHolder = new WeakReference<>(menu);
        activityHolder.get().getMenuInflater().inflate(R.menu.xpush_inbox_menu_items, menu);
        MenuItem menuItem = menu.findItem(R.id.xp_inbox_menu_items);
        MenuItemCompat.setActionView(menuItem, R.layout.xpush_inbox_button);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (showAlways)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            else menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        View view = MenuItemCompat.getActionView(menuItem);

        ImageButton inboxButton = (ImageButton) view.findViewById(R.id.xp_inbox_button);
        configureInboxButton(inboxButton, activityHolder);

        TextView badgeView = (TextView) view.findViewById(R.id.xp_inbox_badge);
        configureBadges(badgeView);

    }

    /**
     * Resolves the stored inbox icon name against the app package as a drawable, then as a mipmap,
     * and sets the image if either exists. The same name is separately looked up as a color
     * resource, which tints the button if it exists. For example, a name that exists as both a
     * drawable and a color gives that image tinted with that color. The click listener opens the
     * inbox through the weak activity, and an early return leaves the button without it.
     */
    private void configureInboxButton(ImageButton inboxButton, final WeakReference<Activity> activityHolder) {
        if (inboxButton == null || mActivityHolder.get() == null) {
            return;
        }
        Resources appR = mActivityHolder.get().getResources();
        if (SharedPrefUtils.getInboxIcon(mActivityHolder.get()) != null) {
            int resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "drawable", mActivityHolder.get().getPackageName());
            if (resId == 0) {
                resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "mipmap", mActivityHolder.get().getPackageName());
            }
            if (resId != 0) {
                inboxButton.setImageResource(resId);
            }
            resId = appR.getIdentifier(SharedPrefUtils.getInboxIcon(mActivityHolder.get()), "color", mActivityHolder.get().getPackageName());
            if (resId != 0) {
                int color = appR.getColor(resId);
                inboxButton.setColorFilter(color);
            }
        }
        inboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityHolder.get() != null) {
                    openInbox(activityHolder.get());
                }
            }
        });
    }

    /**
     * A count above 0 writes the number and shows the badge. A non-zero count with badges enabled
     * then applies the stored colors, skipping any still at -1, the unset default; otherwise the
     * badge is hidden. For example, count 3 with badges on shows "3", count 0 hides it, and count
     * 3 with badges off sets the text but ends hidden. A negative count skips the text step but
     * can still get colors, with its visibility left as it was.
     */
    private void configureBadges(TextView badge) {
        if (badge == null) {
            return;
        }
        if (SharedPrefUtils.getInboxBadge(mActivityHolder.get()) > 0) {
            badge.setText(String.valueOf(SharedPrefUtils.getInboxBadge(mActivityHolder.get())));
            badge.setVisibility(View.VISIBLE);
        }

        if (SharedPrefUtils.getInboxBadge(mActivityHolder.get()) != 0 && SharedPrefUtils.getBadgeEnabled(mActivityHolder.get())) {
            if (SharedPrefUtils.getBadgeBackground(mActivityHolder.get()) != -1) {
                // mutate keeps the color change on this badge's drawable instead of the drawable
                // state that other views loaded from the same resource share.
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

    /**
     * Subscriber that redraws the badge in the event's activity layout and in the remembered
     * action-bar menu. A missing menu or menu item throws inside the try and is only logged. The
     * legacy badge listener takes precedence, so when both are set only it is told the new count.
     */
    @Subscribe
    public void updateBadgeNumbers(InboxBadge badgeActivity) {
        WeakReference<Activity> activityHolder = badgeActivity.mActivityHolder;
        Activity activity = activityHolder.get();

        if (activity != null) {
            TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
            configureBadges(badge);

            try {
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
    }

    /**
     * When the network flag is set it is cleared first and the count is fetched, and the badge
     * updates when the response arrives. Otherwise the badge is redrawn from the stored count.
     */
    private void refreshInboxBadge(Activity activity) {
        if (mCallInboxBadgeApi) {
            mCallInboxBadgeApi = false;
            ConnectionManager.getInstance().getInboxBadge(mActivityHolder.get(), new WeakReference<>(activity));
        } else {
            updateBadgeNumbers(new InboxBadge(new WeakReference<>(activity)));
        }
    }

    /**
     * Forces a server badge fetch, but only while the app is visible, the inbox is enabled and the
     * held context is an Activity. It works on the static instance's fields rather than this
     * object's.
     */
    public void checkInboxUpdate() {
        if (SharedPrefUtils.getActivityVisible(mActivityHolder.get()) && SharedPrefUtils.getInboxEnabled(mActivityHolder.get()) && mActivityHolder.get() != null) {
            if (mActivityHolder.get() instanceof Activity) {
                mPushConnector.mCallInboxBadgeApi = true;
                mPushConnector.refreshInboxBadge((Activity) mActivityHolder.get());
            }
        }
    }

    public int getInboxBadge() {
        return SharedPrefUtils.getInboxBadge(mActivityHolder.get());
    }

    public int retrieveInboxBadge() {
        return retrieveInboxBadge(null);
    }

    /**
     * Starts an asynchronous badge fetch and returns the stored count at once, so the return value
     * is the count from before this fetch. Without a held Activity the callback, if given, gets a
     * failure object with success false and an error text. If building that object throws, it gets
     * an empty object instead.
     */
    public int retrieveInboxBadge(XPCallbackHandler callback) {
        if (mActivityHolder.get() != null && (mActivityHolder.get() instanceof Activity)) {
            Activity activity = (Activity) mActivityHolder.get();
            ConnectionManager.getInstance().getInboxBadge(activity, new WeakReference<>(activity), callback);
            LogEventsUtils.sendLogTextMessage(TAG, "Inbox badge retrieve requested via public API call");
        } else {
            LogEventsUtils.sendLogTextMessage(TAG, "Cannot retrieve inbox badge - no valid activity reference");
            if (callback != null) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("success", false);
                    response.put("error", "No valid activity reference");
                    callback.onFailure(response);
                } catch (JSONException e) {
                    callback.onFailure(new JSONObject());
                }
            }
        }
        return SharedPrefUtils.getInboxBadge(mActivityHolder.get());
    }

    /**
     * Set by onApplicationStart when start sessions are on and foreground sessions are off, or by
     * onApplicationForeground when foreground sessions are on. For example, start on and
     * foreground off sends one session_start per app start, while foreground on sends one for
     * every return to the foreground. The next onResume consumes it.
     */
    private static boolean sessionStartFlag = false;

    /**
     * Besides the session flag, an enabled inbox makes the next onResume fetch the inbox content.
     */
    @Override
    public void onApplicationStart(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationStart");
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

    /**
     * Accumulated sessions are sent before the new app session starts. An enabled inbox makes the
     * next onResume fetch the badge count from the server rather than redraw the stored one.
     */
    @Override
    public void onApplicationForeground(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationForeground");
        MonitoringUtils.sendAccumulatedSessions(activity.getApplicationContext());
        MonitoringUtils.startAppSession();
        if (SharedPrefUtils.getStartForegroundSessionEnabled(activity)) {
            sessionStartFlag = true;
        }
        if (SharedPrefUtils.getInboxEnabled(activity)) {
            mRefreshInboxBadge = true;
            mCallInboxBadgeApi = true;
        }
    }

    /**
     * Sends accumulated sessions before closing the app session, the mirror of the foreground
     * handler.
     */
    @Override
    public void onApplicationBackground(Activity activity) {
        LogEventsUtils.sendLogTextMessage(TAG, "onApplicationBackground");
        MonitoringUtils.sendAccumulatedSessions(activity.getApplicationContext());
        MonitoringUtils.endAppSession();
    }


    /**
     * Unregisters only when push or in-app is enabled and a receiver exists, and nulls the field
     * so repeated calls do nothing. An exception from the platform, such as a receiver that is not
     * registered, is logged and ignored.
     */
    private void unregisterReceiver(Context context) {
        try {
            if (SharedPrefUtils.getGCMEnabled(context) || SharedPrefUtils.getInAppEnabled(context)) {
                if (mMessageReceiver != null) {
                    context.getApplicationContext().unregisterReceiver(mMessageReceiver);
                    mMessageReceiver = null;
                }
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "falling back from unregister receiver");
        }

    }

    /**
     * Creates a fresh receiver for each registration. Queued intents are drained both now and at
     * the start of every broadcast, before the incoming intent. The filter lists the
     * action-message and register-on-server actions, but processIntent accepts only the
     * action-message action here, so a register-on-server broadcast only drains the queue.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the app itself.
     */
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context activity, Intent intent) {
                LogEventsUtils.sendLogTextMessage(TAG, "receiver registered and broadcast received");
                while (responseMessagesUnhandled.size() > 0) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Processing message queue");
                    processIntent(responseMessagesUnhandled.poll(), "ie.nordavex.extremepush.action_message");
                }

                // Broadcasts flagged as in-app are not processed here.
                if (!intent.hasExtra(PushConnector.INAPP_MESSAGE_BROADCAST)) {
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

        ContextCompat.registerReceiver(context, mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Gatekeeper that turns an intent into reports, listener callbacks and content. The action
     * must match actionString, or with an empty actionString the intent only needs extras. The
     * message is parsed from the push-message extra. Ids that were already handled are dropped.
     * The click is recorded and reported, pushOpened gets a copy, and then the in-app is posted or
     * the URL or deeplink opened. A NullPointerException at any step, such as a missing extra or
     * an empty holder, ends processing.
     */
    private void processIntent(Intent intent, String actionString) {
        try {
            LogEventsUtils.sendLogTextMessage(TAG, "Processing Intent");

            // Cleared first, so a pending intent is processed at most once even when a later check
            // rejects it.
            mPendingIntent = null;
            Context context = mActivityHolder.get();
            if (context == null) {

                return;
            }

            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            LogEventsUtils.sendLogTextMessage(TAG, "Receive broadcast");
            Boolean notificationMessage = false;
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
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: action is null or action != actionString");
                return;
            }

            Message message = new Message(intent.getExtras().getString("ie.nordavex.extremepush.GCMIntenService.extras_push_message"));

            if (message == null) {
                LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: message is null");
                return;
            }

            boolean isFromNotificationClick = intent.hasExtra("ie.nordavex.extremepush.extras_from_notification")
                    || intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            // The message is dropped when its id is null, equals the last push id, or equals the
            // last notification id without a click extra. For example, after a broadcast with id
            // "42" is handled, a second broadcast with id "42" is dropped. A notification click
            // with the last notification id is not blocked by the third test.
            if (message.id == null || message.id.equals(SharedPrefUtils.getLastPushId(context))
                    || (!isFromNotificationClick && message.id.equals(SharedPrefUtils.getLastNotificationPushId(context)))) {
                if (message.id == null) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = null");
                } else if (TextUtils.equals(message.id, SharedPrefUtils.getLastPushId(context))) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastPushId");
                } else if (TextUtils.equals(message.id, SharedPrefUtils.getLastNotificationPushId(context))) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Process Intent: id = getLastNotificationPushId");
                }

                return;
            }

            Integer pmClicked = 1;
            // A message is recorded and reported as clicked only when it has a title or text, or
            // has no in-app, so an in-app-only message with neither is skipped here. Notification
            // intents store the last notification id and others the last push id. The open report
            // is skipped when the intent names a clicked button.
            if (!TextUtils.isEmpty(message.title) || !TextUtils.isEmpty(message.text) || message.inapp == null) {
                if (notificationMessage) {
                    SharedPrefUtils.setLastNotificationPushId(context, message.id);
                } else {
                    SharedPrefUtils.setLastPushId(mActivityHolder.get(), message.id);
                }
                if (!intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                    ConnectionManager.getInstance().hitAction(context, message.id, null,
                            pmClicked, null, null, TextUtils.equals(message.type, "inbox"));
                }
            }
            String messageType = "push";
            String responseType = "click";
            String button = "default";

            // The response defaults to a "click" on the "default" button. The clicked-button extra
            // supplies the button, and the immediate-processing extra turns the response type into
            // "present".
            if (intent.hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked")) {
                button = intent.getStringExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked");
            }
            if (intent.hasExtra("ie.nordavex.extremepush.extras_immediate_processing")) {
                responseType = "present";
            }
            if (!intent.hasExtra("XPushAlreadyUsed")) {
                if (!intent.hasExtra(INAPP_MESSAGE_BROADCAST)) {
                    // pushOpened overwrites the message type and passes the message to app
                    // listeners, so it gets a copy made by a parcel round trip and the message
                    // used below stays unchanged.
                    Parcel tempParcel = Parcel.obtain();
                    message.writeToParcel(tempParcel, 0);
                    tempParcel.setDataPosition(0);
                    Message tempMessage = Message.CREATOR.createFromParcel(tempParcel);
                    pushOpened(messageType, tempMessage, responseType, button);
                }
            }

            // An enabled in-app is posted even for an intent already marked as used. Without one,
            // a fresh intent with non-empty text opens its URL, or failing that its deeplink, and
            // a deeplink equal to the text "null" counts as absent.
            if (message.inapp != null && SharedPrefUtils.getInAppEnabled(context)) {
                LogEventsUtils.sendLogTextMessage(TAG, "Posting inApp message");
                mPopupStateManager.postInApp(message);
            } else {
                if (!(intent.hasExtra("XPushAlreadyUsed")) && !(intent.hasExtra(INAPP_MESSAGE_BROADCAST))) {
                    LogEventsUtils.sendLogTextMessage(TAG, "ReceiveMessage" + message);

                    if (message.text != null && !message.text.isEmpty()) {
                        if (message.url != null) {
                            UrlUtils.openUrlInBrowser(context, message.url);
                        } else if (message.deeplink != null && !message.deeplink.equals("null")) {
                            UrlUtils.openUrlAsDeepLink(context, message.deeplink);
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "process intent aborted due to null value"); // Aborting process intent just incase something is missing.
        }
    }

    /**
     * Passes the message and the application context of the held context to the carousel check,
     * with null as the second argument. A context must be held.
     */
    public void showNotification(Message message) {
        UrlUtils.checkCarousel(message, null, mActivityHolder.get().getApplicationContext());
    }

    /**
     * Builds a synthetic click intent with the message as a string under the push-message extra
     * and hands it to the click handler with the held context. With an action, the intent action
     * becomes the id followed by the action, for example id "42" and action "yes" give "42yes",
     * and the clicked-button extra is set.
     */
    public void clickMessage(Message message, String action) {

        final Intent notificationIntent = new Intent();
        notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message", message.toString());
        if (action != null) {
            notificationIntent.setAction(message.id + action);
            notificationIntent.putExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_clicked", action);
        }
        NotificationOnClickHandler notificationOnClickHandler = new NotificationOnClickHandler();
        notificationOnClickHandler.handleNotificationClick(mActivityHolder.get(), notificationIntent);
    }

    /**
     * Reports the message as opened (open 1, close 0) and not as an inbox message. A null id is
     * ignored.
     */
    public void markPushAsRead(String messageId) {
        if (messageId != null)
            ConnectionManager.getInstance().hitAction(
                    mActivityHolder.get(), messageId, null, 1, 0, null, false);
    }

    public void reportMessageClicked(Message message, String action) {
        reportMessageClicked(message, action, null);
    }

    /**
     * The button id is reported only when it matches one of the message's action ids, otherwise
     * the click is reported with a null button. For example, actions "a" and "b" with action "c"
     * give a null button. Every branch sends open 1 and close 0, and marks the report as inbox
     * when the message type is "inbox".
     */
    public void reportMessageClicked(Message message, String action, JSONObject message_context) {
        if (action != null && message.actions != null) {
            for (int i = 0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(action)) {
                    ConnectionManager.getInstance().hitAction(
                            mActivityHolder.get(), message.id, action, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
                    return;
                }
            }
            ConnectionManager.getInstance().hitAction(
                    mActivityHolder.get(), message.id, null, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
        } else {
            ConnectionManager.getInstance().hitAction(
                    mActivityHolder.get(), message.id, null, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
        }


    }

    public void reportMessageOpened(Message message, String action) {
        reportMessageOpened(message, action, null);
    }

    /**
     * Same action matching as reportMessageClicked, but it sends an open report through
     * hitOpenAction.
     */
    public void reportMessageOpened(Message message, String action, JSONObject message_context) {
        if (action != null && message.actions != null) {
            for (int i = 0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(action)) {
                    ConnectionManager.getInstance().hitOpenAction(
                            mActivityHolder.get(), message.id, action, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
                    return;
                }
            }
            ConnectionManager.getInstance().hitOpenAction(
                    mActivityHolder.get(), message.id, null, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
        } else {
            ConnectionManager.getInstance().hitOpenAction(
                    mActivityHolder.get(), message.id, null, 1, 0, message_context, TextUtils.equals(message.type, "inbox"));
        }
    }

    public void reportMessageDelivered(Message message) {
        reportMessageDelivered(message, null);
    }

    /**
     * Reports delivery of the message id with the optional context object, and does nothing when
     * no context is held.
     */
    public void reportMessageDelivered(Message message, JSONObject message_context) {
        Context context = mActivityHolder.get();
        if (context == null) {
            return;
        }
        ConnectionManager.getInstance().actionDelivered(context, message.id, message_context);

    }

    /**
     * Same action matching as reportMessageClicked, but with open 0 and close 1 to report a
     * dismissal.
     */
    public void reportMessageDismissed(Message message, String action) {
        if (action != null && message.actions != null) {
            for (int i = 0; i < message.actions.size(); i++) {
                if (message.actions.get(i).id.equals(action)) {
                    ConnectionManager.getInstance().hitAction(
                            mActivityHolder.get(), message.id, action, 0, 1, null, TextUtils.equals(message.type, "inbox"));
                    return;
                }
            }
            ConnectionManager.getInstance().hitAction(
                    mActivityHolder.get(), message.id, null, 0, 1, null, TextUtils.equals(message.type, "inbox"));
        } else {
            ConnectionManager.getInstance().hitAction(
                    mActivityHolder.get(), message.id, null, 0, 1, null, TextUtils.equals(message.type, "inbox"));
        }
    }

    /**
     * A null id is ignored, and the given activity is the context for the delete call.
     */
    public void deleteInboxMessage(String messageId, Activity act) {
        if (messageId != null)
            ConnectionManager.getInstance().deleteInboxMessage(act, messageId);
    }

    /**
     * Asks the app's token handler for a loyalty token, and does nothing when no handler is set.
     */
    public void retrieveLoyaltyToken() {
        if (mLoyaltyTokenHandler != null) {
            mLoyaltyTokenHandler.retrieveToken();
        }
    }

    /**
     * Sets the message type in place before the listeners see it. The legacy listener gets the
     * message. The response listener gets a payload of url, deeplink and inapp, but for a push
     * whose action matches a button, the button's url and deeplink replace them and inapp is
     * dropped. For example, type "push" with action "b1" whose button url is U gives {url: U,
     * action: b1, type: click}. Text values "null" are left out. A "present" response is delivered
     * only while the app is visible, and a "click" is always delivered.
     */
    public void pushOpened(String messageType, Message messagePayload, String responseType, String action) {
        messagePayload.type = messageType;
        if (mPushListener != null) {
            mPushListener.pushReceived(messagePayload);
        }
        if (mMessageResponseListener != null) {
            String mUrl = messagePayload.url;
            String mDeeplink = messagePayload.deeplink;
            String mInapp = messagePayload.inapp;

            HashMap<String, String> responsePayload = new HashMap<>();
            if (messagePayload.type.equals("push") && action != null) {
                for (int i = 0; i < messagePayload.actions.size(); i++) {
                    if (messagePayload.actions.get(i).id.equals(action)) {
                        mUrl = messagePayload.actions.get(i).url;
                        mDeeplink = messagePayload.actions.get(i).deeplink;
                        mInapp = null;
                        break;
                    }
                }
            }
            if (mUrl != null && !mUrl.equals("null")) {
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
            WeakReference<Context> uiReference = null;

            // The weak reference is passed on only when it holds an Activity, so a listener gets
            // null when the holder contains an application context.
            if (mActivityHolder.get() instanceof Activity) {
                uiReference = mActivityHolder;
            }
            if ((responseType.equals("present") && SharedPrefUtils.getActivityVisible(mActivityHolder.get()))
                    || (!responseType.equals("present"))) {
                mMessageResponseListener.messageResponseReceived(messagePayload, responsePayload, uiReference);
                LogEventsUtils.sendLogTextMessage(TAG, "messageResponseReceived callback: " + messageType + " - " + messagePayload.toString() + " - " + responseType + " - " + responsePayload.toString());
            }
        }
    }

    /**
     * Forwards a new FCM token to the library's messaging service handler with the application
     * context.
     */
    public static void fcmShareToken(Context context, String token) {
        XPFirebaseMessagingService.handleNewToken(context.getApplicationContext(), token);
    }

    /**
     * Forwards an FCM message to the library's messaging service handler with the application
     * context.
     */
    public static void fcmShareRemoteMessage(Context context, RemoteMessage remoteMessage) {
        XPFirebaseMessagingService.handleMessageReceived(context.getApplicationContext(), remoteMessage);
    }

    /**
     * Returns true only when the data has a non-empty "message" entry that the response parser
     * turns into a non-null message. Any exception during parsing is logged and gives false.
     */
    public static boolean isXpushMessage(Context context, RemoteMessage remoteMessage) {
        try {
            if (!TextUtils.isEmpty(remoteMessage.getData().get("message"))) {
                String message = remoteMessage.getData().get("message");
                Message pushMessage = ResponseParser.parsePushMessage(message, new WeakReference<>(context.getApplicationContext()), false);
                if (pushMessage == null) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Each dispatcher below does nothing when its listener is unset, and passes the weak holder so
     * the listener can reach the current screen.
     */
    public void handleDeeplink(String url) {
        if (mDeeplinkListener != null) {
            mDeeplinkListener.deeplinkReceived(url, mActivityHolder);
        }
    }

    public void returnPushList(ArrayList<Message> mList) {
        if (mPushListListener != null) {
            mPushListListener.pushListReceived(mList, mActivityHolder);
        }
    }

    public void credentialUpdated(String key, String value) {
        if (mCredentialUpdateListener != null) {
            mCredentialUpdateListener.credentialUpdated(key, value);
        }
    }

    public void nativeInappReceived(Message xpMessage) {
        if (mNativeInappListener != null) {
            mNativeInappListener.nativeInappReceived(xpMessage);
        }
    }

    public void returnInboxList(ArrayList<InboxMessageListItem> mList) {
        if (mInboxListListener != null) {
            mInboxListListener.inboxListReceived(mList, mActivityHolder);
        }
    }

    public void returnInboxListFailed() {
        if (mInboxListListener != null) {
            mInboxListListener.inboxListFailed();
        }
    }

    /**
     * Returns when no context is held or location is turned off. Otherwise it starts
     * LocationDialogActivity only when the location providers are off and the prompt preference is
     * set. NEW_TASK is added because the held context may not be an Activity.
     */
    private void checkLocationProviders() {
        Context context = mActivityHolder.get();
        if (context == null || !LocationUtils.isLocationEnabled(context)) {
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!LocationUtils.isLocationProvidersEnabled(locationManager) && SharedPrefUtils.getPromptTurnLocation(context)) {
            Intent i = new Intent(context, LocationDialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }


    /**
     * Static, so only the first Builder.create(Activity) in a process runs the full startup, and
     * every later activity creation takes the listener-only branch.
     */
    private static boolean firstInitDone = false;

    /**
     * Stores the choice both in the static field and in preferences.
     */
    public static void useEncryptedSharedPref(Context c, boolean useESP){
        mEncryptedPref = useESP;
        SharedPrefUtils.setEncryptedSharedPref(mEncryptedPref, c);
    }

    /**
     * Collects settings in fields with defaults from the constructor, and nothing reaches
     * preferences until a create or save method runs. repeatPushConnectorConfig writes inbox,
     * badge, location and key settings on every activity creation. startupPushConnectorConfig
     * writes network, location-timing and logging settings and constructs the static instance.
     * Each setter returns this for chaining.
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public static class Builder {


        private final String mAppKey;
        private String mServerUrl;
        private String mLoyaltyEndpoint;
        private final String mSenderId;
        private boolean mInApp;
        private boolean mGCMEnabled;
        private boolean mDebugMode;
        private boolean mInboxEnabled;
        private boolean mEncryptedMessages;
        private boolean mDebugLogs;
        private boolean mDebugLogIntents;
        private boolean mEnableStartSession;
        private boolean mEnableStartForegroundSession;
        private boolean mInboxFullscreen;
        private int mTimeOut;
        private int mDistance;
        private PushListener mListener;
        private MessageResponseListener mMessageResponseListener;
        private DeeplinkListener mDeeplinkListener;
        private LoyaltyTokenHandler mLoyaltyTokenHandler;
        private CredentialUpdateListener mCredentialUpdateListener;
        private InboxBadgeListener mBadgeListener;
        private InboxBadgeUpdateListener mBadgeUpdateListener;
        private PushListListener mPushListListener;
        private InboxListListener mInboxListListener;
        private NativeInappListener mNativeInappListener;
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

        // Keys are stored upper-cased. Both key setters clear the default key, and passing null
        // replaces the set with null.
        private Set<String> mPublicKeys = new HashSet<>();
        private int mTagsStoreLimit;
        private int mImpressionsStoreLimit;
        private int mSessionsStoreLimit;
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
        private boolean mDeliveryReceipts;
        private String mCustomDeliveryReceipts;
        private int mBackgroundColor;
        private int mForegroundColor;
        private String mNotificationChannelName;
        // Both ids stay empty until setUsingOwnNotificationChannel runs on API 26 or later.
        private String default_channel_id = "";
        private String priority_channel_id = "";
        private Boolean mOwnNotificationChannel;
        private ArrayList<NotificationChannel> notificationChannelList;
        private boolean mDefaultGeoXMPP = false;
        private boolean mDefaultBeaconXMPP = false;
        private boolean notificationBadge = true;
        private boolean mRequestNotificationPermissions;
        private boolean mHostnameVerification;

        public Builder(String appKey) {
            this(appKey, "");
        }

        // Push is enabled only when the sender id is non-empty, so the one-argument constructor,
        // which passes an empty string, starts with push disabled and in-app enabled. Badge colors
        // start at -1, the value configureBadges treats as unset. The default public key is added
        // upper-cased.
        public Builder(String appKey, String senderId) {
            mDebugMode = false;
            mInboxEnabled = false;
            mDebugLogs = false;
            mEncryptedMessages = false;
            mAppKey = appKey;
            mSenderId = senderId;
            mInApp = true;
            mGCMEnabled = !senderId.isEmpty();
            mServerUrl = "https://api.xtremepush.com";
            mTimeOut = LocationConfig.LOCATION_CHECK_TIMEOUT;      //minutes
            mUpdate = LocationConfig.LOCATION_UPDATE_PERIOD;       //seconds
            mDistance = LocationConfig.LOCATION_DISTANCE;    //meters
            mBeaconScanTime = LocationConfig.BEACON_SCAN_TIME; //seconds
            mBeaconScanInterval = LocationConfig.BEACON_SCAN_INTERVAL; //seconds
            mBeaconForegroundTimeOut = LocationConfig.BEACON_FOREGROUND_TIMEOUT; //seconds
            mBeaconBackgroundTimeOut = LocationConfig.BEACON_BACKGROUND_TIMEOUT; //seconds
            mBeaconForegroundScan = LocationConfig.BEACON_FOREGROUND_SCAN; //seconds
            mBeaconBackgroundScan = LocationConfig.BEACON_BACKGROUND_SCAN; //seconds
            mBeaconExitDelay = LocationConfig.BEACON_EXIT_DELAY; //seconds
            mTagsStoreLimit = LocationConfig.TAG_STORE_LIMIT;
            mImpressionsStoreLimit = LocationConfig.IMPRESSIONS_STORE_LIMIT;
            mSessionsStoreLimit = LocationConfig.SESSIONS_STORE_LIMIT;
            mPublicKeys.add(LocationConfig.DEFAULT_PUBLIC_KEY.toUpperCase());
            mTagStrategy = HitStrategy.Type.INSTANT;
            mImpressionStrategy = HitStrategy.Type.INSTANT;
            mAttributionsEnabled = false;
            mRequestPermissions = true;
            mRequestPermissionsTitle = locationPermissionTitle;
            mRequestPermissionsMessage = locationPermissionMessage;
            mImmediatePushProcessing = false;
            mShowForegroundNotifications = true;
            mLowPowerGeo = false;
            mLowPowerBeacons = false;
            mLocationDialog = false;
            mBadgeEnabled = true;
            mDeliveryReceipts = false;
            mCustomDeliveryReceipts = "";
            mBackgroundColor = -1;
            mForegroundColor = -1;
            mNotificationChannelName = "";
            mInboxFullscreen = false;
            mOwnNotificationChannel = false;
            mRequestNotificationPermissions = false;
            mHostnameVerification = true;
        }

        // Recreates the static instance from a context without an activity. It returns at once
        // when an instance exists, and returns without a trace when the context is null or fails
        // the preferences check. A saved Builder replays its full configuration only when no
        // server device id is stored yet. The hit strategies are rebuilt from the persisted
        // batching flags. Beacon and geo services start only with location permission, and beacons
        // also need beacon permission.
        public static void restore(Context context) {
            if (mPushConnector != null) {
                return;
            }
            try {
                if (context == null) {
                    LogEventsUtils.sendLogTextMessage(TAG,
                            "Context to restore PushConnector is null");
                    // The thrown exception is caught a few lines below, so it only leads to the
                    // silent return.
                    throw new Exception("Context Error");
                }
                if (!SharedPrefUtils.checkContext(context)) {
                    throw new Exception("Context Error");
                }
            } catch (Exception e) {
                return;
            }
            mPushConnector = new PushConnector(context);
            if (savedBuilder != null && TextUtils.isEmpty(SharedPrefUtils.getServerDeviceId(context))) {
                savedBuilder.repeatPushConnectorConfig(context);
                savedBuilder.startupPushConnectorConfig(context);
            }

            HitStrategy.Type tagStrategy = SharedPrefUtils.getTagsBatching(context) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;
            HitStrategy.Type impStrategy = SharedPrefUtils.getImpressionsBatching(context) ? HitStrategy.Type.VISIBILITY : HitStrategy.Type.INSTANT;
            ConnectionManager.getInstance().init(context, tagStrategy, impStrategy, SharedPrefUtils.getPublicKeys(context), SharedPrefUtils.getTagStoreLimit(context), SharedPrefUtils.getImpressionStoreLimit(context));

            MonitoringUtils.init(SharedPrefUtils.getSessionStoreLimit(context));

            if (!CoreBroadcastReceiver.checkLocationPermission(context)) {
                return;
            }
            if (SharedPrefUtils.getBeaconsEnabled(context) && CoreBroadcastReceiver.checkBeaconPermission(context)) {
                BeaconServiceController.getInstance().startService(context.getApplicationContext());
            }
            if (SharedPrefUtils.getGeoEnabled(context)) {
                GeoServiceController.startService(context.getApplicationContext());
            }
        }

        public Builder setInboxFullscreen(boolean enabled) {
            mInboxFullscreen = enabled;
            return this;
        }

        public Builder setInboxListListener(InboxListListener listener) {
            mInboxListListener = listener;
            return this;
        }

        public Builder setNotificationChannelName(String name) {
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

        // The texts replace the location defaults, and create(Activity) uses them when it asks for
        // location permission.
        public Builder setRequestPermissions(boolean requestPermissions, String permissionTitle, String permissionMessage) {
            mRequestPermissions = requestPermissions;
            mRequestPermissionsTitle = permissionTitle;
            mRequestPermissionsMessage = permissionMessage;
            return this;
        }

        // Persisted by startupPushConnectorConfig as the immediate-processing preference.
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

        // Passes an empty endpoint to the two-argument version.
        public Builder setDeliveryReceiptsEnabled(boolean enabled) {
            setDeliveryReceiptsEnabled(enabled, "");
            return this;
        }

        public Builder setDeliveryReceiptsEnabled(boolean enabled, String endpoint) {
            mDeliveryReceipts = enabled;
            mCustomDeliveryReceipts = endpoint;
            return this;
        }

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse. For
        // example "#FF0000" becomes 0xFFFF0000. Opaque white "#FFFFFF" parses to -1, the same
        // value as the unset default.
        public Builder setInboxBadgeColors(String background, String foreground) {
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

        public Builder setServerUrl(String url) {
            mServerUrl = url;
            return this;
        }

        public Builder setLoyaltyEndpoint(String url) {
            mLoyaltyEndpoint = url;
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

        public Builder setEncryptedMessagesEnabled(boolean enabled) {
            mEncryptedMessages = enabled;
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

        // The unit follows the constructor's default: minutes for the check timeout, seconds for
        // the beacon timings, and meters for the distance set by setLocationCheckDistance.
        public Builder setLocationCheckTimeout(int minutes) {
            mTimeOut = minutes;
            return this;
        }

        public Builder setBeaconScanTime(float seconds) {
            mBeaconScanTime = seconds;
            return this;
        }

        public Builder setBeaconScanInterval(float seconds) {
            mBeaconScanInterval = seconds;
            return this;
        }

        public Builder setBeaconLocationBackgroundTimeout(float seconds) {
            mBeaconBackgroundTimeOut = seconds;
            return this;
        }

        public Builder setBeaconBackgroundScanDuration(float seconds) {
            mBeaconBackgroundScan = seconds;
            return this;
        }

        public Builder setBeaconLocationForegroundTimeout(float seconds) {
            mBeaconForegroundTimeOut = seconds;
            return this;
        }

        public Builder setBeaconForegroundScanDuration(float seconds) {
            mBeaconForegroundScan = seconds;
            return this;
        }

        public Builder setBeaconExitDelay(float seconds) {
            mBeaconExitDelay = seconds;
            return this;
        }

        public Builder setLocationCheckDistance(int distance) {
            mDistance = distance;
            return this;
        }

        @Deprecated
        public Builder setPushListener(PushListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setMessageResponseListener(MessageResponseListener listener) {
            mMessageResponseListener = listener;
            return this;
        }

        public Builder setDeeplinkListener(DeeplinkListener listener) {
            mDeeplinkListener = listener;
            return this;
        }

        public Builder setPushListListener(PushListListener listener) {
            mPushListListener = listener;
            return this;
        }

        public Builder setCredentialUpdateListener(CredentialUpdateListener listener) {
            mCredentialUpdateListener = listener;
            return this;
        }

        // This overload takes an InboxListListener and sets the inbox list listener, the same as
        // setInboxListListener. The compiler picks it by argument type.
        public Builder setPushListListener(InboxListListener listener) {
            mInboxListListener = listener;
            return this;
        }

        public Builder setNativeInappListener(NativeInappListener listener) {
            mNativeInappListener = listener;
            return this;
        }

        public Builder setInboxBadgeListener(InboxBadgeListener listener) {
            mBadgeListener = listener;
            return this;
        }

        // Clears the legacy badge listener, because create(Activity) attaches the legacy one first
        // when both are set. Calling setInboxBadgeListener afterwards brings the legacy one back.
        public Builder setInboxBadgeUpdateListener(InboxBadgeUpdateListener listener) {
            mBadgeUpdateListener = listener;
            mBadgeListener = null;
            return this;
        }

        public Builder setLoyaltyTokenHandler(LoyaltyTokenHandler listener) {
            mLoyaltyTokenHandler = listener;
            return this;
        }

        public Builder setEnableInApp(boolean enable) {
            mInApp = enable;
            return this;
        }

        public Builder setNotificationBadge(boolean enable) {
            notificationBadge = enable;
            return this;
        }

        // Sets beacons and geo together, so the beacon device rule below still applies.
        public Builder setEnableLocations(boolean enable) {
            setEnableBeacons(enable);
            setEnableGeo(enable);
            return this;
        }

        // Beacons are forced off when the manufacturer matches the listed name case-insensitively
        // and the release string equals "6.0.1", whatever was requested.
        public Builder setEnableBeacons(boolean enable) {
            mBeacons = enable;
            if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.equalsIgnoreCase("htc")
                    && Build.VERSION.RELEASE.equalsIgnoreCase("6.0.1")) {
                mBeacons = false;
            }
            return this;
        }

        public Builder setLowPowerBeacons(boolean enable) {
            mLowPowerBeacons = enable;
            return this;
        }

        public Builder setEnableGeo(boolean enable) {
            mGeo = enable;
            return this;
        }

        public Builder setLowPowerGeo(boolean enable) {
            mLowPowerGeo = enable;
            return this;
        }

        public Builder setEnableLocationDialog(boolean enable) {
            mLocationDialog = enable;
            return this;
        }

        public Builder setEnableStartSession(boolean enable) {
            mEnableStartSession = enable;
            return this;
        }

        public Builder setEnableStartForegroundSession(boolean enable) {
            mEnableStartForegroundSession = enable;
            return this;
        }

        // Batching maps to VISIBILITY and no batching to INSTANT. startupPushConnectorConfig
        // persists the choice as a boolean and create passes the strategy to ConnectionManager.
        public Builder setTagsBatchingEnabled(boolean enable) {
            if (enable) {
                mTagStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                mTagStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        public Builder setImpressionsBatchingEnabled(boolean enable) {
            if (enable) {
                mImpressionStrategy = HitStrategy.Type.VISIBILITY;
            } else {
                mImpressionStrategy = HitStrategy.Type.INSTANT;
            }
            return this;
        }

        public Builder setServerExpectedPublicKey(String key) {
            mPublicKeys.clear();
            if (key != null) {
                mPublicKeys.add(key.toUpperCase());
            } else {
                mPublicKeys = null;
            }
            return this;
        }

        public Builder setHostnameVerification(boolean value) {
            mHostnameVerification = value;
            return this;
        }

        // Each key is converted to a string by concatenation and upper-cased. For example, "ab12"
        // becomes "AB12", and a null element becomes "NULL".
        public Builder setServerExpectedPublicKeys(Set<String> keys) {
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

        public Builder setTagsStoreLimit(int size) {
            mTagsStoreLimit = size;
            return this;
        }

        public Builder setImpressionsStoreLimit(int size) {
            mImpressionsStoreLimit = size;
            return this;
        }

        public Builder setSessionsStoreLimit(int size) {
            mSessionsStoreLimit = size;
            return this;
        }

        // Only the class name is stored, and repeatPushConnectorConfig writes it to preferences.
        public Builder setNotificationHandlerActivity(Class activityClass) {
            mNotificationHandlerActivity = activityClass.getName();
            return this;

        }

        // Does nothing below API 26. Otherwise it records both channel ids and keeps both
        // channels, so save and repeatPushConnectorConfig can create them and mark the app as
        // owning its channels.
        public Builder setUsingOwnNotificationChannel(NotificationChannel mDefault, NotificationChannel priority) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mOwnNotificationChannel = true;
                default_channel_id = mDefault.getId();
                priority_channel_id = priority.getId();

                notificationChannelList = new ArrayList<>();
                notificationChannelList.add(mDefault);
                notificationChannelList.add(priority);
            }
            return this;
        }

        // Own channels, when given, are created now and the ownership flag persisted, otherwise
        // only the channel name is stored. The Builder is then kept statically and lifecycle
        // callbacks registered. This has to run before the first activity is created, since
        // onActivityCreated calls savedBuilder.create.
        public void save(Application app) {
            if (mOwnNotificationChannel && notificationChannelList != null) {
                SharedPrefUtils.setOwnNotificationChannel(true, app.getApplicationContext());

                for (NotificationChannel notif : notificationChannelList) {
                    NotificationUtils.createOwnNotificationChannel(app.getApplicationContext(), notif);
                }
            } else {
                SharedPrefUtils.setNotificationChannelName(mNotificationChannelName,
                        app.getApplicationContext());
            }

            savedBuilder = this;
            mLifecycleListener = new LifecycleListener();
            mLifecycleListener.registerForLifeCycle(app);
        }

        // Persists the encryption choice, geo, beacon and notification-request flags before save,
        // so restore and the first activity see them.
        public void create(Application app) {
            PushConnector.useEncryptedSharedPref(app.getApplicationContext(),mEncryptedPref);
            SharedPrefUtils.setGeoEnabled(app.getApplicationContext(), mGeo);
            SharedPrefUtils.setBeaconsEnabled(app.getApplicationContext(), mBeacons);
            SharedPrefUtils.setNotificationRequestEnabled(app.getApplicationContext(), mRequestNotificationPermissions);

            save(app);
        }

        // Runs on every activity creation and on restore, so changes to these settings apply
        // without a full restart. It also refreshes the application context holder.
        public void repeatPushConnectorConfig(Context activity) {
            if (mOwnNotificationChannel && notificationChannelList != null) {
                SharedPrefUtils.setOwnNotificationChannel(true, activity);
                SharedPrefUtils.setOwnDefaultChannel(default_channel_id, activity);
                SharedPrefUtils.setOwnPriorityChannel(priority_channel_id, activity);

                for (NotificationChannel notif : notificationChannelList) {
                    NotificationUtils.createOwnNotificationChannel(activity, notif);
                }
            }

            if (activity != null) {
                appContextHolder = new WeakReference<>(activity.getApplicationContext());
            }
            SharedPrefUtils.setInboxEnabled(mInboxEnabled, activity);
            SharedPrefUtils.setInboxIcon(mInboxIcon, activity);
            SharedPrefUtils.setBadgeEnabled(mBadgeEnabled, activity);
            SharedPrefUtils.setPushdeliveryReceipts(mDeliveryReceipts, activity);
            SharedPrefUtils.setPushdeliveryReceiptsCustomEndpoint(mCustomDeliveryReceipts, activity);
            SharedPrefUtils.setBadgeBackground(mBackgroundColor, activity);
            SharedPrefUtils.setBadgeForeground(mForegroundColor, activity);
            SharedPrefUtils.setDebugEnabled(mDebugMode, activity);
            SharedPrefUtils.setNotificationHandlerActivity(mNotificationHandlerActivity, activity);
            SharedPrefUtils.setIcon(mIcon, activity);
            SharedPrefUtils.setWearNotificationBackground(mWearNotificationBackground, activity);
            SharedPrefUtils.setGeoEnabled(activity, mGeo);
            SharedPrefUtils.setBeaconsEnabled(activity, mBeacons);
            SharedPrefUtils.setRequestPermissions(mRequestPermissions, activity);
            SharedPrefUtils.setPublicKeys(mPublicKeys, activity);
            if (!TextUtils.isEmpty(mInboxUnavailable)) {
                SharedPrefUtils.setInboxUnavailableMessage(mInboxUnavailable, activity);
            }
            SharedPrefUtils.setDefaultGeoXMPP(mDefaultGeoXMPP, activity);
            SharedPrefUtils.setDefaultBeaconXMPP(mDefaultBeaconXMPP, activity);
            SharedPrefUtils.setNotificationBadgeEnabled(notificationBadge, activity);
        }

        // Writes the remaining configuration, then constructs a new instance and assigns it to the
        // static field. The legacy push listener and the response listener are attached only when
        // push, in-app or the inbox is enabled.
        public void startupPushConnectorConfig(Context activity) {
            SharedPrefUtils.setGCMEnabled(mGCMEnabled, activity);
            SharedPrefUtils.setInAppEnabled(mInApp, activity);
            SharedPrefUtils.setLowPowerGeo(activity, mLowPowerGeo);
            SharedPrefUtils.setPromptTurnLocation(activity, mLocationDialog);
            SharedPrefUtils.setLowPowerBeacons(activity, mLowPowerBeacons);
            SharedPrefUtils.setFallbackSenderId(mSenderId, activity);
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
            SharedPrefUtils.setTagStoreLimit(mTagsStoreLimit, activity);
            SharedPrefUtils.setImpressionStoreLimit(mImpressionsStoreLimit, activity);
            SharedPrefUtils.setSessionStoreLimit(mSessionsStoreLimit, activity);
            SharedPrefUtils.setServerUrl(mServerUrl, activity);
            SharedPrefUtils.setLoyaltyEndpoint(mLoyaltyEndpoint, activity);
            SharedPrefUtils.setAppKey(mAppKey, activity);
            SharedPrefUtils.setLogsEnabled(mDebugLogs, activity);
            SharedPrefUtils.setEncryptedMessagesEnabled(mEncryptedMessages, activity);
            SharedPrefUtils.setLogIntentsEnabled(mDebugLogIntents, activity);
            SharedPrefUtils.setStartSessionEnabled(mEnableStartSession, activity);
            SharedPrefUtils.setStartForegroundSessionEnabled(mEnableStartForegroundSession, activity);
            SharedPrefUtils.setMainActivityName(activity);
            SharedPrefUtils.setImmediatePushProcessing(mImmediatePushProcessing, activity);
            SharedPrefUtils.setShowForegroundNotifications(mShowForegroundNotifications, activity);
            SharedPrefUtils.setNotificationChannelName(mNotificationChannelName, activity);
            SharedPrefUtils.setInboxFullscreen(mInboxFullscreen, activity);
            SharedPrefUtils.setHostnameVerification(mHostnameVerification, activity);

            mPushConnector = new PushConnector(activity);

            if (mGCMEnabled || mInApp || mInboxEnabled) {
                if (mListener != null) {
                    mPushConnector.setPushListener(mListener);
                }
                if (mMessageResponseListener != null) {
                    mPushConnector.setMessageResponseListener(mMessageResponseListener);
                }
            }
        }

        // Called by LifecycleListener for each created activity. Location permission is asked for
        // only when requested and geo or beacons are on, and notification permission only when
        // requested on API 33 and later. The first call runs the full startup and sets
        // firstInitDone. Later calls only notify the observer and reattach listeners to the
        // current static instance. The return value is that static instance.
        public PushConnector create(Activity activity) {

            repeatPushConnectorConfig(activity);

            if (activity != null && mRequestPermissions && (mGeo || mBeacons)) {
                PermissionManager.getInstance().checkPermissions(activity,
                        PermissionManager.PERMISSION_REQUEST_LOCATION,
                        PermissionManager.locationPermissions,
                        mRequestPermissionsTitle,
                        mRequestPermissionsMessage);
            }

            if (activity != null && mRequestNotificationPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionManager.getInstance().checkPermissions(activity,
                        PermissionManager.PERMISSION_REQUEST_Notification,
                        PermissionManager.notificationPermission,
                        PushConnector.notificationPermissionTitle,
                        PushConnector.notificationPermissionMessage);
            }

            try {

                // getIdentifier returns 0 when the app has no such string resource, so the lookup
                // is skipped. A changed id is stored and also kept in confSenderId for
                // reconfigurePushConnector.
                if (activity.getResources().getIdentifier("gcm_defaultSenderId", "string", activity.getPackageName()) != 0) {
                    String mySenderId = activity.getResources().getString(activity.getResources().getIdentifier("gcm_defaultSenderId", "string", activity.getPackageName()));
                    if (!mySenderId.equals(SharedPrefUtils.getSenderId(activity))) {
                        confSenderId = mySenderId;
                        SharedPrefUtils.setSenderId(mySenderId, activity);
                    }
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage("TAG", "Set sender from JSON failed with error " + e.getMessage());
            }

            // From the second activity on, the instance from the last full startup is reused, and
            // only the per-instance listeners are attached to it again.
            if (mPushConnector != null && firstInitDone) {
                ApplicationStateObserver.getInstance().onCreate(activity);
                if (mGCMEnabled || mInApp || mInboxEnabled) {
                    if (mListener != null) {
                        mPushConnector.setPushListener(mListener);
                    }
                    if (mMessageResponseListener != null) {
                        mPushConnector.setMessageResponseListener(mMessageResponseListener);
                    }

                }


                // Badge listeners are attached only with the inbox enabled, and the legacy
                // listener takes precedence over the update listener.
                if (mInboxEnabled && mBadgeListener != null) {
                    mPushConnector.setInboxBadgeListener(mBadgeListener);
                } else if (mInboxEnabled && mBadgeUpdateListener != null) {
                    mPushConnector.setInboxBadgeUpdateListener(mBadgeUpdateListener);
                }

                if (mDeeplinkListener != null) {
                    mPushConnector.setDeeplinkListener(mDeeplinkListener);
                }
                if (mPushListListener != null) {
                    mPushConnector.setPushListListener(mPushListListener);
                }
                if (mCredentialUpdateListener != null) {
                    mPushConnector.setCredentialUpdateListener(mCredentialUpdateListener);
                }
                if (mInboxListListener != null) {
                    mPushConnector.setInboxListListener(mInboxListListener);
                }
                if (mNativeInappListener != null) {
                    mPushConnector.setInlineContentListener(mNativeInappListener);
                }
                if (mLoyaltyTokenHandler != null) {
                    mPushConnector.setLoyaltyTokenHandler(mLoyaltyTokenHandler);
                }

            } else {
                // First activity only: startupPushConnectorConfig must run before
                // ConnectionManager.init, because it constructs the instance that receives the
                // listeners below and persists the settings the connection reads.
                startupPushConnectorConfig(activity);
                ConnectionManager.getInstance().init(activity, mTagStrategy, mImpressionStrategy, mPublicKeys, mTagsStoreLimit, mImpressionsStoreLimit);

                ConnectionManager.getInstance().retrieveDeviceConfig(activity, null);

                MonitoringUtils.init(mSessionsStoreLimit);
                if (mBeacons) {
                    BeaconServiceController.getInstance().startService(activity.getApplicationContext());
                }
                if (mGeo) {
                    GeoServiceController.startService(activity.getApplicationContext());
                }
                firstInitDone = true;
                ApplicationStateObserver.getInstance().onCreate(activity);

                if (mInboxEnabled && mBadgeListener != null) {
                    mPushConnector.setInboxBadgeListener(mBadgeListener);
                } else if (mInboxEnabled && mBadgeUpdateListener != null) {
                    mPushConnector.setInboxBadgeUpdateListener(mBadgeUpdateListener);
                }

                if (mDeeplinkListener != null) {
                    mPushConnector.setDeeplinkListener(mDeeplinkListener);
                }
                if (mPushListListener != null) {
                    mPushConnector.setPushListListener(mPushListListener);
                }
                if (mCredentialUpdateListener != null) {
                    mPushConnector.setCredentialUpdateListener(mCredentialUpdateListener);
                }
                if (mInboxListListener != null) {
                    mPushConnector.setInboxListListener(mInboxListListener);
                }
                if (mNativeInappListener != null) {
                    mPushConnector.setInlineContentListener(mNativeInappListener);
                }
                if (mLoyaltyTokenHandler != null) {
                    mPushConnector.setLoyaltyTokenHandler(mLoyaltyTokenHandler);
                }
            }

            return mPushConnector;
        }

        public Builder setDefaultGeoXMPP(boolean xmpp) {
            mDefaultGeoXMPP = xmpp;
            return this;
        }

        public Builder setDefaultBeaconXMPP(boolean xmpp) {
            mDefaultBeaconXMPP = xmpp;
            return this;
        }

        public Builder setLocationUpdateTimeout(long seconds) {
            mUpdate = seconds;
            return this;
        }

        // Only sets the flag and keeps the current dialog texts.
        public Builder requestNotificationPermission(boolean permission) {
            mRequestNotificationPermissions = permission;
            return this;
        }

        // Writes the static notification texts at once, which also changes what
        // requestNotificationPermissions(Activity) shows.
        public Builder requestNotificationPermission(boolean permission, String permissionTitle, String permissionMessage) {
            mRequestNotificationPermissions = permission;
            notificationPermissionTitle = permissionTitle;
            notificationPermissionMessage = permissionMessage;
            return this;
        }

        // Rewrites the startup configuration and the stored sender id, then reinitialises
        // ConnectionManager with this Builder's strategies, keys and limits.
        private void reconfigurePushConnector(Context context) {
            startupPushConnectorConfig(context);
            SharedPrefUtils.setSenderId(confSenderId, context);
            ConnectionManager.getInstance().init(context, mTagStrategy, mImpressionStrategy, mPublicKeys, mTagsStoreLimit, mImpressionsStoreLimit);
        }
    }

    /**
     * Maps activity lifecycle callbacks to the static instance. Every callback first checks the
     * exclusion list by simple class name and ignores excluded activities.
     */
    public static class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        public void registerForLifeCycle(Application mApp) {
            // LocationDialogActivity is excluded, so the dialog that checkLocationProviders starts
            // does not trigger the library's own lifecycle handling.
            PushConnector.addToExclusionList(LocationDialogActivity.class.getSimpleName());
            mApp.registerActivityLifecycleCallbacks(this);
            BundleMemory.tLock = false;
        }

        /**
         * Rebuilds the instance through the saved Builder for every non-excluded activity, which
         * also reattaches listeners and repeats the per-activity configuration.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            String logMessage = "onActivityCreated" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector = savedBuilder.create(activity);
        }

        /**
         * Configures any inbox badge and button placed directly in the activity layout, not in the
         * menu. On API 24 and later a stored new intent is replayed: one with a push message
         * becomes the activity's intent for onResume to process, and any other becomes an activity
         * result. The stored intent is cleared after one use.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            String logMessage = "onActivityStarted" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            if (activity != null) {
                TextView badge = (TextView) activity.findViewById(R.id.xp_inbox_badge);
                mPushConnector.configureBadges(badge);
                ImageButton inboxButton = (ImageButton) activity.findViewById(R.id.xp_inbox_button);
                mPushConnector.configureInboxButton(inboxButton, new WeakReference<>(activity));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (SharedPrefUtils.getNewIntent() != null) {
                    if (SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")) {
                        activity.setIntent(SharedPrefUtils.getNewIntent());
                    } else {
                        mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                    }
                    SharedPrefUtils.setNewIntent(null);
                }
            }
            mPushConnector.onStart(activity);
        }

        /**
         * Unlike onActivityStarted, this runs on every API level. The two checks are independent,
         * so an intent with both a push message and the inbox marker is set as the activity intent
         * and also replayed as a result. The stored intent is cleared before onResume runs.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            String logMessage = "onActivityResumed" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            if (SharedPrefUtils.getNewIntent() != null) {
                if (SharedPrefUtils.getNewIntent().hasExtra("ie.nordavex.extremepush.GCMIntenService.extras_push_message")) {
                    activity.setIntent(SharedPrefUtils.getNewIntent());
                }
                if (SharedPrefUtils.getNewIntent().hasExtra(NEW_INTENT_FROM_INBOX)) {
                    mPushConnector.mockActivityResult(SharedPrefUtils.getNewIntent());
                }
                SharedPrefUtils.setNewIntent(null);
            }
            mPushConnector.onResume(activity);
        }

        /**
         * Forwarded to the instance for every non-excluded activity.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            String logMessage = "onActivityPaused" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onPause(activity);
        }

        /**
         * Forwarded to the instance for every non-excluded activity.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            String logMessage = "onActivityStopped" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        /**
         * Forwarded to the instance for every non-excluded activity.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {

            String logMessage = "onActivityDestroyed" + "\nActivityName\t:\t" + activity.getLocalClassName() + "\ntask\t:\t" + activity.getTaskId();
            if (exclusionList != null && exclusionList.contains(activity.getClass().getSimpleName())) {
                LogEventsUtils.sendLogTextMessage(TAG, logMessage + "\nThis activity is excluded from XPush");
                return;
            }
            LogEventsUtils.sendLogTextMessage(TAG, logMessage);
            mPushConnector.onDestroy(activity);
        }
    }

    /**
     * Asks for location permission on API 23 and later with the default texts. A null activity or
     * an older API does nothing.
     */
    public void requestLocationPermissions(Activity activity) {
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_LOCATION,
                            PermissionManager.locationPermissions,
                            PushConnector.locationPermissionTitle,
                            PushConnector.locationPermissionMessage);
        }
    }

    /**
     * Same as the default version, with caller-supplied dialog texts.
     */
    public void requestLocationPermissions(Activity activity, String permissionTitle, String permissionMessage){
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_LOCATION,
                            PermissionManager.locationPermissions,
                            permissionTitle,
                            permissionMessage);
        }
    }

    /**
     * Asks for beacon permission on API 23 and later with the default beacon texts.
     */
    public void requestBeaconPermissions(Activity activity) {
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_Beacon,
                            PermissionManager.beaconPermissions,
                            PushConnector.beaconPermissionTitle,
                            PushConnector.beaconPermissionMessage);
        }
    }

    public void requestBeaconPermissions(Activity activity, String permissionTitle, String permissionMessage){
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_Beacon,
                            PermissionManager.beaconPermissions,
                            permissionTitle,
                            permissionMessage);
        }
    }

    /**
     * Asks for notification permission on API 33 and later with the current static texts, which
     * Builder.requestNotificationPermission can have replaced.
     */
    public void requestNotificationPermissions(Activity activity) {
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_Notification,
                            PermissionManager.notificationPermission,
                            PushConnector.notificationPermissionTitle,
                            PushConnector.notificationPermissionMessage);
        }
    }

    public void requestNotificationPermissions(Activity activity, String permissionTitle, String permissionMessage){
        if(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionManager.getInstance().
                    checkPermissions(activity,
                            PermissionManager.PERMISSION_REQUEST_Notification,
                            PermissionManager.notificationPermission,
                            permissionTitle,
                            permissionMessage);
        }
    }

    /**
     * Returns false for a null activity or below API 33, and otherwise asks the permission manager
     * about POST_NOTIFICATIONS.
     */
    public boolean canRequestNotificationPermission(Activity activity){
        if(activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               return PermissionManager.getInstance().
                        canCheckPermission(activity,
                                "android.permission.POST_NOTIFICATIONS");
            }
            return false;
        }
        return false;
    }

    /**
     * Passes the activity to the permission manager as it is, without a version or null check.
     */
    public boolean canShowNotificationPrompt(Activity activity){

        return PermissionManager.getInstance().canShowNotificationPrompt(activity);

    }

    public String getLoyaltyUrl(Context context) {
        return getLoyaltyUrl(context, null, null);
    }

    public String getLoyaltyUrl(Context context, String path) {
        return getLoyaltyUrl(context, path, null);
    }

    /**
     * Builds the endpoint, then "/" and the path if the path is non-empty, then "?token=" with the
     * stored token as it is, then the encoded parameters. For example, endpoint E, path "rewards",
     * token T and params {"a": "x y"} give "E/rewards?token=T&a=x%20y".
     */
    public String getLoyaltyUrl(Context context, String path, JSONObject urlParams) {
        StringBuilder url = new StringBuilder();
        url.append(SharedPrefUtils.getLoyaltyEndpoint(context));
        if (path != null && !path.isEmpty()) {
            url.append("/").append(path);
        }
        url.append("?token=").append(SharedPrefUtils.getLoyaltyToken(context));
        if (urlParams != null && urlParams.length() > 0) {
            url.append(buildQueryStringFromJson(urlParams));
        }
        return url.toString();
    }

    /**
     * Every pair starts with "&", so the result must follow a query that already exists, like the
     * token in getLoyaltyUrl. Keys and values are encoded with Uri.encode, and getString turns
     * non-string values into text, such as 5 into "5". A key whose value cannot be read is
     * skipped.
     */
    private String buildQueryStringFromJson(JSONObject params) {

        if (params == null || params.length() == 0) {
            return "";
        }

        StringBuilder queryString = new StringBuilder();
        Iterator<?> keys = params.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                String value = params.getString(key);
                queryString.append("&").append(Uri.encode(key)).append("=").append(Uri.encode(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return queryString.toString();
    }

    /**
     * Stores the auth token, clears both user ids through the static instance, and then updates
     * the device. The context parameter is not read. Nothing happens when no application context
     * is held.
     */
    public void authenticate(Context context, String token) {
        LogEventsUtils.sendLogTextMessage(TAG, "Setting loyalty token");
        if (appContextHolder != null && (appContextHolder.get() != null)) {
            SharedPrefUtils.setSharedAuthToken(token, appContextHolder.get());
            mPushConnector.setUser(null);
            mPushConnector.setTempUser(null);
            ConnectionManager.getInstance().updateDevice(appContextHolder.get());
        }
    }

    /**
     * Persists the token when an application context is held, and also passes it to an open
     * LoyaltyActivity even when none is held.
     */
    public void setLoyaltyToken(Context context, String token) {
        LogEventsUtils.sendLogTextMessage(AUTH_TOKEN, "Loyalty token updated");
        if (appContextHolder != null && (appContextHolder.get() != null)) {
            SharedPrefUtils.setLoyaltyToken(token, appContextHolder.get());
        }
        if (LoyaltyActivity.instance != null) {
            LoyaltyActivity.instance.tokenUpdated(token);
        }
    }

    /**
     * A null id becomes empty, and the id is always stored. Only a change triggers a device
     * update, a session change and a badge refresh when the inbox is on. For example, "" to "u1"
     * sets the current user directly, "u1" to "u2" switches sessions, and "u1" to "u1" only stores
     * the id.
     */
    public void setUser(String userId) {
        if (userId == null) {
            userId = "";
        }
        if (appContextHolder != null) {
            String oldId = SharedPrefUtils.getCurrentUser(appContextHolder.get());
            SharedPrefUtils.setSharedUserId(appContextHolder.get(), userId);
            if (!oldId.equals(userId)) {
                if ((appContextHolder != null && (appContextHolder.get() != null))) {
                    ConnectionManager.getInstance().updateDevice(appContextHolder.get());
                    if (!oldId.equals("")) {
                        MonitoringUtils.switchSessions(appContextHolder, userId);
                    } else {
                        SharedPrefUtils.setSharedCurrentUser(appContextHolder.get(), userId);

                    }
                    if (SharedPrefUtils.getInboxEnabled(appContextHolder.get())) {
                        retrieveInboxBadge();
                        LogEventsUtils.sendLogTextMessage(TAG, "Retrieving inbox badge after userId change");
                    }
                }
            }
        }
    }

    /**
     * A non-empty temp id that differs from the current user switches sessions to it. Clearing the
     * temp id while it differs from the current user switches back to the stored user id, or to ""
     * if none. For example, current "t1" cleared with user "u1" stored switches to "u1". An
     * unchanged id only stores it, and each switch refreshes the badge when the inbox is on.
     */
    public void setTempUser(String tempId) {
        if (tempId == null) {
            tempId = "";
        }
        if (appContextHolder != null) {
            String oldId = SharedPrefUtils.getCurrentUser(appContextHolder.get());
            SharedPrefUtils.setSharedTempId(appContextHolder.get(), tempId);

            if (!tempId.equals("") && (!tempId.equals(oldId))) {
                MonitoringUtils.switchSessions(appContextHolder, tempId);
                if (SharedPrefUtils.getInboxEnabled(appContextHolder.get())) {
                    retrieveInboxBadge();
                    LogEventsUtils.sendLogTextMessage(TAG, "Retrieving inbox badge after tempId change");
                }
            } else if (!tempId.equals(oldId) && tempId.equals("")) {
                if ((appContextHolder != null && (appContextHolder.get() != null))) {
                    if (!SharedPrefUtils.getSharedUserId(appContextHolder.get()).equals("")) {
                        MonitoringUtils.switchSessions(appContextHolder, SharedPrefUtils.getSharedUserId(mActivityHolder.get()));
                    } else {
                        MonitoringUtils.switchSessions(appContextHolder, "");

                    }
                    if (SharedPrefUtils.getInboxEnabled(appContextHolder.get())) {
                        retrieveInboxBadge();
                        LogEventsUtils.sendLogTextMessage(TAG, "Retrieving inbox badge after clearing tempId");
                    }
                }
            }
        }
    }

    public void importUser(JSONObject jo) {
        importUser(jo, null);
    }

    /**
     * Any exception from the import call is logged as an invalid JSON profile and is not passed to
     * the callback.
     */
    public void importUser(JSONObject jo, XPCallbackHandler xpc) {
        try {
            ConnectionManager.getInstance().importUser(appContextHolder.get(), jo, xpc);
        } catch (Exception exception) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Error when importing profile: Not Valid Json");

        }
    }

    /**
     * Sends the user details with the given context and passes the callback on.
     */
    public void updateUser(Context context, JSONObject userDetails, XPCallbackHandler xpCallback) {
        ConnectionManager.getInstance().updateUser(context, userDetails, xpCallback);
    }

    /**
     * Sends {"push_subscription": 1} for true and 0 for false. An exception, such as from unboxing
     * a null Boolean, goes to the callback's onFailure with an empty object.
     */
    public void updatePushSubscription(Context c, Boolean b, XPCallbackHandler xpc) {
        try {
            JSONObject jo = new JSONObject();
            if (b) {
                jo.put("push_subscription", 1);
            } else {
                jo.put("push_subscription", 0);
            }

            updateUser(c, jo, xpc);
        } catch (Exception e) {
            xpc.onFailure(new JSONObject());
        }
    }

    /**
     * Nests the preferences object under "push_subscription_preferences". A JSONException is
     * ignored and the callback is not called.
     */
    public void updatePushSubscriptionPreferences(Context c, JSONObject pushPref, XPCallbackHandler xpc) {
        try {
            JSONObject ud = new JSONObject();
            ud.put("push_subscription_preferences", pushPref);
            updateUser(c, ud, xpc);
        } catch (JSONException e) {
        }
    }

    /**
     * Same pattern as updatePushSubscription under the "email_subscription" key.
     */
    public void updateEmailSubscription(Context c, Boolean b, XPCallbackHandler xpc) {
        try {
            JSONObject jo = new JSONObject();
            if (b) {
                jo.put("email_subscription", 1);
            } else {
                jo.put("email_subscription", 0);
            }

            updateUser(c, jo, xpc);
        } catch (Exception e) {
            xpc.onFailure(new JSONObject());
        }
    }

    /**
     * Nests the object under "email_subscription_preferences", and ignores a JSONException the
     * same way.
     */
    public void updateEmailSubscriptionPreferences(Context c, JSONObject emailPref, XPCallbackHandler xpc) {
        try {
            JSONObject ud = new JSONObject();
            ud.put("email_subscription_preferences", emailPref);
            updateUser(c, ud, xpc);
        } catch (JSONException e) {
        }
    }

    /**
     * Same pattern as updatePushSubscription under the "sms_subscription" key.
     */
    public void updateSmsSubscription(Context c, Boolean b, XPCallbackHandler xpc) {
        try {
            JSONObject jo = new JSONObject();
            if (b) {
                jo.put("sms_subscription", 1);
            } else {
                jo.put("sms_subscription", 0);
            }
            updateUser(c, jo, xpc);
        } catch (Exception e) {
            xpc.onFailure(new JSONObject());
        }
    }

    /**
     * Nests the object under "sms_subscription_preferences", and ignores a JSONException the same
     * way.
     */
    public void updateSmsSubscriptionPreferences(Context c, JSONObject smsPref, XPCallbackHandler xpc) {
        try {
            JSONObject ud = new JSONObject();
            ud.put("sms_subscription_preferences", smsPref);
            updateUser(c, ud, xpc);
        } catch (JSONException e) {
        }
    }
}
