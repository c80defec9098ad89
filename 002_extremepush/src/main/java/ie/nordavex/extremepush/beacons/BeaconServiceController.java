/*
 * Singleton that queues beacon region and foreground/background requests and replays them on a
 * bound BeaconLocationService. The enqueue methods add a request and then call processEvents.
 * Requests are drained only after three things have happened: setContext has stored a context and
 * Handler, onServiceStarted has set the started flag, and the connection has delivered the
 * service. Until then requests stay queued. startService starts and binds the service, and
 * onServiceConnected drains whatever was queued before binding.
 */
package ie.nordavex.extremepush.beacons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class BeaconServiceController {

    private static final String TAG = "BeaconServiceController";
    private static BeaconServiceController instance = null;

    /**
     * Pending (code, beacon) pairs, handled first in, first out. A request leaves the queue only
     * when it is drained, so requests made while unbound wait here.
     */
    private LinkedList<Pair<Integer, BeaconData>> mRequestQueue = new LinkedList<>();

    /**
     * Starts out holding null, so processEvents returns early until setContext stores a context.
     */
    private WeakReference<Context> mContextHolder = new WeakReference<>(null);

    private Handler mHandler;

    /**
     * Request codes matched by the switch in processEvents; a pair with any other code is dropped
     * without effect.
     */
    private final static int ADD_BEACON = 0;
    private final static int REMOVE_BEACON = 1;
    private final static int BACKGROUND = 2;
    private final static int FOREGROUND = 3;

    private BeaconLocationService bls;
    private boolean mServiceBound = false;

    private boolean mStarted = false;

    private BeaconServiceController() {
    }

    /**
     * The drain is posted to mHandler rather than run inline, so the service calls run on the
     * handler's thread in queue order. The bound check happens inside the posted task, so the
     * state at run time decides. If the service is still unbound, the task only logs and leaves
     * the queue for onServiceConnected.
     */
    private void processEvents() {
        if (!mStarted) return;
        final Context context = mContextHolder.get();
        if (context == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BeaconServiceController serviceController = getInstance();
                if (mServiceBound) {
                    while (!serviceController.mRequestQueue.isEmpty()) {
                        final Pair<Integer, BeaconData> code;
                        code = serviceController.mRequestQueue.poll();
                        if (code == null) continue;
                        switch (code.first) {
                            case ADD_BEACON:
                                bls.addRegion(code.second);
                                break;
                            case REMOVE_BEACON:
                                bls.removeRegion(code.second);
                                break;
                            case FOREGROUND:
                                bls.beaconForeground();
                                break;
                            case BACKGROUND:
                                bls.beaconBackground();
                                break;
                            default: break;
                        }
                    }
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "Beacon Service is not bound");
                }
            }
        });
    }

    public void setContext(Context context) {
        mContextHolder = new WeakReference<>(context.getApplicationContext());
        // new Handler() uses the looper of the calling thread, so setContext must be called on a
        // thread that has one, and that thread then runs every drain.
        mHandler = new Handler();
    }

    /**
     * Only sets the flag. Requests queued earlier wait until the next enqueue or service
     * connection calls processEvents.
     */
    public void onServiceStarted() {
        mStarted = true;
    }

    public static BeaconServiceController getInstance() {
        if (instance == null) {
            instance = new BeaconServiceController();
            return instance;
        } else {
            return instance;
        }
    }

    public void startService(Context context) {
        Intent beaconIntent = new Intent(context, BeaconLocationService.class);
        beaconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startService(beaconIntent);
            // Binding goes through the application context, and stopService unbinds through the
            // application context, so both use the same connection. A SecurityException from
            // either call is only logged.
            context.getApplicationContext().bindService(beaconIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Problem starting service");
        }

    }

    public void stopService() {
        Context c = getInstance().mContextHolder.get();
        if (c == null) return;
        Intent beaconIntent = new Intent(c, BeaconLocationService.class);
        try {
            c.stopService(beaconIntent);
            c.getApplicationContext().unbindService(mServiceConnection);
        } catch (SecurityException e) {
            LogEventsUtils.sendLogTextMessage(TAG, "Problem stopping service");
        }


    }

    public void addBeacon(BeaconData beacon) {
        mRequestQueue.add(Pair.create(ADD_BEACON, beacon));
        processEvents();
    }

    public void removeBeacons() {
        mRequestQueue.add(Pair.create(REMOVE_BEACON, new BeaconData("", null, null)));
        processEvents();
    }

    public void removeBeacon(BeaconData beacon) {
        mRequestQueue.add(Pair.create(REMOVE_BEACON, beacon));
        processEvents();
    }

    public void onStart() {
        mRequestQueue.add(Pair.create(FOREGROUND, new BeaconData("", null, null)));
        processEvents();
    }

    public void onStop() {
        mRequestQueue.add(Pair.create(BACKGROUND, new BeaconData("", null, null)));
        processEvents();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the service's own ServiceBinder; the cast gives direct access to
            // the service instance. The processEvents call then drains requests queued while
            // unbound.
            BeaconLocationService.ServiceBinder myBinder =
                (BeaconLocationService.ServiceBinder) service;
            bls = myBinder.getService();
            mServiceBound = true;
            LogEventsUtils.sendLogTextMessage(TAG, "Service bound");
            processEvents();
        }
    };
}
