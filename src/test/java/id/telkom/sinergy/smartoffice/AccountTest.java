/*
 * Runs the account flows end to end through AppTest's helpers. Each test puts accounts or beacons
 * into the cloud, then drives the Splash, Login and Register activities by setting fields,
 * clicking views and running the main looper. It then checks toasts, focus, the current KiiUser,
 * the stored session token and the cloud buckets. Each step reaches the next activity through
 * next(), which starts whatever intent the previous activity last asked for, so it must come after
 * the click that made that request. Register results are passed back to LoginActivity by hand with
 * receiveResult.
 */
package id.telkom.sinergy.smartoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import id.telkom.sinergy.smartoffice.activity.LoginActivity;
import id.telkom.sinergy.smartoffice.activity.MainActivity;
import id.telkom.sinergy.smartoffice.activity.RegisterActivity;
import id.telkom.sinergy.smartoffice.activity.SplashActivity;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

/**
 * J2 register, J3 log in, J4 resume a session, J5 forgot password.
 */
public class AccountTest extends AppTest {

    /**
     * Launches from the manifest's launcher intent and runs 2500 ms of looper time, so the splash
     * has finished. With no session stored, next() then yields the login screen.
     */
    private Activity loginScreen() throws Exception {
        Activity splash = launch();
        advance(2500);
        return next(splash);
    }

    /**
     * Reads the token the app keeps under "sessionTokenKii". The tests compare it with the user's
     * access token, or expect null after a failed login.
     */
    private static String token() {
        return SessionManager.getInstance().getString("sessionTokenKii");
    }

    /**
     * Types all three fields and presses register on every call, so a test can walk the validation
     * messages by filling one more field each time. The idle() afterwards lets cloud callbacks and
     * toasts run before anything is asserted.
     */
    private void fillRegister(Activity register, String email, String password, String name) {
        ((EditText) register.findViewById(R.id.register_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_password)).setText(password);
        ((EditText) register.findViewById(R.id.register_fullname)).setText(name);
        register.findViewById(R.id.register_button).performClick();
        idle();
    }

    @Test
    public void registerMakesAccountAndUserRecordThenOpensMain() throws Exception {
        saveBeacon(OFFICE, OFFICE_UUID, 1, 2);
        Activity login = loginScreen();
        login.findViewById(R.id.login_register).performClick();
        Activity register = next(login);
        ((RadioButton) register.findViewById(R.id.register_gender_female)).setChecked(true);
        fillRegister(register, "ana@office.id", "secret", "Ana");

        // After a successful register, the new user is the current one. The app has also written
        // exactly one record to bucket "User", whose "userId" points back to that user.
        KiiUser user = KiiUser.getCurrentUser();
        assertEquals("Ana", user.getDisplayname());
        assertEquals("FEMALE", user.getString("gender"));
        assertEquals(user.getAccessToken(), token());
        List<KiiObject> users = bucket("User");
        assertEquals(1, users.size());
        assertEquals(user.getID(), users.get(0).getString("userId"));
        assertTrue(register.isFinishing());

        // Replays the finished RegisterActivity's result into LoginActivity, using the intent
        // Login started it with. Login then toasts and starts the splash again, which finds the
        // session and goes on to MainActivity.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("Register succeeded", toast());
        Activity splash = next(login);
        assertEquals(SplashActivity.class, splash.getClass());
        assertEquals(MainActivity.class, next(splash).getClass());
    }

