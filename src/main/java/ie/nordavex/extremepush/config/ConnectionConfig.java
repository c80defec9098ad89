/*
 * Connection settings; only the retry count is not final, so other code may reassign it.
 */
package ie.nordavex.extremepush.config;

import java.util.concurrent.TimeUnit;

public class ConnectionConfig {

    public final static Long SERVER_CONNECTION_TIMEOUT = 300000L;
    public static int SERVER_CONNECTION_RETRIES = 5;
    public final static Long INBOX_INVALIDATION_INTERVAL_SECONDS = TimeUnit.DAYS.toSeconds(3);
}
