/*
 * onCreate resolves the delegate class through getViewModelClass, which falls back to
 * getPresenterClass and then to getBindingClass. It creates the delegate with its no-argument
 * constructor and uses the delegate's root view as the content view. It then runs init, initViews,
 * initData, bindListeners and initListeners in that order. viewDelegate and delegate always point
 * to the same object.
 */
package com.pelnemex.screenrecord.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelnemex.mvpframe.view.BaseDelegate;

/**
 * A screen whose views live in a delegate. The subclass names the delegate class by overriding
 * one of getBindingClass, getPresenterClass or getViewModelClass, and does its setup in one of the
 * hooks, which run after the delegate's onInit. The delegate fields are null after onDestroy.
 */
public abstract class BaseActivity<T extends BaseDelegate> extends AppCompatActivity {

    protected T viewDelegate;
    protected T delegate;
    protected View rootView;
    /**
     * Bound to the main looper, so anything subclasses post to it runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Class<T> getBindingClass() {
        return null;
    }

    protected Class<T> getPresenterClass() {
        return getBindingClass();
    }

    protected Class<T> getViewModelClass() {
        return getPresenterClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The delegate class needs an accessible no-argument constructor; otherwise onCreate
            // fails with a RuntimeException that names the activity.
            viewDelegate = getViewModelClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("cannot create delegate of " + getClass().getName(), e);
        }
        delegate = viewDelegate;
        viewDelegate.create(getLayoutInflater(), null, savedInstanceState);
        rootView = viewDelegate.getRootView();
        setContentView(rootView);
        viewDelegate.onInit();
        init();
        initViews();
        initData();
        bindListeners();
        initListeners();
    }

    protected void init() {
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void bindListeners() {
    }

    protected void initListeners() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both references are cleared, so the activity no longer holds the delegate or its views
        // after destruction.
        viewDelegate = null;
        delegate = null;
    }
}
