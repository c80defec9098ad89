package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;

/**
 * The default values below are only used when the response from our server does not contain a value
 */
public class InAppPollStateManager implements ApplicationStateObserver.ApplicationStateListener{

    private boolean isRunning = false;
    /**
     * Starts as true so the first poll in initialise runs before any lifecycle callback arrives.
     */
    private boolean inForeground = true;
    /**
     * Prevents overlapping requests. It stays true until setRequestOngoing(false), and until then
     * every poll is skipped.
     */
    private boolean ongoingRequest = false;
    public final static int DEFAULT_RETRY = 5;

    private Handler mHandler;

    private static InAppPollStateManager INSTANCE = null;

    public static InAppPollStateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InAppPollStateManager();
        }
        return INSTANCE;
    }

    public void initialise(){
        mHandler = new Handler(Looper.getMainLooper());
        // Start our first poll to backend for pending messages & period
        inappPoll.run();
        isRunning = true;

        // Subscribe to lifecycle events
        ApplicationStateObserver.getInstance().addListener(this);
    }

    /**
     * Polls the server using the current activity; runs on the main looper.
     * The next run is queued through queueNextPoll, which falls back to DEFAULT_RETRY seconds
     * when no positive delay is given.
     */
    Runnable inappPoll = new Runnable() {
        @Override
        public void run() {
            // Exceptions are swallowed. This runnable never reschedules itself; later runs come
            // only from queueNextPoll.
            try {
                Context c = PushConnector.mPushConnector.mActivityHolder.get();
                poll(c);
            } catch (Exception e) {
            }
        }
    };

    /**
     * A zero or negative delay becomes DEFAULT_RETRY. For example, -3 becomes 5 s, which is posted
     * as 5000 ms. The handler is created here if initialise has not run yet.
     */
    public void queueNextPoll(int delaySeconds) {
        if(delaySeconds <= 0)
            delaySeconds = DEFAULT_RETRY;

        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.postDelayed(inappPoll, delaySeconds * 1000);
    }

    /**
     * Actually do the polling to server
     * @param context - should be current activity
     */
    public void poll(Context context) {
        // Only poll with a context, in the foreground, and with no request already ongoing
        if(context != null && inForeground && !ongoingRequest) {
            setRequestOngoing(true);
            ConnectionManager.getInstance().startInappPoll(context);
        }
    }

    public void setRequestOngoing(boolean ongoing){
        this.ongoingRequest = ongoing;
    }

    public void startInappPoll(){
        if(!isRunning){
            initialise();
        }
    }

    public void stopInappPoll(){
        // Removes only the queued run. A request already in flight is not cancelled.
        if (mHandler != null) {
            mHandler.removeCallbacks(inappPoll);
        }
        isRunning = false;
    }

    @Override
    public void onApplicationStart(Activity activity) {
        // Not required for polling to work
    }

    @Override
    public void onApplicationStop(Activity activity) {
        // Not required for polling to work
    }

    @Override
    public void onApplicationForeground(Activity activity) {
        // Polls at once with the activity that came to the foreground. Going to the background
        // does not cancel a queued run; the run still fires, but poll skips it.
        inForeground = true;
        if(isRunning){
            poll(activity);
        }
    }

    @Override
    public void onApplicationBackground(Activity activity) {
        inForeground = false;
    }

}
