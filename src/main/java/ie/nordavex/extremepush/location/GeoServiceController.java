package ie.nordavex.extremepush.location;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Starts and stops geo monitoring. On API 26+ monitoring begins when the GoogleApiClient connects
 * (GoogleConnectionManager.onConnected); below 26 GeoLocationService runs it.
 */
public class GeoServiceController {

    private GeoServiceController() {
    }

    public static void startService(Context context) {
        if (!GoogleConnectionManager.isCreated()) {
            GoogleConnectionManager.create(context.getApplicationContext());
        }
        if (GoogleConnectionManager.getInstance().isGoogleApiConnected()) {
            // onConnected does not fire again for a client that is already connected.
            GoogleConnectionManager.onLocationConnected();
        } else {
            GoogleConnectionManager.getInstance().connect();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(context, GeoLocationService.class));
        }
    }

    /**
     * Stops the location updates of both paths and removes the proximity alerts of the stored
     * locations.
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, GeoLocationService.class));
        LocationsCheckGeofence.getInstance().endLocationMonitoring(context);
        new LocationsResponseHandler(context).removeProximityAlerts(
                ResponseParser.parseLocations(SharedPrefUtils.getOldLocations(context), context));
    }
}
