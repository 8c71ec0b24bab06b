package com.pelnemex.screenrecord.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v4.app.o;

import java.util.List;

public class FragmentListPagerAdapter extends o {

    private l manager;

    private List<Fragment> fragments;

    /**
     * Pages map one-to-one onto the supplied list: page index is list index, and the page count is
     * the list size.
     */
    public FragmentListPagerAdapter(l fm, List<Fragment> fragments) {
        super(fm);
        this.manager = fm;
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int index) {
        return fragments.get(index);
    }

    @Override
    public int b() {
        return fragments.size();
    }

}
