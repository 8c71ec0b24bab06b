/*
 * Feeds a ViewPager a fixed list of fragments: the page count is the list size and each page is
 * the fragment at that index. FragmentPagerAdapter keeps the fragments it has created in the given
 * FragmentManager and calls getItem only for pages it has not created yet.
 */
package com.pelnemex.screenrecord.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager manager;

    private List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.manager = fm;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
