/*
 * Reports that a push was received and retries after a delay on gateway errors, completing the
 * wakeful intent of the incoming push once the exchange ends. The same instance is the callback
 * for every attempt, so its iteration counter carries across retries. init builds a Runnable that
 * re-sends the request through a Handler. onFailure schedules that Runnable for 502 to 504 while
 * retries remain, and otherwise, like onSuccess, completes the wakeful intent.
 */
package ie.nordavex.extremepush.api.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.loopj.android.http.TextHttpResponseHandler;

import ie.nordavex.extremepush.api.XtremeRestClient;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.receivers.GCMReceiver;
import ie.nordavex.extremepush.util.ExponentialDelay;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.ReconnectDelay;

import java.lang.ref.WeakReference;

import org.apache.http.Header;

public class PushReceivedHandler extends TextHttpResponseHandler {
    private static final String TAG = "PushReceivedHandler";
    private WeakReference<Context> contextHolder;
    private Long mTimeout;
    private int mNumberOfRetries;
    /**
     * The same Runnable is reused for every retry, and it reads the Context at run time, so a
     * collected Context ends the retrying.
     */
    private Runnable mRunnable;
    /**
     * Counts the retries scheduled so far; it starts at 0 and also selects the delay.
     */
    private int mCurrentIteration;
    private Handler mHandler;
    private ReconnectDelay mReconnectDelay;
    private Intent mIntent;

    public PushReceivedHandler(Context context, Intent intent, final String actionId) {
        // The timeout and the retry count come from ConnectionConfig defaults.
        init(context, intent, actionId, ConnectionConfig.SERVER_CONNECTION_TIMEOUT, ConnectionConfig.SERVER_CONNECTION_RETRIES);
    }

    private void init(Context context, Intent intent, final String actionId, Long timeout, int retries) {
        this.contextHolder = new WeakReference<>(context);
        this.mCurrentIteration = 0;
        // new Handler() binds to the Looper of the thread running the constructor, so that thread
        // needs a Looper.
        this.mHandler = new Handler();
        this.mTimeout = timeout;
        this.mNumberOfRetries = retries;
        this.mReconnectDelay = new ExponentialDelay();
        this.mIntent = intent;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                Context context = contextHolder.get();
                if (context == null)
                    return;

                // Passes this same instance, so each retry's outcome comes back to onFailure or
                // onSuccess here.
                XtremeRestClient.pushReceived(context, actionId, PushReceivedHandler.this);
            }
        };
    }

    private void repeatRequest() {

        // The delay is in milliseconds, since it is passed to postDelayed; the log divides it by
        // 1000 with integer division, so 2500 ms logs as 2 seconds.
        LogEventsUtils.sendLogTextMessage(TAG, "Delayed pushReceived on : " + mReconnectDelay.getDelay(mTimeout, mCurrentIteration)/1000 + " seconds.");
        mHandler.postDelayed(mRunnable, mReconnectDelay.getDelay(mTimeout, mCurrentIteration));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Context context = contextHolder.get();
        if (context == null)
            return;

        LogEventsUtils.sendLogTextMessage(TAG, "Push received request failed.:" + responseString + ";\n" + throwable.getMessage());
        switch (statusCode) {
            case 502:
            case 503:
            case 504:
                // Only 502, 503 and 504 are retried, at most mNumberOfRetries times; other codes
                // fall through to the empty default. The wakeful intent stays held while a retry is
                // pending.
                if (this.mCurrentIteration < mNumberOfRetries) {
                    // Scheduled before the increment, so the first retry uses iteration 0; with 3
                    // retries, iterations 0, 1 and 2 are scheduled and the fourth failure
                    // completes the intent.
                    repeatRequest();
                    mCurrentIteration++;
                    return;
                }
            default:
        }

        // Reached for codes that are not retried and once the retries are used up.
        GCMReceiver.completeWakefulIntent(mIntent);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Context context = contextHolder.get();
        if (context == null)
            return;

        LogEventsUtils.sendLogTextMessage(TAG, "Caught response: " + responseString);

        // Any success completes the wakeful intent, whatever the body says.
        GCMReceiver.completeWakefulIntent(mIntent);
    }
}
