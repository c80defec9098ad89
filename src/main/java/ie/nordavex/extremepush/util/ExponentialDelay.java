package ie.nordavex.extremepush.util;

/**
 * Doubles the wait with each retry: timeout, 2 * timeout, 4 * timeout...
 */
public class ExponentialDelay implements ReconnectDelay {

    @Override
    public long getDelay(long timeout, int iteration) {
        return timeout << Math.min(iteration, 20);
    }
}
