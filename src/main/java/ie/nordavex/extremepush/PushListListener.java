package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Receives the device's push message list requested with getPushlist.
 */
public interface PushListListener {

    void pushListReceived(ArrayList<Message> list, WeakReference<Context> holder);
}
