package com.pelnemex.mvpframe.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnemex.mvpframe.view.BaseDelegate;

/**
 * A list adapter whose rows are delegates of the class getDelegateClass names. A row's delegate
 * is built once (create, onInit), kept as the row view's tag, and bound again on reuse.
 */
public abstract class AdapterPresenter<V extends BaseDelegate> extends BaseAdapter {

    protected abstract Class<V> getDelegateClass();

    protected abstract void bindView(int position, V delegate);

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        V delegate;
        if (convertView == null) {
            try {
                delegate = getDelegateClass().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("cannot create row delegate of " + getClass().getName(), e);
            }
            delegate.create(LayoutInflater.from(parent.getContext()), parent, null);
            delegate.onInit();
            convertView = delegate.getRootView();
            convertView.setTag(delegate);
        } else {
            delegate = (V) convertView.getTag();
        }
        bindView(position, delegate);
        return convertView;
    }
}
