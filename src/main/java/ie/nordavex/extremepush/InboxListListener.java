package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ie.nordavex.extremepush.api.model.InboxMessageListItem;

/**
 * Receives the inbox message list requested with inboxListWithOffset, or its failure.
 */
public interface InboxListListener {

    void inboxListReceived(ArrayList<InboxMessageListItem> list, WeakReference<Context> holder);

    void inboxListFailed();
}
