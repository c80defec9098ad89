/*
 * Checks the beacon path against the test server. The SDK registers one BLE scan whose filters
 * come from the server's ibeacon_uuids, scan results reach BeaconLocationReceiver in the form of
 * the scanner's broadcast, and the receiver's reviews of scanned beacons send hit and exit
 * requests. Robolectric shadows provide Bluetooth: the @Before method grants the permissions, the
 * BLE feature and an enabled adapter, and awaitScan advances the main looper until a scan is
 * registered. The beacon helper builds advertisements byte by byte, so each test sets the UUID,
 * major and minor exactly.
 */
package ie.nordavex.extremepush.beacons;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import ie.nordavex.extremepush.testing.SdkTest;

/**
 * Beacons: the scan is set up for the server's UUIDs, and a scanned known beacon is
 * reported as a hit, its absence past the exit delay as an exit.
 */
public class BeaconTest extends SdkTest {
    /**
     * A is the only UUID the server knows by default, and B serves as an unknown beacon or as a
     * later replacement.
     */
    private static final String A = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String B = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    private BluetoothAdapter adapter;

    @Override
    protected JSONObject serverData() throws Exception {
        // The server sends the UUID in lower case, while beacons are built from the upper-case
        // constant. A match therefore shows that case does not matter.
        return new JSONObject().put("ibeacon_uuids", new JSONArray().put(A.toLowerCase()));
    }

