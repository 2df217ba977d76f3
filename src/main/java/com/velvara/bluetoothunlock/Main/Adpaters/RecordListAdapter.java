/*
 * Pager adapter over two parallel lists, where position i uses titles[i] as the tab label and
 * fragments[i] as the page. getCount follows titles, so both lists must have the same length.
 */
package com.velvara.bluetoothunlock.Main.Adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvara.bluetoothunlock.Utils.AppLog;

import java.util.ArrayList;

public class RecordListAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;

    protected RecordListAdapter() {
        super(null);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        AppLog.debug("KeyListAdapter", "position: " + position);
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every page be rebuilt whenever the data set changes.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
