/*
 * Formats the default time zone's UTC offset at this moment, daylight saving included, as a signed
 * hours:minutes string.
 */
package ie.nordavex.extremepush.util;

import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * The device's current offset from UTC, as "+HH:MM" or "-HH:MM".
     */
    public static String getUtcTimeZone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        // For example, -330 minutes gives sign '-', 330 / 60 = 5 and 330 % 60 = 30, so "-05:30".
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
