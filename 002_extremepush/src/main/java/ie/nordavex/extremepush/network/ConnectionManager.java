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

/*
 * This class handles tasks for GCM registration and API
 * requests.
 */
public class ConnectionManager {
	
	private static ConnectionManager mInstance;
	
	private static final String TAG = "ConnectionManager";
	
	private Context appContext;
	
	private BlockingQueue<TaskObject> mQueue;

    private final Runnable mRunnable;
	
	private final HandlerThread mThread;

    private HitStrategy<TagItem> tagStrategy;
    private HitStrategy<ImpressionItem> impressionStrategy;

    private ArrayDeque<TaskObject> deviceUpdateQueue;
	
	public static ConnectionManager getInstance() {
		// Created lazily on first use. The runnable also reaches the queue through this accessor,
		// not through a captured reference.
		if(mInstance == null) mInstance = new ConnectionManager();
		return mInstance;
	}
	
	private ConnectionManager() {
        deviceUpdateQueue = new ArrayDeque<>();
		mQueue = new LinkedBlockingQueue<>();
		mRunnable = new Runnable() {
			@Override
            public void run() {
				// Drains tasks one at a time, in FIFO order, on the handler thread. It stops as
				// soon as mRegistered is false, and the remaining tasks stay queued until
				// setRegistered(true) posts this runnable again. take() does not block here,
				// because this loop is the only consumer and it checks isEmpty first.
				while(!ConnectionManager.getInstance().mQueue.isEmpty() && mRegistered) {
					try {
						ConnectionManager.getInstance().mQueue.take().doTask();
					} catch (InterruptedException e) {
						LogEventsUtils.sendLogTextMessage(TAG, "Error retrieving task in mQueue");
					}
				}
			}
		};
		// Started once, in the constructor, so every processPendingRequests call can post to the
		// same looper. All queued tasks therefore run on this single thread.
		mThread = new HandlerThread("apiHandlerThread");
		mThread.start();
	}

    public void init(Context context, HitStrategy.Type hitTagType, HitStrategy.Type hitImpressionType, Set publicKeys, int tagsStoreLimit, int impressionsStoreLimit) {
        // Only the application context is kept, so a short-lived Activity passed to init is not
        // retained. hitEvent and hitEventMap use this field, so init must run before them.
        // Otherwise their tasks wrap a null context and are dropped without sending.
        appContext = context.getApplicationContext();

        tagStrategy = HitStrategyFactory.getTagStrategy(this, hitTagType, tagsStoreLimit);
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, hitImpressionType, impressionsStoreLimit);

        // Besides reading the id, this records the current app version whenever it differs from
        // the stored one. So only the first call after an upgrade returns "" for that reason.
        final String regId = getRegistrationId(appContext);

        XtremeRestClient.init(publicKeys);

        LogEventsUtils.sendLogTextMessage(TAG, "GCM id:" + regId);

        // If there is no registered gcm id and GCM is enabled, then register on gcm
        if (regId.isEmpty() && SharedPrefUtils.getGCMEnabled(appContext))
            getInstance().registerGCM(appContext);

