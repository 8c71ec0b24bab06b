package com.pelnemex.screenrecord.adapter;

import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.o;
import android.view.View;

import java.util.List;

public class ViewListPagerAdapter extends o {

    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

	@Override
	public void a(View container, int position, Object obj) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public void a(View container) {
		
	}

    @Override
    public int b() {
        // A null list counts as zero pages.
        if (views != null) {
            return views.size();
        }
        return 0;
    }

	/**
	 * This returns the same view it adds, which is why a(View, Object) compares by identity.
	 */
	@Override
	public Object a(View view, int nPage) {
		((ViewPager)view).addView(views.get(nPage), 0);
		return views.get(nPage);
	}

	@Override
	public boolean a(View view, Object obj) {
		return view==obj;
	}

	@Override
	public void a(Parcelable state, ClassLoader loader) {
		
	}

	/**
	 * Null means no state is saved, and the restore method ignores its input.
	 */
	@Override
	public Parcelable a() {
		return null;
	}

	@Override
	public void b(View container) {
		
	}
}
