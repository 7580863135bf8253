package com.obnono.cubeacon;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SystemRequirementManager {
    /**
     * Each value names one missing prerequisite, and CheckerActivity handles them in this order.
     */
    enum Requirement {EXTERNAL_STORAGE_PERMISSION, LOCATION_PERMISSION, LOCATION_DISABLED, BLUETOOTH_DISABLED}

    interface Callback {
        void onRequirementsMissing(EnumSet<Requirement> requirements);
    }

    /**
     * Check Bluetooth enable flag, location service, permissions.
     * Accept the callback where a certain requirements missing.
     *
     * @param context  application context
     * @param callback callback when a certain requirement is missing
     * */
    private static boolean internalCheck(@NonNull Context context, @NonNull Callback callback) {
        // All checks run before reporting, so the callback receives every missing requirement in
        // one set.
        Preconditions.checkNotNull(callback, "callback == null");

        Set<Requirement> requirements = new HashSet<>();
        // Runtime permissions apply only from API 23; below it these permissions are never
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !SystemRequirementChecker.hasAnyLocationPermission(context)) {
            Logger.i("Enabling permission for location service (Android M or higher)...");
            requirements.add(Requirement.LOCATION_PERMISSION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !SystemRequirementChecker.hasWriteExternalStoragePermission(context)) {
            Logger.i("Enabling permission for write external storage (Android M or higher)...");
            requirements.add(Requirement.EXTERNAL_STORAGE_PERMISSION);
        }
        if (!SystemRequirementChecker.isLocationServiceForBluetoothLeEnabled(context)) {
            Logger.i("Enabling location service for bluetooth low energy...");
            requirements.add(Requirement.LOCATION_DISABLED);
        }
        if (!SystemRequirementChecker.isBluetoothEnabled(context)) {
            Logger.i("Enabling bluetooth...");
            requirements.add(Requirement.BLUETOOTH_DISABLED);
        }

        // EnumSet.copyOf throws on an empty plain collection, so copying happens only when
        // something is missing.
        if (!requirements.isEmpty()) {
            callback.onRequirementsMissing(EnumSet.copyOf(requirements));
            return false;
        } else {
            Logger.i("All requirements complied...");
            return true;
        }
    }

    /**
     * Check system requirements using {@link SystemRequirementHelper} which uses dialog from system.
     *
     * The method will be executed in current thread(UI thread) rather than in worker thread.
     *
     * @return true if current system complies with all requirements, false otherwise.
     */
    public static boolean checkAllRequirementUsingDefaultDialog(Activity activity) {
        // The same Activity is the context for the checks and the one the helper launches the
        // checker from. Returns true only when nothing is missing.
        return SystemRequirementManager.internalCheck(activity,
                SystemRequirementHelper.getInstance().setActivity(activity));
    }
}
