package com.pelnemex.mvpframe.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnemex.mvpframe.view.BaseDelegate;

/**
 * A Fragment whose views live in a delegate, named by getDelegateClass or getViewClass. The
 * delegate is built in onCreateView and dropped (set to null) in onDestroyView; refreshView runs
 * on every resume.
 */
public abstract class FragmentPresenter<T extends BaseDelegate> extends Fragment {

    protected T viewDelegate;
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected Class<T> getDelegateClass() {
        return null;
    }

    protected Class<T> getViewClass() {
        return getDelegateClass();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            viewDelegate = getViewClass().newInstance();
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("cannot create delegate of " + getClass().getName(), e);
        }
        viewDelegate.create(inflater, container, savedInstanceState);
        viewDelegate.onInit();
        bindEventListener();
        onInit();
        return viewDelegate.getRootView();
    }

    protected void bindEventListener() {
    }

    protected void onInit() {
    }

    protected void refreshView() {
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDelegate = null;
    }
}
