package ie.nordavex.extremepush.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Gives the last location the system already knows, without waiting for a new fix, for location
 * hits and exits that arrive without one.
 */
public class CoarseLocationProvider {

    private static final String TAG = "CoarseLocationProvider";
    private static CoarseLocationProvider instance;

    private CoarseLocationProvider() {
    }

    public static CoarseLocationProvider getInstance() {
        if (instance == null) {
            instance = new CoarseLocationProvider();
        }
        return instance;
    }

    /**
     * Returns the newest last known location among the providers (only the enabled ones when
     * enabledOnly is set), or null when there is none or no context.
     */
    public Location getLastKnownLocation(boolean enabledOnly) {
        Context context = PushConnector.appContextHolder == null ? null : PushConnector.appContextHolder.get();
        if (context == null) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(enabledOnly)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                LogEventsUtils.sendLogTextMessage(TAG, "No permission for provider " + provider);
            }
        }
        return best;
    }
}
