package ie.nordavex.extremepush.api.model.events;

/**
 * Posted when the Google API client has connected.
 */
public class GoogleApiClientConnectedEvent {
}
