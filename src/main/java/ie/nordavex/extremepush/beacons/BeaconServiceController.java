/*
 * Queues beacon requests from the SDK and forwards them to the beacon scanner the platform uses.
 * Each request method appends a code and a BeaconData to mRequestQueue and calls processEvents.
 * processEvents drains the queue on mHandler once the controller is started, has a context, has
 * beacons enabled and is bound. On API 26 and up, requests go to the BeaconLocationReceiver
 * singleton and binding is only a flag that startService sets. Below that, they go to a bound
 * BeaconLocationService, and onServiceConnected drains whatever queued up during binding.
 * setContext must run before any request can be drained.
 */
package ie.nordavex.extremepush.beacons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class BeaconServiceController {

    private static final int ADD_BEACON = 0;
    private static final int REMOVE_BEACON = 1;
    private static final int BACKGROUND = 2;
    private static final int FOREGROUND = 3;

    private static BeaconServiceController instance;
    private static final String TAG = "BeaconServiceController";
    /**
     * On API 26 and up this is set in the constructor; below that it stays false until
     * onServiceStarted.
     */
    private boolean mStarted;
    /**
     * Holds requests until they can be dispatched. When the controller is unbound or not started,
     * requests stay here for a later processEvents.
     */
    private LinkedList<Pair<Integer, BeaconData>> mRequestQueue;
    /**
     * A weak reference to the application context, empty until setContext runs.
     */
    private WeakReference<Context> mContextHolder;
    private boolean mServiceBound = false;
    private Handler mHandler;

    private BeaconLocationService bls;

    private BeaconServiceController() {
        mRequestQueue = new LinkedList<Pair<Integer, BeaconData>>();
        mContextHolder = new WeakReference<>(null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mStarted = true;
        }
        else{
            mStarted = false;
        }
    }

    public static BeaconServiceController getInstance(){
        if ( instance == null){
            instance = new BeaconServiceController();
            return instance;
        }
        else {
            return instance;
        }
    }

    private void processEvents() {
        if (!mStarted){
            return;
        }
        // A null context also means setContext has not run, so this check keeps mHandler from
        // being used before it exists.
        Context context = mContextHolder.get();
        if (context == null) {
            return;
        }
        if(!SharedPrefUtils.getBeaconsEnabled(context)){
            return;
        }
        // Draining happens later on mHandler's thread. When the service is not bound it only logs,
        // and the requests stay queued.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BeaconServiceController serviceController = BeaconServiceController.getInstance();
                if (mServiceBound) {
                    while (!serviceController.mRequestQueue.isEmpty()) {
                        Pair<Integer, BeaconData> code = serviceController.mRequestQueue.poll();

                        if (code == null) continue;
                        switch (code.first) {
                            case ADD_BEACON:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    BeaconLocationReceiver.getInstance().addUuid(code.second.getProximityUuid());
                                }
                                else {
                                    bls.addRegion(code.second);
                                }
                                break;
                            case REMOVE_BEACON:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // On API 26 and up only the UUID reaches the receiver.
                                    // Removing one beacon therefore removes every beacon with its
                                    // UUID, and the empty UUID from removeBeacons removes all of
                                    // them.
                                    BeaconLocationReceiver.getInstance().removeUuid(code.second.getProximityUuid());
                                }
                                else {
                                    bls.removeRegion(code.second);
                                }
                                break;
                            case BACKGROUND:
                                // Foreground and background changes have no effect on API 26 and
                                // up, where scanning is timed by the receiver's own loop.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    //do nothing
                                }
                                else {
                                    bls.beaconBackground();
                                }
                                break;
                            case FOREGROUND:
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    //do nothing
                                }
                                else {
                                    bls.beaconForeground();
                                }
                                break;
                        }
                    }
                } else {
                    LogEventsUtils.sendLogTextMessage(TAG, "Beacon Service is not bound");
                }
            }
        });
    }


    public void setContext(Context context){
        mContextHolder = new WeakReference<Context>(context.getApplicationContext());
        // new Handler() binds to the calling thread's Looper and throws on a thread without one,
        // so this must be called from such a thread, such as the main thread.
        mHandler = new Handler();
    }


    /*
    Marks the beacon service as started so queued requests get processed.
    */
    public void onServiceStarted(){
        mStarted = true;
    }

    public void startService(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ nothing is bound, so the flag is set directly and queued requests
            // drained.
            BeaconLocationReceiver.getInstance().onCreate(PushConnector.mPushConnector.mActivityHolder.get());
            mServiceBound = true;
            processEvents();
        }
        else {
            try {
                Intent beaconIntent = new Intent(context, BeaconLocationService.class);
                beaconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(beaconIntent);
                // Binds through the application context. The connection callback later sets
                // mServiceBound and drains the queue, and a SecurityException from either call is
                // logged.
                context.getApplicationContext().bindService(beaconIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                LogEventsUtils.sendLogTextMessage(TAG, "Problem starting service");
            }
        }
    }

    public void stopService(){

        Context context = BeaconServiceController.getInstance().mContextHolder.get();
        if(context == null)
            return;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // no bound service to stop on API 26+
        }
        else {
            Intent beaconIntent = new Intent(context, BeaconLocationService.class);
            try {
                context.stopService(beaconIntent);
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // which the catch covers.
                context.getApplicationContext().unbindService(mServiceConnection);
                mServiceBound = false;
            }
            catch (SecurityException | IllegalArgumentException se) {
                LogEventsUtils.sendLogTextMessage(TAG, "Problem stopping service");
            }
        }
    }

    public void addBeacon(BeaconData beaconData){
        mRequestQueue.add(Pair.create(ADD_BEACON, beaconData));
        processEvents();
    }

    public void removeBeacons() {
        // The empty UUID stands for all beacons; major and minor are unused.
        mRequestQueue.add(Pair.create(REMOVE_BEACON, new BeaconData("", null, null)));
        processEvents();
    }

    public void removeBeacon(BeaconData beacon) {
        mRequestQueue.add(Pair.create(REMOVE_BEACON, beacon));
        processEvents();
    }

    public void onStart() {
        // The BeaconData sent with FOREGROUND and BACKGROUND is never read when the request is
        // dispatched.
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
            try {
                // A binder of another type fails the cast and leaves the controller unbound.
                BeaconLocationService.ServiceBinder myBinder = (BeaconLocationService.ServiceBinder) service;
                bls = myBinder.getService();
                mServiceBound = true;
                LogEventsUtils.sendLogTextMessage(TAG, "Service bound");
                processEvents();
            } catch (Exception e) {
                LogEventsUtils.sendLogTextMessage(TAG,e.getMessage());
                mServiceBound = false;
            }
        }
    };
}
