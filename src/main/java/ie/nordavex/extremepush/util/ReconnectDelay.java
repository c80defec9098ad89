package ie.nordavex.extremepush.util;

/**
 * Tells how long to wait, in milliseconds, before retry number {@code iteration} of a request.
 */
public interface ReconnectDelay {

    long getDelay(long timeout, int iteration);
}
