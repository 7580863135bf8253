/*
 * Ties the activity lifecycle to CBApp: scanning is set up on create, started on each resume that
 * passes the system requirement check, and stopped on destroy, while onStart warns and offers to
 * exit when the device lacks Bluetooth Low Energy.
 */
package com.obnono.cubeacon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Registers itself as the listener and creates the service in onCreate, so CBApp must already be
 * initialized and hold beacon data. onDestroy stops the service.
 */
public abstract class CBAppCompatActivity extends AppCompatActivity implements CBApp.BeaconListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CBApp.getInstance().setBeaconListener(this);
        CBApp.getInstance().createService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the check fails, scanning is not started on this resume, and the check runs again
        // on the next one.
        if (SystemRequirementManager.checkAllRequirementUsingDefaultDialog(this)) {
            CBApp.getInstance().startService();
        }
    }

    @Override
    protected void onDestroy() {
        // The service is stopped before the superclass teardown runs.
        CBApp.getInstance().stopService();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!SystemRequirementChecker.isBluetoothLeAvailable(this)) {
            // The dialog's only button finishes the activity; the lifecycle calls above still run
            // regardless of the dialog.
            new AlertDialog.Builder(this)
                    .setMessage("Your device does not have Bluetooth Low Energy")
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CBAppCompatActivity.this.finish();
                        }
                    }).show();
        }
    }
}
