/*
 * Fixed list of the app's tabs, each pairing a fragment with an icon drawable and a title; the
 * order of the constants sets their ordinals.
 */
package id.telkom.sinergy.smartoffice.constant;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.fragment.AttendanceLogFragment;
import id.telkom.sinergy.smartoffice.fragment.ProfileFragment;

public enum TabData {
    /**
     * Each newInstance() call runs once, when the enum is first loaded, so every getFragment()
     * call returns that same fragment object for the life of the process.
     */
    ATTENDANCE(AttendanceLogFragment.newInstance(), R.drawable.tab_attendance_log, "Attendance"),
    PROFILE(ProfileFragment.newInstance(), R.drawable.tab_profile_male, "Profile");

    private Fragment fragment;
    @DrawableRes
    private int iconRes;
    private String title;

    TabData(Fragment fragment, @DrawableRes int iconRes, String title) {
        this.fragment = fragment;
        this.iconRes = iconRes;
        this.title = title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
