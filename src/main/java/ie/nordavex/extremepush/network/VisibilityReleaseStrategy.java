package ie.nordavex.extremepush.network;

import android.app.Activity;

import ie.nordavex.extremepush.util.ApplicationStateObserver;

/**
 * Keeps hits while the app is visible and sends them when the app goes to the background, when
 * the store reaches its limit, or on releaseElements.
 */
class VisibilityReleaseStrategy<T> extends HitStrategy<T> {

    VisibilityReleaseStrategy(BundleMemory<T> memory, StrategyDelegate<T> delegate, boolean isTag) {
        super(memory, delegate, isTag);
        ApplicationStateObserver.getInstance().addListener(new ApplicationStateObserver.ApplicationStateListener() {
            @Override
            public void onApplicationStart(Activity activity) {
            }

            @Override
            public void onApplicationStop(Activity activity) {
            }

            @Override
            public void onApplicationForeground(Activity activity) {
            }

            @Override
            public void onApplicationBackground(Activity activity) {
                releaseElements();
            }
        });
    }

    @Override
    protected void onElementSaved() {
        if (mMemory.isFull()) {
            releaseElements();
        }
    }
}
