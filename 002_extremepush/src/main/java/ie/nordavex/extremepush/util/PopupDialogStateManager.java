/*
 * Queues in-app messages and shows them one at a time over the current activity. It also re-shows
 * a paused popup when the same activity comes back. postInApp and the CloseInAppEvent handler both
 * drive checkQueue, which runs the next task only while no popup is marked visible; each InAppTask
 * shows its message on the activity held by setCurrentActivity. onPause records the paused
 * activity's class name and asks its dialog whether to refresh. setCurrentActivity compares that
 * name with the resumed activity and either redisplays the saved message or drops it.
 * setCurrentActivity must run before onPause or onRotation, which read mActivityHolder directly.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.squareup.otto.Subscribe;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.events.CloseInAppEvent;
import ie.nordavex.extremepush.ui.PopupDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class PopupDialogStateManager {

    /**
     * True from the moment a task shows its dialog until a close event, a pause or a switch to
     * another activity; while true, checkQueue leaves queued messages waiting.
     */
    private boolean mPopupVisible;
    /**
     * Pairs each shown dialog with its activity; refreshInApp replaces the whole list each time,
     * so it holds at most one entry.
     */
    private ArrayList<Pair<WeakReference<Activity>, PopupDialog>> mActivityMap = new ArrayList<>();
    private LinkedList<TaskObject> mQueue = new LinkedList<>();
    private WeakReference<Activity> mActivityHolder;
    private PopupDialog mPopupDialog;
    /**
     * Static, so the refresh decision taken in onPause or onRotation is shared across instances
     * and read back in setCurrentActivity.
     */
    public static boolean mRefresh;
    /**
     * Message to redisplay, copied from PopupDialog.pm when pause() asks for a refresh;
     * setCurrentActivity clears it at its end.
     */
    private Message mMessage;
    /**
     * Class name of the activity last paused, matched against the next activity in
     * setCurrentActivity.
     */
    private String mActivityName;
    public static boolean usingOnRotate = false;

    // Add a task to queue
    public void postInApp(Message pm) {
        mQueue.offer(new InAppTask(pm));
        // Shows at once if nothing is visible; otherwise the message waits for a close event.
        checkQueue();
    }

    // Clear Queue
    public void clearQueue() {
        mRefresh = false;
        // Replaces the list instead of clearing it; mPopupVisible is left unchanged.
        mQueue = new LinkedList<>();
    }
    // Show inApp
    private void showInApp(Activity activity, Message pm) {
        refreshInApp(activity, pm, false);
    }

    // Refresh inApp
    private void refreshInApp(Activity activity, Message pm, boolean refreshing) {
        // This local shadows the field, which keeps its previous value.
        WeakReference<Activity> mActivityHolder = new WeakReference<>(activity);
        // Dropping the old list means findDialog afterwards only sees the newest dialog.
        mActivityMap = new ArrayList<>();
        PopupDialog dialog = PopupDialog.showInApp(mActivityHolder.get(), pm, refreshing);
        mActivityMap.add(new Pair<>(new WeakReference<>(activity), dialog));
    }

    // Rotating
    public void onRotation() {

        // The dismiss and reshow are posted to the main looper so they run on the UI thread.
        if (mActivityHolder.get() != null) {
            Handler mainHandler = new Handler(mActivityHolder.get().getApplicationContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PopupDialog dialog = findDialog(mActivityHolder.get());
                    if (dialog != null) {
                        dialog.dismiss();
                        // If pause() reports a refresh, the same message is shown again straight
                        // away with refreshing false.
                        mRefresh = dialog.pause();
                        if (mRefresh) {
                            mMessage = PopupDialog.pm;
                            if (mMessage != null)
                                refreshInApp(mActivityHolder.get(), mMessage, false);
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    // Stop
    public void onStop(Activity activity) {
        // Removes the map entry first, then dismisses the dialog saved by onPause; dontShowInApp
        // runs only when onPause found such a dialog.
        findAndRemoveDialog(activity);

        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
            PopupDialog.dontShowInApp(activity);
        }
    }

    // Pause
    public void onPause(Activity activity) {
        mActivityName = activity.getClass().getName();
        mPopupVisible = false;
        // A task polled before the next setCurrentActivity finds no activity and is discarded
        // without being shown.
        mActivityHolder.clear();

        mPopupDialog = findDialog(activity);
        if (mPopupDialog != null) {
            mRefresh = mPopupDialog.pause();
            if (mRefresh) mMessage = PopupDialog.pm;
        }
    }

    // Find and remove dialog
    private PopupDialog findAndRemoveDialog(Activity activity) {

        // Null or empty input yields null; entries whose activity was collected are skipped and
        // stay in the list.
        if (activity == null || mActivityMap.size() == 0) return null;

        Pair<WeakReference<Activity>, PopupDialog> mDialogEntry = null;
        for (Pair<WeakReference<Activity>, PopupDialog> entry : mActivityMap) {
            Activity entryActivity = entry.first.get();
            // Logs the searched activity's class name once per entry examined.
            LogEventsUtils.sendLogTextMessage(getClass().getSimpleName(), activity.getClass().getName());
            if (entryActivity == null) continue;
            if (activity.equals(entryActivity)) {
                mDialogEntry = entry;
                break;
            }
        }
        if (mDialogEntry == null) return null;
        mActivityMap.remove(mDialogEntry);
        return mDialogEntry.second;
    }

    // Find dialog
    private PopupDialog findDialog(Activity activity) {
        Pair<WeakReference<Activity>, PopupDialog> mDialogEntry = null;
        for (Pair<WeakReference<Activity>, PopupDialog> entry : mActivityMap) {
            Activity entryActivity = entry.first.get();
            // A collected entry gives null here, so equals is simply false for it; activity itself
            // must be non-null.
            if (activity.equals(entryActivity)) {
                mDialogEntry = entry;
                break;
            }
        }
        if (mDialogEntry == null) return null;
        return mDialogEntry.second;
    }

    /**
     * Invoked by the Otto bus when a CloseInAppEvent is posted, provided this instance is
     * registered.
     */
    @Subscribe
    public void handleCloseInApp(CloseInAppEvent event) {
        mPopupVisible = false;
        checkQueue();
    }

    private void checkQueue() {
        // Only one popup at a time: the queue is not touched while one is visible.
        if (mPopupVisible) return;

        TaskObject task = mQueue.poll();
        if (task == null) return;

        task.doTask();
    }

    public void setCurrentActivity(Activity activity) {

        mActivityHolder = new WeakReference<>(activity);

        // multiwindow mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isInMultiWindow = activity.isInMultiWindowMode();
            // With rotation handling on and a changed multi-window state, the queue is dropped,
            // the new state saved, and the method returns before the refresh logic and queue
            // check.
            if (usingOnRotate && PushConnector.wasInMultiWindow != isInMultiWindow) {
                clearQueue();
                PushConnector.wasInMultiWindow = isInMultiWindow;
                return;
            }
        }

        // Returning to the paused class: e.g. MainActivity paused with refresh true and no dialog
        // mapped for it shows mMessage again with refreshing true, unless usingOnRotate, in which
        // case the popup is suppressed.
        if (TextUtils.equals(mActivityName, activity.getClass().getName())) {
            if (mRefresh) {
                mRefresh = false;

                if (findDialog(activity) == null) {
                    if (mMessage != null && !mPopupVisible) {
                        mPopupVisible = true;
                        if (!usingOnRotate)
                            refreshInApp(mActivityHolder.get(), mMessage, true);
                        else {
                            PopupDialog.dontShowInApp(mActivityHolder.get());
                            mRefresh = false;
                            mPopupVisible = false;
                        }
                    }
                } else
                    mPopupVisible = true;
            }
        } else {
            // A different activity: any pending refresh is discarded.
            PopupDialog.dontShowInApp(mActivityHolder.get());
            mRefresh = false;
            mPopupVisible = false;
        }

        // The saved message is consumed at most once per resume.
        mMessage = null;
        checkQueue();
    }

    /**
     * The abstract TaskObject
     */
    private abstract class TaskObject {
        /**
         * Default does nothing; InAppTask overrides it.
         */
        public void doTask() { }
    }

    /**
     * In App Task Object
     */
    private class InAppTask extends TaskObject {

        protected Message mMessage;

        public InAppTask(Message pm) {
            mMessage = pm;
        }

        @Override
        public void doTask() {
            // Null when setCurrentActivity never ran or the activity was collected; the
            // already-polled task is then lost.
            Activity activity = mActivityHolder != null ? mActivityHolder.get() : null;
            if (activity == null) return;

            showInApp(activity, mMessage);
            // Marked visible after showing, so later checkQueue calls wait for a close event.
            mPopupVisible = true;
        }

    }
}
