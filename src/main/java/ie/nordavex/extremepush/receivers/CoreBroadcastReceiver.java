/*
 * Reacts to three broadcasts. On boot it re-registers stored geofences and restores the push
 * connector and beacon scanning, each gated by stored enable flags and runtime permissions. When a
 * notification is cleared it deletes the carousel images cached for that message. On a command
 * broadcast, the mere presence of the ENABLE_DEBUG_LOGS extra turns on admin logging, whatever its
 * value. The two static permission checks serve the boot path and return true below the API level
 * where each permission is requested at runtime.
 */
package ie.nordavex.extremepush.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.beacons.BeaconServiceController;
import ie.nordavex.extremepush.network.LocationsResponseHandler;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

public class CoreBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = CoreBroadcastReceiver.class.getSimpleName();
    private static Boolean fromBooted = false;
    private final static String COMMAND_ACTION = "ie.nordavex.extremepush.COMMAND";
    private final static String COMMAND_ENABLE_DEBUG_LOGS = "ENABLE_DEBUG_LOGS";

    /**
     * Returns true only when both coarse and fine location are granted. For example, coarse
     * granted (0) and fine denied (-1) gives unequal values, so the result is false.
     */
    public static boolean checkLocationPermission(Context context){
        //dont check for permissions before marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        String coarsePermission = Manifest.permission.ACCESS_COARSE_LOCATION;
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        int checkValA = context.checkSelfPermission(coarsePermission);
        int checkValB = context.checkSelfPermission((fineLocation));

        //require both permisssions to be granted to access location correctly
        if (checkValA == checkValB && checkValA == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static boolean checkBeaconPermission(Context context){
        //dont check for permissions before Android 12
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            return true;
        }

        String scanPermission = Manifest.permission.BLUETOOTH_SCAN;
        int checkValA = context.checkSelfPermission(scanPermission);

        //require the bluetooth scan permission to be granted
        if (checkValA == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored before the action is dispatched so code reached from any branch can fetch the
        // application context, without the static holder keeping that context from being
        // collected.
        if (context != null) {
            PushConnector.appContextHolder = new WeakReference<Context>(context.getApplicationContext());
        }
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            if (SharedPrefUtils.getGeoEnabled(context)) {
                fromBooted = true;

                // Restore the stored geofences on Android 8 and over
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Stored locations are parsed and turned into proximity alerts only on Android
                    // 8 and above, and only when both location permissions are granted; below that
                    // level nothing is re-registered here.
                    if (checkLocationPermission(context)) {
                        LocationsResponseHandler locationsResponseHandler = new LocationsResponseHandler(context);
                        locationsResponseHandler.createProximityAlerts(
                                ResponseParser.parseLocations(SharedPrefUtils.getOldLocations(context), context));
                    }
                }
            }

            //ensure location permission is granted, from Android M onwards
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkLocationPermission(context)){
                // The beacon controller gets its context before the builder restore and before
                // onStart. Scanning also needs the beacons-enabled flag and, from Android 12, the
                // Bluetooth scan permission.
                BeaconServiceController.getInstance().setContext(context);
                PushConnector.Builder.restore(context);
                if (SharedPrefUtils.getBeaconsEnabled(context)) {
                    if  (checkBeaconPermission(context)) {
                        BeaconServiceController.getInstance().onStart();
                    }
                }
            }
        } else if (intent.getAction().equals("ie.nordavex.extremepush.NOTIFICATION_CLEARED")) {
            // The extras must carry the raw push message under this key; only messages whose data
            // contains carouselImages have their image files removed.
            Bundle bundle = intent.getExtras();
            String rawMessage = bundle.getString("ie.nordavex.extremepush.GCMIntenService.extras_push_message");
            Message pm = new Message(rawMessage);
            if(pm.data.containsKey("carouselImages"))
                UrlUtils.removeImagesFromFile(context, pm);
        } else if (intent.getAction().equals(COMMAND_ACTION)){
            //check for any command requests
            if (intent.hasExtra(COMMAND_ENABLE_DEBUG_LOGS)){
                //enable full recording of debug logs to client
                SharedPrefUtils.setAdminLogsEnabled(true, context);
            }
        }
    }
}
