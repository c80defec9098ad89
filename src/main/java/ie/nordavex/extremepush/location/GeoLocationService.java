package ie.nordavex.extremepush.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.util.LocationUtils;
import ie.nordavex.extremepush.util.LogEventsUtils;

/**
 * Location monitoring below API 26: requests fused location updates delivered back to this
 * service and passes each one to LocationsCheckGeofence. It also ends the one-off request that
 * LocationUtils makes to probe the location permission.
 */
public class GeoLocationService extends Service {

    private static final String TAG = "GeoLocationService";
    private static final String ACTION_PERMISSION_CHECK = "location_permission_check";
    private boolean mRequested;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PERMISSION_CHECK.equals(intent.getAction())) {
            if (LocationUtils.pi != null) {
                LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(LocationUtils.pi);
            }
            if (!mRequested) {
                stopSelf(startId);
            }
        } else if (intent != null && LocationResult.hasResult(intent)) {
            LocationsCheckGeofence.getInstance().onLocationChanged(getApplicationContext(),
                    LocationResult.extractResult(intent).getLastLocation());
        } else if (!mRequested) {
            requestUpdates();
        }
        return START_STICKY;
    }

    private void requestUpdates() {
        if (!CoreBroadcastReceiver.checkLocationPermission(this)) {
            LocationsCheckGeofence.locationsPermissionNotSetFlag = true;
            stopSelf();
            return;
        }
        LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(LocationsCheckGeofence.createLocationRequest(this), getUpdatesIntent());
        mRequested = true;
        LogEventsUtils.sendLogTextMessage(TAG, "Location updates requested");
    }

    private PendingIntent getUpdatesIntent() {
        // Mutable: the location provider adds the result to the intent.
        return PendingIntent.getService(this, 0, new Intent(this, GeoLocationService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onDestroy() {
        // Also ends a request made by an earlier instance of the service.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(getUpdatesIntent());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
