/*
 * Runs a repeating Bluetooth LE scan cycle for iBeacons on API 26 and up, and turns what it sees
 * into enter and exit events. onCreate schedules a backup job, fills the shared static state in
 * setup, and starts a main-thread Handler loop. That loop alternates between starting a
 * PendingIntent scan for SCAN_LENGTH ms and stopping it for TIME_BETWEEN_SCANS ms. Scan results
 * arrive as broadcasts in onReceive, which parses them and gathers matching beacons in the static
 * newBeacons list. When a scan stops, reviewScannedBeacons compares that list with the previous
 * cycle, reports entries at once and exits only after the configured exit delay, then starts a
 * fresh list.
 */
package ie.nordavex.extremepush.beacons;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.receivers.CoreBroadcastReceiver;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

@TargetApi(Build.VERSION_CODES.O)
public class BeaconLocationReceiver extends BroadcastReceiver {

    public static final String TAG = "BeaconLocationReceiver";
    /**
     * Beacons found in the last reviewed cycle. This is an instance field, so only the getInstance
     * object holds it, and reviewScannedBeacons replaces it each cycle.
     */
    private Collection<BeaconData> seenBeacons;
    /**
     * Static because the system creates a new receiver object for each scan broadcast, so
     * onReceive and the getInstance object can share results only through static state. It is null
     * between a review and the next delivery.
     */
    private static ArrayList<BeaconData> newBeacons;
    public static List<ScanFilter> filters;
    public static ScanSettings settings;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;
    public static Intent intent;
    public static PendingIntent pendingIntent;
    private static BeaconLocationReceiver blr;
    public static Handler h;
    /**
     * Next delay for the Handler loop, and also its state. When it holds the same Integer object
     * as TIME_BETWEEN_SCANS, the next run starts a scan; any other value makes that run stop and
     * review.
     */
    public static Integer delay_time;
    /**
     * Wait used after a SecurityException, recomputed by every setup call as twice the delay_time
     * at that moment.
     */
    public static Integer LONG_DELAY;
    public static Integer TIME_BETWEEN_SCANS;
    public static Integer SCAN_LENGTH;
    public static Context app_context;
    /**
     * Upper-case proximity UUIDs to scan for; both the scan filters and the check in onReceive are
     * built from this set.
     */
    public static TreeSet<String> uuids;
    /**
     * Time of the most recent Handler loop run, read by checkOnProcess to tell whether the loop
     * has stalled.
     */
    static private Long processStopped;
    /**
     * Beacons missing from a cycle, mapped to the time they were first missed. They become exits
     * once the exit delay passes, or are dropped if seen again.
     */
    private static HashMap<BeaconData, Long> beaconsForRemoval;

