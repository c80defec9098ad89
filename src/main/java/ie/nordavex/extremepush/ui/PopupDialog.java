package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.api.model.events.InAppActionDeliveredEvent;
import ie.nordavex.extremepush.api.model.events.WebViewActionButtonClickEvent;
import ie.nordavex.extremepush.api.model.events.WebViewRedeemEvent;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app message: a dialog over the current activity whose WebView shows the message's
 * in-app URL (Message.inapp). PopupDialogStateManager creates, pauses, dismisses and restores it.
 *
 * The page talks back through the JavaScript interface "Android":
 * <ul>
 * <li>{@code Android.buttonClick('{"button":..,"url":..,"deeplink":..,"inapp":..,"open":1,"payload":{..}}')}
 * (an optional "id" overrides the message id; "open" 0 is a dismiss): posts one
 * WebViewActionButtonClickEvent and closes the popup;</li>
 * <li>{@code Android.redeem(actionId)}: posts a WebViewRedeemEvent; the answer comes back
 * through redemptionResult as {@code window.postMessage({"type":"redeem","payload":{"success":..,"code":..}}, '*')};</li>
 * <li>{@code Android.close()}: closes the popup.</li>
 * </ul>
 * A close by the user posts CloseInAppEvent, which lets the next queued in-app show. The first
 * time a message is shown, InAppActionDeliveredEvent is posted.
 */
public class PopupDialog extends Dialog {

    private static final String TAG = PopupDialog.class.getSimpleName();

    /**
     * The message of the popup last shown or paused; read after pause() to restore it.
     */
    public static Message pm;

    /** The popup currently shown, for redemptionResult and dontShowInApp. */
    private static PopupDialog sCurrent;
    /** The message whose delivery was last reported, so a re-show does not report it again. */
    private static Message sDelivered;

    private final Activity mActivity;
    private final Message mMessage;
    private final WebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Set when the user closed the popup: it is then not restored after a pause. */
    private boolean mClosed;

    private PopupDialog(Activity activity, Message message) {
        super(activity);
        mActivity = activity;
        mMessage = message;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(activity);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Keep navigation inside the webview so it doesn't open up in the browser app
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new PopupJSInterface(), "Android");
        setContentView(mWebView);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Back key: a close by the user.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
    }

    /**
     * Shows the in-app message pm over activity and returns the popup, or null when there is
     * nothing to show. refreshing is true when the popup is restored after its activity paused
     * and resumed; the delivery was then reported already.
     */
    public static PopupDialog showInApp(Activity activity, Message pm, boolean refreshing) {
        if (activity == null || pm == null || pm.inapp == null) {
            return null;
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Showing in-app message " + pm.id + " : " + pm.inapp);
        PopupDialog.pm = pm;
        PopupDialog dialog = new PopupDialog(activity, pm);
        sCurrent = dialog;
        dialog.mWebView.loadUrl(pm.inapp);
        dialog.show();
        // Reported once per message: not on a restore, nor on the re-show after a rotation
        // (same message object). Posted after the running lifecycle callback, because
        // PushConnector subscribes only at the end of onResume.
        if (!refreshing && sDelivered != pm) {
            sDelivered = pm;
            final Message delivered = pm;
            dialog.mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(new InAppActionDeliveredEvent(delivered));
                }
            });
        }
        return dialog;
    }

    /**
     * Drops the popup of activity (the stopped activity, or the one just resumed): it is no
     * longer shown nor restored. Nothing happens when no popup belongs to activity.
     */
    public static void dontShowInApp(Activity activity) {
        if (sCurrent == null || activity == null || sCurrent.mActivity != activity) {
            return;
        }
        if (sCurrent.isShowing()) {
            sCurrent.dismiss();
        }
        if (pm == sCurrent.mMessage) {
            pm = null;
        }
        sCurrent = null;
    }

    /**
     * Hands the result of a redeem (WebViewRedeemEvent) to the page of the popup shown.
     */
    public static void redemptionResult(boolean success, int statusCode) {
        if (sCurrent == null || !sCurrent.isShowing()) {
            LogEventsUtils.sendLogTextMessage(TAG, "No in-app message to pass the redemption result to");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("success", success);
            payload.put("code", statusCode);
            JSONObject message = new JSONObject();
            message.put("type", "redeem");
            message.put("payload", payload);
            sCurrent.mWebView.evaluateJavascript("window.postMessage(" + message + ", '*');", null);
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
    }

    /**
     * Called when the activity pauses (and after a dismiss on rotation). Makes this popup's
     * message PopupDialog.pm and returns true when the popup should be shown again on resume,
     * that is unless the user closed it.
     */
    public boolean pause() {
        pm = mMessage;
        return !mClosed;
    }

    /** A close by the user: the popup goes and the next queued in-app may show. */
    private void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        if (isShowing()) {
            dismiss();
        }
        if (sCurrent == this) {
            sCurrent = null;
        }
        BusProvider.getBus().post(new CloseInAppEvent());
    }

    private void buttonClick(String json) {
        try {
            JSONObject click = new JSONObject(json);
            String button = optString(click, "button");
            boolean requestPermission = false;
            if (mMessage.actions != null) {
                for (MessageAction action : mMessage.actions) {
                    if (button != null && button.equals(action.id)) {
                        requestPermission = "request_push_permission".equals(action.action);
                        break;
                    }
                }
            }
            String id = click.has("id") ? optString(click, "id") : mMessage.id;
            // Constructed once: the constructor itself reports the open.
            BusProvider.getBus().post(new WebViewActionButtonClickEvent(id, optString(click, "url"),
                    optString(click, "deeplink"), optString(click, "inapp"), button,
                    click.optInt("open", Message.OPEN), false, optString(click, "payload"), requestPermission));
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
        }
        close();
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * JavaScript interface of the in-app page. Its methods run on the WebView's bridge thread,
     * so the work is posted to the main thread.
     */
    private class PopupJSInterface {

        @JavascriptInterface
        public void buttonClick(final String json) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PopupDialog.this.buttonClick(json);
                }
            });
        }

        @JavascriptInterface
        public void redeem(final String actionId) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(new WebViewRedeemEvent(actionId));
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PopupDialog.this.close();
                }
            });
        }
    }
}
