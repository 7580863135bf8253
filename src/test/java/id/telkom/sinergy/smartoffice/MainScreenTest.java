/*
 * Opens MainActivity through a real login with openMain, then checks its tabs, toolbar menu,
 * attendance log and filter, profile form, change-password dialog, licence dialog and logout.
 * Tests act by clicking views, calling onOptionsItemSelected with toolbar items, switching
 * ViewPager pages and pressing dialog buttons. Each action is followed by idle() so cloud
 * callbacks and toasts finish first. Attendance records are written straight into bucket
 * "Attendance" for the current user. They are shown either by moving the pager away and back, or
 * by calling the log fragment's updateData directly. Filter choices are checked on screen and in
 * SessionManager.
 */
package id.telkom.sinergy.smartoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.UserFields;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiUserCallBack;
import com.brivelor.cloud.storage.callback.KiiUserUpdateCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import id.telkom.sinergy.smartoffice.activity.LoginActivity;
import id.telkom.sinergy.smartoffice.activity.MainActivity;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

/**
 * J6 main screen, J8 attendance log and filter, J9 profile, J10 change password, J11 licence and
 * log out.
 */
public class MainScreenTest extends AppTest {
    /**
     * Shared by main() and the profile test; the account is always created with password "secret".
     */
    private static final String EMAIL = "budi@office.id";

    /**
     * Creates the account, then logs in through Splash and Login, so a current user exists and
     * owns any attendance saved afterwards.
     */
    private MainActivity main() throws Exception {
        createAccount(EMAIL, "secret", "Budi", "MALE");
        return openMain(EMAIL, "secret");
    }

    /**
     * The menu items sit on the toolbar's menu, so both visibility checks and selection go through
     * it.
     */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls the activity's handler with the item instead of clicking a menu view. idle() lets any
     * dialog or delayed work it starts get going.
     */
    private static void select(MainActivity main, int item) {
        main.onOptionsItemSelected(menu(main).findItem(item));
        idle();
    }

