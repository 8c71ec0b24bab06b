/*
 * Keeps one process-wide ordered list of activities, so that one of them can finish all the others
 * at once. GetRecordActivity adds itself in onCreate and removes itself in onDestroy.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityMgr {

	private ActivityMgr() {
	}

	/**
	 * Holder class. The JVM builds the instance when getInstance first touches this class, and
	 * class initialization runs only once, so a single instance exists.
	 */
	private static class INSTANCE {
		public static final ActivityMgr INSTANCE = new ActivityMgr();
	}

	public static ActivityMgr getInstance() {
		return INSTANCE.INSTANCE;
	}

	private List<Activity> mActivities = new LinkedList<Activity>();

	/** Don't use iterator to change data */
	public List<Activity> getActivities() {
		// Returns the live list itself, not a copy, so any change the caller makes affects the
		// manager.
		return mActivities;
	}

	public Activity getFirstActivity() {
		return mActivities.size() > 0 ? mActivities.get(0) : null;
	}

	public Activity getLastActivity() {
		return mActivities.size() > 0 ? mActivities.get(mActivities.size() - 1) : null;
	}

	public Activity getActivity(int location) {
		return (location >= 0 && location < mActivities.size()) ? mActivities
				.get(location) : null;
	}

	/**
	 * A List allows duplicates, so adding the same activity twice stores it twice, and
	 * removeActivity then drops only the first entry.
	 */
	public boolean addActivity(Activity activity) {
		return mActivities.add(activity);
	}

	public boolean removeActivity(Activity activity) {
		return mActivities.remove(activity);
	}

	public void clearActivity() {
		mActivities.clear();
	}
}
