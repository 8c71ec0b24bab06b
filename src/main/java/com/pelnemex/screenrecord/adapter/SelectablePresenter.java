/*
 * Binds text rows that carry a single selection mark. Each row's title is the stored item cast to
 * CharSequence, and its check view is selected only when its position equals selectedPosition.
 */
package com.pelnemex.screenrecord.adapter;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.ui.delegate.DialogItemDelegate;

public class SelectablePresenter extends ListDataPresenter {

    /**
     * -1 matches no position, so no row starts selected.
     */
    int selectedPosition = -1;

    @Override
    protected void bindView(int i, BaseDelegate baseUIDelegate) {
        bindItem(i, (DialogItemDelegate) baseUIDelegate);
    }

    /**
     * Only stores the position; rows reflect it when they are next bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    protected Class<DialogItemDelegate> getDelegateClass() {
        return DialogItemDelegate.class;
    }

    protected void bindItem(int position, DialogItemDelegate delegate) {
        if (selectedPosition == position) {
            delegate.checkIv.setSelected(true);
        } else {
            delegate.checkIv.setSelected(false);
        }

        // Items must be CharSequence values such as String, or this cast throws
        // ClassCastException.
        CharSequence text = (CharSequence) getItem(position);
        delegate.titleTv.setText(text);
    }


}
