/*
 * Pages through a fixed list of views in a ViewPager, adding each view to the pager when its page
 * is created and removing it when the page is destroyed. Each page's key object is the view
 * itself. Because ViewGroup.addView throws when a view already has a parent, a page's view must
 * have been removed before it is added again. No page state is saved or restored, and the update
 * hooks do nothing.
 */
package com.pelnemex.screenrecord.adapter;

import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter {

    private List<View> views;

    public ViewListPagerAdapter(List<View> views) {
        this.views = views;
    }

	/**
	 * Removes the same view that instantiateItem added, found again by its position in the list.
	 */
	@Override
	public void destroyItem(View container, int position, Object obj) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public void startUpdate(View container) {
		
	}

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (views != null) {
            return views.size();
        }
        return 0;
    }

	/**
	 * This returns the same view it adds, which is why isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(View view, int nPage) {
		((ViewPager)view).addView(views.get(nPage), 0);
		return views.get(nPage);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view==obj;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state across a save and restore.
		return null;
	}

	@Override
	public void finishUpdate(View container) {
		
	}
}
