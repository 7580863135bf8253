/*
 * Keeps one process-wide instance that holds downloaded beacon records keyed by
 * "uuid-major-minor", one ranging region and a list of per-beacon monitoring regions, and forwards
 * scanner events to an app-supplied BeaconListener. The expected order is initialize, then
 * settingUpSdkInBackground (fills the map and, once the device has an id, installs the scanner
 * listeners and builds the regions), setBeaconListener, createService, startService, and finally
 * stopService. Ranging readings are matched to records by key, reported by proximity, and the
 * nearest known beacon is remembered between scans. Monitoring enter and exit events are matched
 * by region description, and a foreground listener stops ranging in the background while
 * monitoring keeps running.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.obnono.cubeacon.callback.GetCallback;
import com.brivelor.cloud.storage.KiiObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This is the main application class in Cubeacon library,
 * handle initialization of {@link CBManager} and also {@link CBDevice} class.
 */
public class CBApp {

    private static final Object LOCK = new Object();
    /**
     * Volatile, so the unlocked read in getInstance sees the reference written inside the lock.
     */
    private static volatile CBApp instance;

    /**
     * Initialize Cubeacon into application, must be called on {@link Application#onCreate} or {@link android.app.Activity#onCreate(Bundle)}
     *
     * @param context any {@link Context} from application class
     */
    public static void initialize(@NonNull Context context) {
        synchronized (LOCK) {
            // Only the first call creates the instance; later calls are ignored, even when they
            // pass a different context.
            if (instance == null) {
                synchronized (LOCK) {
                    // If given param Context instance of Activity
                    // will return Application context

                    final Context app = context instanceof Activity
                            ? context.getApplicationContext() : context;

                    // The stored context is cast to Application in createService, which holds when
                    // an Activity is swapped for its application context or an Application is
                    // passed directly.
                    instance = new CBApp(app);
                }
            }
        }
    }

    /**
     * Get instance of application
     *
     * @return instance of {@link CBApp}
     */
    public static CBApp getInstance() {
        // Every public method that reaches the singleton through getInstance shares this
        // precondition: initialize must have run first.
        if (instance == null) {
            throw new RuntimeException("Invoke Cubeacon#initialize(Context) " +
                    "on your Application#onCreate() to initialize SDK!");
        }
        return instance;
    }

    /**
     * Enable debug logging on Logcat.
     */
    public static void enableDebugLogging() {
        Logger.setDebugLogging(true);
    }

    public static String getSDKVersionName() {
        return "";
    }

    public static int getSDKVersionCode() {
        return -1;
    }

    private final Context context;

    private final Map<String, CBBeacon> beaconMaps;
    final CBRegion rangingRegion;
    final List<CBRegion> monitoringRegion;
    private BeaconListener beaconListener;
    private Foreground.Listener foregroundListener;
    private CBBeacon nearestBeacon;

    private CBApp(Context context) {
        this.context = context;

        this.beaconMaps = new HashMap<>();
        this.rangingRegion = new CBRegion();
        this.monitoringRegion = new ArrayList<>();

        // The managers are set up here, with the same stored context, so they are ready before any
        // other CBApp method runs.
        CBManager.initialize(this.context);
        CBDevice.initialize(this.context);
        PreferenceManager.initialize(this.context);
    }

    /**
     * The callback is checked before any state changes, so a null callback leaves the map
     * untouched. On success it receives false when the device had to be registered first and true
     * when a stored device id already existed. On error it receives the exception, and scanning is
     * not prepared.
     */
    public void settingUpSdkInBackground(List<KiiObject> result, final GetCallback<Boolean> callback) {
        if (callback == null) {
            throw new RuntimeException("Callback interface on CBApp#getInstance()#getDataInBackground() cannot be null!");
        }

        List<CBBeacon> beaconList = new ArrayList<>();
        for (final KiiObject object : result) {
            // createObject returns null for a null object, and setupData skips those entries. An
            // exception from parsing a record, such as a bad color string, escapes here before the
            // map is replaced.
            final CBBeacon beacon = CBBeacon.createObject(object);
            beaconList.add(beacon);
        }

        Logger.d("Downloaded data : " + beaconList.size());
        CBApp.getInstance().setupData(beaconList);

        // A missing "deviceId" preference is the signal that the device still has to be
        // registered.
        if (PreferenceManager.getInstance().getString("deviceId") == null) {
            CBDevice.getInstance().insertNewDeviceIfNotExistsInBackground(new CBDevice.DeviceCallback() {

                @Override
                public void done(Exception e) {
                    if (e != null) {
                        callback.done(e, null);
                    } else {
                        // The callback runs before prepareForScanning, so the scanner listeners
                        // and regions are not yet installed while the callback executes.
                        callback.done(null, false);

                        instance.prepareForScanning();
                    }
                }
            });
        } else {
            callback.done(null, true);

            instance.prepareForScanning();
        }
    }

