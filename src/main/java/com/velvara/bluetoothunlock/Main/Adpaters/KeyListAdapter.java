/*
 * Builds a ViewPager page list with one KeyFragment per KeyBean, each tab titled by the key's
 * name. The constructor clears the fragment back stack and removes any fragment still attached
 * under a pager tag for the same positions. It then creates every page up front, so getItem only
 * hands out prebuilt fragments, and getCount, getItem and getPageTitle all index the same keyBeans
 * order.
 */
package com.velvara.bluetoothunlock.Main.Adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvara.bluetoothunlock.Main.Beans.KeyBean;
import com.velvara.bluetoothunlock.Main.KeyFragment;
import com.velvara.bluetoothunlock.Utils.AppLog;

import java.util.ArrayList;

public class KeyListAdapter extends FragmentPagerAdapter {

    private ArrayList<KeyBean> keyBeans;
    private ArrayList<Fragment> fragments = new ArrayList<>();

    public KeyListAdapter(FragmentManager fm, ArrayList<KeyBean> keyBeans, int pager_key_list) {
        super(fm);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry before the stale
        // page fragments are removed.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        this.keyBeans = keyBeans;
        for(int i =0;i<keyBeans.size();i++){
            // The tag matches FragmentPagerAdapter's own naming, so this finds the fragment
            // attached earlier at position i; left in place, it would be reattached instead of the
            // new one from getItem.
            Fragment fragment = fm.findFragmentByTag(makeFragmentName(pager_key_list,i));
            if(fragment!=null){
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        for (int i = 0; i < keyBeans.size(); i++) {
            fragments.add(KeyFragment.newInstance(keyBeans.get(i)));
        }
    }

    /**
     * For example, viewId 7 and index 0 give "android:switcher:7:0".
     */
    private static String makeFragmentName(int viewId, long index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override//更新界面的list的方法
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every page as gone on notifyDataSetChanged, so
        // all pages are rebuilt.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return keyBeans.size();
    }

    @Override
    public Fragment getItem(int position) {
        AppLog.debug("KeyListAdapter", "position: " + position);
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return keyBeans.get(position).getName();//标签
    }
}
