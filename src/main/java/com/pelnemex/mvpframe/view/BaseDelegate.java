package com.pelnemex.mvpframe.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.mvpframe.listener.ClickListener;

/**
 * The view half of a screen: inflates its layout, finds its views and reports clicks to the
 * listener its host sets. Built by reflection (public no-arg constructor) by BaseActivity,
 * FragmentPresenter and AdapterPresenter, which call create and then onInit once.
 */
public abstract class BaseDelegate {

    protected View rootView;
    protected ClickListener<View> viewClickListener;
    protected ClickListener<View> clickListener;

    /**
     * Subclasses name their layout by overriding either this or getRootLayoutId.
     */
    public int getLayoutId() {
        return 0;
    }

    public int getRootLayoutId() {
        return getLayoutId();
    }

    /**
     * Inflates the layout without attaching it to the parent.
     */
    public void create(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(getRootLayoutId(), parent, false);
    }

    /**
     * Runs once after the layout is inflated. onInit, start and initWidget are one hook under the
     * names the subclasses override; each override calls super.
     */
    public void onInit() {
        start();
    }

    public void start() {
        initWidget();
    }

    public void initWidget() {
    }

    public View getRootView() {
        return rootView;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V bindView(int id) {
        return (V) findView(id);
    }

    public Context getContext() {
        return rootView.getContext();
    }

    /**
     * The activity the layout was inflated in, or null when there is none.
     */
    public Activity getActivity() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public void setClickListener(ClickListener<View> listener) {
        viewClickListener = listener;
        clickListener = listener;
    }
}
