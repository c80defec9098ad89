/*
 * Runs a repeating BLE scan cycle on the main looper and turns what each window saw into beacon
 * enter and exit reports sent through ConnectionManager. onCreate loads the stored UUIDs and posts
 * mCycle, which alternates startScan and stopScan. The ScanCallback collects matching beacons into
 * mWindowBeacons. Each stopScan is followed by reviewBeacons, which compares that window with the
 * previous one held in mSeenBeacons. UUIDs changed by addRegion and removeRegion reach the scan
 * filters at the next startScan, while the callback's own UUID check applies at once.
 */
package ie.nordavex.extremepush.beacons;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Beacon backend below API 26, bound by BeaconServiceController. It scans in windows (foreground
 * or background scan length and period from the settings) with a ScanCallback, and reports a
 * beacon's enter when it first shows up and its exit once it has been missing for the exit delay.
 */
public class BeaconLocationService extends Service {

    private static final String TAG = "BeaconLocationService";
    private final IBinder mBinder = new ServiceBinder();
    /**
     * UUIDs whose beacons are scanned for and kept; addRegion upper-cases what it adds, and the
     * callback keeps a beacon only when its UUID string is in this set exactly.
     */
    private final Set<String> mUuids = new HashSet<>();
    /**
     * Beacons found during the current scan window; emptied at the end of each review.
     */
    private final Set<BeaconData> mWindowBeacons = new HashSet<>();
    /**
     * Beacons found in the previous window; replaced by a copy of the window set in each review.
     */
    private Set<BeaconData> mSeenBeacons = new HashSet<>();
    /** Missing beacons with the time they were first missed. */
    private final Map<BeaconData, Long> mLostBeacons = new HashMap<>();
    /**
     * Picks the background or foreground scan length and period; it is read again at each phase of
     * mCycle, so a switch applies from the next start or stop.
     */
    private boolean mBackground;
    private boolean mScanning;
    private Handler mHandler;

    public class ServiceBinder extends Binder {
        public BeaconLocationService getService() {
            return BeaconLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        // Only changes to the UUID set are queued, so the stored set is loaded here.
        mUuids.addAll(SharedPrefUtils.getIBeaconUUIDs(this));
        BeaconServiceController.getInstance().onServiceStarted();
        mHandler.post(mCycle);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; onCreate then reloads the
        // UUIDs and restarts the cycle.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Removing the pending run first keeps the cycle from starting a new scan once the service
        // is gone; beacons of an unfinished window are not reviewed.
        mHandler.removeCallbacks(mCycle);
        if (mScanning) {
            stopScan();
        }
        super.onDestroy();
    }

    public void addRegion(BeaconData beacon) {
        mUuids.add(beacon.getProximityUuid().toUpperCase());
    }

    /**
     * An empty UUID removes every region. No exit is reported for the removed beacons.
     */
    public void removeRegion(BeaconData beacon) {
        String uuid = beacon.getProximityUuid().toUpperCase();
        if (uuid.isEmpty()) {
            mUuids.clear();
        } else {
            mUuids.remove(uuid);
        }
        // Removed UUIDs' beacons leave both trackers, so reviewBeacons no longer compares them; if
        // the UUID is added back and the beacon is seen, it counts as entered again.
        for (Iterator<BeaconData> it = mSeenBeacons.iterator(); it.hasNext(); ) {
            if (!mUuids.contains(it.next().getProximityUuid())) it.remove();
        }
        for (Iterator<BeaconData> it = mLostBeacons.keySet().iterator(); it.hasNext(); ) {
            if (!mUuids.contains(it.next().getProximityUuid())) it.remove();
        }
    }

    public void beaconBackground() {
        mBackground = true;
    }

