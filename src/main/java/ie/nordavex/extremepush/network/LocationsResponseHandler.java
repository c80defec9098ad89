package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.LocationManager;

import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.beacons.ProcessBeaconUUIDs;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the locations near the device, from a location check reply or a push: stores them,
 * replaces the proximity alerts of the previous ones, and passes any iBeacon UUIDs on.
 */
public class LocationsResponseHandler implements XPResponseHandler {

    private static final String TAG = "LocationsResponseHandler";
    /**
     * Held weakly so that a pending request does not keep the context alive.
     */
    private WeakReference<Context> contextHolder;

    public LocationsResponseHandler(Context context) {
        contextHolder = new WeakReference<>(context);
    }

    @Override
    public void onFailure(int statusCode, String responseString, Throwable tr) {
        LogEventsUtils.sendLogTextMessage(TAG, "Failed to obtain locations: " + responseString);
    }

    @Override
    public void onSuccess(int statusCode, String responseString) {
        Context context = contextHolder.get();
        LogEventsUtils.sendLogTextMessage(TAG, "Caught locations response: " + responseString);
        if (context == null || responseString == null) return;

        try {
            // Without the key the alerts stay as they are: a push may carry only beacon UUIDs.
            if (new JSONObject(responseString).has("locations") && SharedPrefUtils.getGeoEnabled(context)) {
                removeProximityAlerts(ResponseParser.parseLocations(SharedPrefUtils.getOldLocations(context), context));
                // The whole reply is kept, as parseLocations reads it back on boot.
                SharedPrefUtils.setOldLocations(context, responseString);
                createProximityAlerts(ResponseParser.parseLocations(responseString, context));
            }
        } catch (JSONException e) {
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
            return;
        }
        ProcessBeaconUUIDs.getBeaconsFromResponse(responseString, context);
    }

    /**
     * Arms one system proximity alert per location, with no expiry. Each alert reaches
     * LocationsCheckGeofence on entry and exit.
     */
    public void createProximityAlerts(List<LocationItem> locations) {
        Context context = contextHolder.get();
        if (context == null) return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (LocationItem item : locations) {
                locationManager.addProximityAlert(item.latitude, item.longitude, item.radius, -1,
                        LocationsCheckGeofence.getProximityIntent(context, item.id));
            }
        } catch (SecurityException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "No location permission for proximity alerts");
        }
    }

    public void removeProximityAlerts(List<LocationItem> locations) {
        Context context = contextHolder.get();
        if (context == null) return;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationItem item : locations) {
            locationManager.removeProximityAlert(LocationsCheckGeofence.getProximityIntent(context, item.id));
        }
    }
}
