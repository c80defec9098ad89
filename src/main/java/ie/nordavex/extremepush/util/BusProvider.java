package ie.nordavex.extremepush.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Holds the SDK's event bus. Events posted from other threads (network callbacks, JavaScript
 * bridges) are delivered on the main thread, since subscribers touch views.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus() {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        post(event);
                    }
                });
            }
        }
    };

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