    /**
     * Set the setup data fetch from {@link CBApp#settingUpSdkInBackground(List, GetCallback)}.
     * <p>
     * Invoke this method before using {@link CBApp#startService()} method to make sure SDK works properly.
     * </p>
     */
    public void setupData(List<CBBeacon> list) {
        // The map is cleared first, so each call replaces the earlier data instead of merging with
        // it. Records that share a key overwrite each other, and the last one wins.
        getInstance().beaconMaps.clear();

        for (final CBBeacon beacon : list) {
            if (beacon != null) {
                // The key is CBBeacon.toString, which uses the same format as Beacon.toString with
                // a normalized UUID. For example, a UUID U with major 1 and minor 2 gives "U-1-2",
                // so a ranging reading of that beacon finds this record.
                String key = beacon.toString();
                getInstance().beaconMaps.put(key, beacon);
            }
        }
    }

    public void setBeaconListener(BeaconListener listener) {
        if (listener == null) {
            throw new RuntimeException("BeaconListener cannot be null!");
        }
        getInstance().beaconListener = listener;
    }


    /**
     * Must be called on {@link Activity#onCreate(Bundle)} methods.
     */
    public void createService() {
        // Fails when setupData has not stored any record, including when every downloaded entry
        // was null.
        if (beaconMaps.isEmpty()) {
            throw new IllegalStateException("Invoke CBApp#getInstance()#getDataInBackground(CBCallback<CBBeacon>) " +
                    "first before scanning!");
        }

        Logger.i("Initializing Foreground Service...");
        Foreground.initialize((Application) context);

        Logger.i("Initializing Foreground Service Listener...");
        // The listener starts and stops only ranging; the monitoring regions are left running.
        // Each branch does nothing while the manager reports no service connection.
        foregroundListener = new Foreground.Listener() {

            @Override
            public void onBecameForeground() {
                if (CBManager.getInstance().isConnectedToService()) {
                    try {
                        CBManager.getInstance().startRanging(rangingRegion);

                        Logger.i("Start to ranging on foreground, continue monitoring...");
                    } catch (RemoteException e) {
                        Logger.e("Error while start to ranging, message : " + e.getMessage());
                    }
                }
            }

            @Override
            public void onBecameBackground() {
                if (CBManager.getInstance().isConnectedToService()) {
                    try {
                        CBManager.getInstance().stopRanging(rangingRegion);

                        Logger.i("Stop to ranging on background, continue monitoring...");
                    } catch (RemoteException e) {
                        Logger.e("Error while stop to ranging, message : " + e.getMessage());
                    }
                }
            }
        };

        // stopService removes whatever listener is in this field, which is the one created by the
        // most recent createService call.
        Foreground.getInstance().addListener(CBApp.getInstance().foregroundListener);

        Logger.i("Cubeacon service created...");
    }

    /**
     * Removes the foreground listener and disconnects from the beacon service.
     */
    public void stopService() {
        // The ranging and monitoring listeners and the region list stay in place, so a later
        // startService reconnects with the same regions.
        Foreground.getInstance().removeListener(
                instance.foregroundListener);

        Logger.i("Destroy foreground and background service...");

        CBManager.getInstance().disconnect();

        Logger.i("Destroy ranging beacon service...");
    }

    /**
     * Must be called on {@link Activity#onResume()} after checking android system requirements using {@link SystemRequirementManager#checkAllRequirementUsingDefaultDialog(Activity)}.
     */
    public void startService() {
        // An already bound service starts scanning right away; otherwise scanning waits for the
        // connection callback.
        if (CBManager.getInstance().isServiceBound()) {
            startRangingAndMonitoring();
        } else {
            internalStartService();
        }
    }

    private void internalStartService() {
        CBManager.getInstance().connect(new CBManager.ServiceReadyCallback() {

            @Override
            public void onServiceReady() {
                startRangingAndMonitoring();
            }
        });
    }

    private void startRangingAndMonitoring() {
        try {
            Logger.i("Cubeacon service connected...");

            // Ranging starts before monitoring. The loop shares this try block, so a
            // RemoteException skips every region that has not yet been started.
            CBManager.getInstance().startRanging(rangingRegion);

            Logger.i("Starting to ranging on foreground...");

            // The list is empty until prepareForScanning has run, and in that case only ranging
            // starts.
            for (CBRegion region : monitoringRegion) {
                CBManager.getInstance().startMonitoring(region);
            }

            Logger.i("Starting to monitoring on foreground...");
        } catch (RemoteException e) {
            Logger.e("Error while starting to ranging, message : " + e.getMessage());
        }
    }

