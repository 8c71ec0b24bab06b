/*
 * Menu screen that maps list positions to actions: 0, 1, 3 and 4 open other activities, 5 exits
 * through FloatActionBtnManager, and 6 and 7 open fixed store pages in the browser. Any other
 * position, such as 2, does nothing. Opening an activity and going back both use the right-in,
 * left-out slide animation.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pelnemex.mirrorcast.ui.MirrorCastActivity;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.delegate.MenuDelegate;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.util.ShareUtil;

public class MenuActivity extends BaseActivity<MenuDelegate> {

    @Override
    protected Class<MenuDelegate> getBindingClass() {
        return MenuDelegate.class;
    }

    private final String TAG = "MenuActivity";

    @Override
    protected void initViews() {
        super.initViews();
        // This listener handles only the back icon; clicks on other ids fall through the switch.
        viewDelegate.setClickListener(backClickListener);

        viewDelegate.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Actions follow the adapter position, so reordering the delegate's list changes
                // which action each row runs.
                switch (position){
                    case 0:
                        openActivity(new Intent(MenuActivity.this, MirrorCastActivity.class));
                        break;
                    case 1:
                        openActivity(new Intent(MenuActivity.this,FeedBackActivity.class));
                        break;
                    case 3:
                        openActivity(new Intent(MenuActivity.this,AboutUsActivity.class));
                        break;
                    case 4:
                        openActivity(new Intent(MenuActivity.this,SettingActivity.class));
                        break;
                    case 5:
                        FloatActionBtnManager.getInstance().exitApp();
                        break;
                    case 6:
                        ShareUtil.openInBrowser(MenuActivity.this,"https://play.google.com/store/apps/developer?id=PELNEMEX+LTD");
                        break;
                    case 7:
                        ShareUtil.openInBrowser(MenuActivity.this,"https://play.google.com/store/apps/details?id=com.pelnemex.screenrecord");
                        break;
                }
            }
        });

    }
    ClickListener<View> backClickListener = new ClickListener<View>() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back:
                    finish();
                    // Called right after finish so the exit uses the slide animation, not the
                    // default one.
                    overridePendingTransition(R.anim.translate_right_in,R.anim.translate_left_out);
                    break;
            }
        }
    };
    /**
     * Every activity launch from the list goes through here so each one uses the same transition;
     * the browser and exit actions don't.
     */
    public void openActivity(Intent intent){
        startActivity(intent);
        overridePendingTransition(R.anim.translate_right_in,R.anim.translate_left_out);
    }
}
