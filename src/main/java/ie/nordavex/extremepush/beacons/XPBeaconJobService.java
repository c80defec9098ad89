/*
 * Runs as the periodic job that BeaconLocationReceiver.initJobs schedules, restarting the beacon
 * scan loop if it has stalled. It first stores the application context for PushConnector. When geo
 * is enabled, it makes sure the Google connection exists and is connected. When beacons are
 * enabled and both permissions are granted, it points the receiver at the application context and
 * calls checkOnProcess.
 */
package ie.nordavex.extremepush.beacons;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.google.GoogleConnectionManager;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.O)
public class XPBeaconJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        PushConnector.appContextHolder = new WeakReference<Context>(getApplicationContext());
        if (SharedPrefUtils.getGeoEnabled(getApplicationContext())) {
            if (!GoogleConnectionManager.isCreated()) {
                GoogleConnectionManager.create(getApplicationContext());
            }

            if (!GoogleConnectionManager.getInstance().isGoogleApiConnected()) {
                GoogleConnectionManager.getInstance().connect();
            }
        }

        if (SharedPrefUtils.getBeaconsEnabled(getApplicationContext())) {
            if (CoreBroadcastReceiver.checkLocationPermission(this)) {
                if (CoreBroadcastReceiver.checkBeaconPermission(this)) {
                    BeaconLocationReceiver.getInstance();
                    // Set before checkOnProcess, because the setup call inside it reads
                    // app_context.
                    BeaconLocationReceiver.app_context = getApplicationContext();
                    BeaconLocationReceiver.getInstance().checkOnProcess();
                }
            }
        }

        // Reported finished at once with no retry; the periodic schedule still runs the job again.
        jobFinished(params, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks JobScheduler to reschedule the job if it is stopped early.
        return true;
    }
}
