/*
 * Owns the single GoogleApiClient for location services and keeps it connected. create must be
 * called once before getInstance: a second create or an early getInstance throws
 * IllegalStateException, and isCreated lets callers check first. The instance registers for
 * application-state callbacks and connects when the application starts. It reconnects on
 * suspension and posts connected or failed events on the shared bus. Code that handles a failure
 * uses the resolving flag, then onResolved or onResolutionError, to retry.
 */
package ie.nordavex.extremepush.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import ie.nordavex.extremepush.api.model.events.GoogleApiClientConnectedEvent;
import ie.nordavex.extremepush.api.model.events.GoogleApiClientFailedEvent;
import ie.nordavex.extremepush.util.ApplicationStateObserver;
import ie.nordavex.extremepush.util.BusProvider;
import ie.nordavex.extremepush.util.LogEventsUtils;

public class GoogleConnectionManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, ApplicationStateObserver.ApplicationStateListener {

    private static final String TAG = GoogleConnectionManager.class.getSimpleName();

    private static GoogleConnectionManager mInstance;
    private final GoogleApiClient mGoogleApiClient;
    private boolean mResolving;

    private GoogleConnectionManager(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
        // Registering here lets onApplicationStart connect the client; the constructor itself does
        // not connect.
        ApplicationStateObserver.getInstance().addListener(this);
    }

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

    @Override
    public void onConnected(Bundle bundle) {
        BusProvider.getBus().post(new GoogleApiClientConnectedEvent());
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi succeeded");
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi suspended");
        // Reconnects right away, without waiting for the next application start.
        mGoogleApiClient.connect();
    }

    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
        LogEventsUtils.sendLogTextMessage(TAG, "Connection to GoogleApi failed");
        // The ConnectionResult travels in the event so a subscriber can attempt resolution; this
        // class does not set mResolving itself.
        BusProvider.getBus().post(new GoogleApiClientFailedEvent(connectionResult));
    }

    @Override
    public void onApplicationStart(Activity activity) {
        // Skips connect while a connection exists or is in progress, so repeated starts don't
        // restart it.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()
            && !mGoogleApiClient.isConnecting()) mGoogleApiClient.connect();
    }

    @Override public void onApplicationStop(Activity activity) { }
    @Override public void onApplicationForeground(Activity activity) { }
    @Override public void onApplicationBackground(Activity activity) { }

    public GoogleApiClient getGoogleApi() {
        return mGoogleApiClient;
    }

    public boolean isResolvingError() {
        return mResolving;
    }

    public void setResolvingError(boolean isResolving) {
        mResolving = isResolving;
    }

    /**
     * Unlike onResolved, this leaves mResolving unchanged before reconnecting.
     */
    public void onResolutionError() {
        mGoogleApiClient.connect();
    }

    public void onResolved() {
        mResolving = false;
        mGoogleApiClient.connect();
    }

    public void connect() {
        mGoogleApiClient.connect();
    }

    public static boolean isCreated() {
        return mInstance != null;
    }
}
