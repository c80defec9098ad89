package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Receives the inbox badge count when it changes, and passes the provided activity holder back.
 */
public interface InboxBadgeUpdateListener {

    void inboxBadgeUpdated(int badge, WeakReference<Context> holder);
}