    public void beaconForeground() {
        mBackground = false;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The scan record is parsed by BeaconLocationReceiver, and null means it was not read
            // as a beacon. The UUID check also drops beacons of a UUID removed while a scan with
            // the old filters is still running.
            BeaconData beacon = BeaconLocationReceiver.getInstance().onLeScan(result.getScanRecord());
            if (beacon != null && mUuids.contains(beacon.getProximityUuid())) {
                mWindowBeacons.add(beacon);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same path one at a time.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    };

    /**
     * Alternates a scan of the scan length with a pause that fills the rest of the period.
     */
    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            Context c = BeaconLocationService.this;
            // Scan length and period are in seconds. With a scan of 1.1 and a period of 10,
            // startScan is followed by a 1100 ms wait, then stopScan and the review by round(8.9 *
            // 1000) = 8900 ms, so a window begins every 10 s. A scan longer than the period gives
            // a zero pause.
            float scan = mBackground ? SharedPrefUtils.getBeaconBackgroundScan(c) : SharedPrefUtils.getBeaconForegroundScan(c);
            float period = mBackground ? SharedPrefUtils.getBeaconBackgroundTimeout(c) : SharedPrefUtils.getBeaconForegroundTimeout(c);
            long delay;
            if (mScanning) {
                stopScan();
                reviewBeacons();
                delay = Math.max(0, Math.round((period - scan) * 1000));
            } else {
                startScan();
                delay = Math.round(scan * 1000);
            }
            mHandler.postDelayed(this, delay);
        }
    };

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Null when the device has no adapter or Bluetooth is off; the callers then skip the
        // scanner call.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private void startScan() {
        // Set before the early return, so the cycle still alternates when nothing can be scanned.
        // The review after such an empty window marks every seen beacon missing, and each one
        // exits once the exit delay passes.
        mScanning = true;
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null || mUuids.isEmpty()) return;
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : mUuids) {
            filters.add(ScanHelper.getIBeaconFilter(uuid));
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(SharedPrefUtils.getLowPowerBeacons(this)
                ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, mScanCallback);
        } catch (SecurityException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "No permission to scan: " + e.getMessage());
        }
    }

    private void stopScan() {
        // Cleared even when there is no scanner, so the next run of mCycle starts a new window.
        mScanning = false;
        BluetoothLeScanner scanner = getScanner();
        try {
            if (scanner != null) scanner.stopScan(mScanCallback);
        } catch (SecurityException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "No permission to stop scan: " + e.getMessage());
        }
    }

    /**
     * Called at the end of each window. A beacon seen again while parked as missing is neither
     * entered again nor exited.
     */
    private void reviewBeacons() {
        long now = System.currentTimeMillis();
        Context context = getApplicationContext();
        for (BeaconData b : mWindowBeacons) {
            // An enter is sent only for a beacon absent from the previous window and not parked as
            // missing. The remove also takes a returning beacon off the missing map, which
            // discards its first-missed time.
            if (!mSeenBeacons.contains(b) && mLostBeacons.remove(b) == null) {
                ConnectionManager.getInstance().hitBeacon(context, b, now);
            }
        }
        for (BeaconData b : mSeenBeacons) {
            if (!mWindowBeacons.contains(b)) {
                // A beacon in mSeenBeacons was present in the last window, so this put records the
                // review in which it was first missed. A beacon that was already missing is not in
                // mSeenBeacons and keeps its earlier time.
                mLostBeacons.put(b, now);
            }
        }
        // Converts the exit delay from seconds to ms. With 30 s and a 10 s period, a beacon first
        // missed at review time t is exited at the first review at least 30 s later, reported with
        // time t. With 0 it exits in the same review that marks it missing.
        long exitDelay = Math.round(SharedPrefUtils.getBeaconExitDelay(context) * 1000);
        for (Iterator<Map.Entry<BeaconData, Long>> it = mLostBeacons.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BeaconData, Long> lost = it.next();
            if (now - lost.getValue() >= exitDelay) {
                ConnectionManager.getInstance().exitBeacon(context, lost.getKey(), lost.getValue());
                it.remove();
            }
        }
        // A copy is needed because the window set is cleared and reused for the next scan.
        mSeenBeacons = new HashSet<>(mWindowBeacons);
        mWindowBeacons.clear();
    }
}
