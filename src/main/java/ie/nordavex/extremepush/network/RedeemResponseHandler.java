/*
 * Reports the result of a redemption request to the user. Both callbacks go through showResult,
 * which posts the success flag and status code to a popup on the main thread, or skips it if the
 * context is gone.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.os.Handler;

import ie.nordavex.extremepush.ui.PopupDialog;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;

class RedeemResponseHandler implements XPResponseHandler{

    private static final String TAG = "RedeemResponseHandler";
    private WeakReference<Context> contextHolder;

    public RedeemResponseHandler(Context context){
        contextHolder = new WeakReference<>(context);
    }

    private void showResult(final boolean success, final int codeResponse){
        final Context context = contextHolder.get();
        if (context == null) return;
        // The popup runs on the context's main looper rather than on the thread that delivered the
        // callback.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                PopupDialog.redemptionResult(success, codeResponse);
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable tr) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to redeem campaign: " + responseString);
        showResult(false, statusCode);
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        // The response body is ignored on success; only the status code reaches the popup.
        showResult(true, statusCode);
    }
}
