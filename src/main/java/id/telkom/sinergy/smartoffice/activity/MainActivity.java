/*
 * Main screen combining a tabbed ViewPager of sections with beacon-driven attendance. onCreate
 * registers this activity as the CBApp beacon listener and creates the scanning service. onResume
 * starts scanning once the system requirements pass, and onDestroy stops it. Entering or leaving a
 * beacon region sends a check-in or check-out through CloudAttendance and then refreshes the
 * attendance fragment. The options menu offers the attendance filter, whose choices are saved in
 * SessionManager and passed to that fragment, as well as a license dialog and logout.
 */
package id.telkom.sinergy.smartoffice.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.CBBeacon;
import com.obnono.cubeacon.SystemRequirementChecker;
import com.obnono.cubeacon.SystemRequirementManager;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.adapter.SectionsPagerAdapter;
import id.telkom.sinergy.smartoffice.cloud.CloudAttendance;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.constant.TabData;
import id.telkom.sinergy.smartoffice.dialog.AttendanceFilterDialog;
import id.telkom.sinergy.smartoffice.fragment.AttendanceLogFragment;
import id.telkom.sinergy.smartoffice.helper.SessionManager;

public class MainActivity extends BaseAppCompatActivity implements CBApp.BeaconListener, ViewPager.OnPageChangeListener {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * These three menu items are assigned in onCreateOptionsMenu and shown or hidden by
     * showOptionsMenu.
     */
    private MenuItem attendanceFilter;
    private MenuItem notificationPickCalendar;
    private MenuItem meetingAddAgenda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Listen to beacon event
        CBApp.getInstance().setBeaconListener(this);
        CBApp.getInstance().createService();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Icons are set after setupWithViewPager because that call creates the tabs from the
        // adapter's pages; getTabAt can return null, and such a tab is skipped.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(mSectionsPagerAdapter.getPageIcon(i));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        attendanceFilter = menu.findItem(R.id.menu_attendance_filter);
        notificationPickCalendar = menu.findItem(R.id.menu_notification_calendar);
        meetingAddAgenda = menu.findItem(R.id.menu_meeting_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; unknown items return whatever the superclass returns.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_attendance_filter:
                AttendanceFilterDialog.show(this, new AttendanceFilterDialog.AttendanceFilterCallback() {
                    @Override
                    public void done(boolean isCheckedIn, boolean isCheckedOut, String limitRaw, String orderRaw) {
                        // The text "all", in any letter case, becomes Integer.MAX_VALUE, meaning
                        // no limit. Any other text must be an integer: "20" gives 20, and
                        // non-numeric text makes parseInt throw.
                        int limit = limitRaw.equalsIgnoreCase("all") ? Integer.MAX_VALUE : Integer.parseInt(limitRaw);
                        // true means ascending; any other text, such as "desc", gives false.
                        boolean order = orderRaw.equalsIgnoreCase("asc");
                        // The choices are saved first so they persist, then applied to the
                        // fragment found by the ATTENDANCE tab's ordinal.
                        SessionManager.getInstance().setBoolean(Constant.FILTER_CHECK_IN, isCheckedIn);
                        SessionManager.getInstance().setBoolean(Constant.FILTER_CHECK_OUT, isCheckedOut);
                        SessionManager.getInstance().setBoolean(Constant.FILTER_SORT, order);
                        SessionManager.getInstance().setInteger(Constant.FILTER_LIMIT, limit);
                        AttendanceLogFragment attendanceLogFragment =
                                (AttendanceLogFragment) mSectionsPagerAdapter.getFragment(TabData.ATTENDANCE.ordinal());
                        attendanceLogFragment.updateData(isCheckedIn, isCheckedOut, order, limit);
                    }
                });
                break;
            case R.id.menu_license:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_license)
                        .setView(R.layout.dialog_license)
                        .setNegativeButton(R.string.dialog_button_close, null)
                        .show();
                break;
            case R.id.menu_logout:
                showLoading(R.string.dialog_message_logging_out);
                // Signs out of KiiUser and CloudUser, then clears the stored token.
                KiiUser.logOut();
                CloudUser.logout();
                SessionManager.getInstance().setString(Constant.SESSION_TOKEN, null);
                // The 1500 ms delay keeps the logging-out dialog on screen before the switch to
                // LoginActivity. openActivityAndCloseThis then finishes this activity, which leads
                // to onDestroy and stops scanning.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        openActivityAndCloseThis(LoginActivity.class);
                    }
                }, 1500);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The requirement check runs on every resume, using the library's default dialog; scanning
        // starts only when it passes.
        if (SystemRequirementManager.checkAllRequirementUsingDefaultDialog(this))
            CBApp.getInstance().startService(); // Start beacon scanning
    }

    @Override
    protected void onDestroy() {
        // Stops beacon events reaching this activity once it is gone, e.g. after logging out.
        // The next MainActivity creates and starts the service again.
        CBApp.getInstance().stopService();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a device without Bluetooth LE, the dialog's EXIT button finishes the activity,
        // because the beacon events cannot arrive.
        if (!SystemRequirementChecker.isBluetoothLeAvailable(this))
            new AlertDialog.Builder(this)
                    .setMessage("Your device does not have Bluetooth Low Energy")
                    .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
    }

    @Override
    public void onEnter(final CBBeacon beacon) {
        // The toast names the region using beacon.getName().
        toastShort(String.format("Entering region %s", beacon.getName()));

        // Register attendance to cloud
        CloudAttendance.sendAttendance(beacon, true, new CloudAttendance.Callback<KiiObject>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception exception, KiiObject result) {
                if (exception != null) {
                    toastLong("Failed to check in attendance, error : " + exception.getMessage());
                } else {
                    toastShort("Checking in attendance succeed..");
                    // On success the attendance fragment reloads its data, so the new record
                    // appears.
                    AttendanceLogFragment attendanceLogFragment =
                            (AttendanceLogFragment) mSectionsPagerAdapter.getFragment(TabData.ATTENDANCE.ordinal());
                    attendanceLogFragment.updateData();
                }
            }
        });
    }

    @Override
    public void onExit(final CBBeacon beacon, long timeInRegionInSeconds) {
        toastShort(String.format("Exiting region %s", beacon.getName()));

        // Send attendance to cloud
        CloudAttendance.sendAttendance(beacon, false, new CloudAttendance.Callback<KiiObject>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception exception, KiiObject result) {
                if (exception != null) {
                    toastLong("Failed to check out attendance, error : " + exception.getMessage());
                } else {
                    toastShort("Checking out attendance succeed..");
                    AttendanceLogFragment attendanceLogFragment =
                            (AttendanceLogFragment) mSectionsPagerAdapter.getFragment(TabData.ATTENDANCE.ordinal());
                    attendanceLogFragment.updateData();
                }
            }
        });
    }

    /**
     * The remaining beacon events need no action on this screen.
     */
    @Override
    public void onNearestChange(CBBeacon oldBeacon, CBBeacon newBeacon) {
    }

    @Override
    public void onImmediate(CBBeacon cbBeacon) {
    }

    @Override
    public void onNear(CBBeacon cbBeacon) {
    }

    @Override
    public void onFar(CBBeacon cbBeacon) {
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The action bar title follows the page being scrolled; position is the index of the first
        // page currently displayed.
        String title = mSectionsPagerAdapter.getTitle(position);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void onPageSelected(int position) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    public void setSubtitle(String subtitle) {
        // Does nothing when there is no support action bar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(subtitle);
    }

    public void showOptionsMenu(TabData tab) {
        // Only the attendance tab shows the filter item; the calendar and add-agenda items are
        // hidden for every tab.
        switch (tab) {
            case ATTENDANCE:
                attendanceFilter.setVisible(true);
                notificationPickCalendar.setVisible(false);
                meetingAddAgenda.setVisible(false);
                break;
            default:
                attendanceFilter.setVisible(false);
                notificationPickCalendar.setVisible(false);
                meetingAddAgenda.setVisible(false);
                break;
        }
    }
}
