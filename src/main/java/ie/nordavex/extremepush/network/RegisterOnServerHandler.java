package ie.nordavex.extremepush.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.beacons.ProcessBeaconUUIDs;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.util.ExponentialDelay;
import ie.nordavex.extremepush.util.FingerPrintManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.ReconnectDelay;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

/**
 * Handles the registration reply: stores the server device id and device key, marks the device
 * registered so the queued tasks go out, sends the first device update and asks for the device
 * config (dropped at start-up while the device had no id). A failed registration
 * (or a reply without an id) is retried with an exponential delay, up to the configured count;
 * a 401 is not retried.
 */
final class RegisterOnServerHandler implements XPResponseHandler {

    private static final String TAG = "RegisterOnServerHandler";

    private final WeakReference<Context> contextHolder;
    private final ReconnectDelay mReconnectDelay;
    private final Handler mHandler;
    private final Runnable mRunnable;
    private final Long mTimeout;
    private final int mNumberOfRetries;
    private int mCurrentIteration;

    public RegisterOnServerHandler(Context context) {
        this.contextHolder = new WeakReference<>(context);
        this.mReconnectDelay = new ExponentialDelay();
        // Replies arrive on OkHttp threads, so retries are posted to the main thread.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.mTimeout = ConnectionConfig.SERVER_CONNECTION_TIMEOUT;
        this.mNumberOfRetries = ConnectionConfig.SERVER_CONNECTION_RETRIES;
        this.mCurrentIteration = 0;
        this.mRunnable = new Runnable() {
            public void run() {
                Context myContext = contextHolder.get();
                if (myContext == null)
                    return;
                XtremeRestClient.registerOnServer(myContext, new UnauthorizedHandler(myContext, RegisterOnServerHandler.this));
            }
        };
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        Context context = contextHolder.get();
        if (context == null)
            return;

        String serverDeviceId = ResponseParser.parseRegId(responseString);
        if (serverDeviceId == null || serverDeviceId.isEmpty()) {
            LogEventsUtils.sendLogTextMessage(TAG, "No device id in registration reply: " + responseString);
            retry();
            return;
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Device registered: " + serverDeviceId);
        SharedPrefUtils.setServerDeviceId(context, serverDeviceId);
        SharedPrefUtils.setDeviceKey(context, ResponseParser.parseDeviceKey(responseString));
        String countryUuid = ResponseParser.parseCountryUuid(responseString);
        if (countryUuid != null) {
            SharedPrefUtils.setCountryUUID(countryUuid, context);
        }
        ProcessBeaconUUIDs.getBeaconsFromResponse(responseString, context);
        // The registration request sent these fields, so later updates only send what changes.
        FingerPrintManager.saveDefaultValues(context);

        ConnectionManager.getInstance().setRegistered(true);
        ConnectionManager.getInstance().updateDevice(context);
        ConnectionManager.getInstance().retrieveDeviceConfig(context, null);
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable error) {
        LogEventsUtils.sendLogTextMessage(TAG, "Registration failed: " + statusCode + " " + responseString
                + (error != null ? ";\n" + error.getMessage() : ""));
        if (statusCode != 401) {
            retry();
        }
    }

    private void retry() {
        if (mCurrentIteration >= mNumberOfRetries)
            return;
        long delay = mReconnectDelay.getDelay(mTimeout, mCurrentIteration);
        LogEventsUtils.sendLogTextMessage(TAG, "Delayed registration on : " + (delay / 1000L) + " seconds.");
        mHandler.postDelayed(mRunnable, delay);
        mCurrentIteration++;
    }
}
