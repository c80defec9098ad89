/*
 * Keeps the push SDK's settings and runtime state as key/value pairs in one process-wide
 * SharedPreferences store, with a static getter/setter pair per key. Every stored read and write
 * goes through getSharedPreferences, which builds the store once and caches it. By default that
 * store is an EncryptedSharedPreferences file keyed by the alias from getMasterKeyAlias; otherwise
 * it is the plain file, and in either case a flag-guarded one-time copy moves entries over from
 * the other file. Reads go through the typed getSharedXP* helpers, which fall back to the caller's
 * default on a null context or a failed store and wipe the store once per process on a
 * security-exception cause. Most setters do nothing when checkContext fails.
 */
package ie.nordavex.extremepush.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.config.ConnectionConfig;
import ie.nordavex.extremepush.config.LocationConfig;
import ie.nordavex.extremepush.ui.InboxActivity;
import ie.nordavex.extremepush.ui.OnclickPushActivity;

import java.security.GeneralSecurityException;
import java.text.Collator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Holds only static members, so the cached store, the flags and the key alias are shared by every
 * caller in the process. No instance is ever needed, and nothing here guards the static state
 * against concurrent first use.
 */
public final class SharedPrefUtils {
    private static final String TAG = SharedPrefUtils.class.getSimpleName();

    /**
     * The single cached store returned by getSharedPreferences. It stays null until a build
     * succeeds. If creating the encrypted store throws, it stays null, so the next access tries
     * the whole build again.
     */
    private static SharedPreferences mPrefs = null;
    /**
     * Editor taken from mPrefs when the store is built. It is used only by copyPref when moving
     * entries in; the ordinary setters each open their own editor.
     */
    private static Editor mEditor = null;
    /**
     * Name of the encrypted file, chosen by SDK level inside getSharedPreferences. It is empty
     * until the encrypted branch runs.
     */
    private static String SHARED_PREF_NAME = "";
    /**
     * Name of the plain preferences file. It is the target when encryption is off, the source for
     * migrateSharedPref, and the encrypted file's name on API 21 and below.
     */
    private static final String SHARED_PREF_NAME_OLD = "gcmlib_pref";
    /**
     * Encrypted file name used on API 22 and above. revertSharedPref always opens this name when
     * copying back to the plain file.
     */
    private static final String SHARED_PREF_NAME_ENCRYPTED = "gcmlib_pref_encrypted";
    /**
     * The stored key is the string value, not the constant's name. Renaming a constant is
     * harmless, but changing its value orphans whatever existing installs saved under the old
     * text.
     */
    private static final String SHARED_SERVER_DEVICE_ID = "server_device_id";
    private static final String SHARED_APP_KEY = "server_app_key";
    private static final String SHARED_SENDER_ID = "sender_id";
    private static final String SHARED_AUTH_TOKEN = "shared_auth_token";
    private static final String SHARED_LOYALTY_TOKEN = "shared_loyalty_token";
    private static final String SHARED_FALLBACK_SENDER_ID = "fallback_sender_id";
    private static final String SHARED_INAPP_ENABLED = "inapp_enabled";
    private static final String SHARED_GCM_ENABLED = "gcm_enabled";
    private static final String SHARED_SERVER_URL = "server_url";
    private static final String SHARED_LOYALTY_ENDPOINT = "shared_loyalty_endpoint";

