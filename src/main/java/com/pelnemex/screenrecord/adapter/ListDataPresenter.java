/*
 * Holds a growable list of items of type D for an AdapterPresenter and answers count, item and id
 * from it, with each item's id being its position.
 */
package com.pelnemex.screenrecord.adapter;

import com.pelnemex.mvpframe.view.BaseDelegate;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDataPresenter<D, V extends BaseDelegate> extends com.pelnemex.mvpframe.presenter.AdapterPresenter<V> {

    /**
     * Appends the whole list in order and keeps duplicates; a null list is ignored.
     */
    public void addItems(List<D> list) {
        if (list != null) {
            items.addAll(list);
        }
    }

    private List<D> items = new ArrayList<>();

    @Override
    public D getItem(int i) {
        // Positions outside 0 to getCount()-1 throw IndexOutOfBoundsException.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return items.size();
    }

}
