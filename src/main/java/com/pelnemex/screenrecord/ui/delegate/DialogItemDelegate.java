/*
 * Holds the views of one dialog list row: it names the row layout and, in onInit, binds the title
 * text and check image to public fields for the code that fills the row.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;

public class DialogItemDelegate extends BaseDelegate{
   public TextView titleTv;
    public ImageView checkIv;

    @Override
    public int getRootLayoutId() {
        return R.layout.layout_dialog_item;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both fields are set only here, so they stay null until onInit has run.
        titleTv=(TextView)findView(R.id.tv_item_title);
        checkIv=(ImageView)findView(R.id.iv_item_check);
    }
}
