/*
 * Reconciles the beacon UUIDs in a server response with the set stored in shared preferences. For
 * the differences it queues add and remove requests on BeaconServiceController, then stores the
 * new set. Only UUIDs that match UUID_FORMAT and are not already stored are validated before being
 * added and stored. If either set is null nothing happens, and equal non-empty sets cause no work.
 */
package ie.nordavex.extremepush.beacons;

import android.content.Context;

import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.text.Collator;
import java.util.TreeSet;

public class ProcessBeaconUUIDs {

    /**
     * Five hex groups of 8, 4, 4, 4 and 12 digits joined by hyphens, with letters in either case.
     */
    private static final String UUID_FORMAT = "[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}";

    public static void getBeaconsFromResponse(String response, Context context) {
        TreeSet<String> parsedUUIDs = ResponseParser.parseIBeaconUuids(response);
        TreeSet<String> currentUUIDs = SharedPrefUtils.getIBeaconUUIDs(context);
        TreeSet<String> malformedUUIDs = new TreeSet<>();
        if (parsedUUIDs == null || currentUUIDs == null) {
            return;
        }
        if (!currentUUIDs.isEmpty()) {
            if (parsedUUIDs.isEmpty()) {
                // An empty response clears every region with a single removeBeacons request
                // instead of removing UUIDs one by one.
                SharedPrefUtils.setIBeaconUUIDs(new TreeSet<String>(Collator.getInstance()), context);
                BeaconServiceController.getInstance().removeBeacons();
            } else if (!parsedUUIDs.equals(currentUUIDs)) {
                // Example: stored {A, B} and parsed {B, C}. B is dropped from currentUUIDs, C is
                // validated and added, {A} is left in currentUUIDs to be removed below, and {B, C}
                // is stored.
                for (String beaconUUID : parsedUUIDs) {
                    if (currentUUIDs.contains(beaconUUID)) {
                        currentUUIDs.remove(beaconUUID);
                        continue;
                    }
                    try {
                        // A malformed UUID throws here. Such UUIDs are logged and left out of
                        // the stored set, so a later response tries them again.
                        if (!beaconUUID.matches(UUID_FORMAT)) throw new IllegalArgumentException(beaconUUID);
                        BeaconServiceController.getInstance().addBeacon(
                            new BeaconData(beaconUUID, null, null)
                        );
                    } catch (Exception e) {
                        LogEventsUtils.sendLogErrorMessage(
                            ProcessBeaconUUIDs.class.getSimpleName(),
                            "Malformed beacon UUID ignored: " + beaconUUID);
                        // Malformed UUIDs are collected separately and removed after the loop,
                        // because removing from parsedUUIDs while iterating it would throw
                        // ConcurrentModificationException.
                        malformedUUIDs.add(beaconUUID);
                    }
                }
                if (!malformedUUIDs.isEmpty()) {
                    for (String beaconUUID : malformedUUIDs) {
                        if (parsedUUIDs.contains(beaconUUID)) {
                            parsedUUIDs.remove(beaconUUID);
                        }
                    }
                }
                // At this point currentUUIDs holds only UUIDs that were stored but are absent from
                // the response.
                for (String beaconUUID : currentUUIDs) {
                    BeaconServiceController.getInstance().removeBeacon(
                        new BeaconData(beaconUUID, null, null)
                    );
                }
                SharedPrefUtils.setIBeaconUUIDs(parsedUUIDs, context);
            }
        } else {
            // Nothing stored yet, so add every parsed UUID and store the set.
            // Malformed UUIDs are left out here too: one in the set makes every filter rebuild fail.
            for (String beaconUUID : new TreeSet<>(parsedUUIDs)) {
                // The loop runs over a copy, so removing from parsedUUIDs inside it is allowed.
                if (!beaconUUID.matches(UUID_FORMAT)) {
                    LogEventsUtils.sendLogErrorMessage(ProcessBeaconUUIDs.class.getSimpleName(),
                            "Malformed beacon UUID ignored: " + beaconUUID);
                    parsedUUIDs.remove(beaconUUID);
                }
            }
            // If every UUID was malformed, nothing is added or stored, and the stored set stays
            // empty.
            if (!parsedUUIDs.isEmpty()) {
                for (String beaconUUID : parsedUUIDs) {
                    BeaconServiceController.getInstance().addBeacon(
                        new BeaconData(beaconUUID, null, null)
                    );
                }
                SharedPrefUtils.setIBeaconUUIDs(parsedUUIDs, context);
            }
        }
    }

}
