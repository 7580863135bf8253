/*
 * Backs a view pager with one page per TabData constant, in declaration order. The fragment, title
 * and icon for a position all come from the constant at that index.
 */
package id.telkom.sinergy.smartoffice.adapter;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import id.telkom.sinergy.smartoffice.constant.TabData;

/**
 * One page per TabData entry, in declaration order.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public int getCount() {
        // The page count follows the enum, so adding a constant adds a page.
        return TabData.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    /**
     * A position outside 0 to count - 1 throws ArrayIndexOutOfBoundsException from the values
     * array.
     */
    public Fragment getFragment(int position) {
        return TabData.values()[position].getFragment();
    }

    public String getTitle(int position) {
        return TabData.values()[position].getTitle();
    }

    @DrawableRes
    public int getPageIcon(int position) {
        return TabData.values()[position].getIconRes();
    }
}
