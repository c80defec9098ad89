/*
 * Keeps two lists of activities, those created and not yet destroyed and those started and not yet
 * stopped, and tells every registered listener when the app as a whole starts, comes to the
 * foreground, goes to the background or stops. The application-level events fire only at list
 * edges: start and foreground when a list was empty before the add, background and stop when a
 * list becomes empty after the remove. Callers must forward each activity's onCreate/onDestroy and
 * onStart/onStop in matching pairs, or the lists never empty and the edge events stop firing. A
 * single shared instance is made lazily by getInstance.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class ApplicationStateObserver {
    private static ApplicationStateObserver instance;
    private List<Activity> activities = new ArrayList<Activity>();
    private List<Activity> foregroundActivities = new ArrayList<Activity>();
    private List<ApplicationStateListener> listeners;

    private ApplicationStateObserver() {
        listeners = new ArrayList<ApplicationStateListener>();
    }

    public static ApplicationStateObserver getInstance() {
        // Created on the first call and returned unchanged afterwards, so every caller shares one
        // set of lists and listeners.
        if (instance == null) {
            instance = new ApplicationStateObserver();
        }
        return instance;
    }

    public void addListener(ApplicationStateListener listener) {
        listeners.add(listener);
    }

    public void onCreate(Activity activity) {
        // The check comes before the add, so an empty list means this is the first live activity;
        // for example, creating A fires onApplicationStart(A) and leaves [A], then creating B
        // leaves [A, B] with no callback.
        if (activities.isEmpty()) {
            try {
                if (listeners != null) {
                    // Listeners are walked over a copy, so a listener that registers another
                    // listener during the callback does not disturb this loop; the newly added one
                    // is first called on the next event.
                    List<ApplicationStateListener> readList = new ArrayList<ApplicationStateListener>(
                            listeners);
                    for (ApplicationStateListener listener : readList) {
                        if (listener != null) {
                            listener.onApplicationStart(activity);
                        }
                    }

                }
            } catch (ConcurrentModificationException e) {

            }
        }
        activities.add(activity);
    }

    public void onStart(Activity activity) {
        if (foregroundActivities.isEmpty()) {
            try {
                if (listeners != null) {
                    List<ApplicationStateListener> readList = new ArrayList<ApplicationStateListener>(
                            listeners);
                    for (ApplicationStateListener listener : readList) {
                        if (listener != null) {
                            listener.onApplicationForeground(activity);
                        }
                    }

                }
            } catch (ConcurrentModificationException e) {

            }
        }
        foregroundActivities.add(activity);
    }

    public void onStop(Activity activity) {
        // Removing before the check means only the last started activity triggers background: with
        // [A, B], stopping A leaves [B] and fires nothing, then stopping B empties the list and
        // fires onApplicationBackground(B).
        foregroundActivities.remove(activity);
        if (foregroundActivities.isEmpty()) {
            try {
                if (listeners != null) {
                    List<ApplicationStateListener> readList = new ArrayList<ApplicationStateListener>(
                            listeners);
                    for (ApplicationStateListener listener : readList) {
                        if (listener != null) {
                            listener.onApplicationBackground(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {

            }
        }
    }

    public void onDestroy(Activity activity) {
        // Same edge rule as onStop, but over all created activities, so onApplicationStop fires
        // only when the last one is destroyed.
        activities.remove(activity);
        if (activities.isEmpty()) {
            try {
                if (listeners != null) {
                    List<ApplicationStateListener> readList = new ArrayList<ApplicationStateListener>(
                            listeners);
                    for (ApplicationStateListener listener : readList) {
                        if (listener != null) {
                            listener.onApplicationStop(activity);
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {

            }
        }
    }

    /**
     * Implemented by components that react to whole-app transitions rather than to single
     * activities; each method receives the activity whose call caused the transition.
     */
    public static interface ApplicationStateListener {

        public void onApplicationStart(Activity activity);

        public void onApplicationStop(Activity activity);

        public void onApplicationForeground(Activity activity);

        public void onApplicationBackground(Activity activity);
    }
}