    /**
     * Passing false makes the switch immediate. idle() then runs the page-change callbacks that
     * update the title and menu.
     */
    private static void showPage(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(page, false);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button and flushes the looper. Whether the dialog closes is left to its
     * own validation.
     */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A check-in or check-out record of the current user, as CloudAttendance writes it. */
    private static void saveAttendance(String place, boolean isEnter) throws Exception {
        // Same record shape as the app's: "userId", "beacon" as a JSON object holding only "name",
        // and "isEnterState" true for check-in, false for check-out. The log turns these into
        // "Check in at X" or "Check out at X".
        KiiObject record = Kii.bucket("Attendance").object();
        record.set("userId", KiiUser.getCurrentUser().getID());
        record.set("beacon", new JSONObject().put("name", place));
        record.set("isEnterState", isEnter);
        record.save(new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiObject object, Exception exception) {
            }
        });
        // Flushing after each save keeps the records in call order, which is the order the log
        // sorts on.
        idle();
    }

    @Test
    public void mainShowsTabsWithIconsTitleAndAttendanceOnlyFilter() throws Exception {
        MainActivity main = main();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Attendance", tabs.getTabAt(0).getText());
        assertEquals("Profile", tabs.getTabAt(1).getText());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals("Attendance", main.getSupportActionBar().getTitle());
        // On the attendance page only the filter item is visible. Calendar and meeting-add stay
        // hidden on both pages.
        assertTrue(menu(main).findItem(R.id.menu_attendance_filter).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_notification_calendar).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_meeting_add).isVisible());

        showPage(main, 1);
        assertEquals("Profile", main.getSupportActionBar().getTitle());
        assertFalse(menu(main).findItem(R.id.menu_attendance_filter).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_meeting_add).isVisible());
        showPage(main, 0);
        assertTrue(menu(main).findItem(R.id.menu_attendance_filter).isVisible());
    }

    @Test
    public void attendanceLogListsNewestFirstAndFilterStoresChoices() throws Exception {
        MainActivity main = main();
        // With no records, the log toasts its empty message as soon as the main screen opens.
        assertEquals("Data is empty or not found!", toast());
        saveAttendance("Lobby", true);
        saveAttendance("Lobby", false);
        saveAttendance("Hall", true);
        // Leaving page 0 and coming back makes the log show the three records saved after it first
        // loaded.
        showPage(main, 1);
        showPage(main, 0);
        List<String> texts = visibleTexts(main);
        // The default order is newest first: Hall (saved last), then the Lobby check-out, then the
        // Lobby check-in.
        assertTrue(texts.toString(), texts.indexOf("Check in at Hall") < texts.indexOf("Check out at Lobby"));
        assertTrue(texts.indexOf("Check out at Lobby") < texts.indexOf("Check in at Lobby"));

        select(main, R.id.menu_attendance_filter);
        AlertDialog filter = dialog();
        // Dialog defaults: check-in-only off, limit "All", sort descending.
        assertFalse(((CheckBox) filter.findViewById(R.id.attendance_check_in)).isChecked());
        assertEquals("All", ((Spinner) filter.findViewById(R.id.attendance_limit)).getSelectedItem());
        assertTrue(((RadioButton) filter.findViewById(R.id.attendance_sort_desc)).isChecked());
        ((CheckBox) filter.findViewById(R.id.attendance_check_in)).setChecked(true);
        ((Spinner) filter.findViewById(R.id.attendance_limit)).setSelection(1);
        ((RadioButton) filter.findViewById(R.id.attendance_sort_asc)).setChecked(true);
        // The positive button stores the choices and closes the dialog. Spinner position 1 shows
        // "5" and is stored as 5, and filterSort true means ascending.
        press(filter);
        assertFalse(filter.isShowing());
        assertTrue(SessionManager.getInstance().getBoolean("filterCheckIn"));
        assertEquals(5, SessionManager.getInstance().getInteger("filterLimit"));
        assertTrue(SessionManager.getInstance().getBoolean("filterSort"));
        // With check-in-only and ascending order, the Lobby check-in now comes before Hall, and
        // the check-out is dropped.
        texts = visibleTexts(main);
        assertTrue(texts.toString(), texts.indexOf("Check in at Lobby") < texts.indexOf("Check in at Hall"));
        assertFalse(texts.contains("Check out at Lobby"));

        // Reopening the dialog restores the stored choices, not the defaults.
        select(main, R.id.menu_attendance_filter);
        filter = dialog();
        assertTrue(((CheckBox) filter.findViewById(R.id.attendance_check_in)).isChecked());
        assertEquals("5", ((Spinner) filter.findViewById(R.id.attendance_limit)).getSelectedItem());
        assertTrue(((RadioButton) filter.findViewById(R.id.attendance_sort_asc)).isChecked());
    }

    @Test
    public void filterCombinationsLimitAndSort() throws Exception {
        MainActivity main = main();
        saveAttendance("A", true);
        saveAttendance("B", false);
        saveAttendance("C", true);
        // Gets the attendance fragment through TabData.ATTENDANCE, so updateData can be called
        // with exact flags without going through the dialog.
        id.telkom.sinergy.smartoffice.fragment.AttendanceLogFragment log =
                (id.telkom.sinergy.smartoffice.fragment.AttendanceLogFragment)
                        id.telkom.sinergy.smartoffice.constant.TabData.ATTENDANCE.getFragment();
        // Records are A (in), B (out), C (in). Each pair gives updateData's first two flags, with
        // descending order and no limit. Both true or both false lists all three, newest first.
        // (true, false) keeps only check-ins, giving [C, A]; (false, true) keeps only the
        // check-out, giving [B].
        boolean[][] states = {{true, true}, {false, false}, {true, false}, {false, true}};
        String[] expected = {"[C, B, A]", "[C, B, A]", "[C, A]", "[B]"};
        for (int i = 0; i < states.length; i++) {
            log.updateData(states[i][0], states[i][1], false, Integer.MAX_VALUE);
            idle();
            assertEquals(expected[i], places(main).toString());
        }
        // Ascending order with a limit of 2 keeps the two oldest records, giving [A, B].
        log.updateData(false, false, true, 2);
        idle();
        assertEquals("[A, B]", places(main).toString());
    }

    /**
     * Takes the place as the text after the last space in each "Check …" line, so place names must
     * be a single word.
     */
    private static List<String> places(MainActivity main) {
        List<String> places = new ArrayList<>();
        for (String text : visibleTexts(main)) {
            if (text.startsWith("Check ")) {
                places.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        }
        return places;
    }

    @Test
    public void profileShowsUserAndUpdatesOnlyWhatChanged() throws Exception {
        createAccount(EMAIL, "secret", "Budi", "MALE");
        // Logs in outside the app to store a phone number, then logs out so that openMain does a
        // normal login and the profile loads it.
        KiiUser.logIn(new KiiUserCallBack() {
        }, EMAIL, "secret");
        idle();
        UserFields storedPhone = new UserFields();
        storedPhone.set("phoneNumber", "+62811");
        KiiUser.getCurrentUser().update(storedPhone, new KiiUserUpdateCallback() {
            @Override
            public void onUpdateCompleted(KiiUser user, Exception exception) {
            }
        });
        idle();
        KiiUser.logOut();
        MainActivity main = openMain(EMAIL, "secret");
        showPage(main, 1);
        EditText email = main.findViewById(R.id.profile_email);
        EditText name = main.findViewById(R.id.profile_fullname);
        EditText phone = main.findViewById(R.id.profile_phone);
        assertEquals(EMAIL, email.getText().toString());
        // The email is shown but disabled, so the update can't change it.
        assertFalse(email.isEnabled());
        assertEquals("Budi", name.getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.profile_gender_male)).isChecked());
        phone.requestFocus();
        name.requestFocus();
        assertEquals("+62811", phone.getText().toString());

        name.setText("Budi Santoso");
        phone.setText("0812345");
        main.findViewById(R.id.profile_update).performClick();
        idle();
        // A number not starting with +62 is rejected before anything is saved, so the display name
        // is still "Budi".
        assertEquals("Format phone number failed, use international country code +62!", toast());
        assertEquals("Budi", KiiUser.getCurrentUser().getDisplayname());

        phone.setText("+62812345");
        ((CheckBox) main.findViewById(R.id.profile_married)).setChecked(true);
        main.findViewById(R.id.profile_birthday_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: (1990, 2, 5) is 5 March, which the field shows as
        // day/month/year, "5/3/1990".
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5/3/1990", ((EditText) main.findViewById(R.id.profile_birthday)).getText().toString());
        main.findViewById(R.id.profile_update).performClick();
        idle();
        assertEquals("Update user success...", toast());
        // The update writes name, phone, birthday and the married flag. The untouched gender keeps
        // "MALE".
        KiiUser user = KiiUser.getCurrentUser();
        assertEquals("Budi Santoso", user.getDisplayname());
        assertEquals("+62812345", user.getPhone());
        assertEquals("5/3/1990", user.getString("birthday"));
        assertTrue(user.getBoolean("isMarried", false));
        assertEquals("MALE", user.getString("gender"));
        // Bucket "User" holds exactly one record for this user, and its "user" JSON carries the
        // new display name.
        List<KiiObject> records = bucket("User");
        assertEquals(1, records.size());
        assertEquals(user.getID(), records.get(0).getString("userId"));
        assertEquals("Budi Santoso", records.get(0).getJSONObject("user").getString("displayName"));
        assertNotNull(CloudUser.getInstance());
    }

    @Test
    public void changePasswordChecksFieldsThenChangesInCloud() throws Exception {
        MainActivity main = main();
        showPage(main, 1);
        main.findViewById(R.id.profile_change_password).performClick();
        AlertDialog dialog = dialog();
        // The inputs are paired by index with the toasts. Old, new and confirm are checked for
        // emptiness in that order, then new equal to old, then new not matching confirm; these
        // five keep the dialog open (i < 5). A wrong old password reaches the cloud and closes the
        // dialog, and the last input changes the password.
        String[][] typed = {{"", "", ""}, {"secret", "", ""}, {"secret", "next", ""},
                {"secret", "secret", "secret"}, {"secret", "next", "other"}, {"wrong", "next", "next"},
                {"secret", "next", "next"}};
        String[] toasts = {"Old password must not be empty", "New password must not be empty",
                "Confirm password must not be empty", "New password must differ from the old one",
                "New and confirm password do not match", "Error changing password, cause : Old password is wrong",
                "Password changed..."};
        for (int i = 0; i < typed.length; i++) {
            // A closed dialog is reopened from the profile page and fetched again before typing.
            if (!dialog.isShowing()) {
                main.findViewById(R.id.profile_change_password).performClick();
                dialog = dialog();
            }
            ((EditText) dialog.findViewById(R.id.password_old)).setText(typed[i][0]);
            ((EditText) dialog.findViewById(R.id.password_new)).setText(typed[i][1]);
            ((EditText) dialog.findViewById(R.id.password_confirm)).setText(typed[i][2]);
            press(dialog);
            assertEquals(toasts[i], toast());
            assertEquals(i < 5, dialog.isShowing());
        }
        KiiUser.logOut();
        final Exception[] failure = new Exception[1];
        // The callback records any login error, so a null afterwards shows the cloud now accepts
        // "next".
        KiiUser.logIn(new com.brivelor.cloud.storage.callback.KiiUserCallBack() {
            @Override
            public void onLoginCompleted(int token, KiiUser user, Exception e) {
                failure[0] = e;
            }
        }, EMAIL, "next");
        idle();
        assertNull(failure[0]);
    }

    @Test
    public void licenceDialogClosesAndLogoutClearsSessionThenOpensLogin() throws Exception {
        MainActivity main = main();
        select(main, R.id.menu_license);
        AlertDialog licence = dialog();
        assertTrue(licence.isShowing());
        // The negative button closes the licence dialog with no other effect checked.
        licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(licence.isShowing());

        showPage(main, 1);
        // Pressing update first makes a CloudUser instance exist, so the logout check below has
        // one to clear.
        main.findViewById(R.id.profile_update).performClick();
        idle();
        assertNotNull(CloudUser.getInstance());
        // Logout clears the current user, CloudUser and stored token at once. The activity
        // finishes between 1400 and 1500 ms later, and then LoginActivity is started.
        select(main, R.id.menu_logout);
        assertNull(KiiUser.getCurrentUser());
        assertNull(CloudUser.getInstance());
        assertNull(SessionManager.getInstance().getString("sessionTokenKii"));
        advance(1400);
        assertFalse(main.isFinishing());
        advance(100);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, next(main).getClass());
    }
}