    private static final String SHARED_OLD_LOCATIONS = "old_locations";
    private static final String SHARED_MAIN_ACTIVITY = "main_activity";
    private static final String SHARED_NOTIFICATION_ACTIVITY = "SHARED_NOTIFICATION_ACTIVITY";
    private static final String SHARED_NOTIFICATION_WHITELIST = "shared_notification_whitelist";
    private static final String SHARED_NOTIFICATION_DEFAULT_ACTIVITY = "shared_notification_default_activity";
    private static final String SHARED_LAST_PUSH_ID = "last_push_id";
    private static final String SHARED_LAST_NOTIFICATION_PUSH_ID = "last_notification_push_id";
    private static final String SHARED_PROMPT_TURN_LOCATION = "prompt_turn_location";
    private static final String SHARED_GEO_ENABLED = "geo_enabled";
    private static final String SHARED_LOW_POWER_GEO = "low_power_geo";
    private static final String SHARED_BEACON_ENABLED = "beacon_enabled";
    private static final String SHARED_NOTIFICATION_REQUEST_ENABLED = "notification_request_enabled";
    private static final String SHARED_LOW_POWER_BEACONS = "low_power_beacons";
    private static final String SHARED_ICON = "SHARED_ICON";
    private static final String SHARED_WEAR_NOTIFICATION_BACKGROUND = "SHARED_WEAR_NOTIFICATION_BACKGROUND";
    private static final String SHARED_INBOX_ICON = "SHARED_INBOX_ICON";
    private static final String SHARED_INBOX_BADGE_ENABLED = "SHARED_INBOX_BADGE_ENABLED";
    private static final String SHARED_INBOX_BADGE_FOREGROUND = "SHARED_INBOX_BADGE_FOREGROUND";
    private static final String SHARED_INBOX_BADGE_BACKGROUND = "SHARED_INBOX_BADGE_BACKGROUND";
    /**
     * Holds whatever setGeocode is given under this literal key text, which includes spaces; the
     * text must stay as it is to keep reading existing data.
     */
    private static final String SHARED_DEVICE_GEOCODE = "current device latitude";
    private static final String SHARED_COUNTRY_UUID = "country uuid";
    private static final String SHARED_IBEACON_UUIDS = "ibeacon_uuids";
    private static final String SHARED_REGISTRATION_ID = "registration_iid";
    private static final String SHARED_LOCATION_CHECK_TIMEOUT = "location_check_timeout";
    private static final String SHARED_LOCATION_UPDATE_TIMEOUT = "location_update_timeout";
    private static final String SHARED_LOCATION_DISTANCE = "location_distance";
    private static final String SHARED_ACTIVITY_STATE = "activity_state";
    private static final String SHARED_LOGS_ENABLED = "shared_logs_enabled";
    private static final String SHARED_ADMIN_LOGS_ENABLED = "shared_admin_logs_enabled";
    private static final String SHARED_LOGS_INTENTS_ENABLED = "shared_log_intents_enabled";
    private static final String SHARED_LOCATION_LATITUDE = "shared_location_latitude";
    private static final String SHARED_LOCATION_LONGITUDE = "shared_location_longitude";
    private static final String SHARED_CHECKED_LOCATION_LATITUDE = "shared_checked_location_latitude";
    private static final String SHARED_CHECKED_LOCATION_LONGITUDE = "shared_checked_location_longitude";
    private static final String SHARED_CHECKED_LOCATION_TIME = "shared_checked_location_time";
    private static final String SHARED_BEACON_SCAN_TIME = "SHARED_BEACON_SCAN_TIME";
    private static final String SHARED_BEACON_SCAN_INTERVAL = "SHARED_BEACON_SCAN_INTERVAL";
    private static final String SHARED_BEACON_FOREGROUND_TIMEOUT = "SHARED_BEACON_FOREGROUND_TIMEOUT";
    private static final String SHARED_BEACON_FOREGROUND_SCAN = "SHARED_BEACON_FOREGROUND_SCAN";
    private static final String SHARED_BEACON_BACKGROUND_TIMEOUT = "SHARED_BEACON_BACKGROUND_TIMEOUT";
    private static final String SHARED_BEACON_BACKGROUND_SCAN = "SHARED_BEACON_BACKGROUND_SCAN";
    private static final String SHARED_BEACON_EXIT_DELAY = "SHARED_BEACON_EXIT_DELAY";
    private static final String SHARED_START_SESSION_ENABLED = "SHARED_START_SESSION_ENABLED";
    private static final String SHARED_START_FOREGROUND_SESSION_ENABLED = "SHARED_START_FOREGROUND_SESSION_ENABLED";
    private static final String SHARED_PROPERTY_APP_VERSION = "SHARED_PROPERTY_APP_VERSION";
    private static final String SHARED_PROPERTY_DEVICE_KEY = "SHARED_PROPERTY_DEVICE_KEY";
    private static final String SHARED_PROPERTY_TAG_BATCHING = "SHARED_PROPERTY_TAG_BATCHING";
    private static final String SHARED_PROPERTY_IMP_BATCHING = "SHARED_PROPERTY_IMP_BATCHING";
    private static final String SHARED_PUBLIC_KEYS = "SHARED_PUBLIC_KEYS";
    private static final String SHARED_TAG_STORE_LIMIT = "SHARED_TAG_STORE_LIMIT";
    private static final String SHARED_IMP_STORE_LIMIT = "SHARED_IMP_STORE_LIMIT";
    private static final String SHARED_SESSION_STORE_LIMIT = "SHARED_SESSION_STORE_LIMIT";
    private static final String SHARED_ATTRIBUTIONS_ENABLED = "SHARED_ATTRIBUTIONS_ENABLED";
    private static final String SHARED_REQUEST_PERMISSIONS = "SHARED_REQUEST_PERMISSIONS";
    private static final String SHARED_IMMEDIATE_PUSH_PROCESSING = "SHARED_IMMEDIATE_PUSH_PROCESSING";
    private static final String SHARED_SHOW_FOREGROUND_NOTIFICATIONS = "SHARED_SHOW_FOREGROUND_NOTIFICATIONS";
    private static final String SHARED_REFERRER = "SHARED_REFERRER";
    private static final String SHARED_ADID = "SHARED_ADID";
    private static final String SHARED_USERAGENT = "SHARED_USERAGENT";
    private static final String SHARED_INBOX_HTML = "SHARED_INBOX_HTML";
    private static final String SHARED_INBOX_URL = "SHARED_INBOX_URL";
    private static final String SHARED_INBOX_LAST_UPDATED = "SHARED_INBOX_LAST_UPDATED";
    private static final String SHARED_INBOX_INVALIDATION_INTERVAL = "SHARED_INBOX_INVALIDATION_INTERVAL";
    private static final String SHARED_INBOX_MESSAGES = "SHARED_INBOX_MESSAGES";
    private static final String SHARED_INBOX_BADGE = "SHARED_INBOX_BADGE";
    private static final String SHARED_SUBSCRIPTION_STATUS = "SHARED_SUBSCRIPTION_STATUS";
    private static final String SHARED_DEBUG_ENABLED = "SHARED_DEBUG_ENABLED";
    private static final String SHARED_INBOX_ENABLED = "SHARED_INBOX_ENABLED";
    private static final String SHARED_INBOX_UNAVAILABLE_MESSAGE = "SHARED_INBOX_UNAVAILABLE_MESSAGE";
    private static final String SHARED_EXTERNAL_ID = "SHARED_EXTERNAL_ID";
    private static final String SHARED_USER_ID = "SHARED_USER_ID";
    private static final String SHARED_TEMP_ID = "SHARED_TEMP_ID";
    private static final String SHARED_CURRENT_ID = "SHARED_CURRENT_ID";
    private static final String SHARED_NOTIFICATION_CHANNEL_NAME = "SHARED_NOTIFICATION_CHANNEL_NAME";
    private static final String SHARED_INBOX_FULLSCREEN = "SHARED_INBOX_FULLSCREEN";
    private static final String SHARED_NOTIFICATION_SOUNDS = "SHARED_NOTIFICATION_SOUNDS";
    private static final String SHARED_USING_OWN_NOTIFICATION_CHANNEL = "SHARED_USING_OWN_NOTIFICATION_CHANNEL";
    private static final String SHARED_OWN_PRIORITY_CHANNEL = "SHARED_OWN_PRIORITY_CHANNEL";
    private static final String SHARED_OWN_DEFAULT_CHANNEL = "SHARED_OWN_DEFAULT_CHANNEL";
    private static final String SHARED_DEFAULT_GEO_XMPP = "SHARED_DEFAULT_GEO_XMPP";
    private static final String SHARED_DEFAULT_BEACON_XMPP = "SHARED_DEFAULT_BEACON_XMPP";
    private static final String SHARED_FILE_LOGS_ENABLED = "SHARED_FILE_LOGS_ENABLED";
    private static final String SHARED_FALLBACK_LOCATIONS = "SHARED_FALLBACK_LOCATIONS";
    private static final String SHARED_LATEST_NOTIFICATIONS = "SHARED_LATEST_NOTIFICATIONS";
    private static final String SHARED_ENABLE_DELIVERY_RECEIPTS = "SHARED_ENABLE_DELIVERY_RECEIPTS";
    private static final String SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM = "SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM";
    private static final String SHARED_PUSH_PRIVATE = "SHARED_PUSH_PRIVATE";
    private static final String SHARED_PUSH_PUBLIC = "SHARED_PUSH_PUBLIC";
    private static final String SHARED_ENCRYPTED_MESSAGES_ENABLED = "SHARED_ENCRYPTED_MESSAGES_ENABLED";
    /**
     * The constant's name and its key text differ. Only the text
     * "SHARED_NOTIFICATION_DOTS_ENABLED" matters for what is read back.
     */
    private static final String SHARED_NOTIFICATION_BADGE = "SHARED_NOTIFICATION_DOTS_ENABLED";
    private static final String SHARED_NOTIFICATION_REQUESTED = "SHARED_NOTIFICATION_REQUESTED";
    /**
     * Written inside the encrypted store itself, so the one-time copy from the plain file is
     * remembered per store and per install, not per process.
     */
    private static final String SHARED_MIGRATION_ENCRYPTION_DONE = "SHARED_MIGRATION_ENCRYPTION_DONE";
    /**
     * Counterpart of the migration flag, kept in the plain store, so the copy back from the
     * encrypted file also runs at most once.
     */
    private static final String SHARED_REVERT_ENCRYPTION_DONE = "SHARED_REVERT_ENCRYPTION_DONE";
    /**
     * Persists the caller's choice for the record. The mode actually used is the static
     * useEncryptedPref at the moment mPrefs is first built.
     */
    private static final String SHARED_ENCRYPTED_PREF = "SHARED_ENCRYPTED_PREF";
    private static final String SHARED_HOSTNAME_VERIFICATION = "SHARED_HOSTNAME_VERIFICATION";


    /**
     * Limits the wipe-and-reconfigure done by clearPrefs to the first security failure seen by any
     * getSharedXP* helper in this process. Nothing in this class sets it back to true.
     */
    private static boolean shouldRetry = true;

    /**
     * Chooses the encrypted or plain branch in getSharedPreferences. It only takes effect while
     * mPrefs is still null, because later calls reuse the cached store.
     */
    private static boolean useEncryptedPref = true;

    /**
     * Kept in memory only and never written to the store, so it is gone when the process ends.
     */
    private static Intent newIntent = null;

    /**
     * Cached keystore alias filled by getMasterKeyAlias. Once it is non-null, later calls return
     * it without touching the keystore again.
     */
    private static String masterKeyAlias;
    /**
     * Counts failed alias attempts across the whole process life. getMasterKeyAlias uses it to
     * stop retrying after the third failure.
     */
    private static int retryKey;

    private static boolean sharedPrefKeyValid = true;


    /**
     * Typed read shared by most string getters. It returns defValue when the context is null, when
     * the store could not be built, or when the read throws, so callers never see an exception
     * from here.
     */
    public static String getSharedXPString(Context context, String sharedString, String defValue) {
        try {
            // checkContext also builds the store on first use, so this line is where encryption
            // setup and any one-time migration actually happen for a read.
            if (!checkContext(context)) return defValue;
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getString(sharedString, defValue);
        } catch (Exception e) {
            // Only a direct cause of type GeneralSecurityException leads to a wipe. A
            // ClassCastException from reading a key stored under another type, for example, just
            // returns the default and leaves data intact.
            if (e.getCause() instanceof GeneralSecurityException) {
                // The flag flips before clearPrefs runs. A second security failure, including one
                // raised while clearing, therefore never starts another wipe in this process.
                if (shouldRetry) {
                    shouldRetry = false;
                    clearPrefs(context);
                }
            }
            // Reached on every failure path, including after a wipe, so the caller still gets its
            // default in place of the lost value.
            return defValue;
        }
    }

