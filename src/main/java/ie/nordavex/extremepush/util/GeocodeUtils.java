/*
 * Returns an upper-case two-letter country code from telephony data, or else the default locale's
 * country as it stands.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public final class GeocodeUtils {

    private GeocodeUtils() {
    }

    /**
     * The user's country code: the SIM's, else the network's (not on CDMA), else the locale's; "" if none.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String country = tm.getSimCountryIso();
            if (country != null && country.length() == 2) {
                // Locale.US keeps the upper-casing the same whatever the device language is, for
                // example "ie" becomes "IE".
                return country.toUpperCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = tm.getNetworkCountryIso();
                if (country != null && country.length() == 2) {
                    return country.toUpperCase(Locale.US);
                }
            }
        }
        // This value is not upper-cased or length-checked here and may be empty.
        return Locale.getDefault().getCountry();
    }
}
