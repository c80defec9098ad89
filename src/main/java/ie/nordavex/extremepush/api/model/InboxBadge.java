package ie.nordavex.extremepush.api.model;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Posted on the bus when the stored inbox badge changed, so the badge views of the activity are refreshed.
 */
public class InboxBadge {
    public WeakReference<Activity> mActivityHolder;

    public InboxBadge(WeakReference<Activity> activityHolder) {
        this.mActivityHolder = activityHolder;
    }
}
