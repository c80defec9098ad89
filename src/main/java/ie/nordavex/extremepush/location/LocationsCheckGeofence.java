package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Asks the server for the locations near the device whenever it has moved the configured distance
 * since the last check, or the check timeout has passed. As a receiver it gets the fused location
 * updates (API 26+) and the proximity alerts armed by LocationsResponseHandler, which it reports
 * as location hits and exits.
 */
public class LocationsCheckGeofence extends BroadcastReceiver {

    private static final String TAG = "LocationsCheckGeofence";
    private static final String EXTRA_LOCATION_ID = "ie.nordavex.extremepush.location_id";
    private static LocationsCheckGeofence instance;

    /**
     * Set when monitoring could not start for lack of permission; PushConnector.onResume retries.
     */
    public static boolean locationsPermissionNotSetFlag = false;

    public static LocationsCheckGeofence getInstance() {
        if (instance == null) {
            instance = new LocationsCheckGeofence();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast may arrive in a fresh process.
        PushConnector.Builder.restore(context);
        if (intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            String locationId = intent.getStringExtra(EXTRA_LOCATION_ID);
            // No location: the hit and exit tasks take the last known one.
            if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
                ConnectionManager.getInstance().hitLocation(context, locationId, null);
            } else {
                ConnectionManager.getInstance().exitLocation(context, locationId, null);
            }
        } else if (LocationResult.hasResult(intent)) {
            onLocationChanged(context, LocationResult.extractResult(intent).getLastLocation());
        }
    }

    public void beginLocationMonitoring() {
        Context context = PushConnector.appContextHolder == null ? null : PushConnector.appContextHolder.get();
        if (context == null) {
            return;
        }
        if (!CoreBroadcastReceiver.checkLocationPermission(context)) {
            locationsPermissionNotSetFlag = true;
            return;
        }
        // The same PendingIntent each time, so a repeated call replaces the request.
        LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(createLocationRequest(context), getUpdatesIntent(context));
        LogEventsUtils.sendLogTextMessage(TAG, "Location monitoring started");
    }

    void endLocationMonitoring(Context context) {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getUpdatesIntent(context));
    }

    /**
     * Stores the location and checks it with the server when the device has moved at least the
     * location distance from the last checked one, or the check timeout (minutes) has passed
     * since that check.
     */
    public void onLocationChanged(Context context, Location location) {
        if (context == null || location == null) {
            return;
        }
        SharedPrefUtils.setLastLocation(location, context);
        Location lastChecked = SharedPrefUtils.getLastCheckedLocation(context);
        if (lastChecked == null || location.distanceTo(lastChecked) >= SharedPrefUtils.getLocationDistance(context)
                || location.getTime() - lastChecked.getTime() >= SharedPrefUtils.getLocationCheckTimeout(context) * 60000L) {
            SharedPrefUtils.setLastCheckedLocation(location, context);
            ConnectionManager.getInstance().checkLocations(context, location);
        }
    }

    static LocationRequest createLocationRequest(Context context) {
        return LocationRequest.create()
                .setInterval(SharedPrefUtils.getLocationUpdateTimeout(context) * 1000L)
                .setPriority(SharedPrefUtils.getLowPowerGeo(context)
                        ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private static PendingIntent getUpdatesIntent(Context context) {
        // Mutable: the location provider adds the result to the intent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LocationsCheckGeofence.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * One PendingIntent per location (told apart by its data URI), mutable so that the system can
     * add KEY_PROXIMITY_ENTERING.
     */
    public static PendingIntent getProximityIntent(Context context, String locationId) {
        Intent intent = new Intent(context, LocationsCheckGeofence.class)
                .setData(Uri.fromParts("xp-location", locationId, null))
                .putExtra(EXTRA_LOCATION_ID, locationId);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