    /**
     * Same flow as getSharedXPString. If the key holds a String, getInt throws ClassCastException,
     * and since that has no security cause the caller just gets defValue.
     */
    public static int getSharedXPInt(Context context, String sharedInt, int defValue) {
        try {
            if (!checkContext(context)) return defValue;
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getInt(sharedInt, defValue);
        } catch (Exception e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                if (shouldRetry) {
                    shouldRetry = false;
                    clearPrefs(context);
                }
            }
            return defValue;
        }
    }

    /**
     * Boolean twin of the string helper. A missing key and a failed read both give defValue, so
     * callers cannot tell the two apart.
     */
    public static boolean getSharedXPBool(Context context, String sharedBool, boolean defValue) {
        try {
            if (!checkContext(context)) return defValue;
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getBoolean(sharedBool, defValue);
        } catch (Exception e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                if (shouldRetry) {
                    shouldRetry = false;
                    clearPrefs(context);
                }
            }
            return defValue;
        }
    }

    /**
     * Long variant. A key written with putInt is not widened; getLong on it throws, and defValue
     * comes back.
     */
    public static long getSharedXPLong(Context context, String sharedLong, long defValue) {
        try {
            if (!checkContext(context)) return defValue;
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getLong(sharedLong, defValue);
        } catch (Exception e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                if (shouldRetry) {
                    shouldRetry = false;
                    clearPrefs(context);
                }
            }
            return defValue;
        }
    }

    /**
     * Float variant, used for location and beacon values. Those are all stored with putFloat, so
     * their reads match the stored type.
     */
    public static float getSharedXPFloat(Context context, String sharedFloat, float defValue) {
        try {
            if (!checkContext(context)) return defValue;
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getFloat(sharedFloat, defValue);
        } catch (Exception e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                if (shouldRetry) {
                    shouldRetry = false;
                    clearPrefs(context);
                }
            }
            return defValue;
        }
    }

    /**
     * Builds the store once and returns the cached instance afterwards. The result can be null
     * when encrypted creation failed, and checkContext turns that into a false result for callers.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        // Every later call skips straight to the return, so flipping useEncryptedPref after this
        // point has no effect until mPrefs is null again.
        if (mPrefs == null) {
            if (useEncryptedPref) {

                // LOLLIPOP is API 21, so only API 22 and above use the separate encrypted file
                // name. Older devices create the encrypted store under the plain file's name.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    SHARED_PREF_NAME = SHARED_PREF_NAME_ENCRYPTED;
                } else {
                    SHARED_PREF_NAME = SHARED_PREF_NAME_OLD;
                }

                try {

                    // May return null after three failed keystore attempts, and that null is
                    // passed straight into create below.
                    masterKeyAlias = getMasterKeyAlias();


                    // With the library's schemes, key names are encrypted deterministically
                    // (AES-SIV), so the same key always maps to the same stored name and lookups
                    // work. Values use AES-GCM.
                    mPrefs = EncryptedSharedPreferences.create(
                            SHARED_PREF_NAME,
                            masterKeyAlias,
                            context,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                    // Shared editor that copyPref writes through; it has to exist before
                    // migrateSharedPref runs.
                    mEditor = mPrefs.edit();

                    // mPrefs is already assigned at this point, so getMigrationEncryptionDone and
                    // setMigrationEncryptionDone re-enter getSharedPreferences and get the cached
                    // store back instead of recursing into another build.
                    if (!getMigrationEncryptionDone(context)) {
                        // The done flag is written before the copy, so a build on a later launch
                        // skips the copy even if this one stops partway through.
                        setMigrationEncryptionDone(true, context);
                        migrateSharedPref(context);
                    }
                } catch (Exception e) {
                    // Failures are only logged. mPrefs is left as it was, which is null if create
                    // threw, so callers fall back to defaults and setters skip their writes.
                    LogEventsUtils.lwLog(TAG, e.toString());
                }



            } else {
                // Plain branch, taken only when setEncryptedSharedPref(false, …) ran before the
                // first build in this process.
                mPrefs = context.getSharedPreferences(SHARED_PREF_NAME_OLD, Context.MODE_PRIVATE);
                mEditor = mPrefs.edit();

                // Same ordering as the encrypted branch: mPrefs is set first so these flag calls
                // reuse it, and the flag is written before revertSharedPref copies anything.
                if (!getRevertEncryptionDone(context)) {
                    setRevertEncryptionDone(true, context);
                    revertSharedPref(context);
                }
            }
        }
        // Null here means the encrypted store could not be created. checkContext relies on that to
        // report failure.
        return mPrefs;
    }

    /**
     * Pulls any entries still in the plain file into the encrypted store through copyPref, which
     * also removes each entry from the plain file as it goes.
     */
    private static void migrateSharedPref(Context context) {
        String nonSecuredFileToRead = SHARED_PREF_NAME_OLD;
        SharedPreferences nonSecuredPreference = context.getSharedPreferences(nonSecuredFileToRead, Context.MODE_PRIVATE);
        // An empty plain file, such as on a fresh install, skips the copy entirely.
        if (!nonSecuredPreference.getAll().isEmpty()) {
            copyPref(nonSecuredPreference, mPrefs);
        }
    }


    /**
     * Reverse of migrateSharedPref: opens the encrypted file by its fixed name and moves its
     * entries into the plain store held in mPrefs.
     */
    private static void revertSharedPref(Context context) {
        try {
            // Uses the cached alias when there is one. If the keystore fails, create below is
            // expected to throw, and that lands in the catch.
            masterKeyAlias = getMasterKeyAlias();
            SharedPreferences securePrefs = EncryptedSharedPreferences.create(
                    SHARED_PREF_NAME_ENCRYPTED, masterKeyAlias,
                    context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // Nothing is copied when the encrypted file is empty or has never existed.
            if (!securePrefs.getAll().isEmpty()) {
                copyPref(securePrefs, mPrefs);
            }
        } catch (Exception e) {
            // Any failure, including the keystore or decryption, is only logged. The plain store
            // then simply starts without the old encrypted values.
            LogEventsUtils.sendLogTextMessage(TAG, e.toString());
        }
    }


    // Moves every entry from old into the current preferences
    private static void copyPref(SharedPreferences old, SharedPreferences target) {

        // The source is snapshotted once. Each key is then written to the target and removed from
        // the source individually.
        Map<String, ?> keys = old.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {

            // Entries with a null key or value are left in the source untouched.
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {

                String key = entry.getKey();
                Object value = entry.getValue();

                // The branch follows the runtime type of each stored value. For example, an
                // Integer 5 under "x" becomes mEditor.putInt("x", 5) and is then removed from old,
                // so the target keeps the same typed read path.
                if (value instanceof Integer) {
                    // Writes go through the shared mEditor, not the target parameter, so the
                    // destination is always whatever mPrefs holds. Each put is applied on its own.
                    mEditor.putInt(key, ((Integer) value).intValue()).apply();
                    // Removing right after each write means an interrupted copy leaves only the
                    // not-yet-moved keys in the source.
                    old.edit().remove(key).apply();

                } else if (value instanceof Boolean) {
                    mEditor.putBoolean(key, ((Boolean) value).booleanValue()).apply();
                    old.edit().remove(key).apply();

                } else if (value instanceof Long) {
                    mEditor.putLong(key, ((Long) value).longValue()).apply();
                    old.edit().remove(key).apply();

                } else if (value instanceof Float) {
                    mEditor.putFloat(key, ((Float) value).floatValue()).apply();
                    old.edit().remove(key).apply();

                } else if (value instanceof Set<?>) {
                    // String sets, such as the notification whitelist, iBeacon UUIDs and public keys
                    mEditor.putStringSet(key, (Set<String>) value).apply();
                    // Same pattern for string sets. Any set reaching this branch is written with
                    // putStringSet under its original key.
                    old.edit().remove(key).apply();

                } else {
                    // SharedPreferences stores only these types, so whatever is left is a String.
                    // A null String never gets here because of the null check above.
                    mEditor.putString(key, (String) value).apply();
                    old.edit().remove(key).apply();
                }

            }
        }
    }

    /**
     * Wipes every entry in the active store, the migration and revert flags included, and then
     * drops and rebuilds the PushConnector instance so it starts again from empty settings.
     */
    private static void clearPrefs(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // apply updates the in-memory map at once and writes the file asynchronously, so reads
        // straight after this already see the empty store.
        prefs.edit().clear().apply();
        // PushConnector.mPushConnector is cleared first so the following reConfigurePushConnector
        // call does not reuse the old instance.
        PushConnector.mPushConnector = null;
        PushConnector.reConfigurePushConnector(context);
    }

    /**
     * Used as the guard by nearly every method. It answers false for a null context and also for a
     * store that could not be built.
     */
    public static boolean checkContext(Context context) {
        if (context == null) {
            LogEventsUtils.sendLogTextMessage(TAG, "Check Context context null");
            return false;
        }
        try {
            SharedPreferences prefs = getSharedPreferences(context);
            // The result is discarded. This call only forces a NullPointerException when
            // getSharedPreferences returned null, so the catch below reports false.
            prefs.toString();
            return true;
        } catch (Exception e) {
            // Any exception from building the store ends up here too, so a failed keystore setup
            // makes the guard false instead of crashing the caller.
            LogEventsUtils.lwLog(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Returns "" when no token is stored or the store is unavailable; callers cannot tell those
     * cases apart.
     */
    public static String getSharedAuthToken(Context context) {
        return getSharedXPString(context, SHARED_AUTH_TOKEN, "");
    }

    /**
     * Setters follow one pattern: guard with checkContext, open a fresh editor, put one value,
     * apply. A failed guard drops the write silently, and unlike the getters nothing here catches
     * exceptions from the put.
     */
    public static void setSharedAuthToken(String token, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_AUTH_TOKEN, token);
            editor.apply();
        }
    }

    public static String getLoyaltyToken(Context context) {
        return getSharedXPString(context, SHARED_LOYALTY_TOKEN, "");
    }

    public static void setLoyaltyToken(String token, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_LOYALTY_TOKEN, token);
            editor.apply();
        }
    }

    public static void setServerDeviceId(Context context, String serverDeviceId) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_SERVER_DEVICE_ID, serverDeviceId);
            editor.apply();
        }
    }

    public static String getServerDeviceId(Context context) {
        return getSharedXPString(context, SHARED_SERVER_DEVICE_ID, "");
    }

    /**
     * Stored under its own key. The matching getter treats a missing value as true, so prompting
     * stays on until false is written.
     */
    public static void setPromptTurnLocation(Context aContext, boolean promptTurnLocation) {
        if (checkContext(aContext)) {
            SharedPreferences prefs = getSharedPreferences(aContext);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_PROMPT_TURN_LOCATION, promptTurnLocation);
            editor.apply();
        }
    }

    public static boolean getPromptTurnLocation(Context aContext) {
        return getSharedXPBool(aContext, SHARED_PROMPT_TURN_LOCATION, true);
    }


    public static void setOldLocations(Context aContext, String oldLocations) {
        if (checkContext(aContext)) {
            SharedPreferences prefs = getSharedPreferences(aContext);
            Editor editor = prefs.edit();
            editor.putString(SHARED_OLD_LOCATIONS, oldLocations);
            editor.apply();
        }
    }

    public static String getOldLocations(Context aContext) {
        // Unlike most string getters, this one defaults to null, so callers must handle a missing
        // value as null rather than "".
        return getSharedXPString(aContext, SHARED_OLD_LOCATIONS, null);
    }

    /**
     * Records the class name of the calling Activity. Non-Activity contexts, InboxActivity and
     * OnclickPushActivity never overwrite the stored name.
     */
    public static void setMainActivityName(Context context) {
        if (checkContext(context)) {
            if (context instanceof Activity) {
                // InboxActivity is excluded by comparing fully qualified class names.
                if (!((Activity) context).getClass().getName().equals(InboxActivity.class.getName()))
                {
                    // An exact class comparison, so a subclass of OnclickPushActivity would still
                    // be recorded.
                    if (context.getClass() == OnclickPushActivity.class) {
                        return;
                    }
                    SharedPreferences prefs = getSharedPreferences(context);
                    Editor editor = prefs.edit();
                    // The fully qualified runtime class name is stored, e.g.
                    // "com.example.MainActivity", and getMainActivityName hands back exactly this
                    // string.
                    editor.putString(SHARED_MAIN_ACTIVITY, context.getClass().getName());
                    editor.apply();
                }
            }
        }
    }

    public static String getMainActivityName(Context context) {
        return getSharedXPString(context, SHARED_MAIN_ACTIVITY, null);
    }

    public static void setNotificationHandlerActivity(String activityName, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_NOTIFICATION_ACTIVITY, activityName);
            editor.apply();
        }
    }

    public static String getNotificationHandlerActivity(Context context) {
        return getSharedXPString(context, SHARED_NOTIFICATION_ACTIVITY, null);
    }

    /**
     * The whole set replaces any previous whitelist. Passing null to putStringSet removes the key,
     * and the getter then returns null.
     */
    public static void setNotificationWhitelist(Set<String> activityNames, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putStringSet(SHARED_NOTIFICATION_WHITELIST, activityNames);
            editor.apply();
        }
    }

    /**
     * Reads the store directly instead of going through a getSharedXP* helper, so it returns null
     * when the guard fails or no set is stored, and a read failure propagates to the caller.
     */
    public static Set<String> getNotificationWhitelist(Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getStringSet(SHARED_NOTIFICATION_WHITELIST, null);
        }
        return null;
    }


    public static void setNotificationDefaultActivity(String activityName, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_NOTIFICATION_DEFAULT_ACTIVITY, activityName);
            editor.apply();
        }
    }

    public static String getNotificationDefaultActivity(Context context) {
        return getSharedXPString(context, SHARED_NOTIFICATION_DEFAULT_ACTIVITY, null);
    }


    public static void setLastPushId(Context context, String push_id) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_LAST_PUSH_ID, push_id);
            editor.apply();
        }
    }

    public static String getLastPushId(Context context) {
        return getSharedXPString(context, SHARED_LAST_PUSH_ID, null);
    }

    public static void setLastNotificationPushId(Context context, String push_id) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_LAST_NOTIFICATION_PUSH_ID, push_id);
            editor.apply();
        }
    }

    public static String getLastNotificationPushId(Context context) {
        return getSharedXPString(context, SHARED_LAST_NOTIFICATION_PUSH_ID, null);
    }


    public static void setGeoEnabled(Context aContext, boolean aLocationEnabled) {
        if (checkContext(aContext)) {
            SharedPreferences prefs = getSharedPreferences(aContext);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_GEO_ENABLED, aLocationEnabled);
            editor.apply();
        }
    }

    public static boolean getGeoEnabled(Context aContext) {
        return getSharedXPBool(aContext, SHARED_GEO_ENABLED, false);
    }

    public static void setLowPowerGeo(Context aContext, boolean aLowPowerGeo) {
        if (checkContext(aContext)) {
            SharedPreferences prefs = getSharedPreferences(aContext);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_LOW_POWER_GEO, aLowPowerGeo);
            editor.apply();
        }
    }

    public static boolean getLowPowerGeo(Context aContext) {
        return getSharedXPBool(aContext, SHARED_LOW_POWER_GEO, false);
    }

    public static void setBeaconsEnabled(Context context, boolean aBeaconEnabled) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_BEACON_ENABLED, aBeaconEnabled);
            editor.apply();
        }
    }

    public static boolean getNotificationRequestEnabled(Context aContext) {
        return getSharedXPBool(aContext, SHARED_NOTIFICATION_REQUEST_ENABLED, false);
    }

    public static void setNotificationRequestEnabled(Context context, boolean aNotificationEnabled) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_REQUEST_ENABLED, aNotificationEnabled);
            editor.apply();
        }
    }

    public static boolean getBeaconsEnabled(Context aContext) {
        return getSharedXPBool(aContext, SHARED_BEACON_ENABLED, false);
    }

    public static void setLowPowerBeacons(Context context, boolean aLowPowerBeacons) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_LOW_POWER_BEACONS, aLowPowerBeacons);
            editor.apply();
        }
    }

    public static boolean getLowPowerBeacons(Context context) {
        return getSharedXPBool(context, SHARED_LOW_POWER_BEACONS, false);
    }

    public static void setGeocode(String geocode, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_DEVICE_GEOCODE, geocode);
            editor.apply();
        }
    }

    public static String getGeocode(Context context) {
        return getSharedXPString(context, SHARED_DEVICE_GEOCODE, "");
    }

    public static void setCountryUUID(String country_uuid, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_COUNTRY_UUID, country_uuid);
            editor.apply();
        }
    }

    public static String getCountryUUID(Context context) {
        return getSharedXPString(context, SHARED_COUNTRY_UUID, "");
    }

    /**
     * The SDK check is greater than GINGERBREAD_MR1 (API 10), so this runs only on API 11 and
     * above. The raw TreeSet is passed on as a string set.
     */
    public static void setIBeaconUUIDs(TreeSet ibeaconUuids, Context context) {
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (checkContext(context)) {

                SharedPreferences prefs = getSharedPreferences(context);
                Editor editor = prefs.edit();
                editor.putStringSet(SHARED_IBEACON_UUIDS, ibeaconUuids);
                editor.apply();
            }

        }
    }

    /**
     * Three outcomes: a fresh collator-ordered copy on API 11 and above, null on older SDKs, and
     * an empty set when the context guard fails. Callers need to handle both null and empty.
     */
    public static TreeSet<String> getIBeaconUUIDs(Context context) {

        if (checkContext(context)) {
            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {

                SharedPreferences prefs = getSharedPreferences(context);
                // Collator ordering follows the default locale's collation instead of
                // String.compareTo, and two strings the collator compares as equal are kept only
                // once.
                TreeSet<String> uuids = new TreeSet<String>(Collator.getInstance());
                // Reads the store directly, without the security-failure handling of the
                // getSharedXP* helpers, and copies the stored set into the new collator-ordered
                // set that is returned.
                uuids.addAll(prefs.getStringSet(SHARED_IBEACON_UUIDS, new TreeSet<String>(Collator.getInstance())));
                return uuids;
            } else
                return null;

        } else
            return new TreeSet<String>(Collator.getInstance());
    }

    public static String getRegistrationId(Context context) {
        return getSharedXPString(context, SHARED_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(String registration_id, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_REGISTRATION_ID, registration_id);
            editor.apply();
        }
    }

    public static String getAppKey(Context context) {
        return getSharedXPString(context, SHARED_APP_KEY, "");
    }

    public static void setAppKey(String appKey, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_APP_KEY, appKey);
            editor.apply();
        }
    }

    public static String getServerUrl(Context context) {
        return getSharedXPString(context, SHARED_SERVER_URL, "");
    }

    public static void setServerUrl(String serverUrl, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_SERVER_URL, serverUrl);
            editor.apply();
        }
    }

    public static String getLoyaltyEndpoint(Context context) {
        return getSharedXPString(context, SHARED_LOYALTY_ENDPOINT, "");
    }

    public static void setLoyaltyEndpoint(String serverUrl, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_LOYALTY_ENDPOINT, serverUrl);
            editor.apply();
        }
    }

    public static String getSenderId(Context context) {
        // The fallback sender id is read first as the default, even when a sender id is stored.
        // With neither stored the result is "".
        return getSharedXPString(context, SHARED_SENDER_ID, getFallbackSenderId(context));
    }

    public static void setSenderId(String senderId, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_SENDER_ID, senderId);
            editor.apply();
        }
    }

    public static String getFallbackSenderId(Context context) {
        return getSharedXPString(context, SHARED_FALLBACK_SENDER_ID, "");
    }

    public static void setFallbackSenderId(String senderId, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_FALLBACK_SENDER_ID, senderId);
            editor.apply();
        }
    }


    /**
     * Location timings default to LocationConfig values when unset. Timeouts are longs and the
     * distance is a float, and each must be written with the matching setter to be read back.
     */
    public static long getLocationUpdateTimeout(Context context) {
        return getSharedXPLong(context, SHARED_LOCATION_UPDATE_TIMEOUT, LocationConfig.LOCATION_UPDATE_PERIOD);
    }

    public static long getLocationCheckTimeout(Context context) {
        return getSharedXPLong(context, SHARED_LOCATION_CHECK_TIMEOUT, LocationConfig.LOCATION_CHECK_TIMEOUT);
    }

    public static float getLocationDistance(Context context) {
        return getSharedXPFloat(context, SHARED_LOCATION_DISTANCE, LocationConfig.LOCATION_DISTANCE);
    }

    public static void setLocationUpdateTimeout(long locationUpdateTimeout, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putLong(SHARED_LOCATION_UPDATE_TIMEOUT, locationUpdateTimeout);
            editor.apply();
        }
    }

    public static void setLocationCheckTimeout(long locationCheckTimeout, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putLong(SHARED_LOCATION_CHECK_TIMEOUT, locationCheckTimeout);
            editor.apply();
        }
    }

    public static void setLocationDistance(float locationDistance, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_LOCATION_DISTANCE, locationDistance);
            editor.apply();
        }
    }

    /**
     * Written under the same key that getActivityVisible reads, so the two form one pair despite
     * their different names.
     */
    public static void setActivityState(boolean state, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ACTIVITY_STATE, state);
            editor.apply();
        }
    }

    /**
     * The beacon timing setters each store a float that the getters near the end of the file read
     * back, falling back to LocationConfig defaults.
     */
    public static void setBeaconForegroundTimeout(float timeout, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_FOREGROUND_TIMEOUT, timeout);
            editor.apply();
        }
    }

    public static void setBeaconScanTime(float scanDuration, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_SCAN_TIME, scanDuration);
            editor.apply();
        }
    }

    public static void setBeaconScanInterval(float scanInterval, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_SCAN_INTERVAL, scanInterval);
            editor.apply();
        }
    }

    public static void setBeaconForegroundScan(float scanDuration, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_FOREGROUND_SCAN, scanDuration);
            editor.apply();
        }
    }

    public static void setBeaconBackgroundTimeout(float timeout, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_BACKGROUND_TIMEOUT, timeout);
            editor.apply();
        }
    }

    public static void setBeaconBackgroundScan(float scanDuration, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_BACKGROUND_SCAN, scanDuration);
            editor.apply();
        }
    }


    /**
     * Reads the flag written by setActivityState and reports false until anything has been stored.
     */
    public static boolean getActivityVisible(Context c) {
        return getSharedXPBool(c, SHARED_ACTIVITY_STATE, false);
    }

    public static String getIcon(Context aApp) {
        return getSharedXPString(aApp, SHARED_ICON, null);
    }

    public static void setIcon(String icon, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_ICON, icon);
            editor.apply();
        }
    }


    public static String getWearNotificationBackground(Context context) {
        return getSharedXPString(context, SHARED_WEAR_NOTIFICATION_BACKGROUND, null);
    }

    public static void setWearNotificationBackground(String image, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_WEAR_NOTIFICATION_BACKGROUND, image);
            editor.apply();
        }
    }

    public static String getInboxIcon(Context context) {
        return getSharedXPString(context, SHARED_INBOX_ICON, null);
    }

    public static void setInboxIcon(String icon, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_INBOX_ICON, icon);
            editor.apply();
        }
    }

    /**
     * Defaults to true, so badges stay on until false is stored.
     */
    public static boolean getBadgeEnabled(Context context) {
        return getSharedXPBool(context, SHARED_INBOX_BADGE_ENABLED, true);
    }

    public static void setBadgeEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_INBOX_BADGE_ENABLED, enabled);
            editor.apply();
        }
    }


    /**
     * Returns -1 when no colour has been stored. The same applies to the background colour getter
     * below.
     */
    public static int getBadgeForeground(Context context) {
        return getSharedXPInt(context, SHARED_INBOX_BADGE_FOREGROUND, -1);
    }

    public static void setBadgeForeground(int color, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_INBOX_BADGE_FOREGROUND, color);
            editor.apply();
        }
    }

    public static int getBadgeBackground(Context context) {
        return getSharedXPInt(context, SHARED_INBOX_BADGE_BACKGROUND, -1);
    }

    public static void setBadgeBackground(int color, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_INBOX_BADGE_BACKGROUND, color);
            editor.apply();
        }
    }


    /**
     * This flag and the admin flag are stored separately, and getLogsEnabled reports true if
     * either one is set.
     */
    public static void setLogsEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_LOGS_ENABLED, enabled);
            editor.apply();


        }
    }

    public static void setAdminLogsEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ADMIN_LOGS_ENABLED, enabled);
            editor.apply();


        }
    }

    public static void setLogIntentsEnabled(boolean enabled, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_LOGS_INTENTS_ENABLED, enabled);
            editor.apply();


        }
    }


    public static void setStartSessionEnabled(boolean enabled, Context ctx) {
        if (checkContext(ctx)) {

            SharedPreferences prefs = getSharedPreferences(ctx);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_START_SESSION_ENABLED, enabled);
            editor.apply();


        }
    }

    public static void setStartForegroundSessionEnabled(boolean enabled, Context ctx) {
        if (checkContext(ctx)) {

            SharedPreferences prefs = getSharedPreferences(ctx);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_START_FOREGROUND_SESSION_ENABLED, enabled);
            editor.apply();


        }
    }

    public static boolean getStartSessionEnabled(Context c) {
        return getSharedXPBool(c, SHARED_START_SESSION_ENABLED, false);
    }

    public static boolean getStartForegroundSessionEnabled(Context c) {
        return getSharedXPBool(c, SHARED_START_FOREGROUND_SESSION_ENABLED, false);
    }

    /**
     * Either flag turns logging on. Clearing one while the other is true keeps logging enabled.
     */
    public static boolean getLogsEnabled(Context c) {
        return (getSharedXPBool(c, SHARED_ADMIN_LOGS_ENABLED, false) || getSharedXPBool(c, SHARED_LOGS_ENABLED, false));
    }

    public static boolean getLogIntentsEnabled(Context c) {
        return getSharedXPBool(c, SHARED_LOGS_INTENTS_ENABLED, false);
    }

    /**
     * Latitude and longitude are narrowed to float. Near 53 degrees a float step is 2^-18 ≈ 3.8e-6
     * degrees, about 0.4 m, and near 180 it is 2^-16 ≈ 1.5e-5 degrees. The fix's time is not
     * saved.
     */
    public static void setLastLocation(Location location, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_LOCATION_LATITUDE, (float) location.getLatitude());
            editor.putFloat(SHARED_LOCATION_LONGITUDE, (float) location.getLongitude());
            editor.apply();
        }
    }

    /**
     * Always builds a new Location when the guard passes, even if nothing was stored. A missing
     * fix therefore comes back as latitude 0, longitude 0, not as null.
     */
    public static Location getLastLocation(Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            float latitude = getSharedXPFloat(context, SHARED_LOCATION_LATITUDE, 0.0f);
            float longitude = getSharedXPFloat(context, SHARED_LOCATION_LONGITUDE, 0.0f);
            // The provider string only marks the object as rebuilt from storage; the other fields
            // of the original fix are not restored.
            Location location = new Location("SharedPrefs");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        }
        return null;
    }

    public static void setLastCheckedLocation(Location aLocation, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_CHECKED_LOCATION_LATITUDE, (float) aLocation.getLatitude());
            editor.putFloat(SHARED_CHECKED_LOCATION_LONGITUDE, (float) aLocation.getLongitude());
            // Stores the fix's getTime value (epoch milliseconds) next to the coordinates, so
            // getLastCheckedLocation can restore it.
            editor.putLong(SHARED_CHECKED_LOCATION_TIME, aLocation.getTime());
            editor.apply();
        }
    }

    /**
     * Builds the Location the same way as getLastLocation, with the same 0,0 default when nothing
     * is stored, and with the checked fix's time (0 when nothing is stored).
     */
    public static Location getLastCheckedLocation(Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            float latitude = getSharedXPFloat(context, SHARED_CHECKED_LOCATION_LATITUDE, 0.0f);
            float longitude = getSharedXPFloat(context, SHARED_CHECKED_LOCATION_LONGITUDE, 0.0f);
            Location location = new Location("SharedPrefs");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // The time is read through the long helper, so a value ever stored as an int would
            // come back as 0 here.
            location.setTime(getSharedXPLong(context, SHARED_CHECKED_LOCATION_TIME, 0L));
            return location;
        }
        return null;
    }

    public static float getBeaconScanTime(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_SCAN_TIME, LocationConfig.BEACON_SCAN_TIME);
    }

    public static float getBeaconScanInterval(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_SCAN_INTERVAL, LocationConfig.BEACON_SCAN_INTERVAL);
    }

    public static float getBeaconForegroundTimeout(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_FOREGROUND_TIMEOUT, LocationConfig.BEACON_FOREGROUND_TIMEOUT);
    }

    public static float getBeaconForegroundScan(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_FOREGROUND_SCAN, LocationConfig.BEACON_FOREGROUND_SCAN);
    }

    public static float getBeaconBackgroundTimeout(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_BACKGROUND_TIMEOUT, LocationConfig.BEACON_BACKGROUND_TIMEOUT);
    }

    public static float getBeaconBackgroundScan(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_BACKGROUND_SCAN, LocationConfig.BEACON_BACKGROUND_SCAN);
    }

    public static float getBeaconExitDelay(Context c) {
        return getSharedXPFloat(c, SHARED_BEACON_EXIT_DELAY, LocationConfig.BEACON_EXIT_DELAY);
    }

    public static void setBeaconExitDelay(float expiry, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putFloat(SHARED_BEACON_EXIT_DELAY, expiry);
            editor.apply();
        }
    }

    /**
     * Defaults to 30 when no version has been stored.
     */
    public static int getRegisteredVersion(Context c) {
        return getSharedXPInt(c, SHARED_PROPERTY_APP_VERSION, 30);
    }

    public static void setRegisteredVersion(Context context, int currentVersion) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_PROPERTY_APP_VERSION, currentVersion);
            editor.apply();
        }
    }

    public static void setDeviceKey(Context context, String devicekey) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_PROPERTY_DEVICE_KEY, devicekey);
            editor.apply();
        }
    }

    public static String getDeviceKey(Context c) {
        return getSharedXPString(c, SHARED_PROPERTY_DEVICE_KEY, "");
    }

    /**
     * Both in-app and the flag below default to true, so they stay enabled until false is
     * explicitly stored.
     */
    public static boolean getInAppEnabled(Context context) {
        return getSharedXPBool(context, SHARED_INAPP_ENABLED, true);
    }

    public static void setInAppEnabled(boolean enabled, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_INAPP_ENABLED, enabled);
            editor.apply();
        }
    }

    public static boolean getGCMEnabled(Context c) {
        return getSharedXPBool(c, SHARED_GCM_ENABLED, true);
    }

    public static void setGCMEnabled(boolean enabled, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_GCM_ENABLED, enabled);
            editor.apply();
        }
    }

    public static boolean getTagsBatching(Context c) {
        return getSharedXPBool(c, SHARED_PROPERTY_TAG_BATCHING, false);
    }

    public static boolean getImpressionsBatching(Context c) {
        return getSharedXPBool(c, SHARED_PROPERTY_IMP_BATCHING, false);
    }

    /**
     * Returns null below HONEYCOMB (API 11) or when the guard fails, and an empty HashSet when
     * nothing is stored. This read has no try/catch, so a failure propagates to the caller.
     */
    public static Set getPublicKeys(Context c) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (checkContext(c)) {

                SharedPreferences prefs = getSharedPreferences(c);
                return prefs.getStringSet(SHARED_PUBLIC_KEYS, new HashSet<>());
            }
        }
        return null;
    }

    /**
     * The store limits default to LocationConfig values until the matching set*StoreLimit call
     * writes an int.
     */
    public static int getTagStoreLimit(Context c) {
        return getSharedXPInt(c, SHARED_TAG_STORE_LIMIT, LocationConfig.TAG_STORE_LIMIT);
    }

    public static int getImpressionStoreLimit(Context c) {
        return getSharedXPInt(c, SHARED_IMP_STORE_LIMIT, LocationConfig.IMPRESSIONS_STORE_LIMIT);
    }

    public static int getSessionStoreLimit(Context c) {
        return getSharedXPInt(c, SHARED_SESSION_STORE_LIMIT, LocationConfig.SESSIONS_STORE_LIMIT);
    }

    public static void setTagsBatching(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_PROPERTY_TAG_BATCHING, enabled);
            editor.apply();
        }
    }

    public static void setImpressionsBatching(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_PROPERTY_IMP_BATCHING, enabled);
            editor.apply();
        }
    }

    /**
     * Below API 11 the keys are not stored at all, which matches getPublicKeys returning null on
     * those versions.
     */
    public static void setPublicKeys(Set<String> publicKeys, Context c) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (checkContext(c)) {

                SharedPreferences prefs = getSharedPreferences(c);
                Editor editor = prefs.edit();
                editor.putStringSet(SHARED_PUBLIC_KEYS, publicKeys);
                editor.apply();
            }
        }
    }

    public static void setTagStoreLimit(int limit, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_TAG_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    public static void setImpressionStoreLimit(int limit, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_IMP_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    public static void setSessionStoreLimit(int limit, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putInt(SHARED_SESSION_STORE_LIMIT, limit);
            editor.apply();
        }
    }

    public static boolean getAttributionsEnabled(Context context) {
        return getSharedXPBool(context, SHARED_ATTRIBUTIONS_ENABLED, false);
    }

    public static void setAttributionsEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ATTRIBUTIONS_ENABLED, enabled);
            editor.apply();
        }
    }

    /**
     * Permission requests default to on until false is stored.
     */
    public static boolean getRequestPermissions(Context context) {
        return getSharedXPBool(context, SHARED_REQUEST_PERMISSIONS, true);
    }

    public static void setRequestPermissions(boolean enabled, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_REQUEST_PERMISSIONS, enabled);
            editor.apply();
        }
    }


    public static boolean getImmediatePushProcessing(Context context) {
        return getSharedXPBool(context, SHARED_IMMEDIATE_PUSH_PROCESSING, false);
    }

    public static void setImmediatePushProcessing(boolean enabled, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_IMMEDIATE_PUSH_PROCESSING, enabled);
            editor.apply();
        }
    }

    /**
     * Foreground notifications are shown by default, until false is stored.
     */
    public static boolean getShowForegroundNotifications(Context context) {
        return getSharedXPBool(context, SHARED_SHOW_FOREGROUND_NOTIFICATIONS, true);
    }

    public static void setShowForegroundNotifications(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_SHOW_FOREGROUND_NOTIFICATIONS, enabled);
            editor.apply();
        }
    }

    public static String getAdID(Context context) {
        return getSharedXPString(context, SHARED_ADID, "");
    }

    public static void setAdID(String id, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_ADID, id);
            editor.apply();
        }
    }

    public static String getReferrer(Context context) {
        return getSharedXPString(context, SHARED_REFERRER, "");
    }

    public static void setReferrer(String referrer, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_REFERRER, referrer);
            editor.apply();
        }
    }

    public static String getUserAgent(Context context) {
        return getSharedXPString(context, SHARED_USERAGENT, "");
    }

    public static void setUserAgent(String userAgent, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_USERAGENT, userAgent);
            editor.apply();
        }
    }

    /**
     * The HTML and its timestamp go into one editor and one apply, so they always change together.
     * getInboxHtmlReadyForUpdate compares that timestamp against the interval.
     */
    public static void setInboxHtml(String mInboxHtml, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_INBOX_HTML, mInboxHtml);
            // Stored as whole seconds, e.g. 1700000000123 ms becomes 1700000000, matching the
            // seconds compared in getInboxHtmlReadyForUpdate.
            editor.putLong(SHARED_INBOX_LAST_UPDATED, System.currentTimeMillis() / 1000);
            editor.apply();
        }
    }

    public static String getInboxHtml(Context context) {
        return getSharedXPString(context, SHARED_INBOX_HTML, "");
    }


    public static void setInboxUrl(String mInboxUrl, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_INBOX_URL, mInboxUrl);
            editor.apply();
        }
    }

    public static String getInboxUrl(Context context) {
        return getSharedXPString(context, SHARED_INBOX_URL, "");
    }


    public static void setInboxInvalidationInterval(long mInterval, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putLong(SHARED_INBOX_INVALIDATION_INTERVAL, mInterval);
            editor.apply();
        }
    }

    /**
     * The interval is compared with epoch seconds in getInboxHtmlReadyForUpdate, so the stored
     * value and the ConnectionConfig default are both treated as seconds.
     */
    public static long getInboxInvalidationInterval(Context context) {
        return getSharedXPLong(context, SHARED_INBOX_INVALIDATION_INTERVAL, ConnectionConfig.INBOX_INVALIDATION_INTERVAL_SECONDS);
    }


    /**
     * Returns false when the guard fails, so a missing context never triggers a refresh.
     */
    public static boolean getInboxHtmlReadyForUpdate(Context context) {

        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);

            // With nothing stored lastUpdated is 0, so the check is true whenever the current
            // epoch second exceeds the interval, which is effectively always.
            long lastUpdated = getSharedXPLong(context, SHARED_INBOX_LAST_UPDATED, 0L);

            // Example: lastUpdated 1000 and interval 300 give true at second 1301 (1300 < 1301)
            // and false at 1300. A stored 2000 read at second 1500 is also true, because it lies
            // in the future.
            long interval = getInboxInvalidationInterval(context);

            // Stale when the interval has passed, or when the stored time lies in the future
            return (((lastUpdated + interval) < (System.currentTimeMillis() / 1000)) || lastUpdated > (System.currentTimeMillis() / 1000));
        }

        return false;
    }


    /**
     * Messages are saved only while the current user equals the stored user id. Both default to
     * "", so if neither was ever set they match and the messages are saved.
     */
    public static void setInboxMessages(String mInboxMessages, Context context) {
        if (checkContext(context)) {
            // A mismatch, such as current "a" against stored user "b", drops the write silently
            // and leaves the previous messages in place.
            if (getCurrentUser(context).equals(getSharedUserId(context))) {
                SharedPreferences prefs = getSharedPreferences(context);
                Editor editor = prefs.edit();
                editor.putString(SHARED_INBOX_MESSAGES, mInboxMessages);
                editor.apply();
            }
        }
    }

    public static String getInboxMessages(Context context) {
        return getSharedXPString(context, SHARED_INBOX_MESSAGES, "");
    }

    /**
     * The badge arrives as text and is stored as an int, so "3" is stored as 3.
     */
    public static void setInboxBadge(String mInboxBadge, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            try {
                editor.putInt(SHARED_INBOX_BADGE, Integer.parseInt(mInboxBadge));
            } catch (NumberFormatException e) {
                // Text like "", "3.0" or null cannot be parsed. The failure is only logged and the
                // old badge value is kept.
                LogEventsUtils.sendLogTextMessage(TAG, "Failed to parse inbox badge");
            }
            // Runs even after a parse failure; with nothing put, the apply changes nothing.
            editor.apply();
        }
    }

    public static int getInboxBadge(Context context) {
        return getSharedXPInt(context, SHARED_INBOX_BADGE, 0);
    }

    public static void setSubscriptionStatus(String mSubStatus, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_SUBSCRIPTION_STATUS, mSubStatus);
            editor.apply();
        }
    }

    /**
     * Defaults to the string "1" when no status has been stored.
     */
    public static String getSubscriptionStatus(Context context) {
        return getSharedXPString(context, SHARED_SUBSCRIPTION_STATUS, "1");
    }


    public static void setDebugEnabled(boolean mDebugEnabled, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_DEBUG_ENABLED, mDebugEnabled);
            editor.apply();
        }
    }

    public static boolean getDebugEnabled(Context context) {
        return getSharedXPBool(context, SHARED_DEBUG_ENABLED, false);
    }


    public static void setInboxEnabled(boolean mInboxEnabled, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_INBOX_ENABLED, mInboxEnabled);
            editor.apply();
        }
    }

    public static boolean getInboxEnabled(Context context) {
        return getSharedXPBool(context, SHARED_INBOX_ENABLED, false);
    }


    public static void setInboxUnavailableMessage(String msg, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_INBOX_UNAVAILABLE_MESSAGE, msg);
            editor.apply();
        }
    }

    public static String getInboxUnavailableMessage(Context context) {
        // This fixed English text is returned whenever no custom message has been stored or the
        // read fails.
        String msg = "Not available. Please re-open app when Internet access is restored.";
        return getSharedXPString(context, SHARED_INBOX_UNAVAILABLE_MESSAGE, msg);
    }

    public static void setSharedExternalId(String externalId, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_EXTERNAL_ID, externalId);
            editor.apply();
        }
    }

    public static String getSharedExternalId(Context context) {
        return getSharedXPString(context, SHARED_EXTERNAL_ID, "");
    }


    public static void setNotificationChannelName(String name, Context c) {
        if (checkContext(c)) {
            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putString(SHARED_NOTIFICATION_CHANNEL_NAME, name);
            editor.apply();
        }
    }

    public static String getNotificationChannelName(Context context) {
        return getSharedXPString(context, SHARED_NOTIFICATION_CHANNEL_NAME, "");
    }

    /**
     * In-memory handoff only: the value lasts while the process lives and is not shared with the
     * store.
     */
    public static Intent getNewIntent() {
        return newIntent;
    }

    public static void setNewIntent(Intent intent) {
        newIntent = intent;
    }


    /**
     * The write prefers the context from PushConnector.appContextHolder and falls back to ncontext
     * when that one fails checkContext. Since the store is cached, the choice only matters if this
     * call is the first to build it.
     */
    public static void setSharedUserId(Context ncontext, String userId) {
        SharedPreferences prefs = null;
        Context context = null;
        // appContextHolder may be null or hold nothing, and either way the write falls back to
        // ncontext.
        if (PushConnector.appContextHolder != null)
            context = PushConnector.appContextHolder.get();

        if (checkContext(context)) {
            prefs = getSharedPreferences(context);
        } else if (checkContext(ncontext)) {
            prefs = getSharedPreferences(ncontext);
        }
        // Both contexts failing leaves prefs null, and the id is then dropped without any log.
        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.putString(SHARED_USER_ID, userId);
            editor.apply();
        }
    }

    public static String getSharedUserId(Context ncontext) {
        return getSharedXPString(ncontext, SHARED_USER_ID, "");
    }


    /**
     * Same context fallback as setSharedUserId, writing the temporary id under its own key.
     */
    public static void setSharedTempId(Context ncontext, String userId) {
        SharedPreferences prefs = null;
        Context context = null;
        if (PushConnector.appContextHolder != null)
            context = PushConnector.appContextHolder.get();

        if (checkContext(context)) {
            prefs = getSharedPreferences(context);
        } else if (checkContext(ncontext)) {
            prefs = getSharedPreferences(ncontext);
        }
        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.putString(SHARED_TEMP_ID, userId);
            editor.apply();
        }
    }

    public static String getSharedTempId(Context ncontext) {
        return getSharedXPString(ncontext, SHARED_TEMP_ID, "");
    }

    /**
     * Same context fallback again. The value written here is the one setInboxMessages compares
     * with getSharedUserId.
     */
    public static void setSharedCurrentUser(Context ncontext, String userId) {
        SharedPreferences prefs = null;
        Context context = null;
        if (PushConnector.appContextHolder != null)
            context = PushConnector.appContextHolder.get();

        if (checkContext(context)) {
            prefs = getSharedPreferences(context);
        } else if (checkContext(ncontext)) {
            prefs = getSharedPreferences(ncontext);
        }
        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.putString(SHARED_CURRENT_ID, userId);
            editor.apply();
        }
    }

    /**
     * Defaults to "", the same default as getSharedUserId, which is why the inbox check passes
     * when neither id has been stored.
     */
    public static String getCurrentUser(Context ncontext) {
        return getSharedXPString(ncontext, SHARED_CURRENT_ID, "");
    }

    public static void setInboxFullscreen(boolean mInboxFull, Context context) {
        if (checkContext(context)) {
            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_INBOX_FULLSCREEN, mInboxFull);
            editor.apply();
        }
    }

    public static boolean getInboxFullscreen(Context context) {
        return getSharedXPBool(context, SHARED_INBOX_FULLSCREEN, false);
    }

    public static void setNotificationSoundChannels(String sound, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_NOTIFICATION_SOUNDS, sound);
            editor.apply();
        }
    }

    public static String getNotificationSoundChannels(Context ctx) {
        return getSharedXPString(ctx, SHARED_NOTIFICATION_SOUNDS, null);
    }

    public static void setOwnNotificationChannel(boolean ownNotificationChannel, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_USING_OWN_NOTIFICATION_CHANNEL, ownNotificationChannel);
            editor.apply();
        }
    }

    public static boolean getOwnNotificationChannel(Context context) {
        return getSharedXPBool(context, SHARED_USING_OWN_NOTIFICATION_CHANNEL, false);
    }

    public static void setOwnDefaultChannel(String mDefault, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_OWN_DEFAULT_CHANNEL, mDefault);
            editor.apply();
        }
    }

    public static String getOwnDefaultChannel(Context context) {
        return getSharedXPString(context, SHARED_OWN_DEFAULT_CHANNEL, "");
    }

    public static void setOwnPriorityChannel(String mDefault, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_OWN_PRIORITY_CHANNEL, mDefault);
            editor.apply();
        }
    }

    public static String getOwnPriorityChannel(Context context) {
        return getSharedXPString(context, SHARED_OWN_PRIORITY_CHANNEL, "");
    }


    public static void setDefaultGeoXMPP(boolean xmpp, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_DEFAULT_GEO_XMPP, xmpp);
            editor.apply();
        }
    }

    public static boolean getDefaultGeoXMPP(Context context) {
        return getSharedXPBool(context, SHARED_DEFAULT_GEO_XMPP, false);
    }

    public static void setDefaultBeaconXMPP(boolean xmpp, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_DEFAULT_BEACON_XMPP, xmpp);
            editor.apply();
        }
    }

    public static boolean getDefaultBeaconXMPP(Context context) {
        return getSharedXPBool(context, SHARED_DEFAULT_BEACON_XMPP, false);
    }


    public static void setFileLogsEnabled(boolean persist, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_FILE_LOGS_ENABLED, persist);
            editor.apply();
        }
    }

    public static boolean getFileLogsEnabled(Context context) {
        return getSharedXPBool(context, SHARED_FILE_LOGS_ENABLED, false);
    }


    public static void setFallbackLocations(String geo, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putString(SHARED_FALLBACK_LOCATIONS, geo);
            editor.apply();
        }
    }

    public static String getFallbackLocations(Context context) {
        return getSharedXPString(context, SHARED_FALLBACK_LOCATIONS, null);
    }


    /**
     * Stores the array as its compact JSON text. getLatestNotifications parses that text back into
     * a new array.
     */
    public static void setLatestNotifications(JSONArray recentNotifications, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putString(SHARED_LATEST_NOTIFICATIONS, recentNotifications.toString());
            editor.apply();
        }
    }

    /**
     * Returns a new JSONArray on every call, so changing it has no effect on the stored text until
     * setLatestNotifications runs.
     */
    public static JSONArray getLatestNotifications(Context context) {
        try {
            // When nothing is stored (null) or the text is not a JSON array, the parse throws and
            // the catch gives back an empty array.
            return new JSONArray(getSharedXPString(context, SHARED_LATEST_NOTIFICATIONS, null));
        } catch (Exception e) {
            return new JSONArray();
        }
    }


    public static void setPushdeliveryReceipts(boolean enableReceipts, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ENABLE_DELIVERY_RECEIPTS, enableReceipts);
            editor.apply();
        }
    }

    /**
     * Defaults to false when no flag is stored.
     */
    public static boolean getPushDeliveryReceipts(Context context) {
        try {
            return getSharedXPBool(context, SHARED_ENABLE_DELIVERY_RECEIPTS, false);
        } catch (Exception e) {
            return false;
        }

    }


    public static void setPushdeliveryReceiptsCustomEndpoint(String endpoint, Context c) {
        if (checkContext(c)) {

            SharedPreferences prefs = getSharedPreferences(c);
            Editor editor = prefs.edit();
            editor.putString(SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM, endpoint);
            editor.apply();
        }
    }

    public static String getPushDeliveryReceiptsCustomEndpoint(Context context) {
        try {
            return getSharedXPString(context, SHARED_ENABLE_DELIVERY_RECEIPTS_CUSTOM, "");
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * The key text is stored as an ordinary string value; whether it is encrypted at rest depends
     * on which branch getSharedPreferences took.
     */
    public static void setPushRSAPrivate(String privateKey, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_PUSH_PRIVATE, privateKey);
            editor.apply();
        }
    }

    /**
     * Returns null, not "", when no private key is stored. The public-key getter below behaves the
     * same way.
     */
    public static String getPushRSAPrivate(Context context) {
        return getSharedXPString(context, SHARED_PUSH_PRIVATE, null);
    }


    public static void setPushRsaPublic(String publicKey, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putString(SHARED_PUSH_PUBLIC, publicKey);
            editor.apply();
        }
    }

    public static String getPushRSAPublic(Context context) {
        return getSharedXPString(context, SHARED_PUSH_PUBLIC, null);
    }


    public static void setEncryptedMessagesEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ENCRYPTED_MESSAGES_ENABLED, enabled);
            editor.apply();
        }
    }

    public static boolean getEncryptedMessagesEnabled(Context context) {
        return getSharedXPBool(context, SHARED_ENCRYPTED_MESSAGES_ENABLED, false);
    }

    public static void setNotificationBadgeEnabled(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_BADGE, enabled);
            editor.apply();
        }
    }

    public static boolean getNotificationBadgeEnabled(Context context) {
        return getSharedXPBool(context, SHARED_NOTIFICATION_BADGE, false);
    }

    public static void setRequestedFirstNotification(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_NOTIFICATION_REQUESTED, enabled);
            editor.apply();
        }
    }

    public static boolean getRequestedFirstNotification(Context context) {
        return getSharedXPBool(context, SHARED_NOTIFICATION_REQUESTED, false);
    }

    /**
     * Written by getSharedPreferences right before migrateSharedPref. Because clearPrefs wipes the
     * whole store, a wipe also resets this flag.
     */
    public static void setMigrationEncryptionDone(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_MIGRATION_ENCRYPTION_DONE, enabled);
            editor.apply();
        }
    }

    /**
     * A missing flag reads as false, so a new encrypted store copies from the plain file once.
     */
    public static boolean getMigrationEncryptionDone(Context context) {
        return getSharedXPBool(context, SHARED_MIGRATION_ENCRYPTION_DONE, false);
    }

    public static void setRevertEncryptionDone(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_REVERT_ENCRYPTION_DONE, enabled);
            editor.apply();
        }
    }

    public static boolean getRevertEncryptionDone(Context context) {
        return getSharedXPBool(context, SHARED_REVERT_ENCRYPTION_DONE, false);
    }

    /**
     * Sets the static mode first and then records it in the store. The checkContext call below
     * builds the store under the new mode only if mPrefs was still null.
     */
    public static void setEncryptedSharedPref(boolean enabled, Context context) {
        // Set before checkContext so that, on a first build, getSharedPreferences picks the branch
        // matching this call.
        useEncryptedPref = enabled;
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_ENCRYPTED_PREF, enabled);
            editor.apply();
        }
    }

    /**
     * The default true mirrors the static default. Nothing in this class feeds the stored value
     * back into useEncryptedPref.
     */
    public static boolean getEncryptedSharedPref(Context context) {
        return getSharedXPBool(context, SHARED_ENCRYPTED_PREF, true);
    }

    public static void setHostnameVerification(boolean enabled, Context context) {
        if (checkContext(context)) {

            SharedPreferences prefs = getSharedPreferences(context);
            Editor editor = prefs.edit();
            editor.putBoolean(SHARED_HOSTNAME_VERIFICATION, enabled);
            editor.apply();
        }
    }

    /**
     * Hostname verification reads as true until false is explicitly stored.
     */
    public static boolean getHostnameVerification(Context context) {
        return getSharedXPBool(context, SHARED_HOSTNAME_VERIFICATION, true);
    }

    // Tries up to three times in total to obtain the keystore master key alias
    public static String getMasterKeyAlias() {
        if (masterKeyAlias == null) {
            try {
                // MasterKeys.getOrCreate returns the alias of a keystore key, creating the key
                // first if it does not exist yet.
                masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            } catch (Exception e) {
                // The counter is never reset here. A cold start that fails three times returns
                // null on the third pass, and every later call tries once more and returns null
                // again if that attempt fails.
                retryKey++;
                if (retryKey < 3) {
                    // Recursion, not a loop: on a cold start the attempts run at retryKey 0, 1 and
                    // 2, and the third failure returns null.
                    return getMasterKeyAlias();
                } else {
                    return null;
                }
            }

            return masterKeyAlias;
        }else {
            return masterKeyAlias;
        }
    }
}
