/*
 * Persists device and user details as string entries in one private SharedPreferences store that
 * is opened lazily and cached in a static field. Every public accessor first calls
 * getSharedPreferences, which returns either an encrypted store keyed from the Android Keystore or
 * a plain store, depending on a flag read through SharedPrefUtils. Getters return an empty string
 * for a key that was never written, and each setter writes one key through a fresh editor with
 * apply(). Setting the device id also passes the new value to the live PushConnector instance.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import ie.nordavex.extremepush.PushConnector;

/**
 * Class designed to store user device details in shared preferences
 */
public class SavedConfiguration {
	
	/**
	 * Tag attached to the message sent to LogEventsUtils when the encrypted store fails to open.
	 */
	private static String TAG = SavedConfiguration.class.getSimpleName();
	
	/**
	 * Store cached for the process after the first successful open; once it is set, later calls
	 * reuse it and read neither the context nor the encryption flag again.
	 */
	private static SharedPreferences mPrefs;
    /**
     * Editor taken from the cached store when that store is opened; each setter below obtains its
     * own editor instead of this one.
     */
    private static SharedPreferences.Editor mEditor;
    /**
     * Key for the authentication token, kept separate from the push token key SHARED_SAVED_TOKEN.
     */
    private static final String SHARED_SAVED_AUTHENTICATION_TOKEN = "SHARED_SAVED_AUTH_TOKEN";
    /**
     * File name chosen at the first encrypted open; it stays empty when the plain branch runs,
     * because that branch names the old file directly.
     */
    private static String SHARED_PREF_NAME = "";
    /**
     * Name of the plain file, which is also where the failure fallback reads and writes.
     */
    private static final String SHARED_PREF_NAME_OLD = "gcmlib_pref";
    /**
     * File name for the encrypted store on SDK levels above Lollipop.
     */
    private static final String SHARED_PREF_NAME_ENCRYPTED = "gcmlib_pref_encrypted";
    /**
     * Entry keys, one per stored value; changing a key string leaves earlier saved values under
     * the old key, where the getters no longer find them.
     */
    private static final String SHARED_SAVED_ANDROID_NAME = "SHARED_SAVED_ANDROID_NAME";
    private static final String SHARED_SAVED_ANDROID_ID = "SHARED_SAVED_ANDROID_ID";
    private static final String SHARED_SAVED_DEVICE_OS = "SHARED_SAVED_DEVICE_OS";
    private static final String SHARED_SAVED_GEOCODE = "SHARED_SAVED_GEOCODE";
    private static final String SHARED_SAVED_CARRIER_NAME = "SHARED_SAVED_CARRIER_NAME";
    private static final String SHARED_SAVED_TIME_ZONE = "SHARED_SAVED_TIME_ZONE";
    private static final String SHARED_SAVED_VERSION_NAME = "SHARED_SAVED_VERSION_NAME";
    private static final String SHARED_SAVED_LIBRARY_NAME = "SHARED_SAVED_LIBRARY_NAME";
    private static final String SHARED_SAVED_LANGUAGE = "SHARED_SAVED_LANGUAGE";
    private static final String SHARED_SAVED_TOKEN = "SHARED_SAVED_TOKEN";
    private static final String SHARED_SAVED_REFERRER = "SHARED_SAVED_REFERRER";
    private static final String SHARED_SAVED_ADID = "SHARED_SAVED_ADID";
    private static final String SHARED_SAVED_USERAGENT = "SHARED_SAVED_USERAGENT";
    private static final String SHARED_SAVED_SUBSCRIPTION_STATUS = "SHARED_SAVED_SUBSCRIPTION_STATUS";
    private static final String SHARED_SAVED_EXTERNAL_ID = "SHARED_SAVED_EXTERNAL_ID";
    private static final String SHARED_SAVED_USER_ID = "SHARED_SAVED_USER_ID";
    private static final String SHARED_SAVED_TEMP_ID = "SHARED_SAVED_TEMP_ID";
    private static final String SHARED_SAVED_DEVICE_ID = "SHARED_SAVED_DEVICE_ID";
    private static final String SHARED_SAVED_SENDER_ID = "SHARED_SAVED_SENDER_ID";
    private static final String SHARED_SAVED_RSA_PUBLIC_KEY = "SHARED_SAVED_RSA_PUBLIC_KEY";

    
    /**
     * Opens or returns the shared store. If a store is cached, that store is returned. If the flag
     * is on and creation succeeds, an EncryptedSharedPreferences is cached. If creation throws, an
     * uncached plain store is returned. If the flag is off, the plain store is cached.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (mPrefs == null) {
            // The flag is read only while nothing is cached, so a change after the first
            // successful open has no effect until the process restarts.
            if (SharedPrefUtils.getEncryptedSharedPref(context)) {
                // Only API 22 and newer use the separate encrypted file name; at API 21 (LOLLIPOP)
                // and below, the encrypted store is created under the same file name as the plain
                // store.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    SHARED_PREF_NAME = SHARED_PREF_NAME_ENCRYPTED;
                } else {
                    SHARED_PREF_NAME = SHARED_PREF_NAME_OLD;
                }

                KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
                try {
                    // getOrCreate generates the 256-bit AES-GCM master key in the Keystore on
                    // first use and returns the alias of the existing key afterwards, so values
                    // encrypted earlier stay readable.
                    String mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);
                    // Entry keys use AES256-SIV, which is deterministic, so a given key name
                    // always maps to the same stored entry and lookups can match it; values use
                    // AES256-GCM.
                    mPrefs = EncryptedSharedPreferences.create(
                            SHARED_PREF_NAME,           //file name
                            mainKeyAlias,               //master key alias
                            context,                    //context
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,      //encryption scheme
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM     //encryption scheme
                    );
                    mEditor = mPrefs.edit();
                }catch (Exception e){
                    // On failure mPrefs stays null and the plain store serves this call. The next
                    // call tries to create the encrypted store again.
                    LogEventsUtils.sendLogTextMessage(TAG, e.toString());
                    return context.getSharedPreferences(SHARED_PREF_NAME_OLD, Context.MODE_PRIVATE);
                }
            }else {
                // MODE_PRIVATE limits the file to this app's user id.
                mPrefs = context.getSharedPreferences(SHARED_PREF_NAME_OLD, Context.MODE_PRIVATE);
                mEditor = mPrefs.edit();
            }
        }
        // Returns either the store cached just now or the one cached by an earlier call.
        return mPrefs;
    }

    /**
     * Each getter follows this shape: open the shared store, then read one string key with an
     * empty-string default, so callers cannot tell an unset value from one saved as empty.
     */
    public static String getSavedAndroidName(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_ANDROID_NAME, "");
    }

    /**
     * Each setter follows this shape: open the shared store, stage one putString on a new editor,
     * then call apply(), which updates the in-memory map at once and writes the file in the
     * background without reporting a write failure to the caller.
     */
    public static void setSavedAndroidName(Context context, String mAndroidName) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_ANDROID_NAME, mAndroidName);
        mEditor.apply();
    }

    public static String getSavedAndroidID(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_ANDROID_ID, "");
    }

    public static void setSavedAndroidID(Context context, String mAndroidId) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_ANDROID_ID, mAndroidId);
        mEditor.apply();
    }

    public static String getSavedDeviceOS(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_DEVICE_OS, "");
    }

    public static void setSavedDeviceOS(Context context, String mDeviceOS) {        
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_DEVICE_OS, mDeviceOS);
        mEditor.apply();
    }
    
    public static String getSavedGeocode(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_GEOCODE, "");
    }

    public static void setSavedGeocode(Context context, String mGeocode) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_GEOCODE, mGeocode);
        mEditor.apply();
    }
    
    public static String getSavedCarrierName(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_CARRIER_NAME, "");
    }

    public static void setSavedCarrierName(Context context, String mCarrierName) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_CARRIER_NAME, mCarrierName);
        mEditor.apply();
    }
    
    public static String getSavedTimeZone(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_TIME_ZONE, "");
    }

    public static void setSavedTimeZone(Context context, String mTimeZone) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_TIME_ZONE, mTimeZone);
        mEditor.apply();
    }
    
    public static String getSavedVersionName(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_VERSION_NAME, "");
    }

    public static void setSavedVersionName(Context context, String mVersionName) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_VERSION_NAME, mVersionName);
        mEditor.apply();
    }

    /**
     * The library version is read and written under the SHARED_SAVED_LIBRARY_NAME key, so both
     * methods of this pair must keep using that same key.
     */
    public static String getSavedLibraryVersion(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_LIBRARY_NAME, "");
    }

    public static void setSavedLibraryVersion(Context context, String mVersionName) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_LIBRARY_NAME, mVersionName);
        mEditor.apply();
    }

    public static String getSavedLanguage(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_LANGUAGE, "");
    }

    public static void setSavedLanguage(Context context, String mLanguage) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_LANGUAGE, mLanguage);
        mEditor.apply();
    }
    
    /**
     * Returns the push token, which is separate from the value returned by getAuthToken.
     */
    public static String getSavedToken(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_TOKEN, "");
    }

    public static void setSavedToken(Context context, String mToken) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_TOKEN, mToken);
        mEditor.apply();
    }
    
    public static void setAuthToken(Context context, String mAuthToken) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_AUTHENTICATION_TOKEN, mAuthToken);
        mEditor.apply();
    }
    
    public static String getAuthToken(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_AUTHENTICATION_TOKEN, "");
    }
    
    public static String getSavedAdID(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_ADID, "");
    }

    public static void setSavedAdID(Context context, String mAdID) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_ADID, mAdID);
        mEditor.apply();
    }
    
    public static String getSavedReferrer(Context context) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_REFERRER, "");
    }

    public static void setSavedReferrer(Context context, String mReferrer) {
    	SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_REFERRER, mReferrer);
        mEditor.apply();
    }

    public static String getSavedUserAgent(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_USERAGENT, "");
    }

    public static void setSavedUserAgent(Context context, String userAgent) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_USERAGENT, userAgent);
        mEditor.apply();
    }

    /**
     * The subscription status is kept as text rather than a boolean, so callers compare string
     * values.
     */
    public static void setSavedSubscriptionStatus(Context context, String mSubStatus){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_SUBSCRIPTION_STATUS, mSubStatus);
        mEditor.apply();
    }

    public static String getSavedSubscriptionStatus(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_SUBSCRIPTION_STATUS,"");
    }

    public static void setSavedExternalId(Context context, String externalId){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_EXTERNAL_ID, externalId);
        mEditor.apply();
    }

    public static String getSavedExternalId(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_EXTERNAL_ID,"");
    }

    public static void setSavedUserId(Context context, String userId){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_USER_ID, userId);
        mEditor.apply();
    }

    public static String getSavedUserId(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_USER_ID,"");
    }

    /**
     * Writes under the temp id key even though the parameter is named userId; the value stored by
     * setSavedUserId is not touched.
     */
    public static void setSavedTempId(Context context, String userId){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_TEMP_ID, userId);
        mEditor.apply();
    }

    public static String getSavedTempId(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_TEMP_ID,"");
    }

    /**
     * Stages the new device id, passes it to the running PushConnector, and only then calls
     * apply().
     */
    public static void setSavedDeviceId(Context context, String deviceId){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_DEVICE_ID, deviceId);
        // The call is made only when a PushConnector instance exists, and it comes before apply().
        // Code inside credentialUpdated that calls getSharedSavedDeviceId therefore still reads
        // the previous value, while the new id arrives as the second argument.
        if(PushConnector.mPushConnector != null)
            PushConnector.mPushConnector.credentialUpdated("XPushDeviceID", deviceId);
        // The id is stored whether or not a connector was notified.
        mEditor.apply();
    }

    /**
     * Returns the id saved by setSavedDeviceId, or an empty string before the first save.
     */
    public static String getSharedSavedDeviceId(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_DEVICE_ID,"");
    }

    public static void setSavedSenderId(Context context, String senderId){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_SENDER_ID, senderId);
        mEditor.apply();
    }

    public static String getSharedSavedSenderId(Context context) {
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_SENDER_ID,"");
    }
    
    /**
     * The key text is stored exactly as given, with no parsing or format check at this point.
     */
    public static void setSavedRSAPublicKey(Context context, String rsa){
        SharedPreferences mPrefs = getSharedPreferences(context);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putString(SHARED_SAVED_RSA_PUBLIC_KEY, rsa);
        mEditor.apply();
    }

    /**
     * Returns an empty string when no key has been saved, so callers must check for that before
     * using the result as a key.
     */
    public static String getSharedSavedRsaPublicKey(Context context){
        SharedPreferences mPrefs = getSharedPreferences(context);
        return mPrefs.getString(SHARED_SAVED_RSA_PUBLIC_KEY, "");
    }

}
