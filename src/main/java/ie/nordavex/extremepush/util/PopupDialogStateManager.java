/*
 * Queues in-app messages and shows at most one popup at a time over the current activity, holding
 * activities only through weak references. postInApp enqueues, checkQueue runs one task while no
 * popup is visible, and the close-event handler clears visibility and polls the next task. onPause
 * records the activity class and whether the open dialog wants to be restored. setCurrentActivity,
 * called when an activity becomes current, re-shows that message only if the same activity class
 * returns, and otherwise suppresses it. mRefresh is static and shared by all instances.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.ui.PopupDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class PopupDialogStateManager {

    public static boolean usingOnRotate = false;

    private ArrayList<Pair<WeakReference<Activity>, PopupDialog>> mActivityMap = new ArrayList<>();

    private LinkedList<TaskObject> mQueue = new LinkedList<>();

    private WeakReference<Activity> mActivityHolder;

    private boolean mPopupVisible;
    public static boolean mRefresh;
    private Message mMessage;

    private PopupDialog mPopupDialog;
    private String mActivityName;

    /**
     * Post in app.
     *
     * @param pm the pm
     */
    public void postInApp(Message pm) {
        // A message with a "request_push_permission" action is dropped before queuing when no
        // activity is current, the API level is below 33, or the permission is already granted.
        // Only the first such action is checked.
        if (shouldSuppressPushPrimer(pm)) return;
        mQueue.offer(new InAppTask(pm));
        // If a popup is visible the task stays queued until a close event or the next
        // setCurrentActivity polls it.
        checkQueue();
    }

    private boolean shouldSuppressPushPrimer(Message pm) {
        if (pm.actions == null) return false;

        for (MessageAction action : pm.actions) {
            if ("request_push_permission".equals(action.action)) {
                Activity activity = mActivityHolder != null ? mActivityHolder.get() : null;
                if (activity == null) return true;

                if (Build.VERSION.SDK_INT < 33) return true;

                return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Clear queue.
     */
    public void clearQueue() {
        mRefresh = false;
        // A new queue drops every pending message without showing it.
        mQueue = new LinkedList<>();
    }

    private void showInApp(Activity activity, Message pm) {
        refreshInApp(activity, pm, false);
    }

    private void refreshInApp(Activity activity, Message pm, boolean refreshing) {
        // This local weak reference hides the field, so the current-activity field is not changed
        // here.
        WeakReference<Activity> mActivityHolder = new WeakReference<Activity>(activity);
        // The map is replaced, so only the dialog just shown is tracked and earlier pairs are
        // forgotten.
        mActivityMap = new ArrayList<Pair<WeakReference<Activity>, PopupDialog>>();
        PopupDialog dialog = PopupDialog.showInApp(mActivityHolder.get(), pm, refreshing);
        mActivityMap.add(new Pair<WeakReference<Activity>, PopupDialog>(new WeakReference<Activity>(activity), dialog));
    }

    public void onRotation() {
        if (mActivityHolder.get() != null) {

            // The dismiss and re-show are posted to the main looper so the dialog work runs on the
            // UI thread.
            Handler mainHandler = new Handler(mActivityHolder.get().getApplicationContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PopupDialog dialog = findDialog(mActivityHolder.get());
                    if (dialog != null) {
                        dialog.dismiss();
                        // pause() reports whether the dialog wants restoring, and the message is
                        // then taken from PopupDialog's static pm field.
                        mRefresh = dialog.pause();
                        if (mRefresh) {
                            mMessage = PopupDialog.pm;
                            if (mMessage != null) {
                                refreshInApp(mActivityHolder.get(), mMessage, false);
                            }
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * On stop.
     *
     * @param activity the activity
     */
    public void onStop(Activity activity) {
        // The activity's pair is removed first. The dialog saved by onPause is then dismissed and
        // marked not to show for this activity.
        findAndRemoveDialog(activity);
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
            PopupDialog.dontShowInApp(activity);
        }
    }

    /**
     * On pause.
     *
     * @param activity the activity
     */
    public void onPause(Activity activity) {
        mActivityName = activity.getClass().getName();
        mPopupVisible = false;
        // Clearing the reference makes any task polled while paused find no activity and be
        // dropped.
        if (mActivityHolder != null) mActivityHolder.clear();
        mPopupDialog = findDialog(activity);

        if (mPopupDialog != null) {
            mRefresh = mPopupDialog.pause();
            if (mRefresh) {
                mMessage = PopupDialog.pm;
            }
        }
    }

    private PopupDialog findAndRemoveDialog(Activity activity) {
        Pair<WeakReference<Activity>, PopupDialog> pair = null;
        for (Pair<WeakReference<Activity>, PopupDialog> p : mActivityMap) {
            Activity a = p.first.get();
            // A null activity skips every entry, so no pair is found and null is returned. Entries
            // whose activity has been collected hold null and never match.
            if (activity == null) {
                continue;
            }
            LogEventsUtils.sendLogTextMessage(getClass().getSimpleName(), activity.getClass().getName());
            if (activity.equals(a)) {
                pair = p;
                break;
            }
        }

        if (pair == null) return null;

        mActivityMap.remove(pair);
        return pair.second;
    }

    /**
     * The activity must be non-null because equals is called on it. A null return means no tracked
     * dialog belongs to it.
     */
    private PopupDialog findDialog(Activity activity) {
        Pair<WeakReference<Activity>, PopupDialog> pair = null;
        for (Pair<WeakReference<Activity>, PopupDialog> p : mActivityMap) {
            Activity a = p.first.get();
            if (activity.equals(a)) {
                pair = p;
                break;
            }
        }

        if (pair == null) return null;

        return pair.second;
    }

    /**
     * Handle close in app.
     *
     * @param event the event
     */
    @Subscribe
    public void handleCloseInApp(CloseInAppEvent event) {
        // Closing frees the single display slot so the next queued message can show.
        mPopupVisible = false;
        checkQueue();
    }

    private void checkQueue() {

        // One task at most is run per call, and later tasks wait for the next close event or
        // activity change.
        if (!mPopupVisible) {
            TaskObject poll = mQueue.poll();
            if (poll == null) {
                return;
            }
            poll.doTask();
        }
    }

    /**
     * Sets current activity.
     *
     * @param activity the activity
     */
    public void setCurrentActivity(Activity activity) {
        mActivityHolder = new WeakReference<Activity>(activity);
        boolean inMultiWindow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inMultiWindow = activity.isInMultiWindowMode();

            // When rotation handling is on and the multi-window state has changed, the queue is
            // cleared and the method returns early. That skips the message reset and the queue
            // poll below.
            if (usingOnRotate && PushConnector.wasInMultiWindow != inMultiWindow) {
                clearQueue();
                PushConnector.wasInMultiWindow = inMultiWindow;
                return;
            }
        }

        // Matching is by class name, so a new instance of the paused activity class counts as a
        // return. On the first call the stored name is null, which never matches.
        if (TextUtils.equals(mActivityName, activity.getClass().getName())) {
            if (mRefresh) {
                mRefresh = false;

                // A dialog still tracked for this activity only marks the slot busy. Otherwise the
                // saved message is re-shown with refreshing true, unless rotation handling is on,
                // in which case it is suppressed.
                if (findDialog(activity) == null) {
                    if (mMessage != null && !mPopupVisible) {
                        mPopupVisible = true;
                        if (!usingOnRotate) {
                            refreshInApp(activity, mMessage, true);
                        } else {
                            PopupDialog.dontShowInApp(mActivityHolder.get());
                            mRefresh = false;
                            mPopupVisible = false;
                        }
                    }
                } else {
                    mPopupVisible = true;
                }
            }
        } else {
            // Reaching a different activity class abandons the saved popup state.
            PopupDialog.dontShowInApp(mActivityHolder.get());
            mRefresh = false;
            mPopupVisible = false;
        }

        // The saved message is cleared after one chance to re-show, then the queue is polled.
        mMessage = null;
        checkQueue();
    }

    /**
     * Base for queued work. Its default task does nothing.
     */
    private abstract class TaskObject {
        /**
         * Do task.
         */
        public void doTask() {
        }
    }

    private class InAppTask extends TaskObject {

        protected Message mMessage;

        /**
         * Instantiates a new In app task.
         *
         * @param pm the pm
         */
        public InAppTask(Message pm) {
            mMessage = pm;
        }

        @Override
        public void doTask() {
            Activity activity = mActivityHolder != null ? mActivityHolder.get() : null;

            // The polled task is dropped, not requeued, when there is no activity or it is gone.
            if (activity == null) {
                return;
            }

            showInApp(activity, mMessage);
            // The slot is marked busy only after a popup is shown, so a dropped task leaves the
            // queue free for later polls.
            mPopupVisible = true;
        }
    }
}
