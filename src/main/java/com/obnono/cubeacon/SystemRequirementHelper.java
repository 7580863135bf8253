/*
 * Walks the user through fixing missing system requirements. SystemRequirementManager hands the
 * set of missing items to the singleton helper, whose onRequirementsMissing starts CheckerActivity
 * at most once per host Activity. CheckerActivity keeps a queue of requirements and a map of each
 * one's progress. Every onResume calls complyNextRequirement, which takes one requirement off the
 * queue and prompts for it. Activity results, permission results and dialog listeners then mark
 * entries true. Once the queue is empty and every entry is true, the activity finishes. An entry
 * becomes true whether the user granted or refused the request.
 */
package com.obnono.cubeacon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class SystemRequirementHelper implements SystemRequirementManager.Callback {

    /**
     * The host Activity used to launch CheckerActivity. It must be set through setActivity before
     * onRequirementsMissing runs.
     */
    private Activity activity;
    /**
     * Prevents launching CheckerActivity again from the same host. It is reset when a different
     * Activity is set.
     */
    private boolean isStarted;

    public static class CheckerActivity extends AppCompatActivity {
        private static final String REQUIREMENTS = "requirements";
        /**
         * Each request code routes its reply to the matching requirement in onActivityResult or
         * onRequestPermissionsResult.
         */
        private static final int REQUEST_ENABLE_BT = 0x1001;
        private static final int REQUEST_EXTERNAL_PERMISSION = 0x1002;
        private static final int REQUEST_LOCATION_PERMISSION = 0x1003;

        /**
         * Tracks each requirement's state. Absent means not yet taken from the queue, null means
         * just taken, false means a prompt is showing, and true means handled.
         */
        private Map<SystemRequirementManager.Requirement, Boolean> compliedSysReqMap = new HashMap<>();
        /**
         * Filled in onCreate from the intent extra. Each call to complyNextRequirement removes one
         * entry.
         */
        private LinkedList<SystemRequirementManager.Requirement> requirementsToComply;

        static Intent createIntent(Context context,
                                   EnumSet<SystemRequirementManager.Requirement> requirements) {
            Intent intent = new Intent(context, CheckerActivity.class);
            // EnumSet is Serializable, so it travels as an extra. A null set throws here, but an
            // empty set passes, since only String and JSONObject are checked for emptiness.
            intent.putExtra(REQUIREMENTS, Preconditions.checkNotNull(requirements, "Requirements == null"));
            return intent;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            @SuppressWarnings("unchecked")
            EnumSet<SystemRequirementManager.Requirement> requirements = (EnumSet<SystemRequirementManager
                    .Requirement>) getIntent().getSerializableExtra(REQUIREMENTS);
            // Copied so that removeFirst does not touch the extra. EnumSet iterates in declaration
            // order, so storage permission is handled first, then location permission, location
            // mode and Bluetooth.
            requirementsToComply = new LinkedList<>(requirements);
            Logger.d("Requirements to comply=" + requirementsToComply);
        }

        @Override
        protected void onResume() {
            super.onResume();

            // After returning from the settings screen, location mode being on marks
            // LOCATION_DISABLED done. This happens even if that requirement was never queued,
            // which adds a true entry that cannot block finishing.
            if (SystemRequirementChecker.isLocationServiceForBluetoothLeEnabled(this)) {
                compliedSysReqMap.put(
                        SystemRequirementManager.Requirement.LOCATION_DISABLED, true);
            }
            // Android delivers onActivityResult and onRequestPermissionsResult before onResume.
            // The map is therefore already updated when this advances the queue by one step after
            // each system prompt returns.
            complyNextRequirement();
        }

        private void complyNextRequirement() {
            // With the queue empty, the activity finishes only if every entry taken so far is
            // true. Otherwise it stays open, for example while the Bluetooth prompt is still
            // unanswered and its entry is false.
            if (requirementsToComply.isEmpty()) {
                boolean isCompliedAll = true;
                for (Map.Entry<SystemRequirementManager.Requirement, Boolean> entry : compliedSysReqMap.entrySet()) {
                    Boolean isComply = entry.getValue();
                    // put(..., true) autoboxes to Boolean.TRUE, so this identity test treats null
                    // and false entries as not yet handled.
                    if (isComply != Boolean.TRUE) {
                        isCompliedAll = false;
                        break;
                    }
                }

                if (isCompliedAll) {
                    finish();
                }

                return;
            } else {
                // Only one requirement is prompted per call. The next one comes on the following
                // onResume or from a dialog listener.
                SystemRequirementManager.Requirement requirement = requirementsToComply.removeFirst();
                // The entry is marked as taken now. Each case below overwrites it with false once
                // its prompt is shown.
                compliedSysReqMap.put(requirement, null);
                switch (requirement) {
                    case LOCATION_PERMISSION:
                        // When the rationale is due, a dialog is shown first and its OK button
                        // asks for coarse location. Otherwise fine location is requested directly.
                        // Both paths use REQUEST_LOCATION_PERMISSION.
                        if (SystemRequirementChecker.shouldShowAccessCoarseLocationRequestPermissionRationale(this)) {
                            buildPermissionRationaleDialog(new DialogInterface.OnClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // requestPermissions exists only from M onward, which
                                            // is why there is a runtime guard and @TargetApi.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                        REQUEST_LOCATION_PERMISSION);
                                        }
                                    }, SystemRequirementManager.Requirement.LOCATION_PERMISSION,
                                    R.string.requesting_location_permission,
                                    R.string.requesting_location_access_rationale)
                                    .show();
                        } else {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_PERMISSION);
                        }

                        // Stays false until onRequestPermissionsResult or the rationale dialog's
                        // cancel listener sets it to true.
                        compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_PERMISSION, false);
                        break;
                    case EXTERNAL_STORAGE_PERMISSION:
                        if (SystemRequirementChecker.shouldShowWriteExternalStorageRequestPermissionRationale(this)) {
                            buildPermissionRationaleDialog(new DialogInterface.OnClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        REQUEST_EXTERNAL_PERMISSION);
                                        }
                                    }, SystemRequirementManager.Requirement.EXTERNAL_STORAGE_PERMISSION,
                                    R.string.requesting_external_permission,
                                    R.string.requesting_external_permission_rationale)
                                    .show();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_EXTERNAL_PERMISSION);
                        }
                        // Stays false until onRequestPermissionsResult or the rationale dialog's
                        // cancel listener sets it to true.
                        compliedSysReqMap.put(SystemRequirementManager.Requirement.EXTERNAL_STORAGE_PERMISSION, false);
                        break;
                    case LOCATION_DISABLED:
                        // The positive button leaves for the location settings screen. On return,
                        // onResume reads the location mode again. The negative button or a cancel
                        // marks the requirement done without it being enabled.
                        buildLocationAccessDialog(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                                .show();
                        compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, false);
                        break;
                    case BLUETOOTH_DISABLED:
                        Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                        startActivityForResult(btIntent, REQUEST_ENABLE_BT);
                        compliedSysReqMap.put(SystemRequirementManager.Requirement.BLUETOOTH_DISABLED, false);
                        break;
                    default:
                        // All four Requirement constants are handled above, so this only fires for
                        // a constant added later without a case.
                        throw new RuntimeException("Unknown requirement: " + requirement);
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Both outcomes mark Bluetooth as handled. A refusal only adds a toast.
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(this, getString(R.string.error_no_bluetooth_enabled),
                            Toast.LENGTH_LONG)
                            .show();
                }
                compliedSysReqMap.put(SystemRequirementManager.Requirement.BLUETOOTH_DISABLED, true);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Only one permission is requested each time, so only the first result is read. An
            // empty result array is ignored and the entry stays false.
            if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_no_location_permission, Toast.LENGTH_LONG)
                            .show();
                }
                compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_PERMISSION, true);
            } else if (requestCode == REQUEST_EXTERNAL_PERMISSION && grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_no_external_permission, Toast.LENGTH_LONG)
                            .show();
                }
                compliedSysReqMap.put(SystemRequirementManager.Requirement.EXTERNAL_STORAGE_PERMISSION, true);
            }
        }

        /**
         * Shared by both permission rationales. The OK button runs the given listener, which asks
         * for the permission. Back or a tap outside cancels the dialog.
         */
        private AlertDialog.Builder buildPermissionRationaleDialog(
                @NonNull final DialogInterface.OnClickListener listener,
                final SystemRequirementManager.Requirement requirement,
                @StringRes int title,
                @StringRes int message) {
            return new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling skips the request, counts as handled, and moves on to the
                            // next requirement.
                            compliedSysReqMap.put(requirement, true);
                            // Called directly because dismissing a dialog does not pause the
                            // activity, so no onResume would advance the queue.
                            complyNextRequirement();
                        }
                    })
                    .setCancelable(true);
        }

        /**
         * Dialog offering the location settings screen. The negative button and cancel mark the
         * requirement done and move on.
         */
        private AlertDialog.Builder buildLocationAccessDialog(DialogInterface.OnClickListener listener) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.requesting_location_access)
                    .setMessage(R.string.requesting_location_access_rationale)
                    .setPositiveButton(R.string.requesting_location_access_ok, listener)
                    .setNegativeButton(R.string.requesting_location_access_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, true);
                                    // Called directly because the negative button keeps the
                                    // activity in the foreground, so no onResume follows.
                                    complyNextRequirement();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            compliedSysReqMap.put(SystemRequirementManager.Requirement.LOCATION_DISABLED, true);
                            // Called directly because a cancel keeps the activity in the
                            // foreground, so no onResume follows.
                            complyNextRequirement();
                        }
                    })
                    .setCancelable(true);
        }
    }

    /**
     * Holder class. The JVM creates INSTANCE lazily and thread-safely on the first call to
     * getInstance.
     */
    private static class Singleton {
        static final SystemRequirementHelper INSTANCE = new SystemRequirementHelper();
    }

    static SystemRequirementHelper getInstance() {
        return Singleton.INSTANCE;
    }

    SystemRequirementHelper setActivity(@NonNull Activity activity) {
        // A different host resets isStarted so it can launch the checker. Repeated checks from the
        // same host keep the flag, so CheckerActivity instances do not stack up.
        if (this.activity != activity) {
            isStarted = false;
        }
        this.activity = activity;
        return this;
    }

    @Override
    public void onRequirementsMissing(EnumSet<SystemRequirementManager.Requirement> requirements) {
        if (!isStarted) {
            isStarted = true;
            // Launches from the stored host. checkAllRequirementUsingDefaultDialog sets that host
            // just before this callback can run.
            activity.startActivity(CheckerActivity.createIntent(activity, requirements));
        }
    }
}