    @Before
    public void bluetoothOn() {
        // Without these permissions, the BLE feature and an enabled adapter, the tests expect no
        // scan to be registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** An iBeacon advertisement (flags, then Apple manufacturer data 02 15 uuid major minor tx). */
    private static ScanResult beacon(String uuid, int major, int minor) {
        // Layout by index: 0..8 is the fixed prefix, 9..24 the 16 UUID bytes, 25..26 the major and
        // 27..28 the minor, each high byte first, and 29 the last byte.
        byte[] b = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15}, 0, b, 0, 9);
        String hex = uuid.replace("-", "");
        // With the dashes removed, 32 hex digits remain, and each pair becomes one byte.
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // The byte casts keep the low 8 bits. For example, major 300 gives b[25] = 1 and b[26] =
        // 44, and 65535 gives two 0xff bytes.
        b[25] = (byte) (major >> 8); b[26] = (byte) major; b[27] = (byte) (minor >> 8); b[28] = (byte) minor;
        b[29] = (byte) 0xc5;
        // The scan result gets a fixed device address, an rssi of -60 and a timestamp of 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(b), -60, 0);
    }

    /** The broadcast the BLE scanner sends through the scan's PendingIntent. */
    private static Intent scanned(Intent scanIntent, ScanResult... results) {
        // The intent is a copy of the scan's saved intent, so the receiver sees that intent's own
        // action and extras plus the results.
        return new Intent(scanIntent).putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results)));
    }

    private ShadowBluetoothLeScanner.ScanParams awaitScan() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Scan start is asynchronous, so up to ten simulated seconds of main-looper time are
        // allowed before checking.
        for (int i = 0; i < 10 && scanner.getActiveScans().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Exactly one active scan must exist, and its parameters are returned for the checks.
        assertEquals(1, scanner.getActiveScans().size());
        return scanner.getActiveScans().get(0);
    }

    @Test
    public void knownBeaconInAScanIsReportedAsHitAndItsAbsenceAsExit() throws Exception {
        // With an exit delay of 0, the first review window without the beacon should report its
        // exit.
        start(builder().setEnableBeacons(true).setBeaconExitDelay(0));
        ShadowBluetoothLeScanner.ScanParams scan = awaitScan();
        assertEquals(1, scan.scanFilters().size());
        assertTrue(scan.scanFilters().get(0).matches(beacon(A, 9, 9)));
        // The PendingIntent must be mutable, as the comment on this line states.
        assertFalse(shadowOf(scan.pendingIntent()).isImmutable()); // the scanner adds its results
        Intent scanIntent = shadowOf(scan.pendingIntent()).getSavedIntent();

        // B is not among the server's UUIDs and A is, so only A, with minor 2, should be reported.
        new BeaconLocationReceiver().onReceive(app, scanned(scanIntent, beacon(B, 1, 1), beacon(A, 1, 2)));
        // Each pass advances the looper a simulated second and sleeps so that background network
        // work can finish, for up to ten passes.
        for (int i = 0; i < 10 && server.requests(PATH_BEACON_HIT).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the scan window ends
            Thread.sleep(100);
        }
        JSONObject hit = await(PATH_BEACON_HIT, 1);
        assertEquals(A, hit.getString("uuid"));
        assertEquals(2, hit.getInt("minor"));
        // Next windows without it: parked, then reported.
        for (int i = 0; i < 30 && server.requests(PATH_BEACON_EXIT).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        JSONObject exit = await(PATH_BEACON_EXIT, 1);
        assertEquals(A, exit.getString("uuid"));
        assertEquals(1, exit.getInt("major"));
        // Over every window, A is reported as a hit once, and B never is.
        assertEquals(1, server.requests(PATH_BEACON_HIT).size());
    }

    @Test
    public void exitIsReportedOnlyAfterTheExitDelayAndARediscoveryCancelsIt() throws Exception {
        // With an exit delay of 1, the exit waits until more than a second after the beacon was
        // last missed. The sleeps below are sized around that.
        start(builder().setEnableBeacons(true).setBeaconExitDelay(1));
        Intent scanIntent = shadowOf(awaitScan().pendingIntent()).getSavedIntent();
        // Scans arrive through fresh receiver instances while reviews run on the shared instance.
        // The test relies on scanned beacons being visible to that instance.
        BeaconLocationReceiver receiver = BeaconLocationReceiver.getInstance();
        new BeaconLocationReceiver().onReceive(app, scanned(scanIntent, beacon(A, 1, 2)));
        receiver.reviewScannedBeacons();                         // enter
        receiver.reviewScannedBeacons();                         // missed
        new BeaconLocationReceiver().onReceive(app, scanned(scanIntent, beacon(A, 1, 2)));
        receiver.reviewScannedBeacons();                         // back within the delay
        // The sleep keeps lost strictly after the review that saw the beacon return.
        Thread.sleep(10);
        long lost = System.currentTimeMillis();
        receiver.reviewScannedBeacons();                         // missed again
        receiver.reviewScannedBeacons();                         // delay not yet over
        await(PATH_BEACON_HIT, 1);
        Thread.sleep(300);
        // 300 ms after the hit, the delay is not yet over, so no exit may have been sent.
        assertTrue(server.requests(PATH_BEACON_EXIT).isEmpty());
        Thread.sleep(1000);
        receiver.reviewScannedBeacons();
        // After more than a second has passed, one more review reports the exit. Its timestamp is
        // not earlier than lost, so the time reported is when the beacon went missing, not when
        // the delay ended.
        assertTrue(await(PATH_BEACON_EXIT, 1).getLong("timestamp") >= lost);
        // Coming back within the delay cancelled the exit and did not produce a second hit.
        assertEquals(1, server.requests(PATH_BEACON_HIT).size());
    }

    @Test
    public void uuidsAreReplacedByLaterAnswersAndMalformedOnesAreLeftOut() throws Exception {
        // The malformed entry is dropped, so the set holds only A and exactly one filter exists.
        server.data().put("ibeacon_uuids", new JSONArray().put(A).put("not-a-uuid"));
        start(builder().setEnableBeacons(true));
        assertTrue(awaitScan().scanFilters().get(0).matches(beacon(A, 0, 0)));
        assertEquals(new TreeSet<>(Arrays.asList(A)), BeaconLocationReceiver.uuids);
        // A later push replaces the set rather than adding to it. A lower-case B is stored as the
        // upper-case B.
        push(new JSONArray().put(B.toLowerCase()).put("not-a-uuid"));
        assertEquals(new TreeSet<>(Arrays.asList(B)), BeaconLocationReceiver.uuids);
        assertTrue(BeaconLocationReceiver.filters.get(0).matches(beacon(B, 0, 0)));
        // An empty array clears both the UUID set and the scan filters.
        push(new JSONArray());
        assertTrue(BeaconLocationReceiver.uuids.isEmpty());
        assertTrue(BeaconLocationReceiver.filters.isEmpty());
    }

    private void push(JSONArray uuids) throws Exception {
        // The UUIDs arrive as a received push payload of type "message" with xpush set.
        receive("message", new JSONObject().put("xpush", 1).put("ibeacon_uuids", uuids).toString());
    }

    @Test
    public void aScanStartedFromAThreadWithoutALooperRuns() throws Exception {
        start(builder());
        // as a push restoring the SDK on the messaging service's worker thread does
        Thread t = new Thread(() -> BeaconServiceController.getInstance().startService(app));
        t.start();
        t.join();
        assertTrue(awaitScan().scanFilters().get(0).matches(beacon(A, 0, 0)));
    }

    @Test
    public void beaconIdentityAndIBeaconFrameRules() {
        // Beacons are equal when UUID, major and minor are equal, including when major and minor
        // are both null. Equal beacons also give equal hash codes.
        assertEquals(new BeaconData(A, 1, 2), new BeaconData(A, 1, 2));
        assertEquals(new BeaconData(A, 1, 2).hashCode(), new BeaconData(A, 1, 2).hashCode());
        assertEquals(new BeaconData(A, null, null), new BeaconData(A, null, null));
        assertNotEquals(new BeaconData(A, 1, 2), new BeaconData(A, 1, 3));
        assertNotEquals(new BeaconData(A, 1, 2), new BeaconData(B, 1, 2));

        // Each byte becomes two upper-case hex digits with zero padding: 0 gives "00", 10 gives
        // "0A", 0xff gives "FF".
        assertEquals("000AFF7F", ScanHelper.bytesToHex(new byte[]{0, 10, (byte) 0xff, 0x7f}));
        // A filter built from a lower-case UUID matches any major and minor, from 0 up to 65535,
        // but no other UUID.
        ScanFilter filter = ScanHelper.getIBeaconFilter(A.toLowerCase());
        assertTrue(filter.matches(beacon(A, 0, 0)));
        assertTrue(filter.matches(beacon(A, 65535, 7)));
        assertFalse(filter.matches(beacon(B, 0, 0)));
    }
}
