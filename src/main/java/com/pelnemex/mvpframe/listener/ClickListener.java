package com.pelnemex.mvpframe.listener;

/**
 * Click callback between a delegate and its host. Hosts override onClick; delegates report a
 * click with onViewClick, which hands it to onClick.
 */
public abstract class ClickListener<T> {

    public abstract void onClick(T v);

    public void onViewClick(T v) {
        onClick(v);
    }
}