        // If there is no registered xp deviceId then we need to register on Xtreme Push
        if (SharedPrefUtils.getServerDeviceId(appContext).isEmpty()) {
            // stall requests (if any)
            setRegistered(false);

            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(appContext, new RegisterOnServerHandler(appContext));

            XtremeRestClient.registerOnServer(appContext, responseHandler);
        }
    }

    /**
     * Changes the strategy for the hit tag requests
     * @param hitTagType type of the strategy
     * @param tagsStoreLimit maximum of tags that can be stored
     */
    public void setTagStrategy(HitStrategy.Type hitTagType, int tagsStoreLimit){
        tagStrategy = HitStrategyFactory.getTagStrategy(this, hitTagType, tagsStoreLimit);
    }

    /**
     * Changes the strategy for the hit impression requests
     * @param hitImpressionType type of the strategy
     * @param impressionsStoreLimit maximum of impressions that can be stored
     */
    public void setImpressionStrategy(HitStrategy.Type hitImpressionType, int impressionsStoreLimit){
        impressionStrategy = HitStrategyFactory.getImpressionStrategy(this, hitImpressionType, impressionsStoreLimit);
    }
	
	/**
	 * Gets the current registration id for application on GCM service.
	 * 
	 * Returns current registration id, or empty string if there is no.
	 */
	private String getRegistrationId(Context context) {
		final String registrationId = SharedPrefUtils.getRegistrationId(context);
		if (registrationId.isEmpty()) {
			LogEventsUtils.sendLogTextMessage(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the stored registration id is not used
		final int registeredVersion = SharedPrefUtils.getRegisteredVersion(context);
		final int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			SharedPrefUtils.setRegisteredVersion(context, currentVersion);
			LogEventsUtils.sendLogTextMessage(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion(Context context) {
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogEventsUtils.sendLogErrorMessage(TAG, "Could not get package name", e);
			// Returned on lookup failure so it cannot match a real stored version code. The stored
			// registration id is then discarded and GCM registration is attempted again.
			return Integer.MIN_VALUE;
		}
	}

	private void registerGCM(final Context appContext) {
		// register() is a blocking network call, so it runs in doInBackground. onPostExecute then
		// runs on the main thread, where the result is persisted.
		new AsyncTask<Void, Void, Pair<String,String>>() {
			@Override
			protected Pair<String,String> doInBackground(Void... params) {
				Pair<String, String> result = null;
                try {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
                    if (gcm != null)
                        result = Pair.create(gcm.register(SharedPrefUtils.getSenderId(appContext)), null);
                    else
                        result = Pair.create(null, "Error : GCM is null");
                } catch (IOException |NullPointerException ex) {
                    result = Pair.create(null, "Error :" + ex.getMessage());
                }
				return result;
			}

			@Override
			protected void onPostExecute(Pair<String, String> result) {
				// Every branch above assigns result, so it is never null here. A null second
				// element marks success, and any non-null text marks failure.
				if(result.second == null) {
					final String regid = result.first;
					final String msg = "Device registered, registration ID=" + regid;
					LogEventsUtils.sendLogTextMessage(TAG, msg);
					// Persist the regID - no need to register again.
					SharedPrefUtils.setRegistrationId(regid, appContext);
                    // The device update is queued only after the new id is persisted, so it reads
                    // the stored value.
                    ConnectionManager.this.updateDevice(appContext);
				}
				else {
					// If there is an error, don't just keep trying to register.
					SharedPrefUtils.setRegistrationId("", appContext);
					LogEventsUtils.sendLogTextMessage(TAG, "Failed to register to GCM: "+result.second);
				}
			}
		}.execute(null, null, null);
	}
	
	/** Sets if the application is registered. */
	public void setRegistered(boolean registered) {
		this.mRegistered = registered;
		// Posting happens even when registration is turned off. In that case the runnable returns
		// at once and nothing is sent.
		processPendingRequests();
	}
	
	/** Returns true if application is registered. */
	public boolean getRegistered() {
		return mRegistered;
	}
	
	public void processPendingRequests() {
		// getLooper() returns null only if the thread is no longer alive. Requests are then left
		// in mQueue and only logged.
		if(mThread.getLooper()==null)
			LogEventsUtils.sendLogTextMessage(TAG, "processPendingRequests - Looper null");
		else
			new Handler(mThread.getLooper()).post(mRunnable);
	}
	
	/** Holds any incoming requests if not registered. */
	private boolean mRegistered = true;
	
	/**
	 * Base of every queued request. The context is held weakly so a queued task never keeps an
	 * Activity alive. Every task returns without sending when the context has been collected, so
	 * such requests are lost, not retried.
	 */
	abstract private class TaskObject {
		protected final WeakReference<Context> contextHolder;
		
		protected TaskObject(Context context) {
			contextHolder = new WeakReference<Context>(context);
		}
		
		public void doTask() {}
		
	}
	
	private class HitTagTask extends TaskObject{
		private final String mTag;
		
		public HitTagTask(Context context,String tag) {
			super(context);
			mTag = tag;
		}
		
		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context==null) return;
			// Each request is wrapped in an UnauthorizedHandler, which receives the response
			// before the inner handler.
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitTag failed: "));
			XtremeRestClient.hitTag(context, responseHandler, mTag);
		}
	}

	private class HitImpressionTask extends TaskObject {
		private final String mImpression;

		public HitImpressionTask(Context context, String impression) {
			super(context);
			mImpression = impression;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context,
					new LogResponseHandler(TAG, "HitImpression failed: "));
			XtremeRestClient.hitImpression(context, responseHandler, mImpression);
		}
	}
	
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
		
		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
			XtremeRestClient.hitEvent(context, responseHandler, mEventType, mTitle, mValue);
		}
	}

	private class HitEventMapTask extends TaskObject {
		private final String mEventType;
		private final String mTitle;
		private final HashMap<String,String> mValue;

		public HitEventMapTask(Context context, String eventType, String title, HashMap value) {
			super(context);
			mEventType = eventType;
			mTitle = title;
			mValue = value;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new ResponseMessageHandler(context, TAG, "Event hit failed."));
			XtremeRestClient.hitEventMap(context, responseHandler, mEventType, mTitle, mValue);
		}
	}
	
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
		
		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new PushListResponseHandler(context));
			// Paging values are sent as decimal strings. For example, offset 20, limit 10 and read
			// 0 are sent as "20", "10" and "0".
			XtremeRestClient.hitPushList(context, responseHandler, String.valueOf(mOffset), String.valueOf(mLimit), String.valueOf(mRead));
		}
	}

	private class GetInboxTask extends TaskObject {

		public GetInboxTask(Context context) {
			super(context);
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new InboxResponseHandler(context));
			XtremeRestClient.getInbox(context, responseHandler);
		}
	}

	private class GetInboxBadgeTask extends TaskObject {

		WeakReference<Activity> mActivityHolder;

		public GetInboxBadgeTask(Context context, WeakReference<Activity> activityHolder) {
			super(context);
			mActivityHolder = activityHolder;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new InboxBadgeResponseHandler(context, mActivityHolder));
			XtremeRestClient.getInboxBadge(context, responseHandler);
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
			Context context = contextHolder.get();
			if (context == null)
				return;
			// A check with no location is dropped; no fallback location is used here.
			if(mLocation==null)
				return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context, new LocationsResponseHandler(context), "locationCheck", mLocation);

			XtremeRestClient.locationCheck(context, responseHandler, mLocation);
		}

		/** Queues a new location check for this task's location. */
		private class LocationCheckRunnable implements Runnable {

			final Context context;

			LocationCheckRunnable(Context context) {
				this.context = context;
			}

			@Override
			public void run() {
				checkLocations(context, mLocation);
			}
		}
	}
	
	private class HitActionTask extends TaskObject {
		private final String mActionId;
		private final String mButton;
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
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "HitAction failed."));
			XtremeRestClient.hitAction(context, responseHandler, mActionId, mButton, mClick, mClose);
		}
	}
	
	private class ActionDeliveredTask extends TaskObject {
		private final String mActionId;

		public ActionDeliveredTask(Context context, String actionId) {
			super(context);
			mActionId = actionId;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new LogResponseHandler(TAG, "ActionDelivered failed."));
			XtremeRestClient.actionDelivered(context, responseHandler, mActionId);
		}
	}

	private class ActionRedeemTask extends TaskObject {

		private final String mActionId;

		public ActionRedeemTask(Context context, String actionId) {
			super(context);
			mActionId = actionId;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;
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
			Context context = contextHolder.get();
			if (context == null) return;
			// Falls back to the last known coarse location, which can itself be null. The result
			// is stored on the task, so the lookup happens only once per task.
			if(mLocation==null)
				mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "HitLocation failed: "), mLocation, mLocationId, "locationHit");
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
			Context context = contextHolder.get();
			if (context == null) return;
			// Same fallback as HitLocationTask; the looked-up location is kept for this task.
			if(mLocation==null)
				mLocation = CoarseLocationProvider.getInstance().getLastKnownLocation();
			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "HitLocation failed: "), mLocation, mLocationId, "locationExit");
			XtremeRestClient.locationExit(context, responseHandler, mLocationId, mLocation);
		}
	}

	private class HitBeaconTask extends TaskObject {

		private final BeaconData mBeaconData;
		private final long mTimestamp;

		public HitBeaconTask(Context context, BeaconData beaconData, long timestamp) {
			super(context);

			mBeaconData = beaconData;
			mTimestamp = timestamp;
		}

		@Override
		public void doTask() {
			Context context = contextHolder.get();
			if (context == null) return;

			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconHit failure: "), mBeaconData, "iBeaconHit");
			XtremeRestClient.beaconHit(context, responseHandler, mBeaconData, mTimestamp);
		}
	}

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
			Context context = contextHolder.get();
			if (context == null) return;

			AsyncHttpResponseHandler responseHandler = new UnauthorizedHandlerLocation(context, new ResponseMessageHandler(context, TAG, "On beaconExit failure: "), mBeaconData, "iBeaconExit");
			XtremeRestClient.beaconExit(context, responseHandler, mBeaconData, mTimestamp);
		}
	}

    /**
     * Sends a batch of tags. On failure the whole batch is handed back to the tag strategy to be
     * stored again. BundleMemory.tLock is cleared on both success and failure so the next bundle
     * can go out.
     */
    private class TagBundleTask extends TaskObject {
        private List<TagItem> tags;

        public TagBundleTask(Context context, List<TagItem>tags) {
            super(context);
            this.tags = tags;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null){
                return;
            }
            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "On tagsHit failure: ") {
                boolean success = true;

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // tagStrategy is read when the response arrives, not when the task was
                    // created. After setTagStrategy, failed tags go to the new strategy.
                    tagStrategy.saveElements(tags);
                    success = false;
                    BundleMemory.tLock = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    BundleMemory.tLock = false;
                }
            };
            final AsyncHttpResponseHandler unauthorizedHandler = new UnauthorizedHandler(context, responseHandler);
            XtremeRestClient.hitTagsBundle(context, unauthorizedHandler, tags);
        }
    }

    /**
     * Mirrors TagBundleTask for impressions, using impressionStrategy and BundleMemory.iLock.
     */
    private class ImpressionBundleTask extends TaskObject {
        private List<ImpressionItem> impressions;

        public ImpressionBundleTask(Context context, List<ImpressionItem>impressions) {
            super(context);
            this.impressions = impressions;
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            if (context == null){
                return;
            }
            LogResponseHandler responseHandler = new LogResponseHandler(TAG, "On impressionsHit failure: ") {
                boolean success = true;

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Read at response time, like tagStrategy, so a replaced strategy receives the
                    // failed impressions.
                    impressionStrategy.saveElements(impressions);
                    success = false;
                    BundleMemory.iLock = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    BundleMemory.iLock = false;
                }
            };
            final AsyncHttpResponseHandler unauthorizedHandler = new UnauthorizedHandler(context, responseHandler);
            XtremeRestClient.hitImpressionsBundle(context, unauthorizedHandler, impressions);
        }
    }

    /**
     * Uses the current hit tag strategy to save the tag
     * and make the request to the API at some later time.
     * @param tag tag string
     */
    public void hitTag(String tag) {
        // Nothing is queued here directly. The current tag strategy decides whether and when a
        // TagBundleTask is sent.
        tagStrategy.saveElement(tag);
	}

    /**
     * Uses the current hit tag strategy to save the tag
     * and make the request to the API at some later time.
     * @param tag tag string
     * @param data additional data for the tag
     */
    public void hitTag(String tag, String data) {
        tagStrategy.saveElement(tag, data);
    }

    /**
     * Uses the current hit impression strategy to save the impression
     * and make the request to the API at some later time.
     * @param impression impression string
     */
    public void hitImpression(String impression) {
        // Delegates to the impression strategy, the same way hitTag delegates to the tag strategy.
        impressionStrategy.saveElement(impression);
    }

    /**
     * Uses the current hit impression strategy to save the impression
     * and make the request to the API at some later time.
     * @param impression impression string
     * @param data additional data for the impression
     */
    public void hitImpression(String impression, String data) {
        impressionStrategy.saveElement(impression, data);
    }

    /**
     * Queues an event request to the API.
     * @param eventType event type
     * @param title event title
     * @param value event value
     */
	public void hitEvent(String eventType, String title, String value) {
        mQueue.offer(new HitEventTask(appContext, eventType, title, value));
        processPendingRequests();
	}

    /**
     * Queues an event map request to the API.
     * @param eventType event type
     * @param title event title
     * @param value event HashMap value
     */
	public void hitEventMap(String eventType, String title, HashMap value) {
        mQueue.offer(new HitEventMapTask(appContext, eventType, title, value));
        processPendingRequests();
	}
	
	/**
     * Queues a request tracking an action's click.
	 * @param pushActionId action identifier
	 * @param pushButton button identifier
	 */
	public void hitAction(Context context, String pushActionId, String pushButton) {
		hitAction(context, pushActionId, pushButton, null);
	}
	
	/**
	 * Queues a request tracking an action's click.
	 * @param pushActionId action identifier
	 * @param click value for action click
	 */
	public void hitAction(Context context, String pushActionId, Integer click) {
		hitAction(context, pushActionId, null, click);
	}
	
	/**
	 * Queues a request tracking an action's click.
	 * @param pushActionId action identifier
	 * @param pushButton button identifier
	 * @param click value for action click
	 */
	public void hitAction(Context context, String pushActionId, String pushButton, Integer click) {
		hitAction(context, pushActionId, pushButton, click, null);
	}
	
	/**
	 * Queues a request tracking an action's click.
	 * @param pushActionId action identifier
	 * @param pushButton button identifier
	 * @param click value for action click
	 * @param close value for action close
	 */
	public void hitAction(Context context, String pushActionId, String pushButton, Integer click, Integer close) {
        // Uses the caller's context, held weakly. If that context is collected before the task
        // runs, the click is not reported.
        mQueue.offer(new HitActionTask(context, pushActionId, pushButton, click, close));
        processPendingRequests();
	}

	/**
     * Notifies the Extreme Push service that the Broadcast was delivered.
	 * @param pushActionId action identifier
	 */
	public void actionDelivered(Context context, String pushActionId) {
        mQueue.offer(new ActionDeliveredTask(context, pushActionId));
        processPendingRequests();
	}

	/**
     * Notifies the Extreme Push service that the action was redeemed.
	 * @param pushActionId action identifier
	 */
	public void actionRedeem(Context context, String pushActionId) {
        mQueue.offer(new ActionRedeemTask(context, pushActionId));
        processPendingRequests();
	}

	/**
     * Logs a device's presence in a certain x-defined location.
	 * @param requestId unique identifier to associate with the request.
	 * @param location location to associate with the log.
	 */
	public void hitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new HitLocationTask(context, requestId, location));
        processPendingRequests();
	}
	
	/**
     * Sets a location as having been exited.
	 * @param requestId unique identifier to associate with the request.
	 * @param location location to associate with the log. If null, the last known location is used.
	 */
	public void exitLocation(Context context, String requestId, Location location) {
        mQueue.offer(new ExitLocationTask(context, requestId, location));
        processPendingRequests();
	}

	/**
     * Stores a hit on a viewed beacon.
	 * @param beaconData information about the beacon being hit.
	 * @param timestamp the time of detection.
	 */
	public void hitBeacon(Context context, BeaconData beaconData, long timestamp) {

		mQueue.offer(new HitBeaconTask(context, beaconData, timestamp));

		processPendingRequests();
	}

	/**
     * Stores the exit from a beacon.
	 * @param beaconData information about the beacon being exited.
	 * @param timestamp the time of detection.
	 */
	public void exitBeacon(Context context, BeaconData beaconData, long timestamp) {

		mQueue.offer(new ExitBeaconTask(context, beaconData, timestamp));

		processPendingRequests();
	}
	
	/**
	 * Retrieves a list of the latest broadcasts from the extremepush api.
	 * @param offset Retrieves the list of broadcasts created and sent to the device after this broadcast.
	 * @param limit Limits the number of broadcasts retrieved.
	 * @param read Filters the broadcasts according to whether or not they have been read.
	 */
	public void getPushlist(Context context, int offset, int limit, int read) {
        mQueue.offer(new GetPushlistTask(context, offset, limit, read));
        processPendingRequests();
	}

	/**
	 * Retrieves the user's inbox task.
	 */
	public void getInbox(Context context)
	{
        mQueue.offer(new GetInboxTask(context));
        processPendingRequests();
	}

	/**
	 * Retrieves the user's badge task.
	 */
	public void getInboxBadge(Context context, WeakReference<Activity> activityHolder)
	{
		mQueue.offer(new GetInboxBadgeTask(context, activityHolder));
		processPendingRequests();
	}

	/**
	 * Checks if an action should be triggered at a given location.
	 * @param location location to check for potential actions.
	 */
	public void checkLocations(Context context, Location location) {
        mQueue.offer(new LocationCheckTask(context, location));
        processPendingRequests();
	}

    /**
     * Sends all the statistics data registered.
     * @param context the app context.
     * @param timeLog the statistics data to send.
     * @param handler the response handler.
     */
    public void sendStatistics(Context context, Map<Long, Long> timeLog, AsyncHttpResponseHandler handler) {
        // only send a request if registered.
        if(!isRegistered(context)){
            // No request is made, so the handler will never release the monitoring lock. It is
            // released here instead.
            MonitoringUtils.forceReleaseLock();
            return;
        }
        XtremeRestClient.hitDevStatistics(context, handler, timeLog);
    }

    private boolean isRegistered(Context context) {
        // Registration here means a server device id is stored. This is independent of the
        // mRegistered flag that gates mQueue.
        return !(SharedPrefUtils.getServerDeviceId(context).isEmpty());
    }

    /**
     * UPDATE DEVICE
     */
    private boolean updateOngoing = false;

    /**
     * Pushes a task on the update queue, if necessary.
     * @param context
     */
    public synchronized void updateDevice(Context context) {
        // Device updates are serialised. At most one UpdateTask sits in mQueue or is in flight
        // while updateOngoing is true, and later calls wait in deviceUpdateQueue. Processing
        // starts here only when the new task is the sole entry and nothing is ongoing. For
        // example, with one update ongoing, two more calls leave two entries waiting.
        deviceUpdateQueue.offer(new UpdateTask(context));
        if (deviceUpdateQueue.size() == 1 && updateOngoing == false)
            processDUpdateQueue();
    }

    /**
     * Polls the next update task from the queue.
     */
    public synchronized void processDUpdateQueue() {
        if (deviceUpdateQueue.size() > 0) {
            updateOngoing = true;
            // The head moves into the shared request queue. It is then subject to the same
            // registration gate as every other request.
            mQueue.offer(deviceUpdateQueue.poll());
            processPendingRequests();
        }
    }

    /**
     * Allows marking the ongoing state, when needed.
     * @param ongoing
     */
    public synchronized void setUpdateOngoing (boolean ongoing) {
        // Clearing the flag alone does not start the next queued update. Entries already in
        // deviceUpdateQueue wait until processDUpdateQueue is called, because updateDevice only
        // starts processing when the queue held nothing before.
        updateOngoing = ongoing;
    }

    /**
     * The task to be executed that handles device updates
     */
    private class UpdateTask extends TaskObject {
        protected UpdateTask(Context context) {
            super(context);
        }

        @Override
        public void doTask() {
            Context context = contextHolder.get();
            // With no context or no changed fields there is nothing to send. The task marks itself
            // done and hands over to the next queued update; otherwise the chain would stall with
            // updateOngoing still true.
            if(context==null || FingerPrintManager.getChangedFields(context).isEmpty()){
                updateOngoing = false;
                processDUpdateQueue();
                return;
            }
            // The changed fields are read a second time. This result is what gets sent and is
            // checked again below.
            Map<String,String> updatedValues = FingerPrintManager.getChangedFields(context);

            // The handler is built before the emptiness check and is simply discarded if nothing
            // is sent.
            AsyncHttpResponseHandler responseHandler = new UnauthorizedHandler(context, new DeviceUpdateHandler(context, updatedValues));

            if (updatedValues.isEmpty()) {
                // signal it's done
                updateOngoing = false;
                // process next update, if any
                processDUpdateQueue();
                return;
            }
            // updateOngoing stays true after this call. It must be cleared, through
            // setUpdateOngoing or processDUpdateQueue, before another queued update can start.
            XtremeRestClient.hitDeviceUpdate(context, responseHandler, updatedValues);
        }
    }
}
