/*
 * Queues requests for a push-messaging backend and runs them one at a time on a background
 * HandlerThread. Each public call wraps its arguments in a TaskObject subclass, offers it to
 * mQueue and posts the drain runnable to that thread. The runnable runs each task's doTask, which
 * builds a response callback and calls XtremeRestClient or, for some location and beacon hits,
 * sends an upstream FCM message. Tags and impressions go first to HitStrategy objects, and the
 * bundle tasks put a list back into its strategy when sending fails. Device updates pass through a
 * second queue, gated by updateOngoing, so that at most one UpdateTask at a time is moved into
 * mQueue by processDUpdateQueue. init must run first, because it sets appContext and both
 * strategies that later calls use.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.TokenWorkManager;
import ie.nordavex.extremepush.util.XPCallbackHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;

import org.json.JSONObject;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * Created lazily by getInstance and shared by every caller, including the drain runnable,
     * which reaches the queue through getInstance rather than through its own fields.
     */
    private static ConnectionManager mInstance;
    private BlockingQueue<TaskObject> mQueue;
    /**
     * Drain loop that is posted to mThread's looper each time processPendingRequests is called.
     */
    private final Runnable mRunnable;
    /**
     * Started in the constructor, so its looper is normally available by the time
     * processPendingRequests asks for it.
     */
    private final HandlerThread mThread;
    /**
     * Starts true. When false, the drain loop stops before taking the next task, and queued tasks
     * stay in mQueue until the flag is set back to true, which posts a new drain.
     */
    private boolean mRegistered = true;
    /**
     * Built by HitStrategyFactory with a reference to this manager. hitTag, releaseTags and
     * TagBundleTask all go through it.
     */
    private HitStrategy<TagItem> tagStrategy;
    private HitStrategy<ImpressionItem> impressionStrategy;
    private Context appContext;
    /**
     * True from the moment processDUpdateQueue moves an UpdateTask into mQueue. It is cleared on
     * the early-return paths of several tasks, by setUpdateOngoing, and when processDUpdateQueue
     * catches a NullPointerException.
     */
    private boolean updateOngoing = false;
    /**
     * Pending device-update tasks waiting their turn. Only the synchronized updateDevice and
     * processDUpdateQueue touch it.
     */
    private ArrayDeque<TaskObject> deviceUpdateQueue = new ArrayDeque<>();

    /**
     * Private constructor: instances are created only through getInstance.
     */
    private ConnectionManager() {
        mQueue = new LinkedBlockingQueue<>();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // isEmpty is checked before take, and this loop is the only consumer, so take does
                // not block here. The loop ends when the queue is empty or registration has been
                // paused, and tasks left over wait for the next post.
                while (!ConnectionManager.getInstance().mQueue.isEmpty() && mRegistered) {
                    try {
                        // Tasks run in FIFO order on apiHandlerThread. A task whose context has
                        // been collected returns without doing anything.
                        ConnectionManager.getInstance().mQueue.take().doTask();
                    } catch (InterruptedException ex) {
                        // An interrupt is logged and the loop goes on to check the queue again.
                        LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving task in mQueue");
                    }
                }
            }
        };
        // Named thread with its own looper. Every drain and every TagBundleTask watchdog runs on
        // it.
        mThread = new HandlerThread("apiHandlerThread");
        mThread.start();
    }

    /**
     * Lazy singleton: the first call creates the instance, and that also starts the background
     * thread.
     */
    public static ConnectionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConnectionManager();
        }
        return mInstance;
    }

    /**
     * Steps run in this order: context and strategies, push token check, REST client setup, FCM
     * token request if needed, periodic token worker, then either server registration or a device
     * update. Any exception is logged and ends init early, so the remaining steps are skipped.
     */
    public void init(Context context, HitStrategy.Type hitTagType, HitStrategy.Type hitImpressionType, Set publicKeys, int tagsStoreLimit, int impressionsStoreLimit) {
        try {
            // A null context leaves appContext and both strategies unset.
            if (context == null) {
                return;
            }
            // Keeps the application context, so queued tasks created from appContext do not hold
            // an Activity.
            appContext = context.getApplicationContext();
            tagStrategy = HitStrategyFactory.getTagStrategy(this,hitTagType, tagsStoreLimit);
            impressionStrategy = HitStrategyFactory.getImpressionStrategy(this,hitImpressionType, impressionsStoreLimit);

            // Returns an empty string when no token is stored or when the app version has changed,
            // and either case makes the next check ask FCM for a fresh token.
            String regId = getRegistrationId(appContext);

            XtremeRestClient.init(context, publicKeys);
            LogEventsUtils.sendLogTextMessage(TAG, "GCM id:" + regId);

            // A new token is requested only when the stored one is unusable and GCM is enabled in
            // shared preferences.
            if (regId.isEmpty() && (SharedPrefUtils.getGCMEnabled(appContext)))

            {
                registerFCM(appContext);
            }

            // Schedules TokenWorkManager every 28 days.
            PeriodicWorkRequest myWork =
                    new PeriodicWorkRequest.Builder(TokenWorkManager.class, 28, TimeUnit.DAYS)
                            .build();
            WorkManager instance = WorkManager.getInstance(context);
            // KEEP leaves an existing unique work named XP_TOKEN_WORKER in place, so calling init
            // again does not restart its schedule.
            instance.enqueueUniquePeriodicWork("XP_TOKEN_WORKER", ExistingPeriodicWorkPolicy.KEEP, myWork);

            // An empty server device id means the device has not been registered yet. Draining is
            // paused so that queued requests wait until registration is settled.
            if (SharedPrefUtils.getServerDeviceId(context).isEmpty()) {
                setRegistered(false);
                // Looper.prepare throws if the thread already has a looper, so it is called only
                // when the calling thread has none.
                if (Looper.myLooper() == null) {
                    Looper.myLooper();
                    Looper.prepare();
                }
                // The registration response goes through UnauthorizedHandler, which wraps
                // RegisterOnServerHandler.
                Callback responseHandler = new UnauthorizedHandler(appContext, new RegisterOnServerHandler(appContext));
                XtremeRestClient.registerOnServer(appContext, responseHandler);
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, "Device already registered");
                // An already registered device goes straight to the device-update queue.
                updateDevice(appContext);
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Init failed with error " + e.getMessage());
        }
    }

    /**
     * Replaces the tag strategy at runtime. Later hitTag and releaseTags calls use the new object.
     */
    public void setTagStrategy(HitStrategy.Type hitTagType, int tagsStoreLimit) {
        tagStrategy = HitStrategyFactory.getTagStrategy(this,hitTagType, tagsStoreLimit);
    }

    /**
     * Replaces the impression strategy at runtime. Later hitImpression and releaseImpressions
     * calls use the new object.
     */
    public void setImpressionStrategy(HitStrategy.Type hitImpressionType, int impressionsStoreLimit) {
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this,hitImpressionType, impressionsStoreLimit);
    }

    /**
     * Returns the stored push token only while the app version matches the one it was saved under.
     * Example: stored token "abc" with registered version 5 and current version 6 stores 6 and
     * returns "", so init asks FCM for a new token.
     */
    private String getRegistrationId(Context context) {
        String registrationId = SharedPrefUtils.getRegistrationId(context);
        if (registrationId.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = SharedPrefUtils.getRegisteredVersion(context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            SharedPrefUtils.setRegisteredVersion(context, currentVersion);
            LogEventsUtils.sendLogTextMessage(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads versionCode from PackageManager for this app's own package.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not get package name", e);
            // Sentinel returned when the lookup fails; getRegistrationId compares it like any
            // other version number.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Asks Firebase for the current token without blocking. A failed task or an empty token is
     * ignored. Otherwise the token is passed to PushConnector (if one exists), stored, and
     * followed by a device update, so the server learns the new credential.
     */
    private void registerFCM(final Context appContext) {
        FirebaseApp.initializeApp(appContext);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCMtoken
                        String token = task.getResult();
                        if (!TextUtils.isEmpty(token)) {
                            if (PushConnector.mPushConnector != null) {
                                PushConnector.mPushConnector.credentialUpdated("deviceToken", token);
                            }
                            SharedPrefUtils.setRegistrationId(token, appContext);
                            // Goes through getInstance, which returns this same singleton.
                            getInstance().updateDevice(appContext);
                        }
                    }
                });
    }

    /**
     * Reports the in-memory drain flag, which differs from isRegistered: that method checks the
     * stored server device id.
     */
    public boolean getRegistered() {
        return mRegistered;
    }

    /**
     * Always posts a drain. When registered is false, the posted runnable exits at once because
     * the loop condition fails.
     */
    public void setRegistered(boolean registered) {
        mRegistered = registered;
        processPendingRequests();
    }

    /**
     * Creates a new Handler each call. Posts run one after another on mThread, and extra posts
     * find the queue empty and return. getLooper can return null, for example after the thread has
     * quit, and then nothing is posted.
     */
    public void processPendingRequests() {
        if (mThread.getLooper() == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "processPendingRequests - Looper null");
        } else {
            new Handler(mThread.getLooper()).post(mRunnable);
        }
    }

    /**
     * Package-private: queues a single impression hit directly, without going through the
     * impression strategy.
     */
    void sendHitImpression(String impression) {
        mQueue.offer(new HitImpressionTask(appContext, impression));
        processPendingRequests();
    }

    /**
     * Package-private: queues a single tag hit directly, without going through the tag strategy.
     */
    void sendHitTag(String tag) {
        mQueue.offer(new HitTagTask(appContext, tag));
        processPendingRequests();
    }

    /**
     * Queues a whole tag list as one TagBundleTask. On failure or timeout, that task hands the
     * list back to tagStrategy.
     */
    void sendTagsBundle(List<TagItem> tags){
        mQueue.offer(new TagBundleTask(appContext,tags));
        processPendingRequests();
    }

    /**
     * Queues a whole impression list as one ImpressionBundleTask. On failure, that task hands the
     * list back to impressionStrategy.
     */
    void sendImpressionsBundle(List<ImpressionItem> impressions){
        mQueue.offer(new ImpressionBundleTask(appContext,impressions));
        processPendingRequests();
    }

    /**
     * Null until init has run with a non-null context.
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * Delegates to the current tag strategy. Calling it before init throws because tagStrategy is
     * unset.
     */
    public void releaseTags() {
        tagStrategy.releaseElements();
    }

    /**
     * Delegates to the current impression strategy. Calling it before init throws because
     * impressionStrategy is unset.
     */
    public void releaseImpressions() {
        impressionStrategy.releaseElements();
    }

    /**
     * Base class for everything placed in mQueue. The context is held weakly, so a task waiting in
     * the queue does not keep it alive. Subclasses read it back in doTask and skip the request if
     * it has been collected.
     */
    private abstract class TaskObject {
        protected final WeakReference<Context> contextHolder;

        protected TaskObject(Context context) {
            contextHolder = new WeakReference<Context>(context);
        }

        /**
         * Default no-op. Every subclass here overrides it.
         */
        public void doTask() {
            return;
        }
    }

    /**
     * Sends one tag. Like most tasks below, it reads the context, returns if it is gone, wraps the
     * result handler in UnauthorizedHandler and calls the matching XtremeRestClient method.
     */
    private class HitTagTask extends TaskObject {
        private final String mTag;

        public HitTagTask(Context context, String tag) {
            super(context);
            mTag = tag;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            // Failures are only logged, with the prefix "HitTag failed: ".
            Callback responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitTag failed: "));
            XtremeRestClient.hitTag(context, responseHandler, mTag);
        }
    }

    /**
     * Sends one impression string. Failures are only logged.
     */
    private class HitImpressionTask extends TaskObject {
        private final String mImpression;

        public HitImpressionTask(Context context, String impression) {
            super(context);
            mImpression = impression;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitImpression failed: "));
            XtremeRestClient.hitImpression(context, responseHandler, mImpression);
        }
    }

    /**
     * Sends an event whose value is a single string. The response goes to ResponseMessageHandler
     * with the message "Event hit failed.".
     */
    private class HitEventTask extends TaskObject {
        private final String mEventType;
        private final String mTitle;
        private final String mValue;

        public HitEventTask(Context context, String eventType, String title, String value) {
            super(context);
            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
            XtremeRestClient.hitEvent(context, responseHandler, mEventType, mTitle, mValue);
        }
    }

    private class HitEventMapTask extends TaskObject {
        private final String mEventType;
        private final String mTitle;
        /**
         * Assigned from a raw HashMap parameter, so the String-to-String element types are not
         * checked when the task is built.
         */
        private final HashMap<String ,String> mValue;

        public HitEventMapTask(Context context, String eventType, String title, HashMap value) {
            super(context);
            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
            XtremeRestClient.hitEventMap(context, responseHandler, mEventType, mTitle, mValue);
        }
    }


    /**
     * Requests a page of the push list. Offset, limit and read are converted to strings for the
     * request.
     */
    private class GetPushlistTask extends TaskObject {
        private final int mOffset;
        private final int mLimit;
        private final int mRead;

        public GetPushlistTask(Context context, int offset, int limit, int read) {
            super(context);
            mOffset = offset;
            mLimit = limit;
            mRead = read;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new PushListResponseHandler(context));
            XtremeRestClient.hitPushList(context, responseHandler, String.valueOf(mOffset), String.valueOf(mLimit), String.valueOf(mRead));
        }
    }

    /**
     * Fetches the inbox. InboxResponseHandler handles the result.
     */
    private class GetInboxTask extends TaskObject {
        public GetInboxTask(Context context) {
            super(context);
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new InboxResponseHandler(context));
            XtremeRestClient.getInbox(context, responseHandler);
        }
    }

    /**
     * Fetches the inbox badge. The activity reference and the optional callback are passed on to
     * InboxBadgeResponseHandler.
     */
    private class GetInboxBadgeTask extends TaskObject {


        WeakReference<Activity> mActivityHolder;
        XPCallbackHandler callback;
        public GetInboxBadgeTask(Context context, WeakReference<Activity> activityHolder) {
            // Two-argument form, which passes a null callback.
            this(context, activityHolder, null);
        }

        public GetInboxBadgeTask(Context context, WeakReference<Activity> activityHolder, XPCallbackHandler callback) {
            super(context);
            mActivityHolder = activityHolder;
            this.callback = callback;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new InboxBadgeResponseHandler(context, mActivityHolder, callback));
            XtremeRestClient.getInboxBadge(context, responseHandler);
        }
    }

    /**
     * Fetches a page of inbox items given by offset and limit.
     */
    private class GetInboxListTask extends TaskObject {
        int offset;
        int limit;
        public GetInboxListTask(Context context, int offset, int limit) {
            super(context);
            this.offset = offset;
            this.limit = limit;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new InboxListResponseHandler(context));
            XtremeRestClient.getInboxList(context, responseHandler, offset, limit);
        }
    }

    /**
     * Checks a location against the server. Unlike most tasks, it also does nothing when no
     * location was given.
     */
    private class LocationCheckTask extends TaskObject {
        private final Location mLocation;

        public LocationCheckTask(Context context, Location location) {
            super(context);
            mLocation = location;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null || mLocation == null) {
                return;
            }
            // UnauthorizedHandlerLocation gets the request name "locationCheck" and the location
            // along with the inner handler.
            Callback responseHandler = new UnauthorizedHandlerLocation(context, new LocationsResponseHandler(context), "locationCheck", mLocation);

            XtremeRestClient.locationCheck(context, responseHandler, mLocation);
        }
    }

    /**
     * Reports a user action on a message. The public hitAction overloads always pass open as 0,
     * and hitOpenAction always passes click as 0.
     */
    private class HitActionTask extends TaskObject {
        private final String mActionId;
        private final String mButton;
        private final Integer mClick;
        private final Integer mClose;
        private final Integer mOpen;
        private final JSONObject message_context;
        private final boolean mIsInbox;

        public HitActionTask(Context context, String actionId, String button, Integer click, Integer close,Integer open,JSONObject jo ,boolean isInbox) {
            super(context);
            mActionId = actionId;
            mButton = button;
            mClick = click;
            mClose = close;
            mOpen = open;
            message_context = jo;
            mIsInbox = isInbox;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitAction failed."));
            XtremeRestClient.hitAction(context, responseHandler, mActionId, mButton, mClick, mClose,mOpen, message_context, mIsInbox);
        }
    }

    private class DeleteInboxMessageTask extends TaskObject {
        private final String mActionId;
        private WeakReference<Activity> mActivityHolder;
        /**
         * The context is taken from the activity when the task is built. If the activity is
         * already gone, contextHolder holds null and doTask does nothing.
         */
        public DeleteInboxMessageTask(WeakReference<Activity> activity, String actionId) {
            super(activity.get());
            mActionId = actionId;
            mActivityHolder = activity;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            // The delete response goes to the same handler type that the badge request uses.
            Callback responseHandler = new UnauthorizedHandler(context, new InboxBadgeResponseHandler(context, mActivityHolder));
            XtremeRestClient.deleteInboxMessage(context, responseHandler, mActionId);
        }
    }

    /**
     * Reports that a message was delivered, along with its message context JSON.
     */
    private class ActionDeliveredTask extends TaskObject {

        private final String mActionId;
        private final JSONObject message_context;

        public ActionDeliveredTask(Context context, String actionId,JSONObject jo) {
            super(context);
            this.mActionId = actionId;
            this.message_context = jo;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "ActionDelivered failed."));
            XtremeRestClient.actionDelivered(context, responseHandler, mActionId, message_context);
        }
    }

    /**
     * Reports delivery to a custom endpoint, using an action id and a campaign id.
     */
    private class ActionDeliveredCustomEndpointTask extends TaskObject {

        private final String mActionId;
        private final String mCampaignId;

        public ActionDeliveredCustomEndpointTask(Context context, String actionId, String campaignId) {
            super(context);
            this.mActionId = actionId;
            this.mCampaignId = campaignId;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "ActionDelivered failed."));
            XtremeRestClient.actionDeliveredCustomEndpoint(context, responseHandler, mActionId, mCampaignId);
        }
    }

    /**
     * Sends a redeem request for an action. RedeemResponseHandler handles the result.
     */
    private class ActionRedeemTask extends TaskObject {

        private final String mActionId;

        public ActionRedeemTask(Context context, String actionId) {
            super(context);
            this.mActionId = actionId;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new RedeemResponseHandler(context));
            XtremeRestClient.actionRedeem(context, responseHandler, mActionId);
        }
    }

    /**
     * Reports entering a location. mLocation is not final because a missing location is filled in
     * when the task runs, not when it is queued.
     */
    private class HitLocationTask extends TaskObject {
        private final String mLocationId;
        private Location mLocation;

        public HitLocationTask(Context context, String locationId, Location location) {
            super(context);
            mLocationId = locationId;
            mLocation = location;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            if (mLocation == null) {
                // Falls back to the coarse provider's last known location, which can itself be
                // null.
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation(false);
            }
            try {
                // When the default-geo-XMPP preference is set, the hit goes as an upstream FCM
                // message and no response handler is involved. Otherwise it goes over REST with
                // the request name "locationHit". Exceptions from either path are logged and end
                // the task.
                if (SharedPrefUtils.getDefaultGeoXMPP(context)) {
                    FCMSender mySender = new FCMSender();
                    mySender.sendUpstream(contextHolder.get(), RequestBuilder.buildJsonEntityForGCMLocationHit(context, mLocationId, mLocation));
                } else {
                    Callback responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "HitLocation failed: "), mLocation, mLocationId, "locationHit");
                    XtremeRestClient.locationHit(context, responseHandler, mLocationId, mLocation);
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Issue sending  location hit : " + e.toString());
            }
        }
    }

    /**
     * Mirror of HitLocationTask for leaving a location. The REST path uses the request name
     * "locationExit".
     */
    private class ExitLocationTask extends TaskObject {
        private final String mLocationId;
        private Location mLocation;

        public ExitLocationTask(Context context, String locationId, Location location) {
            super(context);
            mLocationId = locationId;
            mLocation = location;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            if (mLocation == null) {
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation(false);
            }
            try {
                if (SharedPrefUtils.getDefaultGeoXMPP(context)) {
                    FCMSender mySender = new FCMSender();
                    mySender.sendUpstream(contextHolder.get(), RequestBuilder.buildJsonEntityForGCMLocationExit(context, mLocationId, mLocation));
                } else {
                    Callback responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "HitLocation failed: "), mLocation, mLocationId, "locationExit");
                    XtremeRestClient.locationExit(context, responseHandler, mLocationId, mLocation);
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Issue sending  location exit : " + e.toString());
            }
        }
    }

    /**
     * Reports entering a beacon region. The timestamp is sent only on the REST path, because the
     * FCM message builder takes only the beacon data.
     */
    private class HitBeaconTask extends TaskObject {
        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public HitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                // The branch is chosen by the beacon XMPP preference, not by the geo one.
                if (SharedPrefUtils.getDefaultBeaconXMPP(context)) {
                    FCMSender mySender = new FCMSender();
                    mySender.sendUpstream(contextHolder.get(), RequestBuilder.buildJsonEntityForGCMBeaconHit(context, mBeaconData));
                } else {
                    Callback responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconHit failure: "), mBeaconData, "iBeaconHit");
                    XtremeRestClient.beaconHit(context, responseHandler, mBeaconData, mTimestamp);
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Issue sending  beacon hit : " + e.toString());
            }
        }
    }

    /**
     * Mirror of HitBeaconTask for leaving a beacon region. The REST path uses the request name
     * "iBeaconExit".
     */
    private class ExitBeaconTask extends TaskObject {
        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public ExitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                if (SharedPrefUtils.getDefaultBeaconXMPP(context)) {
                    FCMSender mySender = new FCMSender();
                    mySender.sendUpstream(contextHolder.get(), RequestBuilder.buildJsonEntityForGCMBeaconExit(context, mBeaconData));
                } else {
                    Callback responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconExit failure: "), mBeaconData, "iBeaconExit");
                    XtremeRestClient.beaconExit(context, responseHandler, mBeaconData, mTimestamp);
                }
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Issue sending  beacon exit : " + e.toString());
            }
        }
    }

    /**
     * Sends a tag list and is its own response handler. Either a response or the 30-second
     * watchdog puts failed tags back into tagStrategy and clears BundleMemory.tLock.
     * requestFinished stops the watchdog from saving the list a second time after a response has
     * arrived.
     */
    private class TagBundleTask extends TaskObject implements XPResponseHandler {

        private List<TagItem> tags;
        private Boolean requestFinished = false;
        boolean success = true;

        public TagBundleTask(Context context, List<TagItem> tags) {
            super(context);
            this.tags = tags;
        }

        public void setRequestFinished(boolean b){
            requestFinished = b;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            // new Handler() binds to the current thread's looper. doTask runs on apiHandlerThread,
            // so the watchdog runs there too, and never during a running drain loop.
            Handler handler = new Handler();
            Runnable watchdog = new Runnable() {
                @Override
                public void run() {
                    // Runs only if neither onFailure nor onSuccess has marked the request finished
                    // within the delay.
                    if (!requestFinished){
                        tagStrategy.saveElements(tags);
                        BundleMemory.tLock = false;
                    }
                }
            };
            // 30000 ms is 30 seconds after the request is issued.
            handler.postDelayed(watchdog,30000);

            Callback responseHandler = new UnauthorizedHandler(context,this);
                    XtremeRestClient.hitTagsBundle(context, responseHandler, tags);

        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable tr) {
            // Returns the whole list to the strategy, then releases the lock and marks the request
            // finished, so the watchdog does nothing later.
            tagStrategy.saveElements(tags);
            success = false;
            BundleMemory.tLock = false;
            setRequestFinished(true);
        }

        @Override
        public void onSuccess(int statusCode, String responseString) {
            LogEventsUtils.sendLogTextMessage(TAG, responseString);
            // Releases the lock and marks the request finished. The tags are not stored again.
            BundleMemory.tLock = false;
            setRequestFinished(true);
        }
    }

    /**
     * Impression counterpart of TagBundleTask, but with no watchdog. Only a failure response
     * returns the list to impressionStrategy, and both outcomes clear BundleMemory.iLock.
     */
    private class ImpressionBundleTask extends TaskObject implements XPResponseHandler{

        private List<ImpressionItem> impressions;
        boolean success = true;

        public ImpressionBundleTask(Context context, List<ImpressionItem> impressions) {
            super(context);
            this.impressions = impressions;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) {
                return;
            }
                Callback responseHandler = new UnauthorizedHandler(context, this);
                XtremeRestClient.hitImpressionsBundle(context, responseHandler, impressions);

        }

        @Override
        public void onFailure(int statusCode, String responseString, Throwable tr) {
            LogEventsUtils.sendLogTextMessage(TAG, responseString);
            impressionStrategy.saveElements(impressions);
            success = false;
            BundleMemory.iLock = false;
        }

        @Override
        public void onSuccess(int statusCode, String responseString) {
            BundleMemory.iLock = false;
            LogEventsUtils.sendLogTextMessage(TAG, "Success: " + responseString);
        }
    }

    /**
     * Sends only the device fields that FingerPrintManager reports as changed. When there is
     * nothing to send, it clears updateOngoing and moves the next pending update into mQueue
     * itself. When a request is sent, updateOngoing stays true.
     */
    private class UpdateTask extends TaskObject {

        protected UpdateTask(Context context) {
            super(context);
        }

        public void doTask() {
            Context context = contextHolder.get();
            // A collected context or an empty change map ends this update without a request.
            if (context == null || FingerPrintManager.getChangedFields(context).isEmpty()) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }
            // The changes are read a second time and checked again before sending, so the request
            // is only made with a non-empty map.
            Map<String, String> updatedValues = FingerPrintManager.getChangedFields(context);
            Callback responseHandler = new UnauthorizedHandler(context, new DeviceUpdateHandler(context, updatedValues));
            if (updatedValues.isEmpty()) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }

            // DeviceUpdateHandler receives the same map that was sent.
            XtremeRestClient.hitDeviceUpdate(context, responseHandler, updatedValues);
        }
    }

    /**
     * Sends a profile import. Exceptions while building or sending the request are logged and not
     * passed to the callback.
     */
    private class ImportUserTask extends TaskObject {

        JSONObject jo;
        XPCallbackHandler callbackHandler;

        protected ImportUserTask(Context context, JSONObject jo,XPCallbackHandler callbackHandler) {
            super(context);
            this.jo = jo;
            this.callbackHandler = callbackHandler;
        }

        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                return;
            }
            try {
                Callback responseHandler = new UnauthorizedHandler(context, new ImportUserResponseHandler(callbackHandler));
                XtremeRestClient.importProfile(context, responseHandler, jo);
            } catch (Exception e) {
                LogEventsUtils.sendLogErrorMessage(TAG, "Issue importing profile : " + e.toString());
            }
        }
    }

    /**
     * Tags are stored in the strategy rather than queued here. tagStrategy must have been set by
     * init or setTagStrategy.
     */
    public void hitTag(final String tag) {
        tagStrategy.saveElement(tag);
    }

    /**
     * Same as the single-argument form, but with a data string passed to the strategy.
     */
    public void hitTag(final String tag, final String data){
        tagStrategy.saveElement(tag,data);
    }

    /**
     * Impressions are stored in the strategy rather than queued here.
     */
    public void hitImpression(String impression){
        impressionStrategy.saveElement(impression);
    }

    /**
     * Same as the single-argument form, but with a data string passed to the strategy.
     */
    public void hitImpression(String impression, String data){
        impressionStrategy.saveElement(impression, data);
    }

    /**
     * Events skip the strategies and go straight into mQueue using appContext.
     */
    public void hitEvent(final String eventType,final String title,final String value) {
        mQueue.offer(new HitEventTask(appContext, eventType,title,value));
        processPendingRequests();
    }

    /**
     * Map form of hitEvent. The raw HashMap is passed to HitEventMapTask unchanged.
     */
    public void hitEventMap(final String eventType,final String title,final HashMap value) {
        mQueue.offer(new HitEventMapTask(appContext, eventType,title,value));
        processPendingRequests();
    }

    /**
     * Button-only form: click becomes null. Example: hitAction(ctx, "id", "b", false) ends as
     * HitActionTask(ctx, "id", "b", null, null, 0, null, false).
     */
    public void hitAction(Context context, String pushActionId, String pushButton, boolean isInbox) {
        hitAction(context, pushActionId, pushButton, null, isInbox);
    }

    /**
     * Click-only form: pushButton becomes null.
     */
    public void hitAction(Context context, String pushActionId, Integer click, boolean isInbox) {
        hitAction(context, pushActionId, null, click, isInbox);
    }

    /**
     * Adds close = null and message_context = null.
     */
    public void hitAction(Context context, String pushActionId, String pushButton, Integer click, boolean isInbox) {
        hitAction(context, pushActionId, pushButton, click, null,null, isInbox);
    }

    /**
     * Every hitAction overload ends here, and open is always fixed at 0.
     */
    public void hitAction(Context context, String pushActionId, String pushButton, Integer click, Integer close, JSONObject message_context, boolean isInbox) {
        mQueue.offer(new HitActionTask(context, pushActionId, pushButton, click, close, 0, message_context, isInbox));
        processPendingRequests();
    }

    /**
     * Open counterpart of hitAction: click is always fixed at 0.
     */
    public void hitOpenAction(Context context, String pushActionId, String pushButton, Integer open, Integer close, JSONObject message_context, boolean isInbox) {
        mQueue.offer(new HitActionTask(context, pushActionId, pushButton, 0, close, open, message_context, isInbox));
        processPendingRequests();
    }

    /**
     * The activity is wrapped weakly here, and the task takes its context from it.
     */
    public void deleteInboxMessage(Activity activity, String pushActionId) {
        mQueue.offer(new DeleteInboxMessageTask(new WeakReference<Activity>(activity), pushActionId));
        processPendingRequests();
    }

    /**
     * Queues a delivery report with the caller's context and message context.
     */
    public void actionDelivered(Context context, String pushActionId,JSONObject message_context) {
        mQueue.offer(new ActionDeliveredTask(context, pushActionId, message_context));
        processPendingRequests();
    }

    public void actionDeliveredCustomEndpoint(Context context,String pushActionId, String campaignId) {
        mQueue.offer(new ActionDeliveredCustomEndpointTask(context, pushActionId, campaignId));
        processPendingRequests();
    }

    /**
     * Queues a redeem request for the given action id.
     */
    public void actionRedeem(Context context, String pushActionId) {
        mQueue.offer(new ActionRedeemTask(context, pushActionId));
        processPendingRequests();
    }

    /**
     * A null location is allowed here. HitLocationTask fills it in when it runs.
     */
    public void hitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new HitLocationTask(context, requestId, location));
        processPendingRequests();
    }

    public void exitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new ExitLocationTask(context, requestId, location));
        processPendingRequests();
    }

    /**
     * Queues a beacon entry with the caller's timestamp.
     */
    public void hitBeacon(Context context, BeaconData beaconData, long timestamp) {
        mQueue.offer(new HitBeaconTask(context, beaconData, timestamp));
        processPendingRequests();
    }

    public void exitBeacon(Context context, BeaconData beaconData, long timestamp) {
        mQueue.offer(new ExitBeaconTask(context, beaconData, timestamp));
        processPendingRequests();
    }

    /**
     * The paging values are queued as ints and converted to strings when the task runs.
     */
    public void getPushlist(Context context, int offset, int limit, int read) {
        mQueue.offer(new GetPushlistTask(context, offset, limit, read));
        processPendingRequests();
    }

    public void getInbox(Context context) {
        mQueue.offer(new GetInboxTask(context));
        processPendingRequests();
    }

    public void getInboxBadge(Context context, WeakReference<Activity> activityHolder) {
        getInboxBadge(context, activityHolder, null);
    }

    /**
     * The callback may be null. It is handed on to the badge response handler.
     */
    public void getInboxBadge(Context context, WeakReference<Activity> activityHolder, XPCallbackHandler callback) {
        mQueue.offer(new GetInboxBadgeTask(context, activityHolder, callback));
        processPendingRequests();
    }

    public void getInboxList(Context context, int offset, int limit) {
        mQueue.offer(new GetInboxListTask(context, offset, limit));
        processPendingRequests();
    }

    /**
     * A null location is queued but skipped when the task runs.
     */
    public void checkLocations(Context context, Location location) {
        mQueue.offer(new LocationCheckTask(context, location));
        processPendingRequests();
    }

    /**
     * Not queued: the request is made on the calling thread. If no server device id is stored, the
     * monitoring lock is released and the handler is never called.
     */
    public void sendStatistics(Context context, Map<Long, String> timeLog, Callback handler) {
        if (!isRegistered(context)) {
            MonitoringUtils.forceReleaseLock();
            return;
        }
        XtremeRestClient.hitDevStatistics(context, handler, timeLog);
    }

    /**
     * True once a server device id has been stored. This does not consult mRegistered.
     */
    private boolean isRegistered(Context context) {
        return !SharedPrefUtils.getServerDeviceId(context).isEmpty();
    }

    /**
     * Adds an update for a registered device and starts it only when it is the sole entry and no
     * update is in flight. Example: the first call gives size 1 with nothing ongoing, so it moves
     * into mQueue. A second call while that one runs gives size 1 but ongoing is true, so it
     * waits.
     */
    public synchronized void updateDevice(Context context) {
        if (context == null) {
            return;
        }
        if (!isRegistered(context))
            return;
            // Uses the application context, so the task does not refer to an Activity.
            deviceUpdateQueue.offer(new UpdateTask(context.getApplicationContext()));
            if (deviceUpdateQueue.size() == 1 && !updateOngoing) {
                processDUpdateQueue();
            }
    }

    public void importUser(Context context, JSONObject jo, XPCallbackHandler callbackHandler) {
        mQueue.offer(new ImportUserTask(context, jo, callbackHandler));
        processPendingRequests();
    }

    /**
     * A null context is ignored. Otherwise the task is queued without checking server
     * registration.
     */
    public void updateUser(Context c, JSONObject jo, XPCallbackHandler xpc) {
        if (c == null) {
            return;
        }
        mQueue.offer(new UpdateUserTask(c.getApplicationContext(), jo, xpc));
        processPendingRequests();
    }

    /**
     * Queued only for a registered device. Otherwise the call returns without touching the
     * callback.
     */
    public void retrieveDeviceConfig(Context c, XPCallbackHandler xpc){
        if (c == null) {
            return;
        }
        if (!isRegistered(c))
            return;
        mQueue.offer(new DeviceConfigTask(c.getApplicationContext(), xpc));
        processPendingRequests();
    }

    /**
     * Queued only for a registered device, using the application context.
     */
    public void startInappPoll(Context c){
        if (c == null) {
            return;
        }
        if (!isRegistered(c))
            return;
        mQueue.offer(new StartInappPollTask(c.getApplicationContext()));
        processPendingRequests();
    }

    /**
     * Moves one pending update into mQueue, marks it ongoing and posts a drain. With an empty
     * deviceUpdateQueue it does nothing and leaves updateOngoing unchanged.
     */
    public synchronized void processDUpdateQueue() {
        try{
            if (deviceUpdateQueue.size() > 0) {
                if (mQueue != null) {
                    updateOngoing = true;
                    mQueue.offer(deviceUpdateQueue.poll());
                }
                processPendingRequests();
            }
        }catch(NullPointerException e){
            LogEventsUtils.sendLogTextMessage(TAG,"process update queue null");
            updateOngoing = false;
        }

    }

    /**
     * Only sets the flag. It does not start the next pending update, and the caller must call
     * processDUpdateQueue for that.
     */
    public synchronized void setUpdateOngoing(boolean b){
        updateOngoing = b;
    }

    /**
     * Sends user data. When the context or the data is missing, it clears updateOngoing and
     * advances the device-update queue, even though it came in through mQueue.
     */
    private class UpdateUserTask extends TaskObject {

        private JSONObject userData;
        private XPCallbackHandler xpCallback;

        public UpdateUserTask(Context c, JSONObject jo, XPCallbackHandler xpc) {
            super(c);
            userData = jo;
            xpCallback = xpc;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null || userData == null) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }
            Callback responseHandler = new UnauthorizedHandler(context, new UpdateUserResponseHandler(xpCallback));

            XtremeRestClient.hitUpdateUser(context, responseHandler, userData);
        }
    }

    /**
     * Starts in-app polling. On a missing context it also clears updateOngoing and advances the
     * device-update queue.
     */
    private class StartInappPollTask extends TaskObject {

        public StartInappPollTask(Context c) {
            super(c);
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }
            // Failures go to InappPollResponseMessageHandler with the key "inapp_poll_failed".
            Callback responseHandler = new UnauthorizedHandler(context, new InappPollResponseMessageHandler(context, TAG, "inapp_poll_failed"));

            XtremeRestClient.hitStartInappPoll(context, responseHandler);
        }
    }

    /**
     * Fetches the device configuration for the callback, with the same updateOngoing handling on a
     * missing context.
     */
    private class DeviceConfigTask extends TaskObject {

        private XPCallbackHandler xpCallback;

        public DeviceConfigTask(Context c, XPCallbackHandler xpc) {
            super(c);
            xpCallback = xpc;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null ) {
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }

            Callback responseHandler = new UnauthorizedHandler(context, new DeviceConfigUpdateHandler(xpCallback));

            XtremeRestClient.hitDeviceConfig(context, responseHandler);
        }
    }

}