    @Test
    public void registerChecksFieldsInOrderAndReportsCancelAndTakenEmail() throws Exception {
        createAccount("taken@office.id", "secret", "Budi", "MALE");
        Activity register = start(RegisterActivity.class, null);
        EditText email = register.findViewById(R.id.register_email);
        EditText password = register.findViewById(R.id.register_password);
        EditText name = register.findViewById(R.id.register_fullname);

        // Fields are checked in the order email, password, full name. Each failing check toasts
        // and moves focus to its own field.
        fillRegister(register, "", "", "");
        assertEquals("Email must not be empty", toast());
        assertTrue(email.hasFocus());
        fillRegister(register, "new@office.id", "", "");
        assertEquals("Password must not be empty", toast());
        assertTrue(password.hasFocus());
        fillRegister(register, "new@office.id", "secret", "");
        assertEquals("Full name must not be empty", toast());
        assertTrue(name.hasFocus());

        // A duplicate email passes the local checks and fails in the cloud. Only the message
        // prefix is fixed, and the screen stays open so the user can retry.
        fillRegister(register, "taken@office.id", "secret", "Other");
        assertTrue(toast().startsWith("Register failed: "));
        assertFalse(register.isFinishing());

        Activity login = start(LoginActivity.class, null);
        login.findViewById(R.id.login_register).performClick();
        RegisterActivity cancelled = (RegisterActivity) next(login);
        // Navigating up cancels the register screen. Its result goes back with a null intent, and
        // LoginActivity reports the cancel.
        cancelled.onSupportNavigateUp();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(cancelled).getResultCode(), null);
        assertEquals("Register cancelled", toast());
    }

    @Test
    public void loginStoresTokenRegistersDeviceOnceAndOpensMain() throws Exception {
        createAccount("budi@office.id", "secret", "Budi", "MALE");
        MainActivity main = openMain("budi@office.id", "secret");
        assertNotNull(main);
        assertEquals(KiiUser.getCurrentUser().getAccessToken(), token());
        assertEquals(1, bucket("Device").size());

        // logOut leaves the stored token in place, so a fresh launch goes straight to
        // MainActivity. The Device count staying at 1 shows that this second login adds no device
        // record.
        KiiUser.logOut();
        Activity splash = launch();
        assertEquals(MainActivity.class, next(splash).getClass());
        assertEquals(1, bucket("Device").size());
    }

    @Test
    public void loginChecksEmptyFieldsAndWrongPassword() throws Exception {
        createAccount("budi@office.id", "secret", "Budi", "MALE");
        Activity login = start(LoginActivity.class, null);
        logIn(login, "", "");
        assertEquals("Username must not be empty", toast());
        assertTrue(login.findViewById(R.id.login_username).hasFocus());
        logIn(login, "budi@office.id", "");
        assertEquals("Password must not be empty", toast());
        assertTrue(login.findViewById(R.id.login_password).hasFocus());
        // A wrong password reaches the cloud. The failure leaves no token stored and keeps the
        // login screen open.
        logIn(login, "budi@office.id", "wrong");
        assertTrue(toast().startsWith("Login failed: "));
        assertNull(token());
        assertFalse(login.isFinishing());
    }

    @Test
    public void splashResumesStoredSessionAndRejectsUnknownToken() throws Exception {
        saveBeacon(OFFICE, OFFICE_UUID, 1, 2);
        createAccount("budi@office.id", "secret", "Budi", "MALE");
        // Logs in directly with an empty callback, so the splash finds a user already logged in.
        KiiUser.logIn(new com.brivelor.cloud.storage.callback.KiiUserCallBack() {
        }, "budi@office.id", "secret");
        idle();
        Activity splash = launch();
        assertEquals("a user already logged in is refreshed", MainActivity.class, next(splash).getClass());

        // The token saved by that login outlives logOut. The next launch uses it alone to log back
        // in as the same user.
        String stored = token();
        KiiUser.logOut();
        splash = launch();
        assertEquals("a stored token logs in", MainActivity.class, next(splash).getClass());
        assertEquals("budi@office.id", KiiUser.getCurrentUser().getEmail());

        KiiUser.logOut();
        // Adding one character makes the stored token unknown to the cloud, so the splash toasts
        // and falls back to the login screen.
        SessionManager.getInstance().setString("sessionTokenKii", stored + "x");
        splash = launch();
        assertEquals("Access token is not valid", toast());
        assertEquals(LoginActivity.class, next(splash).getClass());
    }

    @Test
    public void forgotPasswordChecksEmailThenRequestsReset() throws Exception {
        createAccount("budi@office.id", "secret", "Budi", "MALE");
        Activity login = start(LoginActivity.class, null);
        login.findViewById(R.id.login_forgot_password).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.forgot_email);
        // The inputs are paired by index with the toasts in the next array. The empty and the
        // malformed address are rejected inside the dialog, which stays open (i < 2). The unknown
        // and the known address both reach the cloud, and the dialog closes.
        String[] typed = {"", "budi@", "nobody@office.id", "budi@office.id"};
        String[] toasts = {"Recovery email must not be empty", "Invalid email address",
                "Password reset failed: User not found: nobody@office.id", "Password reset requested, check your email"};
        for (int i = 0; i < typed.length; i++) {
            // After a dialog closes, the loop reopens it and fetches the new dialog and its email
            // field before typing.
            if (!dialog.isShowing()) {
                login.findViewById(R.id.login_forgot_password).performClick();
                dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                email = dialog.findViewById(R.id.forgot_email);
            }
            email.setText(typed[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(toasts[i], toast());
            assertEquals(i < 2, dialog.isShowing());
        }
    }
}
