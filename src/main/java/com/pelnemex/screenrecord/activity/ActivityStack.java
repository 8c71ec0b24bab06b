/*
 * Keeps one shared, insertion-ordered list of Activity objects behind a lazily built singleton, so
 * the newest entry can be read as the top. Adds and removes ignore null, refuse duplicates or
 * absent entries, and report those cases by returning false.
 */
package com.pelnemex.screenrecord.activity;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 管理Activity
 */
public class ActivityStack {
    private List<Activity> activities;
    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call; JVM
     * class initialisation makes that one-time creation thread-safe.
     */
    private static class SingletonHolder{
        public static final ActivityStack INSTANCE = new ActivityStack();
    }
    public static ActivityStack getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private ActivityStack(){
        activities = new LinkedList<>();
    }

    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * The last element is the most recently added activity; an empty list gives null instead of an
     * index error.
     */
    public Activity getTopActivity(){
        if(activities.size() > 0){
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    public boolean contains(Activity activity){
        return activities.contains(activity);
    }

    /**
     * Because duplicates are refused, each activity appears at most once, so one removeActivity
     * call takes it out completely.
     */
    public boolean addActivity(Activity activity){
        if(activities==null || activity == null){
            return false;
        }

        if(!contains(activity)) {
            return activities.add(activity);
        }
        return false;
    }

    public boolean removeActivity(Activity activity){
        if(activities==null || activity == null){
            return false;
        }

        if(contains(activity)) {
            return activities.remove(activity);
        }
        return false;
    }

    public void clear(){
        activities.clear();
    }

}
