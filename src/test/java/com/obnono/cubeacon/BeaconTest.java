/*
 * Runs the beacon SDK end to end. hostReady meets the requirements and binds CBService to one
 * service instance; elapse moves time forward; hear feeds an advertisement to each active LE scan
 * callback; and iBeacon builds the records that get heard. The tests follow check-in and check-out
 * records and toasts for MainActivity, enter, nearest and exit events for an SDK activity,
 * unbinding on an early disconnect, the requirements checker's order of prompts, and the dialog
 * shown without Bluetooth LE. elapse reads the service that hostReady creates, so only tests that
 * call hostReady first use it.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.obnono.cubeacon.callback.GetCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import id.telkom.sinergy.smartoffice.AppTest;
import id.telkom.sinergy.smartoffice.activity.MainActivity;

/**
 * J7 check-in and check-out from beacon regions, J13 the same events for another app's activity,
 * J12 system requirements. The beacon SDK is instrumented so that its clock is Robolectric's.
 */
@Config(instrumentedPackages = "com.obnono.cubeacon")
public class BeaconTest extends AppTest {
    private static final String EMAIL = "budi@office.id";

    /**
     * Set by hostReady; elapse reads its handler.
     */
    private CBService service;

    /** The host's part: permissions, Bluetooth and location on, BLE present, CBService bindable. */
    private void hostReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(CBService.class);
        // Binding to CBService returns this service's binder, so every client bound during a test
        // talks to the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CBService.class),
                service.onBind(null));
    }

    /** Lets the scanner's clock run on, then delivers what the service sent. */
    private void elapse(long millis) throws Exception {
        // Time moves in 500 ms steps, and a request that isn't a multiple rounds up (elapse(1)
        // advances 500 ms). After each step, the service's handler looper runs what has come due,
        // such as a scan start or stop that posts the next step with a delay. idle then delivers
        // on the main looper whatever the service sent.
        for (long passed = 0; passed < millis; passed += 500) {
            advance(500);
            // The handler field is private, so it is read by reflection on each step.
            Field handler = CBService.class.getDeclaredField("handler");
            handler.setAccessible(true);
            Looper looper = ((ThreadedHandler) handler.get(service)).getLooper();
            shadowOf(looper).idle();
            idle();
        }
    }

    /** An advertisement heard by the adapter's LE scan. */
    private static void hear(String address, byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Only a scan in progress has a callback here, so between scan cycles an advertisement
        // reaches nobody. The RSSI is always -60, which with measured power -59 gives 10^(1/20),
        // about 1.12 m.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, scanRecord);
        }
    }

    static byte[] iBeacon(String uuid, int major, int minor) {
        // UUID.fromString needs the dashed form.
        UUID id = UUID.fromString(uuid);
        // Builds 30 bytes. First comes a 3-byte structure of length 2 that the parser skips. Then,
        // at index 3, a structure of length 26 with the manufacturer data type, whose 25 data
        // bytes are the 4-byte prefix, the UUID's 16 bytes (high half first), major and minor as
        // big-endian shorts, and measured power -59.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    @Test
    public void enteringAndLeavingOfficeChecksInAndOut() throws Exception {
        hostReady();
        createAccount(EMAIL, "secret", "Budi", "MALE");
        MainActivity main = openMain(EMAIL, "secret");
        // Lets the service start its first scan, so the advertisements below have a callback to
        // reach.
        elapse(500);

        hear("00:11:22:33:44:55", iBeacon(OFFICE_UUID, 1, 2));
        hear("00:11:22:33:44:66", iBeacon(OFFICE_UUID, 1, 3));
        // A manufacturer structure of length 3 has only 2 data bytes, fewer than an iBeacon's 25,
        // so the parser skips it and returns null.
        hear("00:11:22:33:44:77", new byte[]{2, 1, 6, 3, (byte) 0xFF, 0x4C, 0});
        elapse(1000);
        List<KiiObject> records = bucket("Attendance");
        // Two office beacons heard in the same cycle still give a single check-in record.
        assertEquals(1, records.size());
        KiiObject checkIn = records.get(0);
        assertTrue(checkIn.getBoolean("isEnterState"));
        assertEquals(KiiUser.getCurrentUser().getID(), checkIn.getString("userId"));
        assertEquals(EMAIL, checkIn.getJSONObject("user").getString("emailAddress"));
        assertEquals(OFFICE, checkIn.getJSONObject("beacon").getString("name"));
        assertNotNull(checkIn.getString("beaconId"));
        // The entering toast was shown at some point, and the last toast is the check-in result.
        assertTrue(ShadowToast.showedToast("Entering region " + OFFICE));
        assertEquals("Checking in attendance succeed..", toast());
        assertTrue(visibleTexts(main).contains("Check in at " + OFFICE));

        elapse(5000);
        // Hearing the beacon again 5 s later restarts the count toward exit. 10 s after that the
        // region is still entered, and within the next second the exit is saved as a second
        // record.
        hear("00:11:22:33:44:55", iBeacon(OFFICE_UUID, 1, 2));
        elapse(10000);
        assertEquals("still inside while the beacon was heard in the last 10 s", 1, bucket("Attendance").size());
        elapse(1000);
        records = bucket("Attendance");
        assertEquals(2, records.size());
        assertFalse(records.get(1).getBoolean("isEnterState"));
        assertTrue(ShadowToast.showedToast("Exiting region " + OFFICE));
        assertEquals("Checking out attendance succeed..", toast());

        // In the background ranging stops: scans pause between cycles, and monitoring goes on.
        controllerOf(main).pause().stop();
        // 1500 ms after going to the background, the scanner is in a pause between cycles and has
        // no callback registered.
        elapse(1500);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Waits for the next cycle to register its callback; hearing the beacon any earlier would
        // reach no scan.
        while (shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty()) {
            elapse(500);
        }
        hear("00:11:22:33:44:55", iBeacon(OFFICE_UUID, 1, 2));
        elapse(1000);
        // Entering again in the background adds a third record, a check-in.
        assertEquals(3, bucket("Attendance").size());
        assertTrue(bucket("Attendance").get(2).getBoolean("isEnterState"));

        // Once MainActivity is gone, as after logging out, nobody is checked in or out.
        main.finish();
        controllerOf(main).destroy();
        // With MainActivity destroyed, 20 s without the beacon adds no check-out.
        elapse(20000);
        assertEquals(3, bucket("Attendance").size());
    }

    /** Another app's activity on the beacon SDK. */
    public static class OfficeActivity extends CBAppCompatActivity {
        /**
         * Events in the order they arrive; onEmpty adds nothing.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The last proximity band reported.
         */
        String proximity;

        @Override
        public void onEnter(CBBeacon beacon) {
            events.add("enter " + beacon.getName());
        }

        @Override
        public void onExit(CBBeacon beacon, long timeInRegionInSeconds) {
            events.add("exit " + beacon.getName());
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onImmediate(CBBeacon beacon) {
            proximity = "immediate";
        }

        @Override
        public void onNear(CBBeacon beacon) {
            proximity = "near";
        }

        @Override
        public void onFar(CBBeacon beacon) {
            proximity = "far";
        }

        @Override
        public void onNearestChange(CBBeacon oldBeacon, CBBeacon newBeacon) {
            events.add("nearest " + newBeacon.getName());
        }
    }

    @Test
    public void sdkActivityOfAnotherAppGetsEnterAndExit() throws Exception {
        hostReady();
        saveBeacon(OFFICE, OFFICE_UUID, 1, 2);
        // The app sets the SDK up as SplashActivity does, with the beacons of bucket "Beacon".
        CBApp.getInstance().settingUpSdkInBackground(bucket("Beacon"), new GetCallback<Boolean>() {
            @Override
            public void done(Exception e, Boolean result) {
            }
        });
        // Lets the background setup finish; its callback's result isn't checked.
        idle();
        OfficeActivity office = start(OfficeActivity.class, null);
        elapse(500);
        hear("00:11:22:33:44:55", iBeacon(OFFICE_UUID, 1, 2));
        elapse(1000);
        // In the same cycle, the nearest-beacon change comes before the enter event. At about 1.12
        // m, the beacon is reported as near.
        assertEquals("[nearest " + OFFICE + ", enter " + OFFICE + "]", office.events.toString());
        assertEquals("near", office.proximity);
        elapse(11000);
        // After 11 s without hearing the beacon, the exit follows, once.
        assertEquals("[nearest " + OFFICE + ", enter " + OFFICE + ", exit " + OFFICE + "]", office.events.toString());
    }

    @Test
    public void disconnectBeforeTheServiceConnectsStillUnbinds() {
        hostReady();
        CBManager.getInstance().connect(new CBManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
            }
        });
        // Disconnecting before the main looper runs means the connection never reported itself
        // connected. It must still unbind: nothing is left bound, and one unbound connection is
        // recorded.
        CBManager.getInstance().disconnect();
        assertFalse(CBManager.getInstance().isServiceBound());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /** Answers the permission request CheckerActivity made, as the system's prompt would. */
    private static void answerPermission(ActivityController<?> checker, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(checker.get()).getLastRequestedPermission();
        // The request must ask first for the expected permission, so each call checks one step of
        // the sequence.
        assertEquals(permission, request.requestedPermissions[0]);
        // The checker is paused while the answer is given and resumed afterwards, as it would be
        // under the system's prompt. A grant is recorded in the application before the result
        // arrives, so later checks see it.
        checker.pause();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        checker.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        checker.resume();
        idle();
    }

    @Test
    public void checkerAsksForEachMissingRequirementInTurnThenFinishes() throws Exception {
        // No hostReady here: no permission is granted and location is off, so opening MainActivity
        // starts CheckerActivity.
        createAccount(EMAIL, "secret", "Budi", "MALE");
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MainActivity main = openMain(EMAIL, "secret");
        Activity checker = next(main);
        assertEquals(SystemRequirementHelper.CheckerActivity.class, checker.getClass());
        ActivityController<?> controller = controllerOf(checker);

        answerPermission(controller, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answerPermission(controller, Manifest.permission.ACCESS_FINE_LOCATION, false);
        // Refusing location shows this toast and then a dialog about the location setting.
        assertEquals("No location permission: beacons can not be detected", toast());
        AlertDialog location = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(location.isShowing());
        location.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining the location dialog moves on to a request to enable Bluetooth, and the checker
        // stays open until that request is answered.
        ShadowActivity.IntentForResult bluetooth = shadowOf(checker).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        assertFalse(checker.isFinishing());
        controller.pause();
        shadowOf(checker).receiveResult(bluetooth.intent, Activity.RESULT_OK, null);
        controller.resume();
        // Once every requirement has been answered, the checker finishes.
        assertTrue(checker.isFinishing());
    }

    @Test
    public void checkerFinishesWhenRationaleAndLocationSettingAreDeclined() throws Exception {
        hostReady();
        Application app = RuntimeEnvironment.getApplication();
        // Everything is ready except fine location, which is denied, while location itself is off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Settings.Secure.putInt(app.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        createAccount(EMAIL, "secret", "Budi", "MALE");
        Activity checker = next(openMain(EMAIL, "secret"));
        // The first dialog is cancelled and then the location dialog is declined, after which the
        // checker finishes.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        AlertDialog location = (AlertDialog) ShadowDialog.getLatestDialog();
        location.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(checker.isFinishing());
    }

    @Test
    public void withoutBluetoothLeTheExitDialogClosesMain() throws Exception {
        // Bluetooth LE is never declared present here, so MainActivity shows a dialog whose
        // negative button reads EXIT.
        createAccount(EMAIL, "secret", "Budi", "MALE");
        MainActivity main = openMain(EMAIL, "secret");
        AlertDialog noBle = null;
        // Goes through every dialog shown and keeps the last one with that button.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "EXIT".contentEquals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText())) {
                noBle = (AlertDialog) dialog;
            }
        }
        assertNotNull(noBle);
        noBle.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }
}
