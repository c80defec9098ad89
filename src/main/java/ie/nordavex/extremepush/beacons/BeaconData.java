/*
 * Value identity of an iBeacon, used as the key of the sets and the map that BeaconLocationService
 * keeps to tell new, still present and missing beacons apart.
 */
package ie.nordavex.extremepush.beacons;

import java.util.Objects;

/**
 * An iBeacon's identity: proximity UUID, major and minor (either may be null for "any").
 */
public class BeaconData {
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public BeaconData(String proximityUuid, Integer major, Integer minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * Compares all three fields with Objects.equals, so a null field equals only another null;
     * hashCode hashes the same three fields so it stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconData)) return false;
        BeaconData other = (BeaconData) o;
        return Objects.equals(proximityUuid, other.proximityUuid)
                && Objects.equals(major, other.major)
                && Objects.equals(minor, other.minor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(proximityUuid, major, minor);
    }

    @Override
    public String toString() {
        return proximityUuid + " " + major + " " + minor;
    }
}
