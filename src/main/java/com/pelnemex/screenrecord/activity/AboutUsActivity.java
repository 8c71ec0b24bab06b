/*
 * Wires the about screen's views, held by AboutUsDelegate, to their actions through one click
 * listener, set after the base class's listener setup. Back closes the screen, and the web and
 * share items hand a link to ShareUtil. Contact opens ContactUsDialog, whose two choices lead
 * either to a chat group link or to a mail composer.
 */
package com.pelnemex.screenrecord.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.delegate.AboutUsDelegate;
import com.pelnemex.screenrecord.ui.dialog.ContactUsDialog;
import com.pelnemex.screenrecord.util.Constanst;
import com.pelnemex.screenrecord.util.ShareUtil;

/**
 * About screen: the version, the web site, sharing the app and the contact choices.
 */
public class AboutUsActivity extends BaseActivity<AboutUsDelegate> {

    /**
     * The product's web site, the host its FAQ pages live on.
     */
    static final String WEB_SITE = "http://www.screencaster.example/";
    /**
     * The support address and the QQ group key that the contact choices open.
     */
    static final String CONTACT_EMAIL = "support@screencaster.example";
    static final String QQ_GROUP_KEY = "screenrecorder";

    @Override
    protected Class<AboutUsDelegate> getBindingClass() {
        return AboutUsDelegate.class;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // viewDelegate already exists here, because BaseActivity calls initListeners only after
        // creating it.
        viewDelegate.setClickListener(clickListener);
    }

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            // Ids not listed here are ignored.
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.tv_visit_web:
                    ShareUtil.openInBrowser(AboutUsActivity.this, WEB_SITE);
                    break;
                case R.id.iv_share:
                    ShareUtil.shareText(AboutUsActivity.this, Constanst.OUR_GOOGLE_PLAY_URL);
                    break;
                case R.id.tv_contact_us:
                    // A new dialog is made on each click, and contactListener receives the choice.
                    new ContactUsDialog(AboutUsActivity.this, contactListener).show();
                    break;
            }
        }
    };

    ContactUsDialog.ContactListener contactListener = new ContactUsDialog.ContactListener() {
        @Override
        public void onQqClick() {
            ShareUtil.openQqQrLink(AboutUsActivity.this, QQ_GROUP_KEY);
        }

        @Override
        public void onEmailClick() {
            // Without a mail app there is nothing to open.
            try {
                // ACTION_SENDTO with a mailto URI matches only mail apps, and the recipient comes
                // from the URI.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_EMAIL)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };
}
