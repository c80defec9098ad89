/*
 * Holds one process-wide GoogleApiClient for the location API and keeps it connected. create
 * builds the single instance and registers it as an application-state listener, and each app start
 * then connects the client if it is neither connected nor connecting. A successful connection
 * posts GoogleApiClientConnectedEvent on the bus and, on API 26 and above, starts geofence
 * location monitoring, while a failure posts GoogleApiClientFailedEvent carrying the result. The
 * resolving flag is shared state for callers handling a failed connection: onResolved clears it
 * and reconnects, while onResolutionError only reconnects.
 */
package ie.nordavex.extremepush.google;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.api.model.events.GoogleApiClientConnectedEvent;
import ie.nordavex.extremepush.api.model.events.GoogleApiClientFailedEvent;
import ie.nordavex.extremepush.location.LocationsCheckGeofence;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;

public class GoogleConnectionManager implements GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener, ApplicationStateObserver.ApplicationStateListener {

    private static final String TAG = GoogleConnectionManager.class.getSimpleName();

    /**
     * Set by create and null until then; getInstance throws while it is null.
     */
    private static GoogleConnectionManager mInstance;
    private final GoogleApiClient mGoogleApiClient;

    private boolean mResolving;

    /**
     * A second call throws instead of replacing the existing client, so callers unsure of the
     * order can check isCreated first.
     */
    public static GoogleConnectionManager create(Context context) {
        if (mInstance != null) {
            throw new IllegalStateException("GoogleConnector already created.");
        }
        mInstance = new GoogleConnectionManager(context);
        return mInstance;
    }

    public static GoogleConnectionManager getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("GoogleConnector wasn't created.");
        }
        return mInstance;
    }

    public static boolean isCreated() {
        return mInstance != null;
    }

    /**
     * Construction does not connect; registering with ApplicationStateObserver is what later
     * triggers the first connect, on application start.
     */
    private GoogleConnectionManager(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        ApplicationStateObserver.getInstance().addListener(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        BusProvider.getBus().post(new GoogleApiClientConnectedEvent());
        // Geofence monitoring is started here only on API level 26 and above; lower levels receive
        // just the bus event.
        if (Build.VERSION.SDK_INT >= 26) {
            LocationsCheckGeofence.getInstance().beginLocationMonitoring();
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi succeeded");
    }

    /**
     * Runs the same steps as onConnected but needs no instance, so it also works when the manager
     * was never created.
     */
    public static void onLocationConnected() {
        BusProvider.getBus().post(new GoogleApiClientConnectedEvent());
        if (Build.VERSION.SDK_INT >= 26) {
            LocationsCheckGeofence.getInstance().beginLocationMonitoring();
        }
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi succeeded");
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi suspended");
        // Reconnects at once on suspension, with no delay or retry limit applied here.
        mGoogleApiClient.connect();
    }

    /**
     * Called when google connection has failed, this could basically mean that user hasn't installed or configured google services.
     * Method will post {@link GoogleApiClientFailedEvent} to receivers.
     * @param result that describes occurred error
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi failed");
        BusProvider.getBus().post(new GoogleApiClientFailedEvent(result));
    }

    @Override
    public void onApplicationStart(Activity activity) {
        // The connected and connecting checks avoid issuing a redundant connect on every
        // application start.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onApplicationStop(Activity activity) {

    }

    @Override
    public void onApplicationForeground(Activity activity) {

    }

    @Override
    public void onApplicationBackground(Activity activity) {

    }

    public GoogleApiClient getGoogleApi() { return mGoogleApiClient; }

    public boolean isResolvingError() {
        return mResolving;
    }

    public void setResolvingError(boolean isResolving) {
        mResolving = isResolving;
    }

    public void onResolutionError() {
        mGoogleApiClient.connect();
    }

    /**
     * Clears the flag before reconnecting, so isResolvingError reports false once a resolution has
     * finished.
     */
    public void onResolved() {
        mResolving = false;
        mGoogleApiClient.connect();
    }

    /**
     * Attempts to connect to Google api
     */
    public void connect() {
        mGoogleApiClient.connect();
    }

    public boolean isGoogleApiConnected() {
        return mGoogleApiClient.isConnected();
    }
}
