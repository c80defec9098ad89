package ie.nordavex.extremepush.config;

/**
 * Compile-time constants: other classes inline these values when compiled, so changing one only
 * takes effect in code that is recompiled.
 */
public class LocationConfig {

    // Limit for the last known location check timeout
    public static final int LOCATION_CHECK_TIMEOUT = 30;

    // Distance interval in meters for location updates
    public static final int    LOCATION_DISTANCE         = 500;
    // Time interval to check for location updates in case LOCATION_DISTANCE was not reached
    public static final int    LOCATION_UPDATE_PERIOD = 30;

    // Duration of a BLE scan
    public static final float BEACON_SCAN_TIME       = 2.1f;

    // Interval at which BLE scans start
    public static final float BEACON_SCAN_INTERVAL   = 4.0f;

    // Beacon scanning timeout and scan duration while the app is in the foreground
    public static final float BEACON_FOREGROUND_TIMEOUT = 4.0f;
    /**
     * With a 4.0 timeout and a 2.1 scan, each foreground cycle spends 2.1 scanning and 1.9 idle;
     * both values match BEACON_SCAN_INTERVAL and BEACON_SCAN_TIME.
     */
    public static final float BEACON_FOREGROUND_SCAN    = 2.1f;

    // Beacon scanning timeout and scan duration while the app is in the background
    public static final float BEACON_BACKGROUND_TIMEOUT = 4.0f;
    /**
     * Same values as the foreground pair, so scanning does not slow down when the app goes to the
     * background.
     */
    public static final float BEACON_BACKGROUND_SCAN    = 2.1f;

    // Time to keep looking for a beacon after leaving its region before treating it as out of range
    public static final float BEACON_EXIT_DELAY         = 13.0f;


    /**
     * Default store limits
     */
    public static final int TAG_STORE_LIMIT         = 1000;
    /**
     * All three stores share the same default limit of 1000.
     */
    public static final int IMPRESSIONS_STORE_LIMIT = 1000;
    public static final int SESSIONS_STORE_LIMIT    = 1000;

    /**
     * Default public server key is used for encryption
     */
    public static final String DEFAULT_PUBLIC_KEY = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100ec36d639609b3734c60ac117e70da88918d26476a22a2d7612aee6eb86854dea3cc920bdf1ef6b40a2242bb63e5ec59730149615fb6b7a52a1ac856b00783d3af06f34af58c8366705f7b2dec099ac8a3224fea216b22378af0557ff14831a68a1c7da857fc34d857e4e21b70c8f67a8b91f5ffab2cfd691962776a64089a35fbea738dc8f833931a1687326eef705706050afd78384a4a2f57dd831c7e9f0202ac0d54cf828d57ff2fb28be5e466b07a8bab9b867094c3317fe7c850ef3356974a650267433d3f0314de4cb9330711e42a7b1e1f56733a6b8c5464852c51a78954432220b1e51dfa759428fb27400b13f2c1a183541e563be96025487b23a530203010001";

    /**
     * Default server url for push service
     */
    public static final String DEFAULT_SERVER = "https://api.push-service.example";

    /**
     * Default loyalty url
     */
    public static final String DEFAULT_LOYALTY_URL = "https://loyalty.test.push-service.example?token=";
}
