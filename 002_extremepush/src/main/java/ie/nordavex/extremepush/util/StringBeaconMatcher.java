/*
 * Lazily creates a single instance that builds beacon Regions from a BeaconData's proximity UUID,
 * major and minor, using the given string as the region's unique id.
 */
package ie.nordavex.extremepush.util;

import com.radiusnetworks.ibeacon.Region;

import ie.nordavex.extremepush.beacons.BeaconData;

import java.util.HashMap;
import java.util.Map;

public class StringBeaconMatcher {

    private static StringBeaconMatcher instance;

    private final Map<BeaconData, String> map = new HashMap<BeaconData, String>();

    private StringBeaconMatcher() {

    }

    public static StringBeaconMatcher getInstance() {
        if(instance == null) {
            instance = new StringBeaconMatcher();
            return instance;
        }
        return instance;
    }

    public Region addRegion(String uuid, BeaconData beaconData) {
        return new Region(uuid, beaconData.getProximityUuid(), beaconData.getMajor(), beaconData.getMinor());
    }

    /**
     * Builds a Region with the same fields that addRegion produces for the same arguments.
     */
    public Region removeRegion(String uuid, BeaconData beaconData) {
        return new Region(uuid, beaconData.getProximityUuid(), beaconData.getMajor(), beaconData.getMinor());
    }

}
