/*
 * Sends device-field updates and handles the reply, retrying with a growing delay. init builds a
 * Runnable that re-sends the same value map through XtremeRestClient, wrapped in an
 * UnauthorizedHandler so that the retry's reply comes back to this handler. A non-null success
 * body saves the changed fields, extracts beacon UUIDs, clears ConnectionManager's
 * update-in-progress flag and has it process its queue of pending updates. A failure clears that
 * flag and processes the queue first. It then reschedules unless the status is 401, the body
 * parses as success, or the retry limit is reached.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.os.Handler;

import ie.nordavex.extremepush.beacons.ProcessBeaconUUIDs;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.util.ExponentialDelay;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.ReconnectDelay;

import java.lang.ref.WeakReference;
import java.util.Map;

final class DeviceUpdateHandler implements XPResponseHandler {

    private static final String TAG = "DeviceUpdateHandler";
    /**
     * Weak so that a pending retry doesn't keep the Context alive; each entry point returns early
     * once the Context is gone.
     */
    private WeakReference<Context> contextHolder;
    private ReconnectDelay mReconnectDelay;
    private Map<String, String> values;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * mCurrentIteration counts the failure retries scheduled so far, starting at 0. It serves as
     * both the delay step and the value checked against mNumberOfRetries.
     */
    private int mCurrentIteration, mNumberOfRetries;
    private Long mTimeout;


    public DeviceUpdateHandler(Context context, final Map<String, String> values) {
        init(context, values, ConnectionConfig.SERVER_CONNECTION_TIMEOUT, ConnectionConfig.SERVER_CONNECTION_RETRIES);
    }

    private void init(Context context, final Map<String, String> updatedValues, final Long timeOut, final int numberOfRetries) {
        this.contextHolder = new WeakReference<>(context);
        this.mCurrentIteration = 0;
        // Handler() binds to the constructing thread's Looper, so the delayed retry runs on that
        // thread.
        this.mHandler = new Handler();
        this.mTimeout = timeOut;
        this.mNumberOfRetries = numberOfRetries;
        this.mReconnectDelay = new ExponentialDelay();
        this.values = updatedValues;
        this.mRunnable = new Runnable() {
            public void run() {
                Context myContext = contextHolder.get();

                if (myContext == null)
                    return;

                // Only the map captured at construction is re-sent, and it is the same map that
                // onSuccess saves as changed fields.
                XtremeRestClient.hitDeviceUpdate(myContext,
                        new UnauthorizedHandler(myContext, DeviceUpdateHandler.this),
                        updatedValues);
            }
        };
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        Context context = contextHolder.get();

        if (context == null)
            return;
        // A null success body schedules a retry without advancing mCurrentIteration and without
        // clearing the ongoing flag.
        if (responseString == null) {
            repeatRequest();
            return;
        }

        LogEventsUtils.sendLogTextMessage(TAG, "Catch on device update response:" + responseString);

        FingerPrintManager.saveChangedFields(context, values);
        ProcessBeaconUUIDs.getBeaconsFromResponse(responseString, context);
        ConnectionManager.getInstance().setUpdateOngoing(false);
        ConnectionManager.getInstance().processDUpdateQueue();
    }

    private void repeatRequest() {
        // The delay for the current iteration is computed twice: once divided into seconds for the
        // log, and once in milliseconds for postDelayed.
        LogEventsUtils.sendLogTextMessage(TAG, "Delayed registration on : " + (mReconnectDelay.getDelay(mTimeout, mCurrentIteration) / 1000L) + " seconds.");
        mHandler.postDelayed(mRunnable, mReconnectDelay.getDelay(mTimeout, mCurrentIteration));
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable error) {
        // The queue is released even when the Context is gone, because this runs before the early
        // return below.
        ConnectionManager.getInstance().setUpdateOngoing(false);
        ConnectionManager.getInstance().processDUpdateQueue();
        Context context = contextHolder.get();

        if (context == null)
            return;

        if (error != null)
            LogEventsUtils.sendLogTextMessage(TAG, "Error on device update: " + responseString + ";\n" + error.getMessage());

        boolean success = ResponseParser.parseSuccess(responseString);
        // Example: with mNumberOfRetries at 3, failures at iterations 0, 1 and 2 schedule retries,
        // and a fourth failure stops. The increment comes after repeatRequest, so the first retry
        // uses iteration 0's delay. A 401 never retries here.
        if (!success && statusCode != 401 && mCurrentIteration < mNumberOfRetries) {
            repeatRequest();
            mCurrentIteration++;
        }
    }
}
