/*
 * Holds outgoing SDK requests (tag, impression, event, push list and device update) in a queue and
 * sends them only while the device is marked as registered. Each public request method appends a
 * task and posts a runnable to a Handler, and the runnable drains the queue in order for as long
 * as the static registered flag stays true. init either starts a background GCM registration, when
 * no usable registration id is stored, or goes straight to server registration. setRegistered
 * changes the flag and triggers a drain, so requests made before registration wait in the queue
 * instead of being lost.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ie.nordavex.extremepush.api.XtremeRestClient;
import ie.nordavex.extremepush.api.handlers.DeviceUpdateHandler;
import ie.nordavex.extremepush.api.handlers.EventHitResponseHandler;
import ie.nordavex.extremepush.api.handlers.EventResponseHandler;
import ie.nordavex.extremepush.api.handlers.LogResponseHandler;
import ie.nordavex.extremepush.api.handlers.RegisterOnServerHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * This class deals with handling SDK connections
 */
public class ConnectionManager {

    private final static String TAG =  "ConnectionManager";

    // Singleton instance
    private static ConnectionManager mInstance = null;
    /**
     * Creates the single instance on first use. The runnable and processPendingRequests both reach
     * the queue through this method, so every request shares one queue and one Handler.
     */
    public static ConnectionManager getInstance() {
        if (mInstance == null)
            mInstance = new ConnectionManager();
        return mInstance;
    }

    /**
     * FIFO queue: tasks are offered at the tail and polled from the head, and only the runnable
     * removes them.
     */
    private LinkedList<TaskObject> mQueue = new LinkedList<TaskObject>();

    // Is device registered
    private static boolean mRegistered = false;

    // Handler that processes pending requests
    private final Handler mHandler;

