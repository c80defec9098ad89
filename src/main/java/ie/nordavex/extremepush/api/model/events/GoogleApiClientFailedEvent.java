package ie.nordavex.extremepush.api.model.events;

import com.google.android.gms.common.ConnectionResult;

/**
 * Posted when the Google API client failed to connect, carrying the result for a resolution.
 */
public class GoogleApiClientFailedEvent extends BusEvent<ConnectionResult> {

    public GoogleApiClientFailedEvent(ConnectionResult result) {
        super(result);
    }
}
