package ie.nordavex.extremepush.api.model.events;

/**
 * Posted when the user closes an in-app message, so the next queued one can show.
 */
public class CloseInAppEvent {
}
