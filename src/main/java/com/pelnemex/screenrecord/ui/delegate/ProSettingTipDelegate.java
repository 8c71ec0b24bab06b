/*
 * Tip screen for pro settings. It sets the pro_title text and forwards clicks on the back view and
 * the go-set link to the inherited viewClickListener, which decides what they do. The screen keeps
 * no state of its own.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.view.View;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.R;

public class ProSettingTipDelegate extends BaseDelegate implements View.OnClickListener {

    @Override
    public void onInit() {
        super.onInit();
        initViews();
    }

    private void initViews() {
        ((TextView) findView(R.id.title_tv)).setText(R.string.pro_title);
        findView(R.id.back_layout).setOnClickListener(this);
        findView(R.id.tv_go_set).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is attached.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_prosetting_tip;
    }
}
