/*
 * Finds which device and user attributes differ from the copies last written to SavedConfiguration
 * and returns them as a map keyed by the field names below. Current values come from
 * SharedPrefUtils, Build, Settings.Secure, TelephonyManager, PackageManager, the default Locale
 * and helper classes; each one is put into the map only when it is not equal to its saved copy.
 * Passing that map to saveChangedFields writes the values back, so the same fields compare equal
 * on the next getChangedFields. saveDefaultValues writes a baseline for the device-level fields.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FingerPrintManager {
    /**
     * These constants are both the keys of the returned map and the switch labels in
     * saveChangedFields, so renaming one changes the outgoing field name and which saved setter
     * runs in the same step.
     */
    private static final String TOKEN = "token";
    private static final String AUTHENTICATION_TOKEN = "auth_token";
    private static final String NAME = "name";
    private static final String DEVICE_ID = "device_id";
    private static final String DEVICE_OS = "device_os";
    private static final String COUNTRY = "country";
    private static final String CARRIER_NAME = "carrier_name";
    private static final String TIMEZONE = "timezone";
    private static final String BUNDLE_VERSION = "bundle_version";
    private static final String LIB_VERSION = "lib_version";
    private static final String LANGUAGE = "language";
    private static final String ADID = "device_adid";
    private static final String REFERRER = "referrer";
    private static final String USERAGENT = "user_agent";
    private static final String SUBSCRIPTION = "subscription";
    private static final String EXTERNAL_ID = "external_id";
    private static final String USER_ID = "user_id";
    private static final String XP_DEVICE_ID = "xp_device_id";
    private static final String XP_SENDER_ID = "push_sender_id";
    private static final String RSA_PUBLIC_KEY = "push_keys";


    /**
     * Each comparison calls equals on the saved value, so the SavedConfiguration getters are
     * relied on to return non-null strings; a null current value never equals a non-null saved
     * one, and HashMap stores it as a null entry.
     */
    public static Map<String,String> getChangedFields(Context context) {
        Map<String,String> jsonEntity = new HashMap<>();

        String authTokenSaved = SavedConfiguration.getAuthToken(context);
        String authToken = SharedPrefUtils.getSharedAuthToken(context);
        // For example, saved "abc" with shared "abd" puts auth_token=abd; identical values leave
        // the key out entirely.
        if(!authTokenSaved.equals(authToken)){
            jsonEntity.put(AUTHENTICATION_TOKEN, authToken);
        }


        String tokenSaved = SavedConfiguration.getSavedToken(context);
        String token = SharedPrefUtils.getRegistrationId(context);
        if(!tokenSaved.equals(token)){
            jsonEntity.put(TOKEN, token);
        }


        String nameSaved = SavedConfiguration.getSavedAndroidName(context);
        // The device brand is what gets compared and reported under the name key.
        String name = Build.BRAND;
        if(!nameSaved.equals(name)){
            jsonEntity.put(NAME, name);
        }

        String androidIDSaved = SavedConfiguration.getSavedAndroidID(context);
        // ANDROID_ID is read through the application context's content resolver.
        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(!androidIDSaved.equals(deviceId)){
            jsonEntity.put(DEVICE_ID, deviceId);
        }

        String deviceOSSaved = SavedConfiguration.getSavedDeviceOS(context);
        String deviceOS = Build.VERSION.RELEASE;
        if(!deviceOSSaved.equals(deviceOS)){
            jsonEntity.put(DEVICE_OS, deviceOS);
        }

        String geoCodeSaved = SavedConfiguration.getSavedGeocode(context);
        String geocode = SharedPrefUtils.getGeocode(context);
        // A stored geocode wins; only when it is empty is the country derived through
        // GeocodeUtils, and that derived value is then compared with the saved one.
        if(geocode.isEmpty()){
            geocode = GeocodeUtils.getUserCountry(context);
        }
        if(!geoCodeSaved.equals(geocode)){
            jsonEntity.put(COUNTRY, geocode);
        }


        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierNameSaved = SavedConfiguration.getSavedCarrierName(context);
        String simOperatorName = tm.getSimOperatorName();
        String networkOperatorName = tm.getNetworkOperatorName();
        // The SIM operator name is preferred and the network operator name is used only when the
        // SIM name is null or empty. If both are null or empty, no carrier entry is added even
        // when a saved name exists; with SIM "" and network "X" against saved "X", nothing is
        // added.
        if (simOperatorName != null && !simOperatorName.equals("")) {
            if(!carrierNameSaved.equals(simOperatorName)){
                jsonEntity.put(CARRIER_NAME, simOperatorName);
            }
        } else if (networkOperatorName != null && !networkOperatorName.equals("")) {
            if(!carrierNameSaved.equals(networkOperatorName)){
                jsonEntity.put(CARRIER_NAME, networkOperatorName);
            }
        }

        String timeZoneSaved = SavedConfiguration.getSavedTimeZone(context);
        String timeZone = TimeUtils.getUtcTimeZone();
        if(!timeZoneSaved.equals(timeZone)){
            jsonEntity.put(TIMEZONE, timeZone);
        }

        String versionNameSaved = SavedConfiguration.getSavedVersionName(context);
        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // The compared value joins name and code with a space, e.g. versionName "2.1" and
                // versionCode 21 give "2.1 21"; "none" is used when the package cannot be found.
                versionName = packageInfo.versionName + " " + packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "none";
            }
        }
        if(!versionNameSaved.equals(versionName)){
            jsonEntity.put(BUNDLE_VERSION, versionName);
            // A version change also reports the current registration token even when it did not
            // change; put on the same key overwrites any earlier token entry, so the map still
            // holds one token.
            jsonEntity.put(TOKEN, token);

        }

        String libraryVersionSaved = SavedConfiguration.getSavedLibraryVersion(context);
        String libraryVersion = LibVersion.VER;
        if(!libraryVersionSaved.equals(libraryVersion)){
            jsonEntity.put(LIB_VERSION, libraryVersion);
        }

        String languageSaved = SavedConfiguration.getSavedLanguage(context);
        String language = Locale.getDefault().getLanguage();
        if(!languageSaved.equals(language)){
            jsonEntity.put(LANGUAGE, language);
        }

        String userAgentSaved = SavedConfiguration.getSavedUserAgent(context);
        String userAgent = SharedPrefUtils.getUserAgent(context);
        if(!userAgentSaved.equals(userAgent)){
            jsonEntity.put(USERAGENT, userAgent);
        }

        // Ad ID and referrer are only compared while attributions are enabled, so with the flag
        // off they never appear in the map regardless of their values.
        boolean attributionsEnabled = SharedPrefUtils.getAttributionsEnabled(context);
        if (attributionsEnabled) {
            String adIDSaved = SavedConfiguration.getSavedAdID(context);
            String adID = SharedPrefUtils.getAdID(context);
            if (!adIDSaved.equals(adID)) {
                jsonEntity.put(ADID, adID);
            }

            String referrerSaved = SavedConfiguration.getSavedReferrer(context);
            String referrer = SharedPrefUtils.getReferrer(context);
            if (!referrerSaved.equals(referrer)) {
                jsonEntity.put(REFERRER, referrer);
            }
        }

        String subscriptionStatusSaved = SavedConfiguration.getSavedSubscriptionStatus(context);
        String subscriptionStatus = SharedPrefUtils.getSubscriptionStatus(context);
        if(!subscriptionStatusSaved.equals(subscriptionStatus)){
            jsonEntity.put(SUBSCRIPTION, subscriptionStatus);
        }

        String externalIdSaved = SavedConfiguration.getSavedExternalId(context);
        String externalId = SharedPrefUtils.getSharedExternalId(context);
        if(!externalIdSaved.equals(externalId)){
            jsonEntity.put(EXTERNAL_ID, externalId);
        }

        String userIdSaved = SavedConfiguration.getSavedUserId(context);
        String userId = SharedPrefUtils.getSharedUserId(context);
        if(!userIdSaved.equals(userId)){
            jsonEntity.put(USER_ID, userId);
        }

        String deviceIDSaved = SavedConfiguration.getSharedSavedDeviceId(context);
        String deviceID = SharedPrefUtils.getServerDeviceId(context);
        // Server device ID, sender ID and RSA public key are reported only when the current value
        // is non-empty, so clearing one locally never yields an entry for it.
        if(!deviceIDSaved.equals(deviceID) && deviceID!=null && !deviceID.equals("")){
            jsonEntity.put(XP_DEVICE_ID, deviceID);
        }

        String senderIDSaved = SavedConfiguration.getSharedSavedSenderId(context);
        String senderId = SharedPrefUtils.getSenderId(context);
        if(!senderIDSaved.equals(senderId) && senderId!=null && !senderId.equals("")){
            jsonEntity.put(XP_SENDER_ID, senderId);
        }

        String rsaPublicKeySaved = SavedConfiguration.getSharedSavedRsaPublicKey(context);
        String rsaPublicKey = SharedPrefUtils.getPushRSAPublic(context);
        if(!rsaPublicKeySaved.equals(rsaPublicKey) && rsaPublicKey!=null && !rsaPublicKey.equals("")){
            jsonEntity.put(RSA_PUBLIC_KEY, rsaPublicKey);
        }

        return jsonEntity;
    }

    /**
     * Each key is routed to its SavedConfiguration setter; keys that match no case are skipped by
     * the switch, so extra map entries are harmless.
     */
    public static void saveChangedFields(Context context, Map<String,String> values){
        for(String key :values.keySet()){
            switch (key) {
                case TOKEN:
                    SavedConfiguration.setSavedToken(context,values.get(key));
                    break;
                case AUTHENTICATION_TOKEN:
                    // Stored through setAuthToken, the counterpart of the getAuthToken read that
                    // getChangedFields compares against.
                    SavedConfiguration.setAuthToken(context,values.get(key));
                    break;

                case NAME:
                    SavedConfiguration.setSavedAndroidName(context,values.get(key));
                    break;

                case DEVICE_ID:
                    SavedConfiguration.setSavedAndroidID(context,values.get(key));
                    break;

                case DEVICE_OS:
                    SavedConfiguration.setSavedDeviceOS(context,values.get(key));
                    break;

                case COUNTRY:
                    SavedConfiguration.setSavedGeocode(context,values.get(key));
                    break;

                case CARRIER_NAME:
                    SavedConfiguration.setSavedCarrierName(context,values.get(key));
                    break;

                case TIMEZONE:
                    SavedConfiguration.setSavedTimeZone(context,values.get(key));
                    break;

                case BUNDLE_VERSION:
                    SavedConfiguration.setSavedVersionName(context,values.get(key));
                    break;

                case LIB_VERSION:
                    SavedConfiguration.setSavedLibraryVersion(context,values.get(key));
                    break;

                case LANGUAGE:
                    SavedConfiguration.setSavedLanguage(context,values.get(key));
                    break;

                case ADID:
                    // Attributions are checked again at save time: if the flag was turned off
                    // after getChangedFields, the ad ID is not stored and, once the flag is back
                    // on, it will compare as changed again.
                    boolean attributionsEnabled = SharedPrefUtils.getAttributionsEnabled(context);
                    if (attributionsEnabled) {
                        SavedConfiguration.setSavedAdID(context,values.get(key));
                    }
                    break;

                case REFERRER:
                    boolean attributionsEnabled_ref = SharedPrefUtils.getAttributionsEnabled(context);
                    if (attributionsEnabled_ref) {
                        SavedConfiguration.setSavedReferrer(context,values.get(key));
                    }
                    break;

                case USERAGENT:
                    SavedConfiguration.setSavedUserAgent(context,values.get(key));
                    break;

                case SUBSCRIPTION:
                    SavedConfiguration.setSavedSubscriptionStatus(context,values.get(key));
                    break;

                case EXTERNAL_ID:
                    SavedConfiguration.setSavedExternalId(context,values.get(key));
                    break;

                case USER_ID:
                    SavedConfiguration.setSavedUserId(context,values.get(key));
                    break;

                case XP_DEVICE_ID:
                    SavedConfiguration.setSavedDeviceId(context,values.get(key));
                    break;

                case XP_SENDER_ID:
                    SavedConfiguration.setSavedSenderId(context,values.get(key));
                    break;

                case RSA_PUBLIC_KEY:
                    SavedConfiguration.setSavedRSAPublicKey(context,values.get(key));
                    break;

            }
        }

    }

    /**
     * Writes the current OS release, ANDROID_ID, brand, SIM operator name, UTC time zone, version
     * string, library version and language as the baseline. Fields not written here, such as
     * tokens, country, subscription, user ID, server device ID, sender ID and RSA key, keep
     * whatever was stored before.
     */
    public static void saveDefaultValues(Context context){
        SavedConfiguration.setSavedDeviceOS(context, Build.VERSION.RELEASE);

        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        SavedConfiguration.setSavedAndroidID(context, deviceId);

        SavedConfiguration.setSavedAndroidName(context, Build.BRAND);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the SIM operator name is stored here, whereas getChangedFields falls back to the
        // network operator name; a device with an empty SIM name but a network name therefore
        // reports a carrier on the next comparison.
        SavedConfiguration.setSavedCarrierName(context,tm.getSimOperatorName());

        SavedConfiguration.setSavedTimeZone(context,TimeUtils.getUtcTimeZone());

        String versionName = null;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName + " " + packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "none";
            }
        }
        SavedConfiguration.setSavedVersionName(context, versionName);
        SavedConfiguration.setSavedLibraryVersion(context, LibVersion.VER);
        SavedConfiguration.setSavedLanguage(context, Locale.getDefault().getLanguage());
        // These four baselines are blank, so any non-empty current ad ID, referrer, user agent or
        // external ID counts as changed on the next getChangedFields.
        SavedConfiguration.setSavedAdID(context, "");
        SavedConfiguration.setSavedReferrer(context, "");
        SavedConfiguration.setSavedUserAgent(context, "");
        SavedConfiguration.setSavedExternalId(context, "");




    }
}
