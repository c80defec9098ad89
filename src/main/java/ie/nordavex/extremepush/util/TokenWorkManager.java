package ie.nordavex.extremepush.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;

/**
 * Periodic worker (scheduled by ConnectionManager.init every 28 days) that fetches the current FCM
 * token and, when it differs from the stored one, stores it and sends a device update.
 */
public class TokenWorkManager extends Worker {

    private static final String TAG = TokenWorkManager.class.getSimpleName();

    public TokenWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // As in ConnectionManager.registerFCM, FCM is used only while GCM is enabled.
        if (!SharedPrefUtils.getGCMEnabled(context)) {
            return Result.success();
        }
        try {
            FirebaseApp.initializeApp(context);
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            if (!TextUtils.isEmpty(token) && !token.equals(SharedPrefUtils.getRegistrationId(context))) {
                LogEventsUtils.sendLogTextMessage(TAG, "FCM token changed");
                if (PushConnector.mPushConnector != null) {
                    PushConnector.mPushConnector.credentialUpdated("deviceToken", token);
                }
                SharedPrefUtils.setRegistrationId(token, context);
                ConnectionManager.getInstance().updateDevice(context);
            }
            return Result.success();
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "FCM token refresh failed", e);
            return Result.retry();
        }
    }
}
