package com.obnono.cubeacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * CBService Class contains all the main logic of the Cubeacon SDK.
 * <p>
 * As scanning is expensive, every scanning operation is executed on {@link CBService#handler handler}, a
 * single-threaded handler thread.
 */
public class CBService extends Service {
    /**
     * Only one error listener is kept. Each new registration replaces the last one.
     */
    private Messenger errorReplyTo;

    /**
     * 10 s, that is 10000 ms.
     */
    static final long EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(10);
    /**
     * Maps each beacon to the time it was last seen in the current cycle. A repeat sighting
     * overwrites the time, so each beacon appears once and keeps its latest timestamp. Cleared at
     * the end of every cycle.
     */
    private final ConcurrentHashMap<Beacon, Long> beaconsFoundInScanCycle = new ConcurrentHashMap<>();
    /**
     * Plain lists: they are read and changed only inside tasks posted to the handler thread.
     */
    private final List<CBRangingRegion> rangedRegions = new ArrayList<>();
    private final List<CBMonitoringRegion> monitoredRegions = new ArrayList<>();
    /**
     * Foreground is 1000 ms scan with no wait. Background is 1000 ms scan then 6000 ms wait.
     */
    private CBScanPeriodData foregroundScanPeriod = new CBScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(0));
    private CBScanPeriodData backgroundScanPeriod = new CBScanPeriodData(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(6));

    private ThreadedHandler handler;
    private BluetoothScanner scanner;
    private Runnable afterScanCycleTask;
    private BroadcastReceiver bluetoothBroadcastReceiver;

    /**
     * This Handler is built on the thread that creates the service. It only forwards each message
     * to the background handler.
     */
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandler()));

    /**
     * Inherited callback from Android {@link Service Service} after its created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("CBService created...");
        // Created first because the scanner and every posted task need it.
        this.handler = new ThreadedHandler("CBServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.afterScanCycleTask = new AfterScanCycleTask();
        this.scanner = new BluetoothScanner(getApplicationContext(), handler, createScannerCallback());
        this.bluetoothBroadcastReceiver = createBluetoothBroadcastReceiver();
        // Registered last, so a Bluetooth state change can only post to a handler that already
        // exists.
        registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Inherited callback from Android {@link Service Service} after its destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.i("CBService destroyed...");
        // Unregister first so nothing is posted after the handler quits. The scanner is stopped
        // before its handler thread goes away.
        unregisterReceiver(bluetoothBroadcastReceiver);
        scanner.stop();
        scanner.destroy();
        handler.quit();
        super.onDestroy();
    }

    /**
     * Inherited callback from Android {@link Service Service}. Returns the binder which all components of the system
     * should use to communicate with Cubeacon service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Start ranging beacons for the given {@link CBRangingRegion CBRangingRegion}.
     * There is one scanner shared between ranging and monitoring.
     */
    private void startRanging(CBRangingRegion rangingRegion) {
        checkNotOnUiThread();
        Logger.v("Start ranging : " + rangingRegion.region);
        // Duplicates are not checked. Starting the same region twice adds a second entry, and each
        // entry gets its own replies.
        rangedRegions.add(rangingRegion);
        startScanning();
    }

    /**
     * Stops ranging by removing the {@link CBRangingRegion CBRangingRegion} from a list, contained across this service.
     * If there remains no ongoing ranging regions and monitorings, scanning is stopped completelly,
     * {@link CBService#beaconsFoundInScanCycle beaconsFoundInScanCycle} are cleared.
     */
    private void stopRanging(String regionId) {
        // A null or empty id is ignored. Otherwise every entry with that identifier is removed.
        if (!TextUtils.isEmpty(regionId)) {
            checkNotOnUiThread();
            Logger.d("Stop ranging : " + regionId);

            for (Iterator<CBRangingRegion> iterator = rangedRegions.iterator(); iterator.hasNext(); ) {
                CBRangingRegion rangingRegion = iterator.next();
                if (regionId.equals(rangingRegion.region.getIdentifier())) {
                    iterator.remove();
                }
            }
            if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
                // The scanner is stopped only when no ranging or monitoring is left. Leftover
                // sightings are dropped so they are not reported after a restart.
                scanner.stop();
                beaconsFoundInScanCycle.clear();
            }
        }
    }

    /**
     * Start monitoring beacons for the given {@link CBMonitoringRegion CBMonitoringRegion}.
     * There is one scanner shared between ranging and monitoring. Method starts scanning.
     */
    private void startMonitoring(CBMonitoringRegion monitoringRegion) {
        checkNotOnUiThread();
        Logger.v("Start monitoring : " + monitoringRegion);
        // Added without a duplicate check, same as ranging.
        monitoredRegions.add(monitoringRegion);
        startScanning();
    }

    /**
     * Stops monitoring by removing the {@link CBMonitoringRegion CBMonitoringRegion} from a list, contained across this service.
     * If there remains no ongoing ranging regions and monitorings, scanning is stopped completelly,
     * {@link CBService#beaconsFoundInScanCycle beaconsFoundInScanCycle} are cleared.
     */
    private void stopMonitoring(String regionId) {
        // A null or empty id is ignored. Otherwise all monitors with that identifier are removed.
        if (!TextUtils.isEmpty(regionId)) {
            checkNotOnUiThread();
            Logger.d("Stop monitoring : " + regionId);

            for (Iterator<CBMonitoringRegion> iterator = monitoredRegions.iterator(); iterator.hasNext(); ) {
                CBMonitoringRegion monitoringRegion = iterator.next();
                if (regionId.equals(monitoringRegion.region.getIdentifier())) {
                    iterator.remove();
                }
            }
            if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
                scanner.stop();
                beaconsFoundInScanCycle.clear();
            }
        }
    }

    /**
     * Starts scanning if there is any ongoing ranging or monitoring.
     */
    private void startScanning() {
        // Guards the Bluetooth-on path and keeps the scanner off when nothing is registered.
        if (rangedRegions.isEmpty() && monitoredRegions.isEmpty()) {
            Logger.d("Not starting scanning, no monitored on ranged regions...");
        } else {
            scanner.start();
        }
    }

    /**
     * Returns {@link CBService#foregroundScanPeriod foregroundScanPeriod} when ranging scans are in progress,
     * otherwise background scan.
     *
     * @return scanPeriodMillis
     */
    private long scanPeriodTimeMillis() {
        // Any ranging region selects the foreground timing. Monitoring alone uses background
        // timing, by default 1000 ms scan then 6000 ms wait.
        return (rangedRegions.isEmpty()) ? backgroundScanPeriod.scanPeriodMillis : foregroundScanPeriod.scanPeriodMillis;
    }

    /**
     * Returns {@link CBService#foregroundScanPeriod foregroundScanPeriod} when ranging scans are in progress,
     * otherwise background scan.
     *
     * @return waitTimeMilis
     */
    private long scanWaitTimeMillis() {
        return (rangedRegions.isEmpty()) ? backgroundScanPeriod.waitTimeMillis : foregroundScanPeriod.waitTimeMillis;
    }

    /**
     * Bundle keys holding the results of ranging and monitoring
     */
    static final String MONITORING_RESULT_KEY = "monitoringResult";
    static final String RANGING_RESULT_KEY = "rangingResult";

    /**
     * Message properties
     */
    static final String ERROR_ID_KEY = "errorId";
    /**
     * Keys read in IncomingHandler. Senders must use these same strings.
     */
    static final String REGION_ID_KEY = "regionId";
    static final String REGION_KEY = "region";
    static final String SCAN_PERIOD_KEY = "scanPeriod";

    /**
     * Response messages sent by {@link CBService CBService} to its clients.
     */
    static final int MSG_MONITORING_RESPONSE = 6;
    /**
     * The "what" codes are the message protocol. Senders and receivers must agree on each value.
     */
    static final int MSG_RANGING_RESPONSE = 3;
    static final int MSG_ERROR_RESPONSE = 8;

    /**
     * Message registering the error listener
     */
    static final int MSG_REGISTER_ERROR_LISTENER = 7;

    /**
     * Messages starting ranging or monitoring and setting scan periods
     */
    static final int MSG_START_RANGING = 1;
    static final int MSG_START_MONITORING = 4;
    static final int MSG_SET_FOREGROUND_SCAN_PERIOD = 9;
    static final int MSG_SET_BACKGROUND_SCAN_PERIOD = 10;

    /**
     * Messages stopping ranging or monitoring
     */
    static final int MSG_STOP_RANGING = 2;
    static final int MSG_STOP_MONITORING = 5;

    static final int ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING = -1;

    /**
     * Checks if code goes to {@link CBService#handler handler}
     */
    private void checkNotOnUiThread() {
        Preconditions.checkArgument((Looper.getMainLooper().getThread() != Thread.currentThread()),
                "This cannot be run on UI thread, starting BLE scan can be expensive...");
        Preconditions.checkNotNull(handler.getLooper() == Looper.getMainLooper(), "It must be executed on service's handlerThread");
    }

    /**
     * Sends error based on {@link CBService#MSG_ERROR_RESPONSE MSG_ERROR_RESPONSE} and their appropriate errorId.
     */
    private void sendError(Integer errorId) {
        if (errorReplyTo != null) {
            // With no registered listener the error is dropped. A failed send is only logged.
            Message errorMsg = Message.obtain(null, MSG_ERROR_RESPONSE);
            errorMsg.getData().putInt(ERROR_ID_KEY, errorId);
            try {
                errorReplyTo.send(errorMsg);
            } catch (RemoteException e) {
                Logger.e("Error while reporting message, cause: ", e);
            }
        }
    }

    /**
     * Creates a receiver that stops scanning when Bluetooth is turned off and resumes it when Bluetooth is turned on.
     */
    private BroadcastReceiver createBluetoothBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // The -1 fallback matches neither state, so a missing extra is ignored, as are
                    // the TURNING_ON and TURNING_OFF states.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        // Posted to the handler because the lists and the scanner are only touched
                        // on that thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("Bluetooth is OFF: stopping scanning...");
                                scanner.stop();
                                beaconsFoundInScanCycle.clear();
                            }
                        });
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scanning resumes only if something is still registered.
                                if (!monitoredRegions.isEmpty() || !rangedRegions.isEmpty()) {
                                    Logger.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
                                            monitoredRegions.size(), rangedRegions.size()));
                                    startScanning();
                                }
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Creates scanner callback consisting of {@link BluetoothScanner.ScannerCallback#scanPeriodTimeMillis() scanPeriodMillis} and
     * {@link BluetoothScanner.ScannerCallback#scanWaitTimeMillis()}.
     */
    private BluetoothScanner.ScannerCallback createScannerCallback() {
        return new BluetoothScanner.ScannerCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Parsing and the map update run on the handler thread, not the scanner's callback
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Beacon beacon = Utility.beaconFromLeScan(device, rssi, scanRecord);
                        // A null result means the scan record was not recognised as a beacon. It
                        // is only logged.
                        if (beacon == null) {
                            Logger.d("Device " + device + " is not listed on Cubeacon BaaS!");
                        } else {
                            beaconsFoundInScanCycle.put(beacon, System.currentTimeMillis());
                        }
                    }
                });
            }

            @Override
            public void onScanCycleCompleted() {
                // Runs inline, so it assumes the scanner calls back on the handler thread. run()
                // only checks that this is not the UI thread.
                afterScanCycleTask.run();
            }

            @Override
            public void onError(int errorId) {
                sendError(errorId);
            }

            @Override
            public long scanPeriodTimeMillis() {
                // The scanner queries these values rather than having them pushed to it, so a new
                // period or a change in ranging takes effect when it next asks.
                return CBService.this.scanPeriodTimeMillis();
            }

            @Override
            public long scanWaitTimeMillis() {
                return CBService.this.scanWaitTimeMillis();
            }
        };
    }

    /**
     * The task executed (periodically) on the handler after every cycle...
     */
    private class AfterScanCycleTask implements Runnable {

        /**
         * Passes the beacons found in this scan cycle to every ranged region
         */
        private void processRanging() {
            for (CBRangingRegion rangedRegion : rangedRegions) {
                rangedRegion.processFoundBeacons(beaconsFoundInScanCycle);
            }
        }

        /**
         * Finds regions that the device has just entered.
         */
        private List<CBMonitoringRegion> findEnteredRegions(long currentTimeMilis) {
            List<CBMonitoringRegion> didEnterRegions = new ArrayList<>();
            for (Map.Entry<Beacon, Long> entry : beaconsFoundInScanCycle.entrySet()) {
                // A region matched by N beacons gets N calls to processFoundBeacons and markAsSeen
                // in one cycle. It is added once for each call that returns true.
                for (CBMonitoringRegion monitoringRegion : matchingMonitoredRegions(entry.getKey())) {
                    monitoringRegion.processFoundBeacons(beaconsFoundInScanCycle);
                    if (monitoringRegion.markAsSeen(currentTimeMilis)) {
                        didEnterRegions.add(monitoringRegion);
                    }
                }
            }
            return didEnterRegions;
        }

        /**
         * Finds regions matching the given beacon.
         */
        private List<CBMonitoringRegion> matchingMonitoredRegions(Beacon beacon) {
            List<CBMonitoringRegion> results = new ArrayList<>();
            for (CBMonitoringRegion monitoredRegion : monitoredRegions) {
                if (Utility.isBeaconInRegion(beacon, monitoredRegion.region)) {
                    results.add(monitoredRegion);
                }
            }
            return results;
        }

        /**
         * Removes all not recently seen beacons from each region.
         *
         * @param currentTimeMillis current time in millis, snapshot taken after scan cycle completes
         */
        private void removeNotSeenBeacons(long currentTimeMillis) {
            for (CBRangingRegion region : rangedRegions) {
                region.removeNotSeenBeacons(currentTimeMillis, "ranged");
            }
            for (CBMonitoringRegion region : monitoredRegions) {
                region.removeNotSeenBeacons(currentTimeMillis, "monitored");
            }
        }

        /**
         * Finds regions that the device has just exited.
         */
        private List<CBMonitoringRegion> findExitedRegions(long currentTimeMillis) {
            List<CBMonitoringRegion> didExitMonitors = new ArrayList<>();
            for (CBMonitoringRegion monitoredRegion : monitoredRegions) {
                if (monitoredRegion.didJustExit(currentTimeMillis)) {
                    didExitMonitors.add(monitoredRegion);
                }
            }
            return didExitMonitors;
        }

        /**
         * Sends callbacks to app saying which regions have exited and entered
         */
        private void invokeCallbacks(List<CBMonitoringRegion> enteredMonitors, List<CBMonitoringRegion> exitedMonitors) {
            // ranging
            for (CBRangingRegion rangingRegion : rangedRegions) {
                try {
                    Message rangingResponseMessage = Message.obtain(null, MSG_RANGING_RESPONSE);
                    // Sent to every ranged region every cycle, even when no beacon was found.
                    rangingResponseMessage.getData().putParcelable(CBService.RANGING_RESULT_KEY, new CBRangingResult(rangingRegion.region, rangingRegion.getSortedBeacons()));
                    // Each send has its own catch, so one dead client does not stop delivery to
                    // the others.
                    rangingRegion.replyTo.send(rangingResponseMessage);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses, cause: ", e);
                }
            }
            // monitoring
            for (CBMonitoringRegion didEnterMonitor : enteredMonitors) {
                Message monitoringResponseMessage = Message.obtain(null, MSG_MONITORING_RESPONSE);
                CBMonitoringResult monitoringResult = new CBMonitoringResult(didEnterMonitor.region, CBRegion.State.INSIDE, didEnterMonitor.getSortedBeacons());
                monitoringResponseMessage.getData().putParcelable(MONITORING_RESULT_KEY, monitoringResult);
                try {
                    didEnterMonitor.replyTo.send(monitoringResponseMessage);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses, cause: ", e);
                }
            }
            for (CBMonitoringRegion didExitMonitor : exitedMonitors) {
                Message monitoringResponseMsg = Message.obtain(null, MSG_MONITORING_RESPONSE);
                // An exit result carries an empty beacon list plus the region's seen interval.
                CBMonitoringResult monitoringResult = new CBMonitoringResult(didExitMonitor.region, CBRegion.State.OUTSIDE, new ArrayList<>(), didExitMonitor.getIntervalSeenTime());
                monitoringResponseMsg.getData().putParcelable(MONITORING_RESULT_KEY, monitoringResult);
                try {
                    didExitMonitor.replyTo.send(monitoringResponseMsg);
                } catch (RemoteException e) {
                    Logger.e("Error while delivering responses, cause: ", e);
                }
            }
        }

        @Override
        public void run() {
            checkNotOnUiThread();
            // One timestamp is shared by every step, so all regions are judged against the same
            // moment.
            long now = System.currentTimeMillis();

            // Order matters: regions must read the sightings before they are cleared, and
            // callbacks go out only after enter, exit and expiry state has been updated.
            this.processRanging();
            List<CBMonitoringRegion> enteredRegions = this.findEnteredRegions(now);
            List<CBMonitoringRegion> exitedRegions = this.findExitedRegions(now);
            this.removeNotSeenBeacons(now);

            // Clear before the next cycle, so each cycle only reports beacons seen in that cycle.
            beaconsFoundInScanCycle.clear();
            this.invokeCallbacks(enteredRegions, exitedRegions);
        }
    }

    /**
     * Serves to invoke the following methods:
     * {@link CBService#startRanging(CBRangingRegion) startRanging},
     * {@link CBService#stopRanging(String) stopRanging},
     * {@link CBService#startMonitoring(CBMonitoringRegion) startMonitoring},
     * {@link CBService#stopMonitoring(String) stopMonitoring}.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Copied out first: the Looper recycles the Message once handleMessage returns, so the
            // posted task cannot read msg.
            final int what = msg.what;
            final Bundle bundle = msg.getData();
            final Messenger replyTo = msg.replyTo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        case MSG_START_RANGING:
                            // A class loader is needed to unparcel a CBRegion from the Bundle.
                            bundle.setClassLoader(CBRegion.class.getClassLoader());
                            CBRangingRegion rangingRegion = new CBRangingRegion(bundle.<CBRegion>getParcelable(REGION_KEY), replyTo);
                            startRanging(rangingRegion);
                            break;
                        case MSG_STOP_RANGING:
                            stopRanging(bundle.getString(REGION_ID_KEY));
                            break;
                        case MSG_START_MONITORING:
                            bundle.setClassLoader(CBRegion.class.getClassLoader());
                            CBMonitoringRegion monitoringRegion = new CBMonitoringRegion(bundle.<CBRegion>getParcelable(REGION_KEY), replyTo);
                            startMonitoring(monitoringRegion);
                            break;
                        case MSG_STOP_MONITORING:
                            stopMonitoring(bundle.getString(REGION_ID_KEY));
                            break;
                        case MSG_REGISTER_ERROR_LISTENER:
                            errorReplyTo = replyTo;
                            break;
                        case MSG_SET_FOREGROUND_SCAN_PERIOD:
                            bundle.setClassLoader(CBScanPeriodData.class.getClassLoader());
                            // Replaces the period without restarting the scanner. It is read
                            // through the scanner callback.
                            CBService.this.foregroundScanPeriod = bundle.<CBScanPeriodData>getParcelable(SCAN_PERIOD_KEY);
                            Logger.d("Setting foreground scan period: " + foregroundScanPeriod);
                            break;
                        case MSG_SET_BACKGROUND_SCAN_PERIOD:
                            bundle.setClassLoader(CBScanPeriodData.class.getClassLoader());
                            CBService.this.backgroundScanPeriod = bundle.<CBScanPeriodData>getParcelable(SCAN_PERIOD_KEY);
                            Logger.d("Setting background scan period: " + backgroundScanPeriod);
                            break;
                        default:
                            // Unknown codes are only logged and never fail.
                            Logger.d("Unknown message: what=" + what + ", bundle=" + bundle);
                    }
                }
            });
            // Always true: every message is treated as handled here, even an unknown one.
            return true;
        }
    }
}