    private void prepareForScanning() {
        Logger.i("Prepare for scanning...");

        // The listeners are set before the regions are rebuilt.
        setRangingListener();

        // Builds one monitoring region per downloaded beacon, replacing the regions of earlier calls.
        monitoringRegion.clear();
        for (String key : beaconMaps.keySet()) {
            // The lookup never returns null here, because setupData stores only non-null records.
            final CBBeacon beacon = beaconMaps.get(key);

            final CBRegion region = new CBRegion(
                    beacon.getBeaconId(), beacon.getUUID(),
                    beacon.getMajor(), beacon.getMinor());
            monitoringRegion.add(region);
        }

        setMonitoringListener();
    }

    private void setRangingListener() {
        Logger.i("Set ranging listener...");

        CBManager.getInstance().setRangingListener(new CBManager.RangingListener() {

            @Override
            public void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons) {
                if (region == null || beacons == null || beacons.isEmpty()) {
                    return;
                }

                // Sorting happens in place on the list the manager delivered, and detectedBeacons
                // keeps this order.
                Collections.sort(beacons, CBRangingRegion.BEACON_ACCURACY_COMPARATOR);

                final List<CBBeacon> detectedBeacons = new ArrayList<>();
                for (Beacon beacon : beacons) {

                    String key = beacon.toString();
                    // A matched record gets the latest reading attached, which drives its accuracy
                    // and proximity getters. Readings without a record are only logged.
                    CBBeacon b = instance.beaconMaps.get(key);
                    if (b != null) {
                        b.setCLBeacon(beacon);
                        detectedBeacons.add(b);
                    } else {
                        Logger.v(String.format("Beacon %s[%d, %d] is not listed on Cubeacon BaaS!",
                                beacon.getProximityUUID(), beacon.getMajor(),
                                beacon.getMinor()));
                    }
                }

                if (detectedBeacons.isEmpty()) {
                    Logger.v("No beacon detected...");

                    beaconListener.onEmpty();
                } else {
                    for (CBBeacon b : detectedBeacons) {
                        // A negative accuracy gives UNKNOWN and falls to the default branch, so no
                        // callback fires for it. For example, 0.4 m calls onImmediate, 3.0 m calls
                        // onNear and 3.1 m calls onFar.
                        switch (b.getProximity()) {
                            case IMMEDIATE:
                                beaconListener.onImmediate(b);
                                break;
                            case NEAR:
                                beaconListener.onNear(b);
                                break;
                            case FAR:
                                beaconListener.onFar(b);
                                break;
                            default:
                                break;
                        }
                    }

                    // The list is sorted nearest first.
                    CBBeacon nearest = detectedBeacons.get(0);
                    // nearestBeacon starts as null, so the first non-empty scan reports (null,
                    // nearest). CBBeacon.equals compares UUID, major and minor, so a new reading
                    // of the same beacon does not fire the callback. Empty scans leave
                    // nearestBeacon unchanged.
                    if (!nearest.equals(nearestBeacon)) {
                        beaconListener.onNearestChange(nearestBeacon, nearest);
                        nearestBeacon = nearest;
                    }
                }
            }
        });
    }

    private void setMonitoringListener() {
        Logger.i("Set monitoring listener...");

        CBManager.getInstance().setMonitoringListener(new CBManager.MonitoringListener() {

            @Override
            public void onEnteredRegion(CBRegion region, List<Beacon> beacons) {
                if (region == null || beacons == null || beacons.isEmpty()) {
                    return;
                }

                // Only the first reading in the list is attached to the record.
                Beacon beacon = beacons.get(0);
                String keyRegion = region.getDescription();
                // The region description serves as the map key. An event whose description matches
                // no "uuid-major-minor" key is dropped without a callback.
                CBBeacon cbBeacon = beaconMaps.get(keyRegion);
                if (cbBeacon != null) {
                    cbBeacon.setCLBeacon(beacon);

                    beaconListener.onEnter(cbBeacon);
                }
            }

            @Override
            public void onExitedRegion(CBRegion region, long timeInRegionInMillis) {
                if (region == null) {
                    return;
                }

                String keyRegion = region.getDescription();
                CBBeacon cbBeacon = beaconMaps.get(keyRegion);
                if (cbBeacon != null) {
                    // The conversion truncates to whole seconds; for example, 1999 ms is reported
                    // as 1.
                    beaconListener.onExit(cbBeacon, TimeUnit.MILLISECONDS.toSeconds(timeInRegionInMillis));
                }
            }
        });
    }

    /**
     * onImmediate, onNear and onFar fire once per matched beacon in each ranging scan. onEmpty
     * fires when a scan matches no record, and onEnter and onExit come from monitoring events.
     */
    public interface BeaconListener {
        void onEmpty();

        void onEnter(CBBeacon beacon);

        void onExit(CBBeacon beacon, long timeInRegionInSeconds);

        void onImmediate(CBBeacon beacon);

        void onNear(CBBeacon beacon);

        void onFar(CBBeacon beacon);

        void onNearestChange(CBBeacon oldBeacon, CBBeacon newBeacon);
    }
}
