/*
 * An OkHttp callback that turns raw HTTP outcomes into calls on a wrapped XPResponseHandler.
 * onResponse reads the "code" field of the body: 200 goes to onSuccess, and anything else goes to
 * the integer-status onFailure. Transport errors arrive there as -1, or as -2 while BAD_HANDSHAKE
 * is set. That onFailure resets registration on code 901, and it forwards only -1, GCMErrorCode
 * and 401, or any code when the wrapped handler is an InappPollResponseMessageHandler. Subclasses
 * replace that forwarding rule.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import androidx.annotation.NonNull;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnauthorizedHandler implements Callback {

  /**
   * The context is held weakly. If it has been cleared, the server device id reset on 901 is
   * skipped.
   */
  protected final WeakReference<Context> contextHolder;
  protected final XPResponseHandler handler;
  /**
   * Set by UserAgentInterceptor when a TLS handshake fails, and cleared by it when a request fails
   * in any other way. While set, transport failures are reported as -2 instead of -1.
   */
  public static boolean BAD_HANDSHAKE = false;
  public static String TAG = UnauthorizedHandler.class.getSimpleName();

  public static final int DEVICE_UNREGISTERED = 901;

  public UnauthorizedHandler(Context context, XPResponseHandler handler) {
    contextHolder = new WeakReference<>(context);
    this.handler = handler;
  }

  public void onFailure(int statusCode, String responseString, Throwable throwable) {
    if (statusCode == 401) {
      LogEventsUtils.sendLogTextMessage(TAG, responseString.toString());
    }

    int code = statusCode;
    if (code == DEVICE_UNREGISTERED) {
      ConnectionManager.getInstance().setRegistered(false);
      Context context = contextHolder.get();
      if (context != null) {
        SharedPrefUtils.setServerDeviceId(context, "");
      }
    }

    // Codes outside this set are dropped silently. For example, -2 from a failed handshake, or a
    // 500, reaches the handler only when it is an InappPollResponseMessageHandler.
    if (code == -1 || code == ResponseParser.GCMErrorCode || code == 401 || handler instanceof InappPollResponseMessageHandler) {
      handler.onFailure(statusCode, responseString, throwable);
    }
  }

  public void onSuccess(int statusCode, String responseString) {
    handler.onSuccess(statusCode, responseString);
  }

  public boolean getUseSynchronousMode() {
    return false;
  }

  /**
   * An UnknownHostException gets a fixed placeholder body. Other IO errors pass a null body.
   */
  @Override
  public void onFailure(@NonNull Call call, @NonNull IOException e) {
    String responseString = null;
    if (e instanceof UnknownHostException) {
      responseString = "{error:unknown host exception}";
    }
    if (!BAD_HANDSHAKE) {
      onFailure(-1, responseString, e);
    } else {
      onFailure(-2, responseString, e);
    }
  }

  @Override
  public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
    try {
      String responseString = response.body().string();
      JSONObject jo = new JSONObject(responseString);

      // A non-JSON body or a missing code is reported as a failure with -1. A non-numeric code is
      // only logged, and the handler is never called.
      int code = Integer.parseInt(jo.getString("code"));

      if (code == 200) {
        onSuccess(code, responseString);
      } else {
        onFailure(code, responseString, null);
      }
    } catch (Exception e) {
      LogEventsUtils.sendLogTextMessage("Response failed", "request failed :" + call.request().toString() + "\t" + e.toString());
      // Only JSON errors are reported as failures. An IOException while reading the body is only
      // logged.
      if (e instanceof JSONException) {
        onFailure(-1, null, e);
      }
    }
  }
}
