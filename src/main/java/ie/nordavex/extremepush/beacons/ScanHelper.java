package ie.nordavex.extremepush.beacons;

import android.bluetooth.le.ScanFilter;

/**
 * Helpers for reading and filtering iBeacon advertisements.
 */
final class ScanHelper {

    private static final int APPLE_MANUFACTURER_ID = 0x004C;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ScanHelper() {
    }

    /**
     * Upper-case hex, two characters a byte.
     */
    static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] & 0xff) >>> 4];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * A filter for iBeacon frames (type 0x02, length 0x15) of the given proximity UUID, any major and minor.
     */
    static ScanFilter getIBeaconFilter(String uuid) {
        String hex = uuid.replace("-", "");
        byte[] data = new byte[22];
        byte[] mask = new byte[22];
        data[0] = 0x02;
        data[1] = 0x15;
        for (int i = 0; i < 16; i++) {
            data[2 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        for (int i = 0; i < 18; i++) {
            mask[i] = (byte) 0xff;
        }
        return new ScanFilter.Builder().setManufacturerData(APPLE_MANUFACTURER_ID, data, mask).build();
    }
}
