/*
 * Checks whether the device and app can scan for beacons: BLE hardware, Bluetooth switched on,
 * location mode on for Android M and later, granted permissions, and a declared CBService. Each
 * small probe returns a boolean with no side effects. checkAllPermissions combines them in a fixed
 * order and logs the reason for each failure through Logger.e. The two rationale helpers tell an
 * Activity whether to explain a permission before asking for it again.
 */
package com.obnono.cubeacon;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import java.util.List;

public class SystemRequirementChecker {
    /**
     * These messages are only logged, by checkAllPermissions and the private checks it calls. None
     * of them is thrown.
     */
    private static final String LOCATION_SERVICE_REQUIRED_MSG
            = "On Android M and above detecting beacons requires Location to be turned on. You should " +
            "ask user to enable it. See SystemRequirementChecker#isLocationServiceForBluetoothLeEnabled.";
    private static final String TARGETING_M_OR_ABOVE_LOCATION_PERMISSION_MSG
            = "Your app is targeting Android M (SDK 23). You need to acquire one of" +
            "the location permissions: android.permission.ACCESS_COARSE_LOCATION or " +
            "android.permission.ACCESS_FINE_LOCATION";
    private static final String TARGETING_NOT_M_LOCATION_PERMISSION_MSG
            = "Although your app is not targeting Android M (SDK 23) in order to scan in background " +
            "you need to acquire one of the location permissions: android.permission.ACCESS_COARSE_LOCATION or " +
            "android.permission.ACCESS_FINE_LOCATION";
    private static final String TARGETING_M_OR_ABOVE_EXTERNAL_PERMISSION_MSG
            = "Your app is targeting Android M (SDK 23). You need to acquire " +
            "android.permission.WRITE_EXTERNAL_STORAGE permission.";
    private static final String BLUETOOTH_PERMISSIONS_MSG
            = "AndroidManifest.xml does not contain android.permission.BLUETOOTH or " +
            "android.permission.BLUETOOTH_ADMIN permissions. You need to have declared both " +
            "permissions.";
    private static final String SERVICE_MISSING_MSG
            = "AndroidManifest.xml does not contain " + CBService.class.getSimpleName() + " " +
            "declaration.";

    public static boolean isBluetoothLeAvailable(@NonNull Context context) {
        // API 18 is the first level with the BLE APIs. The && short-circuits, so hasSystemFeature
        // is not queried on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static boolean isBluetoothEnabled(@NonNull Context context) {
        // Below API 18 this reports false even when classic Bluetooth is on. A null adapter means
        // the device has no Bluetooth hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    static boolean isLocationServiceForBluetoothLeEnabled(@NonNull Context context) {
        // On M and later, any location mode other than OFF counts as enabled. A missing setting
        // counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
        }
        // Below M this check is skipped and always passes.
        return true;
    }

    static boolean hasWriteExternalStoragePermission(@NonNull Context context) {
        int writeExternal = context.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return writeExternal == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasAnyLocationPermission(@NonNull Context context) {
        int fineLocation = context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = context.checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse location is enough.
        return fineLocation == PackageManager.PERMISSION_GRANTED ||
                coarseLocation == PackageManager.PERMISSION_GRANTED;
    }

    static boolean checkAllPermissions(@NonNull Context context) {
        // Both checks apply on every API level, and each logs its own message on failure. Because
        // && short-circuits, a missing Bluetooth permission means the service declaration is not
        // checked or logged.
        if (hasBluetoothPermissions(context) && hasServiceDeclaration(context)) {
            // Below M, passing the two checks above is enough to return true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isLocationServiceForBluetoothLeEnabled(context)) {
                    Logger.e(LOCATION_SERVICE_REQUIRED_MSG);
                    return false;
                } else {
                    // Apps targeting M or later need both a location and an external storage
                    // permission. Both are checked before returning, so each missing one gets its
                    // own log line. For example, if location is granted and storage is denied,
                    // only the storage message is logged and the result is false.
                    if (isAppTargetingMarshmallowOrLater(context)) {
                        boolean hasAnyLocationPermission = SystemRequirementChecker.hasAnyLocationPermission(context);
                        boolean hasWriteExternalStoragePermission =
                                SystemRequirementChecker.hasWriteExternalStoragePermission(context);
                        if (!hasAnyLocationPermission || !hasWriteExternalStoragePermission) {

                            if (!hasAnyLocationPermission) {
                                Logger.e(TARGETING_M_OR_ABOVE_LOCATION_PERMISSION_MSG);
                            }
                            if (!hasWriteExternalStoragePermission) {
                                Logger.e(TARGETING_M_OR_ABOVE_EXTERNAL_PERMISSION_MSG);
                            }

                            return false;
                        }
                    } else {
                        // An app targeting below M that runs on M or later only needs a location
                        // permission. External storage is not checked on this path.
                        if (SystemRequirementChecker.hasAnyLocationPermission(context)) {
                            return true;
                        } else {
                            Logger.e(TARGETING_NOT_M_LOCATION_PERMISSION_MSG);
                            return false;
                        }
                    }
                }
            }
            // Reached below M, or when targeting M or later with both permissions granted.
            return true;
        }
        return false;
    }

    static boolean shouldShowWriteExternalStorageRequestPermissionRationale(Activity activity) {
        // Permission rationales only exist from M onward. The short-circuit avoids calling the
        // M-only Activity method on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static boolean shouldShowAccessCoarseLocationRequestPermissionRationale(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN are required. Missing either one logs a single message
     * and fails.
     */
    private static boolean hasBluetoothPermissions(Context context) {
        int bluetooth = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetoothAdmin = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        if (bluetooth != PackageManager.PERMISSION_GRANTED || bluetoothAdmin != PackageManager.PERMISSION_GRANTED) {
            Logger.e(BLUETOOTH_PERMISSIONS_MSG);
            return false;
        }
        return true;
    }

    private static boolean hasServiceDeclaration(Context context) {
        // An explicit Intent to CBService only resolves if the manifest declares that service, so
        // an empty result means the declaration is missing.
        Intent serviceIntent = new Intent(context, CBService.class);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (services.isEmpty()) {
            Logger.e(SERVICE_MISSING_MSG);
            return false;
        }
        return true;
    }

    private static boolean isAppTargetingMarshmallowOrLater(Context context) {
        // Compares the app's targetSdkVersion, not the device's SDK level.
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;
    }

}
