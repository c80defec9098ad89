/*
 * Decides whether the SDK may use location by combining a stored geo-enabled flag with the state
 * of both the coarse and fine location permissions, and separately reports whether the GPS or
 * network provider is switched on. The permission check picks its method by platform level: below
 * API 23 it uses checkCallingOrSelfPermission, and from 23 it uses ContextCompat. If ContextCompat
 * lacks that method at runtime, it probes instead by requesting a no-power location update through
 * the fused location client and keeps that PendingIntent in the public static field pi. Every
 * outcome of the permission check is reported through LogEventsUtils.
 */
package ie.nordavex.extremepush.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.location.GeoLocationService;

public final class LocationUtils {
    private static String TAG = LocationUtils.class.getSimpleName();
    private static FusedLocationProviderClient mFusedLocationProviderClient;

    /**
     * Holds the PendingIntent made by the fallback probe in isLocationEnabled; each probe replaces
     * it.
     */
    @SuppressWarnings("WeakerAccess")
    public static PendingIntent pi;

    /**
     * Private constructor keeps the class as a holder of static helpers only.
     */
    private LocationUtils() {
    }

    /**
     * Will determine if location is enabled for both support-v4 > 23 and < 23
     *
     * @param ctx The activity context the requests permission or the application
     *            context
     * @return true if the location permissions are enabled. False otherwise
     */
    public static boolean isLocationEnabled(Context ctx) {
        // Both permission results are computed before the geo flag check, but only the pre-23
        // branch reads them.
        String coarsePermissionStr = Manifest.permission.ACCESS_COARSE_LOCATION;
        String finePermissionStr = Manifest.permission.ACCESS_FINE_LOCATION;

        int coarseRes = ctx.checkCallingOrSelfPermission(coarsePermissionStr);
        int fineRes = ctx.checkCallingOrSelfPermission(finePermissionStr);

        // The stored geo flag wins over permissions: when it is off the method returns false
        // without looking at any permission.
        if (!SharedPrefUtils.getGeoEnabled(ctx)) {
            LogEventsUtils.sendLogTextMessage(TAG, "Location functionality not enabled in PushConnector");
            return false;
        }

        // Below API 23 permissions are granted at install from the manifest, so these results
        // reflect the manifest; coarse and fine must both be granted, and coarse alone gives
        // false.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            // Under 23, the location permission checking can only be done based on the AndroidManifest
            if (coarseRes == PackageManager.PERMISSION_GRANTED
                    && fineRes == PackageManager.PERMISSION_GRANTED) {
                LogEventsUtils.sendLogTextMessage(TAG, "Android < 23: Location permissions configured correctly");
                return true;
            } else {
                LogEventsUtils.sendLogTextMessage(TAG, "Android < 23: Location permissions not configured correctly");
                return false;
            }
        } else {
            // Over 23 *should* accurately check location permissions
            try {
                // Same rule as the pre-23 branch: coarse and fine must both be granted.
                if (ContextCompat.checkSelfPermission(ctx, coarsePermissionStr) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ctx, finePermissionStr) == PackageManager.PERMISSION_GRANTED) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions granted");
                    return true;
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Location permissions not granted");
                    return false;
                }
            } catch (NoSuchMethodError e) {
                // An older support library may lack ContextCompat.checkSelfPermission.
                // Fall back to requesting a location update: if that fails the
                // permissions are treated as revoked.
                try {
                    LocationRequest locationRequest = LocationRequest.create();
                    // PRIORITY_NO_POWER only delivers locations that other apps already obtain, so
                    // the probe adds no power cost; the 1 ms interval is the requested update
                    // rate.
                    locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                    locationRequest.setInterval(1l);
                    Intent intent = new Intent(ctx, GeoLocationService.class);
                    intent.setAction("location_permission_check");
                    // Request code 0 with FLAG_UPDATE_CURRENT means repeated probes refresh one
                    // PendingIntent for this intent instead of adding new ones.
                    pi = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    // Any exception here, such as a SecurityException when permission is missing,
                    // is taken as revoked permission; the request is not removed in this method
                    // once it succeeds.
                    LocationServices.getFusedLocationProviderClient(ctx).requestLocationUpdates(locationRequest, pi);
                    // True here means the request was accepted, not that a location arrived.
                    return true;
                } catch (Exception f) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Android >= 23: Support-v4 < 23 and location permissions manually revoked by user");
                    return false;
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public static boolean isLocationProvidersEnabled(LocationManager locationManager) {
        // True if either GPS or network is enabled; other providers, such as passive, are not
        // considered.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;
        else return false;
    }
}
