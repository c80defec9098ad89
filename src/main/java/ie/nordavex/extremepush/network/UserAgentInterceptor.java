/*
 * Puts the configured User-Agent on each outgoing OkHttp request and, when a call fails, records
 * whether it was a TLS error in UnauthorizedHandler.BAD_HANDSHAKE, which makes that handler report
 * transport failures as -2.
 */
package ie.nordavex.extremepush.network;

import androidx.annotation.NonNull;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.IOException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header on every request, replacing any existing value.
 */
public class UserAgentInterceptor implements Interceptor {

  private final String mUserAgent;
  private static final String TAG = UserAgentInterceptor.class.getSimpleName();

  public UserAgentInterceptor(String userAgent) {
    mUserAgent = userAgent;
  }

  @NonNull
  @Override
  public Response intercept(@NonNull Chain chain) throws IOException {
    try {
      Request request = chain.request().newBuilder()
              .header("User-Agent", mUserAgent)
              .build();
      return chain.proceed(request);
    }catch (Exception e){
      // Every failure overwrites the flag, so it reflects only the latest failed request; a
      // successful call leaves it unchanged.
      if (e instanceof SSLException) {
        UnauthorizedHandler.BAD_HANDSHAKE = true;
      } else {
        UnauthorizedHandler.BAD_HANDSHAKE = false;
      }
      if(e instanceof IOException){
        LogEventsUtils.sendLogTextMessage(TAG, e.toString());
        throw (IOException) e;
      }else{
        // Other exceptions are wrapped so the failure surfaces as an IOException through the
        // callback's onFailure.
        throw new IOException(e);
      }
    }
  }
}
