package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Listener for deeplink callbacks: receives the deeplink of an opened message instead of the SDK opening it.
 */
public interface DeeplinkListener {

    void deeplinkReceived(String url, WeakReference<Context> holder);
}