    private final Runnable mRunnable;
    {
        // A Handler built with no Looper argument binds to the Looper of the creating thread. The
        // first getInstance call must therefore come from a thread that has a Looper, and all
        // drains run on that thread.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop stops as soon as the queue is empty or the flag is false, and whatever
                // remains stays queued until the next post.
                while (!getInstance().mQueue.isEmpty() && mRegistered) {
                    getInstance().mQueue.poll().doTask();
                }
            }
        };
    }

    /**
     * Shared base for queued requests. Each subclass constructor fills mContextHolder, and the
     * default doTask does nothing.
     */
    private abstract class TaskObject {

        protected WeakReference<Context> mContextHolder;

        public TaskObject() { }

        public void doTask() { }
    }

    private class UpdateTask extends TaskObject {

        private final String mRegId;

        public UpdateTask(final Context context, final String regId) {
            super();
            this.mContextHolder = new WeakReference<Context>(context);
            this.mRegId = regId;
        }

        @Override
        public void doTask() {
            final Context context = this.mContextHolder.get();
            // The task has already been polled, so if its Context has been collected the request
            // is dropped for good, not retried.
            if (context == null) return;
            // The registration id is captured when the task is queued. The other tasks read the
            // server device id from preferences only when they run.
            XtremeRestClient.hitDeviceUpdate(context, new DeviceUpdateHandler(context), this.mRegId);
        }

    }

    private class HitTagTask extends TaskObject {

        private final String mTag;

        public HitTagTask(final Context context, final String tag) {
            super();
            this.mContextHolder = new WeakReference<Context>(context);
            this.mTag = tag;
        }

        @Override
        public void doTask() {
            final Context context = this.mContextHolder.get();
            if (context == null) return;
            // The server device id is read from preferences at send time, so tags queued before
            // registration use whatever id is stored when the drain happens.
            XtremeRestClient.hitTag(context, new LogResponseHandler(
                    "HitTag", "HitTag failed: "),
                    SharedPrefUtils.getServerDeviceId(context), this.mTag);
        }

    }

    private class HitImpressionTask extends TaskObject {

        private final String mImpression;

        public HitImpressionTask(final Context context, final String impression) {
            super();
            this.mContextHolder = new WeakReference<Context>(context);
            this.mImpression = impression;
        }

        @Override
        public void doTask() {
            final Context context = this.mContextHolder.get();
            if (context == null) return;
            XtremeRestClient.hitImpression(context, new LogResponseHandler(
                    "HitImpression", "HitImpression failed: "),
                    SharedPrefUtils.getServerDeviceId(context), this.mImpression);
        }

    }

    private class HitEventTask extends TaskObject {

        private final String mEventType, mTitle, mValue;

        public HitEventTask(final Context context, final String eventType, final String title, final String value) {
            super();
            this.mContextHolder = new WeakReference<Context>(context);
            // Like the other tasks, the server device id is read when the task runs, so an event
            // queued before registration finishes carries the id stored by then.
            this.mEventType = eventType;
            this.mTitle = title;
            this.mValue = value;
        }

        @Override
        public void doTask() {
            final Context context = this.mContextHolder.get();
            if (context == null) return;
            final String errorMessage = "Event hit failed.";
            XtremeRestClient.hitEvent(context, new EventHitResponseHandler(context,
                    TAG, errorMessage), SharedPrefUtils.getServerDeviceId(context), this.mEventType, this.mTitle, this.mValue);
        }

    }

    private class GetPushlistTask extends TaskObject {

        /**
         * These are sent as text at run time, so an offset of 0 and a limit of 20 become "0" and
         * "20".
         */
        private final int mOffset,
                          mLimit;

        public GetPushlistTask(final Context context, final int offset, final int limit) {
            super();
            this.mContextHolder = new WeakReference<Context>(context);
            this.mOffset = offset;
            this.mLimit = limit;
        }

        @Override
        public void doTask() {
            final Context context = this.mContextHolder.get();
            if (context == null) return;
            // Unlike the log-only handlers used by the tag and impression tasks, this response
            // handler is given the Context.
            XtremeRestClient.hitPushList(context, new EventResponseHandler(context),
                    SharedPrefUtils.getServerDeviceId(context), String.valueOf(this.mOffset),
                    String.valueOf(this.mLimit));
        }

    }

    private ConnectionManager() {}

    /**
     * Initialise the ConnectionManager
     */
    public void init(final Context context) {
        // The application context is used so the registration task and the server call do not keep
        // an Activity alive.
        final Context appContext = context.getApplicationContext();
        final String regId = getRegistrationId(appContext);

        LogEventsUtils.sendLogTextMessage(TAG, "GCM id:" + regId);

        // Can't find the registration id, register with GCM
        if (regId.isEmpty()) {
            // An empty id covers two cases: nothing was ever stored, or the app version changed.
            // Both lead to a fresh GCM registration.
            ConnectionManager.getInstance().registerInBackground(appContext);
            return;
        }

        // Found the registration ID and the registration version so get the server to register
        XtremeRestClient.registerOnServer(appContext, new RegisterOnServerHandler(appContext));
    }

    /**
     * Get the registration id that allows us to communicate with our GCM server
     *
     * @return registration id that allows us to communicate with GCM server
     */
    private String getRegistrationId(final Context context) {
        final String registrationId = SharedPrefUtils.getRegistrationId(context);
        if (registrationId.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, treat the registration id as missing
        final int registeredVersion = SharedPrefUtils.getRegisteredVersion(context);
        final int currentVersion = getAppVersion(context);
        // For example, a stored version of 3 and a current version of 4 writes 4 and returns "",
        // so init registers again. The next launch at version 4 then returns the newly stored id.
        if (registeredVersion != currentVersion) {
            SharedPrefUtils.setRegisteredVersion(context, currentVersion);
            LogEventsUtils.sendLogTextMessage(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Get the version of this app
     *
     * @return Version of this app
     */
    private int getAppVersion(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Could not get package name", e);
            // A missing package yields Integer.MIN_VALUE. This differs from any stored version
            // other than MIN_VALUE itself, so the stored id is treated as stale.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Register with the GCM server in the background
     */
    class GoogleCMRegisterAsyncTask extends AsyncTask<Void, Void, Pair<String, String>> {

        private final Context appContext;

        GoogleCMRegisterAsyncTask(final Context context) {
            this.appContext = context;
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            // The first element carries the registration id and the second an error message, and a
            // null second element marks success.
            Pair<String, String> result;
            try {
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.appContext);
                final String regId = gcm.register(
                        SharedPrefUtils.getSenderId(this.appContext));
                result = Pair.create(regId, null);

            } catch (IOException ex) {
                result = Pair.create(null, "Error :" + ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Pair<String, String> result) {
            // onPostExecute runs on the main thread. On success the id is stored before server
            // registration starts, so the server call can read it from preferences.
            if (result.second == null) {
                final String regId = result.first;
                final String msg = "Device registered, registration ID=" + regId;
                LogEventsUtils.sendLogTextMessage(TAG, msg);

                SharedPrefUtils.setRegistrationId(regId, this.appContext);
                XtremeRestClient.registerOnServer(this.appContext,
                        new RegisterOnServerHandler(this.appContext));

            } else {
                // Clearing the id on failure makes the next init see an empty id and attempt GCM
                // registration again.
                SharedPrefUtils.setRegistrationId("", this.appContext);
                LogEventsUtils.sendLogTextMessage(TAG, "Failed to register to GCM: " + result.second);
            }
        }

    }

    /**
     * Register on the GCM server in the background
     */
    private void registerInBackground(final Context appContext) {
        // The flag is cleared before the async task starts, so requests queued meanwhile stay held
        // until something calls setRegistered(true).
        setRegistered(false);
        new GoogleCMRegisterAsyncTask(appContext).execute(null, null, null);
    }

    /**
     * Set registered state of Xtreme server
     * Process any pending requests if registered
     *
     * @param state Register state of device
     */
    public static void setRegistered(final boolean state) {
        // The flag is static and shared with the runnable. Setting it to false still posts a
        // drain, but that drain sends nothing.
        mRegistered = state;
        processPendingRequests();
    }

    /**
     * Process any requests that remain on the queue
     */
    public static void processPendingRequests() {
        final ConnectionManager manager = ConnectionManager.getInstance();
        // Posting instead of draining inline defers the work to the Handler's thread. Repeated
        // posts are harmless because each later run finds the queue empty or the flag false and
        // exits at once.
        manager.mHandler.post(manager.mRunnable);
    }

    public void hitTag(final Context context, final String tag) {
        // Each request method follows the same two steps: queue the task, then post a drain. The
        // request is sent immediately only if registration has already completed.
        mQueue.offer(new HitTagTask(context, tag));
        processPendingRequests();
    }

    public void hitImpression(final Context context, final String impression) {
        mQueue.offer(new HitImpressionTask(context, impression));
        processPendingRequests();
    }

    public void hitEvent(final Context context, final String eventType, final String title, final String value) {
        mQueue.offer(new HitEventTask(context, eventType, title, value));
        processPendingRequests();
    }

    /**
     * The offset and limit are stored as given and converted only when the task runs.
     */
    public void getPushlist(final Context context, final int offset, final int limit) {
        mQueue.offer(new GetPushlistTask(context, offset, limit));
        processPendingRequests();
    }

    public void updateDevice(final Context context, final String regId) {
        // The regId passed here is the one the update task sends, regardless of what preferences
        // hold when the task runs.
        mQueue.offer(new UpdateTask(context, regId));
        processPendingRequests();
    }

}