    /**
     * Lazily created singleton shared by the controller and the job service; it is not the object
     * the system creates to deliver broadcasts.
     */
    public static BeaconLocationReceiver getInstance(){
        if(blr == null){
            blr = new BeaconLocationReceiver();
        }

        return blr;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Restores SDK state from the context before anything else, as a scan broadcast can arrive
        // in a freshly started process.
        PushConnector.Builder.restore(context);
        if(!CoreBroadcastReceiver.checkBeaconPermission(context)){
            return;
        }
        if(newBeacons == null){
            newBeacons = new ArrayList<BeaconData>();
        }
        // Only broadcasts sent by the scanner carry EXTRA_CALLBACK_TYPE; the -1 default marks any
        // other intent, which is ignored.
        int bleCallbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        if (bleCallbackType != -1) {
            // A scan result is here :)
            ArrayList<ScanResult> sl = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            for(int i = 0; i< sl.size(); i++){
                BeaconData bd = onLeScan(sl.get(i).getScanRecord());
                // Beacons whose UUID is not in the set are logged and skipped. A record that is
                // not an iBeacon gives null and takes the same path.
                if(bd != null && uuids.contains(bd.getProximityUuid())) {
                    // The contains check keeps each beacon once per cycle, by BeaconData equality,
                    // however many broadcasts report it.
                    if (bd != null && !newBeacons.contains(bd)) {
                        newBeacons.add(bd);
                    }
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "found unwanted beacon. Ignoring");
                }
            }
        }


    }

    /**
     * Ends a scan cycle. Enter beacons must be worked out before exit beacons, because
     * getExitBeacons drops rediscovered beacons from beaconsForRemoval, and getEnterBeacons relies
     * on that map to keep a returning beacon from counting as a new entry.
     */
    public void reviewScannedBeacons(){
        if(newBeacons == null){
            newBeacons = new ArrayList<BeaconData>();
        }
        HashMap<BeaconData, Long> enterBeacons = getEnterBeacons(newBeacons);
        HashMap<BeaconData, Long> exitBeacons = getExitBeacons(newBeacons);
        for(BeaconData b: enterBeacons.keySet()){
            // Each entry is sent with the review time, and each exit with the time the beacon was
            // first missed.
            ConnectionManager.getInstance().hitBeacon(app_context,b, enterBeacons.get(b));
        }
        for(BeaconData b: exitBeacons.keySet()){
            ConnectionManager.getInstance().exitBeacon(app_context, b,exitBeacons.get(b));
        }
        // Copying seenBeacons and then removing each of its members leaves an empty list, so
        // seenBeacons ends up holding only this cycle's beacons.
        ArrayList<BeaconData> tempSeenBeacons = new ArrayList<BeaconData>(seenBeacons);
        for(BeaconData b : seenBeacons){
            tempSeenBeacons.remove(b);
        }
        tempSeenBeacons.addAll(newBeacons);
        seenBeacons = tempSeenBeacons;
        // Cleared so onReceive starts a new list for the next scan.
        newBeacons = null;

    }

    /**
     * Entries are beacons found this cycle that were neither seen last cycle nor waiting in
     * beaconsForRemoval. For example, with A seen before, B pending removal, and A, B and C found
     * now, only C is an entry. Any exception gives an empty map, so no entries are sent that
     * cycle.
     */
    private HashMap<BeaconData, Long> getEnterBeacons(Collection<BeaconData> newBeacons){
        try {
            if (seenBeacons == null) {
                seenBeacons = new ArrayList<BeaconData>();
            }
            if(beaconsForRemoval == null){
                beaconsForRemoval = new HashMap<BeaconData, Long>();
            }
            ArrayList<BeaconData> enteredBeacons = new ArrayList<>(newBeacons);
            enteredBeacons.removeAll(seenBeacons);

            enteredBeacons.removeAll(beaconsForRemoval.keySet());

            // One timestamp is shared by all entries in the cycle.
            long now = System.currentTimeMillis();
            HashMap<BeaconData, Long> result = new HashMap<BeaconData, Long>();
            for (BeaconData b : enteredBeacons) {
                result.put(new BeaconData(b.getProximityUuid(), b.getMajor(), b.getMinor()), now);
                LogEventsUtils.sendLogTextMessage(TAG, "Beacon enter: " + b.getProximityUuid() + ", " + b.getMajor() + ", " + b.getMinor());
            }
            return result;
        }
        catch(Exception e){
            return new HashMap<BeaconData, Long>();
        }
    }

    /**
     * Works out exits in three steps. Beacons seen last cycle but absent now become lost. Pending
     * beacons found again are taken off beaconsForRemoval. Pending beacons whose wait has reached
     * the exit delay are returned and dropped from the map. Any exception gives an empty map.
     */
    private HashMap<BeaconData, Long> getExitBeacons(Collection<BeaconData> newBeacons){
        try {
            if (seenBeacons == null) {
                seenBeacons = new ArrayList<BeaconData>();
            }
            if(beaconsForRemoval == null){
                beaconsForRemoval = new HashMap<BeaconData, Long>();
            }

            ArrayList<BeaconData> lostBeacons = new ArrayList<BeaconData>();
            for (BeaconData b : seenBeacons) {
                lostBeacons.add(b);
            }

            for (BeaconData b : newBeacons) {
                lostBeacons.remove(b);
                if(beaconsForRemoval.containsKey(b)){
                    LogEventsUtils.sendLogTextMessage(TAG, "Beacon rediscovered: " + b.getProximityUuid() + ", " + b.getMajor() + ", " + b.getMinor());
                    beaconsForRemoval.remove(b);
                }

            }

            HashMap<BeaconData, Long> temp = new HashMap<BeaconData, Long>();

            HashMap<BeaconData, Long> result = new HashMap<BeaconData, Long>();
            long now = System.currentTimeMillis();
            Iterator<BeaconData> it = beaconsForRemoval.keySet().iterator();
            while(it.hasNext()){
                BeaconData b = it.next();
                // The exit delay setting is in seconds. With a 30 s delay and a beacon first
                // missed at 1,000,000 ms, the first review at or after 1,030,000 ms reports it
                // with the time 1,000,000.
                if(now - beaconsForRemoval.get(b) >= (long)(SharedPrefUtils.getBeaconExitDelay(app_context) * 1000)){
                    LogEventsUtils.sendLogTextMessage(TAG, "Beacon exit sent: " + b.getProximityUuid() + ", " + b.getMajor() + ", " + b.getMinor() + ": " + now + " - " + beaconsForRemoval.get(b)  + " = " + (now - beaconsForRemoval.get(b)));
                    result.put(new BeaconData(b.getProximityUuid(), b.getMajor(), b.getMinor()), beaconsForRemoval.get(b));
                    // Expired keys are collected here and removed after the loop, because calling
                    // remove on the map while iterating its key set would throw
                    // ConcurrentModificationException.
                    temp.put(b, beaconsForRemoval.get(b));
                }
            }
            for(BeaconData b: temp.keySet()){
                beaconsForRemoval.remove(b);
            }

            // Lost beacons are added after the expiry pass, so a beacon missed in this cycle exits
            // no earlier than the next cycle, even with a zero delay.
            if(!lostBeacons.isEmpty()) {
                for (BeaconData b : lostBeacons) {
                    LogEventsUtils.sendLogTextMessage(TAG, "Beacon lost: " + b.getProximityUuid() + ", " + b.getMajor() + ", " + b.getMinor());
                    beaconsForRemoval.put(new BeaconData(b.getProximityUuid(), b.getMajor(), b.getMinor()), now);
                }
            }

            return result;
        }
        catch(Exception e){
            return new HashMap<BeaconData, Long>();
        }
    }

    /**
     * Order matters here. app_context must be set before setup reads it, and setup must create the
     * Handler that startScanningProcess posts to.
     */
    public void onCreate(Context c){
        app_context = c.getApplicationContext();
        initJobs(c);
        setup();
        startScanningProcess();
    }

    private void startScanningProcess() {
        if(!CoreBroadcastReceiver.checkBeaconPermission(app_context)){
            return;
        }
        if(delay_time == null) {
            // Normally already set by setup; this fallback converts the scan time setting from
            // seconds to ms.
            delay_time = new Integer(Math.round(SharedPrefUtils.getBeaconScanTime(app_context) * 1000));
        }
        // The first run comes after delay_time, which setup makes SCAN_LENGTH, so it takes the
        // stop branch: stopScan sets delay_time to TIME_BETWEEN_SCANS and a review runs. The next
        // run starts a scan and switches to SCAN_LENGTH. With a 10 s scan time and a 60 s
        // interval, the scanner is on for 10 s out of every 70 s.
        h.postDelayed(new Runnable() {
            public void run() {
                try {
                    setup();
                    // Recorded on every run, so checkOnProcess sees a recent time while the loop
                    // is alive.
                    processStopped = System.currentTimeMillis();
                    if (delay_time == TIME_BETWEEN_SCANS) {
                        delay_time = SCAN_LENGTH;
                        // A scan starts only when BLE is present, at least one filter exists and a
                        // scanner object is available; getBluetoothLeScanner returns null while
                        // Bluetooth is off.
                        if (verifyBluetooth(app_context) && filters != null && filters.size() > 0 && bluetoothAdapter.getBluetoothLeScanner() != null) {
                            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, pendingIntent);
                        }
                    } else {
                        stopScan();
                        reviewScannedBeacons();
                    }
                }
                catch (SecurityException e){
                    LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
                    // A permission failure makes the loop wait LONG_DELAY before its next run.
                    // That run takes the stop branch, which resets delay_time to
                    // TIME_BETWEEN_SCANS.
                    delay_time = LONG_DELAY;
                }
                catch (NullPointerException npe){
                    LogEventsUtils.sendLogErrorMessage(TAG, npe.getMessage());
                }
                catch(Exception e){
                    LogEventsUtils.sendLogTextMessage(TAG, e.getMessage());
                }
                // call runnable once again with a new delay time.
                h.postDelayed(this, delay_time);
            }
        }, delay_time);
    }

    /**
     * UUIDs are stored upper-case, so values differing only in case are added once. New filters
     * take effect at the next startScan, because a running scan keeps the filters it was started
     * with. Any exception is caught and ignored.
     */
    public void addUuid(String uuid){
        try {
            if (!uuids.contains(uuid.toUpperCase())) {
                uuids.add(uuid.toUpperCase());
                filters = getScanFilters();
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Removes a UUID together with its beacons from seenBeacons and beaconsForRemoval, so no exit
     * is later sent for them. Beacon matching ignores case.
     */
    public void removeUuid(String uuid){
        // The empty UUID of BeaconServiceController.removeBeacons stands for every UUID.
        if (uuid.isEmpty() && uuids != null) {
            // Iterates a copy because each recursive call removes from uuids itself.
            for (String each : new ArrayList<String>(uuids)) {
                removeUuid(each);
            }
            return;
        }
        try{
            if (uuids.contains(uuid.toUpperCase())){
                uuids.remove(uuid.toUpperCase());
                filters = getScanFilters();
            }

            // Both collections are iterated through copies, so their members can be removed inside
            // the loops.
            Collection<BeaconData> tempBeacons;
            if (seenBeacons == null) {
                tempBeacons = new ArrayList<BeaconData>();
            } else {
                tempBeacons = new ArrayList<BeaconData>(seenBeacons);
            }

            for (BeaconData bd : tempBeacons){
                if (bd.getProximityUuid().equalsIgnoreCase(uuid)){
                    seenBeacons.remove(bd);
                }
            }

            HashMap<BeaconData,Long> tempForRemoval = new HashMap<BeaconData, Long>(beaconsForRemoval);

            for (BeaconData bd : tempForRemoval.keySet()){
                if (bd.getProximityUuid().equalsIgnoreCase(uuid)){
                    beaconsForRemoval.remove(bd);
                }
            }
        }
        catch(Exception e){

        }
    }

    /**
     * Checks only that the device has BLE hardware, not that Bluetooth is switched on.
     */
    private boolean verifyBluetooth(Context appctx){
        if(!appctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            LogEventsUtils.sendLogTextMessage(TAG, "BLE is not supported.");
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Parses raw advertisement bytes as an iBeacon and returns null for anything else. The two
     * marker bytes are looked for with startByte from 2 to 5. The 16 UUID bytes follow at
     * startByte + 4, then the major and minor values as two big-endian bytes each.
     */
    public BeaconData onLeScan(ScanRecord scanRecord) {

        byte[] scanRecordBytes = scanRecord.getBytes();
        int startByte = 2;
        boolean patternFound = false;
        while (startByte <= 5) {
            if (((int) scanRecordBytes[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanRecordBytes[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            }
            startByte++;
        }
        if (patternFound) {
            //Convert to hex String
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecordBytes, startByte + 4, uuidBytes, 0, 16);
            // The 32-character hex string is split 8-4-4-4-12 into the dashed UUID form.
            String hexString = ScanHelper.bytesToHex(uuidBytes);

            //Here is your UUID
            String uuid =  hexString.substring(0,8) + "-" +
                    hexString.substring(8,12) + "-" +
                    hexString.substring(12,16) + "-" +
                    hexString.substring(16,20) + "-" +
                    hexString.substring(20,32);

            //Here is your Major value
            int major = (scanRecordBytes[startByte + 20] & 0xff) * 0x100 + (scanRecordBytes[startByte + 21] & 0xff);

            //Here is your Minor value
            int minor = (scanRecordBytes[startByte + 22] & 0xff) * 0x100 + (scanRecordBytes[startByte + 23] & 0xff);

            // Major and minor each combine two bytes; for example, bytes 0x01 and 0x02 give 1 *
            // 256 + 2 = 258.
            return new BeaconData(uuid, major, minor);

        }
        return null;
    }

    /**
     * Sets delay_time to TIME_BETWEEN_SCANS first, even when the permission check then returns, so
     * the loop's next run tries to start a scan. Stopping uses the same PendingIntent that was
     * given to startScan, which setup creates once.
     */
    public void stopScan(){
        delay_time = TIME_BETWEEN_SCANS;
        try {
            if (!CoreBroadcastReceiver.checkBeaconPermission(app_context)) {
                return;
            }
            if (verifyBluetooth(app_context)) {
                setup();
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(pendingIntent);
                }
            }
        }
        catch(Exception e){
            LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
        }

    }

    /**
     * Lazily fills the shared statics once each, so it can be called repeatedly; only LONG_DELAY
     * is recomputed every time. It needs app_context to be set. The scan interval and scan time
     * settings are in seconds, so 2.5 becomes 2500 ms after Math.round.
     */
    public void setup(){
        if(uuids == null){
            uuids = SharedPrefUtils.getIBeaconUUIDs(app_context);
        }
        if(settings==null) {
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        }
        if(filters==null) {
            filters = getScanFilters();
        }
        if(bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) app_context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if(bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if(intent == null) {
            intent = new Intent(app_context, BeaconLocationReceiver.class);
            intent.putExtra("o-scan", true);
        }
        if(pendingIntent==null) {
            // Same intent and request code 0 every time, so the PendingIntent passed to stopScan
            // matches the one given to startScan. Mutable, so the scanner can add its results.
            pendingIntent = PendingIntent.getBroadcast(app_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        if(h == null) {
            // The Handler binds to the main Looper, so the loop runs whichever thread sets it up.
            h = new Handler(Looper.getMainLooper());
        }
        if(TIME_BETWEEN_SCANS == null){
            TIME_BETWEEN_SCANS = new Integer(Math.round(SharedPrefUtils.getBeaconScanInterval(app_context) * 1000));
        }

        if(SCAN_LENGTH == null){
            SCAN_LENGTH = new Integer(Math.round(SharedPrefUtils.getBeaconScanTime(app_context) * 1000));
        }

        if(delay_time == null){
            delay_time = SCAN_LENGTH;
        }

        LONG_DELAY = delay_time*2;
    }

    /**
     * Builds one filter per UUID. An empty set gives an empty list, and the loop then skips
     * startScan.
     */
    public List<ScanFilter> getScanFilters(){
        ArrayList<ScanFilter> sfl = new ArrayList<ScanFilter>();
        for(String uuid : uuids){
            sfl.add(ScanHelper.getIBeaconFilter(uuid));
        }
        return sfl;
    }

    /**
     * Restarts the loop if it has never run in this process, or has not run for more than 120000
     * ms (two minutes). Because stopScan resets delay_time, the restarted loop's first run starts
     * a new scan.
     */
    public void checkOnProcess(){
        if(processStopped == null || (System.currentTimeMillis() - processStopped) > 120000L){
            setup();
            LogEventsUtils.sendLogTextMessage(TAG, "beacon scanning process stopped. Restarting...");
            stopScan();

            startScanningProcess();
        }
    }

    /**
     * Job id 0 (image jobs use 1 and up) is scheduled only if not already pending, so repeated
     * onCreate calls do not replace it. Persisted jobs survive reboot. The result is only logged.
     */
    public void initJobs(Context c){
        JobScheduler jobScheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if(jobScheduler.getPendingJob(0) == null) {
            ComponentName xpComponent = new ComponentName(c, XPBeaconJobService.class);
            // setPeriodic takes milliseconds, and JobScheduler raises periods below its minimum up
            // to that minimum.
            JobInfo jobInfo = new JobInfo.Builder(0, xpComponent)
                    .setPeriodic(600)
                    .setPersisted(true)
                    .build();

            int result = jobScheduler.schedule(jobInfo);
            if (result == JobScheduler.RESULT_SUCCESS) {
                LogEventsUtils.sendLogTextMessage(TAG, "Scheduled job successfully!");
            } else if(result == JobScheduler.RESULT_FAILURE) {
                LogEventsUtils.sendLogTextMessage(TAG, "Failed to schedule job");
            }
        }
    }

}
