/*
 * Queues network requests for a push SDK and runs them one after another on a dedicated background
 * thread. Public hit, exit, inbox and action methods wrap their arguments in a TaskObject
 * subclass, offer it to mQueue, and post mRunnable to the HandlerThread's looper. That runnable
 * drains the queue only while mRegistered is true, and each task starts an XtremeRestClient call
 * with a response handler wrapped in UnauthorizedHandler. Single tags and impressions go first to
 * HitStrategy objects built in init with this instance, so init must run before the hit methods.
 * Device updates are passed into mQueue one at a time through deviceUpdateQueue and the
 * updateOngoing flag.
 */
package ie.nordavex.extremepush.network;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.location.CoarseLocationProvider;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.MonitoringUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton; the single instance is built lazily on the first getInstance call, and that
 * constructor starts the worker thread.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    private static ConnectionManager mInstance = null;
    /**
     * Worker thread whose looper runs mRunnable; it is started in the constructor, so getLooper
     * can hand back its looper when processPendingRequests posts work.
     */
    private final HandlerThread mThread;
    private final Runnable mRunnable;
    private Context appContext;
    /**
     * Starts true; init sets it to false when there is no server device id. While it is false,
     * mRunnable exits without sending, and tasks wait in mQueue until setRegistered(true) is
     * called.
     */
    private boolean mRegistered = true;
    /**
     * Unbounded LinkedBlockingQueue, so offer never rejects a task for capacity. Only mRunnable
     * takes from it.
     */
    private BlockingQueue<TaskObject> mQueue;
    private HitStrategy<TagItem> tagStrategy;
    private HitStrategy<ImpressionItem> impressionStrategy;
    /**
     * UpdateTasks that have not yet been moved into mQueue. processDUpdateQueue moves them across
     * one at a time.
     */
    private ArrayDeque<TaskObject> deviceUpdateQueue = new ArrayDeque<>();
    /**
     * True while an UpdateTask sits in mQueue or is running. updateDevice checks it before
     * starting a new update.
     */
    private boolean updateOngoing = false;

    private ConnectionManager() {
        mQueue = new LinkedBlockingQueue<>();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker looper, so posted copies of this runnable run one after
                // another. Because it is the only consumer, take() after a non-empty check returns
                // at once instead of blocking. Tasks still queued when mRegistered turns false
                // stay for a later post.
                while (!getInstance().mQueue.isEmpty() && mRegistered) {
                    try {
                        // Each task only starts a request; its response comes back later through
                        // the handler passed to XtremeRestClient, so the loop does not wait for
                        // network results.
                        getInstance().mQueue.take().doTask();
                    } catch (InterruptedException e) {
                        LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving task in mQueue");
                    }
                }
            }
        };
        mThread = new HandlerThread("apiHandlerThread");
        mThread.start();
    }


    public static ConnectionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ConnectionManager();
        }
        return mInstance;
    }


    /**
     * Must be called before any hit method, because it sets appContext and both strategies, which
     * those methods dereference. It also passes the public keys to XtremeRestClient before any
     * request is built. It starts GCM registration and server registration only when the stored
     * ids are missing.
     */
    public void init(Context context, HitStrategy.Type hitTagType, HitStrategy.Type hitImpressionType, Set publicKeys, int tagsStoreLimit, int impressionsStoreLimit) {
        appContext = context.getApplicationContext();
        tagStrategy = HitStrategyFactory.getTagStrategy(this, hitTagType, tagsStoreLimit);
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, hitImpressionType, impressionsStoreLimit);

        // Returns "" both when nothing is stored and when the app version changed, so either case
        // leads to a fresh GCM registration below.
        String regId = getRegistrationId(appContext);
        XtremeRestClient.init(publicKeys);
        LogEventsUtils.sendLogTextMessage(TAG, "GCM id:" + regId);
        // GCM registration runs only when no usable id exists and GCM is enabled in shared
        // preferences.
        if (regId.isEmpty() && SharedPrefUtils.getGCMEnabled(appContext)) {
            getInstance().registerGCM(appContext);
        }
        // An empty server device id means the device is not known to the server yet. mRegistered
        // is cleared first, so tasks queued after this point are held until registration is marked
        // complete.
        if (SharedPrefUtils.getServerDeviceId(context).isEmpty()) {
            setRegistered(false);
            // Every request in this class uses the same pattern: the real response handler is
            // wrapped in UnauthorizedHandler.
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(appContext, new RegisterOnServerHandler(appContext));
            XtremeRestClient.registerOnServer(appContext, responseHandler);
        }
    }

    /**
     * Replaces the tag strategy object in this field; later hitTag calls go to the new strategy.
     */
    public void setTagStrategy(HitStrategy.Type hitTagType, int tagsStoreLimit) {
        tagStrategy = HitStrategyFactory.getTagStrategy(this, hitTagType, tagsStoreLimit);
    }

    public void setImpressionStrategy(HitStrategy.Type hitImpressionType, int impressionsStoreLimit) {
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, hitImpressionType, impressionsStoreLimit);
    }


    /**
     * Invalidates the stored id when the app version differs. Example: id "abc" stored with
     * version 3 and the app now at version 4, so version 4 is saved and "" is returned. init then
     * registers again, and the next call finds 4 equal to 4 and returns the new id.
     */
    private String getRegistrationId(Context context) {
        String registrationId = SharedPrefUtils.getRegistrationId(context);
        if (registrationId.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used
        // and the new app version is recorded.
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
     * Reads versionCode from the package manager. If the package lookup fails it returns
     * Integer.MIN_VALUE, and getRegistrationId compares that like any other version.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not get package name", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Calls gcm.register off the main thread through an AsyncTask. The Pair carries the id in
     * first and an error text in second; the error paths always set second.
     */
    @SuppressWarnings("unchecked")
    private void registerGCM(Context appContext) {
        AsyncTask<Void, Void, Pair<String, String>> task = new AsyncTask<Void, Void, Pair<String, String>>() {

            @Override
            protected Pair<String, String> doInBackground(Void... voids) {
                Pair<String, String> result;

                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);

                    // A null instance is reported as an error result instead of throwing.
                    if (gcm == null) {
                        result = Pair.create(null, "Error : GCM is null");
                    } else {
                        result = Pair.create(gcm.register(SharedPrefUtils.getSenderId(appContext)), null);
                    }
                } catch (IOException | NullPointerException ex) {
                    result = Pair.create(null, "Error :" + ex.getMessage());
                }
                return result;
            }

            @Override
            protected void onPostExecute(Pair<String, String> result) {
                // A null error text is the success case.
                if (result.second == null) {
                    String msg = "Device registered, registration ID=" + result.first;
                    LogEventsUtils.sendLogTextMessage(TAG, msg);
                    // The new id is saved before updateDevice queues the device update, so the
                    // update runs with the id already stored.
                    SharedPrefUtils.setRegistrationId(result.first, appContext);
                    // Update device info after new registration id is given by GCM
                    updateDevice(appContext);
                    // Notifies the connector of the new token only if one exists; mPushConnector
                    // is a static field and may be null.
                    if (PushConnector.mPushConnector != null) {
                        PushConnector.mPushConnector.credentialUpdated("deviceToken", result.first);
                    }
                } else {
                    // Clearing the stored id makes getRegistrationId return "" again, so the next
                    // init retries registration.
                    SharedPrefUtils.setRegistrationId("", appContext);
                    LogEventsUtils.sendLogTextMessage(TAG, "Failed to register to GCM: " + result.second);
                }
            }
        };
        //noinspection unchecked
        task.execute(null, null, null);
    }


    public boolean getRegistered() {
        return mRegistered;
    }


    /**
     * Triggers a drain on every change. With true, queued tasks are flushed; with false, the
     * posted runnable exits at once.
     */
    public void setRegistered(boolean registered) {
        mRegistered = registered;
        processPendingRequests();
    }

    /**
     * Each call posts another copy of mRunnable. Extra copies find the queue empty or unregistered
     * and return, so calling this often does no harm. If the looper is null, nothing is posted and
     * the tasks stay queued.
     */
    public void processPendingRequests() {
        if (mThread.getLooper() == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "processPendingRequests - Looper null");
        } else {
            new Handler(mThread.getLooper()).post(mRunnable);
        }
    }

    /**
     * Base for queued requests. The context is held only through a WeakReference, and each
     * subclass's doTask returns without sending once that context has been collected.
     */
    abstract private class TaskObject {
        protected final WeakReference<Context> contextHolder;

        protected TaskObject(Context context) {
            contextHolder = new WeakReference<>(context);
        }

        /**
         * Default does nothing; each subclass below overrides it with its own request.
         */
        public void doTask() {

        }
    }

    /**
     * Package-private senders that bypass the strategies and queue a request at once using
     * appContext. They have no caller in this class; the strategies built with this instance
     * receive it through HitStrategyFactory.
     */
    void sendHitImpression(String impression) {
        mQueue.offer(new HitImpressionTask(appContext, impression));
        processPendingRequests();
    }

    void sendHitTag(String tag) {
        mQueue.offer(new HitTagTask(appContext, tag));
        processPendingRequests();
    }

    void sendTagsBundle(List<TagItem> tags) {
        mQueue.offer(new TagBundleTask(appContext, tags));
        processPendingRequests();
    }

    void sendImpressionsBundle(List<ImpressionItem> impressions) {
        mQueue.offer(new ImpressionBundleTask(appContext, impressions));
        processPendingRequests();
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * Asks the tag strategy to release the elements it has stored; whether anything is sent is up
     * to the strategy.
     */
    public void releaseTags() {
        tagStrategy.releaseElements();
    }

    public void releaseImpressions() {
        impressionStrategy.releaseElements();
    }

    /**
     * Single tags are handed to the strategy instead of mQueue, so whether and when a request is
     * sent depends on the strategy type and store limit chosen in init.
     */
    public void hitTag(String tag) {
        tagStrategy.saveElement(tag);
    }

    public void hitTag(String tag, String data) {
        tagStrategy.saveElement(tag, data);
    }


    public void hitImpression(String impression) {
        impressionStrategy.saveElement(impression);
    }

    public void hitImpression(String impression, String data) {
        impressionStrategy.saveElement(impression, data);
    }

    /**
     * Custom events skip the strategies and are queued directly with the application context.
     */
    public void hitEvent(String eventType, String title, String value) {
        mQueue.offer(new HitEventTask(appContext, eventType, title, value));
        processPendingRequests();
    }

    public void hitEventMap(String eventType, String title, HashMap value) {
        mQueue.offer(new HitEventMapTask(appContext, eventType, title, value));
        processPendingRequests();
    }


    /**
     * The shorter overloads forward to the five-argument form and pass null for the values they do
     * not take.
     */
    public void hitAction(Context context, String pushActionId, String pushButton) {
        hitAction(context, pushActionId, pushButton, null);
    }

    public void hitAction(Context context, String pushActionId, Integer click) {
        hitAction(context, pushActionId, null, click);
    }

    public void hitAction(Context context, String pushActionId, String pushButton, Integer click) {
        hitAction(context, pushActionId, pushButton, click, null);
    }

    /**
     * Uses the caller's context, not appContext; that context is held weakly by the task.
     */
    public void hitAction(Context context, String pushActionId, String pushButton, Integer click, Integer close) {
        mQueue.offer(new HitActionTask(context, pushActionId, pushButton, click, close));
        processPendingRequests();
    }

    public void actionDelivered(Context context, String pushActionId) {
        mQueue.offer(new ActionDeliveredTask(context, pushActionId));
        processPendingRequests();
    }

    public void actionRedeem(Context context, String pushActionId) {
        mQueue.offer(new ActionRedeemTask(context, pushActionId));
        processPendingRequests();
    }

    public void hitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new HitLocationTask(context, requestId, location));
        processPendingRequests();
    }

    public void exitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new ExitLocationTask(context, requestId, location));
        processPendingRequests();
    }

    public void hitBeacon(Context context, BeaconData beaconData, long timestamp) {
        mQueue.offer(new HitBeaconTask(context, beaconData, timestamp));
        processPendingRequests();
    }

    public void exitBeacon(Context context, BeaconData beaconData, long timestamp) {
        mQueue.offer(new ExitBeaconTask(context, beaconData, timestamp));
        processPendingRequests();
    }

    /**
     * The integer paging values are turned into strings only when the task runs.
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
        mQueue.offer(new GetInboxBadgeTask(context, activityHolder));
        processPendingRequests();
    }

    public void getInboxList(Context context, int offset, int limit) {
        mQueue.offer(new GetInboxListTask(context, offset, limit));
        processPendingRequests();
    }

    public void checkLocations(Context context, Location location) {
        mQueue.offer(new LocationCheckTask(context, location));
        processPendingRequests();
    }


    /**
     * Not queued, and called directly on the caller's thread. When no server device id is stored,
     * it only forces MonitoringUtils to release its lock, and the given handler is never called.
     */
    public void sendStatistics(Context context, Map<Long, String> timeLog, AsyncHttpResponseHandler handler) {
        if (!isRegistered(context)) {
            MonitoringUtils.forceReleaseLock();
        } else {
            XtremeRestClient.hitDevStatistics(context, handler, timeLog);
        }
    }

    /**
     * Checks the persisted server device id, unlike the mRegistered flag, which only controls
     * draining of mQueue.
     */
    private boolean isRegistered(Context context) {
        return !SharedPrefUtils.getServerDeviceId(context).isEmpty();
    }

    // UPDATES
    public synchronized void updateDevice(Context context) {
        // The task holds the application context, so a short-lived caller context is not what the
        // weak reference points at.
        deviceUpdateQueue.offer(new UpdateTask(context.getApplicationContext()));
        // Starts work only if this is the only waiting update and none is in flight. Example: two
        // quick calls. The first finds size 1 and no update ongoing, is moved to mQueue, and sets
        // updateOngoing. The second then finds size 1 but updateOngoing true, so it waits for
        // processDUpdateQueue.
        if (deviceUpdateQueue.size() == 1 && !updateOngoing) {
            processDUpdateQueue();
        }
    }

    /**
     * Moves the oldest waiting update into mQueue and marks it ongoing. UpdateTask calls this
     * again when it has nothing to send, so the next waiting update starts.
     */
    public synchronized void processDUpdateQueue() {
        try {
            if (deviceUpdateQueue.size() > 0) {
                if (mQueue != null) {
                    updateOngoing = true;
                    mQueue.offer(deviceUpdateQueue.poll());
                }
                processPendingRequests();
            }
        } catch (NullPointerException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "process update queue null");
            updateOngoing = false;
        }
    }

    /**
     * Lets code outside this class clear or set the in-flight flag; updateDevice checks it before
     * starting the next update.
     */
    public synchronized void setUpdateOngoing(boolean b) {
        updateOngoing = b;
    }

    /**
     * Sends one tag directly; failures are only logged by LogResponseHandler with the given
     * prefix.
     */
    private class HitTagTask extends TaskObject {
        private final String mTag;

        public HitTagTask(Context context, String tag) {
            super(context);
            mTag = tag;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitTag failed: "));
            XtremeRestClient.hitTag(context, responseHandler, mTag);
        }
    }


    /////////////////////////// IMPRESSIONS //////////////////////////////

    private class HitImpressionTask extends TaskObject {
        /**
         * Impression name sent as a single request.
         */
        private final String mImpression;

        public HitImpressionTask(Context context, String impression) {
            super(context);
            mImpression = impression;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitImpression failed: "));
            XtremeRestClient.hitImpression(context, responseHandler, mImpression);

        }
    }

    /////////////////////////// CUSTOM EVENTS STRING VALUE //////////////////////////////
    private class HitEventTask extends TaskObject {
        /**
         * Event type, title and string value are sent as they were passed; failures go to
         * ResponseMessageHandler.
         */
        private final String mEventType;
        private final String mTitle;
        private final String mValue;

        public HitEventTask(Context context, String eventType, String title, String value) {
            super(context);
            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
            XtremeRestClient.hitEvent(context, responseHandler, mEventType, mTitle, mValue);
        }
    }

    /////////////////////////// CUSTOM EVENTS MAP VALUE //////////////////////////////
    private class HitEventMapTask extends TaskObject {
        private final String mEventType;
        private final String mTitle;
        /**
         * The raw HashMap from hitEventMap is stored without copying, so later changes by the
         * caller before doTask runs change what is sent.
         */
        private final HashMap<String, String> mValue;

        public HitEventMapTask(Context context, String eventType, String title, HashMap value) {
            super(context);
            mEventType = eventType;
            mTitle = title;
            mValue = value;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
            XtremeRestClient.hitEventMap(context, responseHandler, mEventType, mTitle, mValue);
        }
    }

    /////////////////////////// PUSHES //////////////////////////////
    private class GetPushlistTask extends TaskObject {
        /**
         * Paging values are stored as ints and turned into strings when the request is built.
         */
        private final int mOffset;
        private final int mLimit;
        private final int mRead;

        public GetPushlistTask(Context context, int offset, int limit, int read) {
            super(context);
            mOffset = offset;
            mLimit = limit;
            mRead = read;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new PushListResponseHandler(context));
            XtremeRestClient.hitPushList(context, responseHandler, String.valueOf(mOffset), String.valueOf(mLimit), String.valueOf(mRead));

        }
    }

    /**
     * Fetches the inbox; the result is handled by InboxResponseHandler.
     */
    private class GetInboxTask extends TaskObject {
        public GetInboxTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new InboxResponseHandler(context));
            XtremeRestClient.getInbox(context, responseHandler);

        }
    }

    private class GetInboxBadgeTask extends TaskObject {
        /**
         * The caller's activity reference is passed on to the badge handler as given; the activity
         * itself is never held strongly here.
         */
        WeakReference<Activity> mActivityHolder;

        public GetInboxBadgeTask(Context context, WeakReference<Activity> activityHolder) {
            super(context);
            mActivityHolder = activityHolder;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new InboxBadgeResponseHandler(context, mActivityHolder));
            XtremeRestClient.getInboxBadge(context, responseHandler);
        }
    }

    private class GetInboxListTask extends TaskObject {
        /**
         * Paging values passed as ints to getInboxList.
         */
        int offset, limit;

        public GetInboxListTask(Context context, int offset, int limit) {
            super(context);
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new InboxListResponseHandler(context));
            XtremeRestClient.getInboxList(context, responseHandler, offset, limit);

        }
    }

    private class LocationCheckTask extends TaskObject {

        private final Location mLocation;

        public LocationCheckTask(Context context, Location location) {
            super(context);
            mLocation = location;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            // A missing location skips the check entirely, unlike HitLocationTask, which falls
            // back to the last known coarse location.
            if (context == null || mLocation == null) return;

            // The location handler also receives the request name and location, so it has the data
            // of the request it wraps.
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context,
                    new LocationsResponseHandler(context), "locationCheck", mLocation);
            XtremeRestClient.locationCheck(context, responseHandler, mLocation);
        }
    }


    private class HitActionTask extends TaskObject {
        private final String mActionId;
        private final String mButton;
        /**
         * Click and close are boxed Integers so the overloads can pass null for values they do not
         * have.
         */
        private final Integer mClick;
        private final Integer mClose;

        public HitActionTask(Context context, String actionId, String button, Integer click, Integer close) {
            super(context);
            mActionId = actionId;
            mButton = button;
            mClick = click;
            mClose = close;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitAction failed."));
            XtremeRestClient.hitAction(context, responseHandler, mActionId, mButton, mClick, mClose);
        }
    }

    /**
     * Reports that the push with this action id was delivered; failures are only logged.
     */
    private class ActionDeliveredTask extends TaskObject {
        private final String mActionId;

        public ActionDeliveredTask(Context context, String actionId) {
            super(context);
            mActionId = actionId;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "ActionDelivered failed."));
            XtremeRestClient.actionDelivered(context, responseHandler, mActionId);
        }
    }

    /**
     * Redeems the action id; the response goes to RedeemResponseHandler.
     */
    private class ActionRedeemTask extends TaskObject {
        private final String mActionId;

        public ActionRedeemTask(Context context, String actionId) {
            super(context);
            mActionId = actionId;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new RedeemResponseHandler(context));
            XtremeRestClient.actionRedeem(context, responseHandler, mActionId);
        }
    }


    private class HitLocationTask extends TaskObject {
        private final String mLocationId;
        private Location mLocation;

        public HitLocationTask(Context context, String locationId, Location location) {
            super(context);
            mLocationId = locationId;
            mLocation = location;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;
            // The field is overwritten, so the fallback location is also the one passed to the
            // handler and the request.
            if (mLocation == null)
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();

            // The location handler gets the message handler, location, id and the name
            // "locationHit".
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context,
                    new ResponseMessageHandler(context, TAG, "HitLocation failed: "), mLocation, mLocationId, "locationHit");
            XtremeRestClient.locationHit(context, responseHandler, mLocationId, mLocation);
        }
    }

    private class ExitLocationTask extends TaskObject {
        private final String mLocationId;
        private Location mLocation;

        public ExitLocationTask(Context context, String locationId, Location location) {
            super(context);
            mLocationId = locationId;
            mLocation = location;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;
            // Same fallback as HitLocationTask; this location is then sent as an exit event.
            if (mLocation == null)
                mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();

            // Exit requests reuse the "HitLocation failed: " message prefix with their own name
            // "locationExit".
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context,
                    new ResponseMessageHandler(context, "ConnectionManager", "HitLocation failed: "), mLocation, mLocationId, "locationExit");
            XtremeRestClient.locationExit(context, responseHandler, mLocationId, mLocation);
        }
    }

    private class HitBeaconTask extends TaskObject {

        /**
         * Beacon data and the caller's timestamp are sent unchanged; the handler also receives the
         * data and the name "iBeaconHit".
         */
        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public HitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context,
                    new ResponseMessageHandler(context, "ConnectionManager", "On beaconHit failure: "), mBeaconData, "iBeaconHit");
            XtremeRestClient.beaconHit(context, responseHandler, mBeaconData, mTimestamp);
        }
    }

    /**
     * Mirrors HitBeaconTask but calls beaconExit with the name "iBeaconExit".
     */
    private class ExitBeaconTask extends TaskObject {

        private final BeaconData mBeaconData;
        private final long mTimestamp;

        public ExitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
            super(context);
            mBeaconData = beaconData;
            mTimestamp = timestamp;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null)
                return;

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context,
                    new ResponseMessageHandler(context, "ConnectionManager", "On beaconExit failure: "), mBeaconData, "iBeaconExit");
            XtremeRestClient.beaconExit(context, responseHandler, mBeaconData, mTimestamp);
        }
    }

    /**
     * Sends a batch of tags and makes sure the tags are stored again and BundleMemory.tLock is
     * cleared if the request fails or takes too long.
     */
    private class TagBundleTask extends TaskObject {
        private List<TagItem> tags;
        /**
         * Set by either callback; the watchdog reads it to decide whether the request already
         * finished.
         */
        private Boolean requestFinished = false;

        public void setRequestFinished(boolean b) {
            requestFinished = b;
        }

        public TagBundleTask(Context context, List<TagItem> tags) {
            super(context);
            this.tags = tags;
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            if (context == null) {
                return;
            }

            // Created inside doTask on the worker thread, so new Handler() binds to the worker
            // looper, and the watchdog runs there.
            Handler handler = new Handler();
            Runnable watchdog = new Runnable() {
                @Override
                public void run() {
                    // Example: a response at 5 s sets requestFinished, and the check at 30 s does
                    // nothing. With no response by 30 s, the tags go back into the strategy and
                    // the lock is released.
                    if (!requestFinished) {
                        tagStrategy.saveElements(tags);
                        BundleMemory.tLock = false;
                    }
                }
            };

            /*
             * If the request has not finished within 30 seconds, the tags are stored again
             * and the lock is released.
             */
            handler.postDelayed(watchdog, 30000);

            // Anonymous subclass so both callbacks can restore state in addition to
            // LogResponseHandler's logging.
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "On tagsHit failure: ") {
                boolean success = true;

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // On failure the batch goes back into the tag strategy, so it can be sent
                    // later.
                    tagStrategy.saveElements(tags);
                    success = false;
                    BundleMemory.tLock = false;
                    setRequestFinished(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    // Releasing tLock in both callbacks keeps the bundle lock from staying set
                    // after a completed request.
                    BundleMemory.tLock = false;
                    setRequestFinished(true);
                }

            });
            XtremeRestClient.hitTagsBundle(context, responseHandler, tags);
        }
    }

    /**
     * Sends a batch of impressions; BundleMemory.iLock is cleared only in the two callbacks of its
     * handler.
     */
    private class ImpressionBundleTask extends TaskObject {
        private List<ImpressionItem> impressions;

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

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "On impressionsHit failure: ") {
                boolean success = true;

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Failed impressions are handed back to the impression strategy for a later
                    // attempt.
                    impressionStrategy.saveElements(impressions);
                    success = false;
                    BundleMemory.iLock = false;

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    BundleMemory.iLock = false;
                }

            });
            XtremeRestClient.hitImpressionsBundle(context, responseHandler, impressions);
        }
    }

    /**
     * Sends device fields that FingerPrintManager reports as changed. When there is nothing to
     * send, or the context is gone, it clears updateOngoing and starts the next waiting update. In
     * the sending branch the flag stays true, so later updates wait in deviceUpdateQueue until
     * setUpdateOngoing(false) and processDUpdateQueue run.
     */
    private class UpdateTask extends TaskObject {

        protected UpdateTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            final Context context = contextHolder.get();
            // Nothing to send counts as a finished update, so the queue keeps moving.
            if (context != null && !FingerPrintManager.getChangedFields(context).isEmpty()) {
                Map<String, String> updatedValues = FingerPrintManager.getChangedFields(context);

                AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new DeviceUpdateHandler(context, updatedValues));
                if (updatedValues.isEmpty()) {
                    updateOngoing = false;
                    processDUpdateQueue();
                } else {
                    // The changed values are also given to DeviceUpdateHandler together with the
                    // request.
                    XtremeRestClient.hitDeviceUpdate(context, responseHandler, updatedValues);
                }
            } else {
                updateOngoing = false;
                processDUpdateQueue();
            }
        }
    }
}
