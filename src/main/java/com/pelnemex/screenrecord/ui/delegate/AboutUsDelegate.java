/*
 * Builds the about screen from the activity_aboutus layout. It sets the title, makes the share
 * icon visible and shows the version as "V" followed by GlobalApplication's version name. Clicks
 * on the back, visit-web, share and contact views all go to the inherited viewClickListener, which
 * decides what each one does.
 */
package com.pelnemex.screenrecord.ui.delegate;

import android.view.View;
import android.widget.TextView;

import com.pelnemex.mvpframe.view.BaseDelegate;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;

public class AboutUsDelegate extends BaseDelegate implements View.OnClickListener {

    @Override
    public void onInit() {
        super.onInit();
        initViews();
    }

    private void initViews() {
        findView(R.id.back_layout).setOnClickListener(this);
        ((TextView) findView(R.id.title_tv)).setText(R.string.mainMenu_aboutus);
        findView(R.id.iv_share).setVisibility(View.VISIBLE);
        ((TextView) findView(R.id.aboutus_version)).setText("V" + GlobalApplication.getVersionName());
        findView(R.id.tv_visit_web).setOnClickListener(this);
        findView(R.id.iv_share).setOnClickListener(this);
        findView(R.id.tv_contact_us).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // If no listener has been attached yet, the click is dropped without any effect.
        if (viewClickListener != null) {
            viewClickListener.onViewClick(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aboutus;
    }
}
