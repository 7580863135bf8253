package com.obnono.cubeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

/**
 * Scans for Bluetooth LE advertisements in cycles: a scan of {@link ScannerCallback#scanPeriodTimeMillis()},
 * then a pause of {@link ScannerCallback#scanWaitTimeMillis()}, both asked anew each cycle. Every
 * step runs on the service's handler thread, and so does {@link ScannerCallback#onScanCycleCompleted()}.
 */
class BluetoothScanner {

    interface ScannerCallback {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanCycleCompleted();

        void onError(int errorId);

        long scanPeriodTimeMillis();

        long scanWaitTimeMillis();
    }

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private final ScannerCallback callback;
    private boolean isScanning;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    };

    private final Runnable startScanCycle = new Runnable() {
        @Override
        public void run() {
            if (adapter == null || !adapter.startLeScan(leScanCallback)) {
                Logger.e("Could not start Bluetooth LE scanning");
                isScanning = false;
                callback.onError(CBService.ERROR_COULD_NOT_START_LOW_ENERGY_SCANNING);
                return;
            }
            handler.postDelayed(stopScanCycle, callback.scanPeriodTimeMillis());
        }
    };

    private final Runnable stopScanCycle = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(leScanCallback);
            callback.onScanCycleCompleted();
            if (isScanning) {
                handler.postDelayed(startScanCycle, callback.scanWaitTimeMillis());
            }
        }
    };

    BluetoothScanner(Context context, ThreadedHandler threadedHandler, ScannerCallback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        this.handler = new Handler(threadedHandler.getLooper());
        this.callback = callback;
    }

    /**
     * Starts the scan cycles, unless they already run.
     */
    void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isScanning) {
                    isScanning = true;
                    startScanCycle.run();
                }
            }
        });
    }

    /**
     * Ends the scan cycles; the current scan stops without completing its cycle.
     */
    void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    isScanning = false;
                    handler.removeCallbacks(startScanCycle);
                    handler.removeCallbacks(stopScanCycle);
                    adapter.stopLeScan(leScanCallback);
                }
            }
        });
    }

    /**
     * Drops every pending step, a pending stop included, and stops the scan at once.
     */
    void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }
}
