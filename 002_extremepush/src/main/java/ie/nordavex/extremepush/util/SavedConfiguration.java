/*
 * Stores device and registration values as strings in one private SharedPreferences file, one key
 * per value, through matching static get and set methods. Each call opens the file by name from
 * the given context. Getters return "" when a key was never written, and setters write
 * asynchronously with apply().
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SavedConfiguration {

    /**
     * Name of the preferences file; changing it would make every getter return "" for data saved
     * under the old name.
     */
    private final static String SHARED_PREF_NAME = "gcmlib_pref";
    /**
     * Each constant's text is the stored key itself, so changing the string, not just the constant
     * name, leaves saved values unreachable.
     */
    private final static String SHARED_SAVED_ANDROID_NAME = "SHARED_SAVED_ANDROID_NAME";
    private final static String SHARED_SAVED_ANDROID_ID = "SHARED_SAVED_ANDROID_ID";
    private final static String SHARED_SAVED_DEVICE_OS = "SHARED_SAVED_DEVICE_OS";
    private final static String SHARED_SAVED_GEOCODE = "SHARED_SAVED_GEOCODE";
    private final static String SHARED_SAVED_CARRIER_NAME = "SHARED_SAVED_CARRIER_NAME";
    private final static String SHARED_SAVED_TIME_ZONE = "SHARED_SAVED_TIME_ZONE";
    private final static String SHARED_SAVED_VERSION_NAME = "SHARED_SAVED_VERSION_NAME";
    /**
     * Despite its name, this key holds the library version, used by getSavedLibraryVersion and
     * setSavedLibraryVersion.
     */
    private final static String SHARED_SAVED_LIBRARY_NAME = "SHARED_SAVED_LIBRARY_NAME";
    private final static String SHARED_SAVED_LANGUAGE = "SHARED_SAVED_LANGUAGE";
    private final static String SHARED_SAVED_TOKEN = "SHARED_SAVED_TOKEN";
    private final static String SHARED_SAVED_REFERRER = "SHARED_SAVED_REFERRER";
    private final static String SHARED_SAVED_ADID = "SHARED_SAVED_ADID";
    private final static String SHARED_SAVED_USERAGENT = "SHARED_SAVED_USERAGENT";
    private final static String SHARED_SAVED_SUBSCRIPTION_STATUS = "SHARED_SAVED_SUBSCRIPTION_STATUS";
    private final static String SHARED_SAVED_EXTERNAL_ID = "SHARED_SAVED_EXTERNAL_ID";

    public static String getSavedAndroidName(Context context) {
        // MODE_PRIVATE restricts the file to the calling app; repeated getSharedPreferences calls
        // with the same name reach the same data.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Returns "" when nothing was saved, and also when the key was removed.
        return prefs.getString(SHARED_SAVED_ANDROID_NAME, "");
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a
     * following get already sees the new value; no success result is reported.
     */
    public static void setSavedAndroidName(Context context, String name) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_ANDROID_NAME, name);
        editor.apply();

    }

    public static String getSavedAndroidID(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_ANDROID_ID, "");
    }

    /**
     * Passing null makes the editor remove the key, so a later getSavedAndroidID returns "" rather
     * than null.
     */
    public static void setSavedAndroidID(Context context, String id) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_ANDROID_ID, id);

        editor.apply();

    }

    /**
     * A result of "" cannot be told apart from a value deliberately saved as empty.
     */
    public static String getSavedDeviceOS(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_DEVICE_OS, "");

    }

    /**
     * The context only locates the file; any context of the same app reaches the same stored
     * value.
     */
    public static void setSavedDeviceOS(Context context, String deviceOS) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_DEVICE_OS, deviceOS);
        editor.apply();

    }

    /**
     * Returned as the stored string; any parsing is left to the caller.
     */
    public static String getSavedGeocode(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_GEOCODE, "");

    }

    /**
     * Each setter creates its own editor, so saving several values means several separate apply()
     * calls rather than one batch.
     */
    public static void setSavedGeocode(Context context, String geocode) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_GEOCODE, geocode);
        editor.apply();

    }

    /**
     * Same default rule: "" when no carrier name has been stored.
     */
    public static String getSavedCarrierName(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_CARRIER_NAME, "");

    }

    /**
     * Writing the same value twice is harmless; the key simply keeps it.
     */
    public static void setSavedCarrierName(Context context, String carrierName) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_CARRIER_NAME, carrierName);
        editor.apply();

    }

    /**
     * Read back as plain text, with no conversion into a time zone object.
     */
    public static String getSavedTimeZone(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_TIME_ZONE, "");

    }

    /**
     * Overwrites any earlier time zone under the same key.
     */
    public static void setSavedTimeZone(Context context, String timeZone) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_TIME_ZONE, timeZone);
        editor.apply();
    }

    /**
     * Example: with nothing saved this returns ""; after setSavedVersionName(ctx, "x") it returns
     * "x".
     */
    public static String getSavedVersionName(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_VERSION_NAME, "");

    }

    public static void setSavedVersionName(Context context, String versionName) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_VERSION_NAME, versionName);
        editor.apply();

    }

    /**
     * Reads the key SHARED_SAVED_LIBRARY_NAME.
     */
    public static String getSavedLibraryVersion(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_LIBRARY_NAME, "");

    }

    /**
     * The versionName parameter is stored under the library key, separate from the app version key
     * used by setSavedVersionName.
     */
    public static void setSavedLibraryVersion(Context context, String versionName) {

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_LIBRARY_NAME, versionName);
        editor.apply();
    }

    /**
     * Returns the stored language text unchanged, or "".
     */
    public static String getSavedLanguage(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_LANGUAGE, "");
    }

    /**
     * No format check is applied; any string, including "", is stored.
     */
    public static void setSavedLanguage(Context context, String language) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_LANGUAGE, language);
        editor.apply();
    }

    /**
     * Callers cannot tell "no token saved" from an empty token, since both return "".
     */
    public static String getSavedToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_TOKEN, "");
    }

    /**
     * The token is replaced as a whole; earlier values are not kept.
     */
    public static void setSavedToken(Context context, String token) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_TOKEN, token);
        editor.apply();
    }

    /**
     * Same default of "" when no ID was saved.
     */
    public static String getSavedAdID(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_ADID, "");
    }

    /**
     * Null removes the stored ID rather than saving null.
     */
    public static void setSavedAdID(Context context, String id) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_ADID, id);
        editor.apply();
    }

    /**
     * Returns the stored referrer or "".
     */
    public static String getSavedReferrer(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_REFERRER, "");
    }

    /**
     * Overwrites the referrer each time it is called.
     */
    public static void setSavedReferrer(Context context, String referrer) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_REFERRER, referrer);
        editor.apply();
    }

    /**
     * Returns the stored user agent or "".
     */
    public static String getSavedUserAgent(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_USERAGENT, "");
    }

    /**
     * Stores ua as given; nothing is trimmed or validated.
     */
    public static void setSavedUserAgent(Context context, String ua) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_USERAGENT, ua);
        editor.apply();
    }

    /**
     * The status is a free-form string; this class does not check its values.
     */
    public static void setSavedSubscriptionStatus(Context context, String mSubStatus) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_SUBSCRIPTION_STATUS, mSubStatus);
        editor.apply();
    }

    /**
     * "" when no status has been saved yet.
     */
    public static String getSavedSubscriptionStatus(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_SUBSCRIPTION_STATUS, "");
    }

    /**
     * Null removes the external ID, after which the getter returns "".
     */
    public static void setSavedExternalId(Context context, String externalId) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putString(SHARED_SAVED_EXTERNAL_ID, externalId);
        editor.apply();
    }

    /**
     * Returns the stored external ID, or "" if none was set or it was removed.
     */
    public static String getSavedExternalId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        return prefs.getString(SHARED_SAVED_EXTERNAL_ID, "");
    }
}
