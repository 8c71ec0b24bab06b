/*
 * Drives the side menu. Each list position runs one action: opening an activity, running a
 * network-gated survey, exiting through FloatActionBtnManager, or opening a store page in the
 * browser. The back button asks the tab switcher for tab 1. Most activity launches go through
 * startActivityWithTransition, so they share one slide animation.
 */
package com.pelnemex.screenrecord.video;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pelnemex.mirrorcast.ui.MirrorCastActivity;
import com.pelnemex.screenrecord.net.NetUtil;
import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.mvpframe.presenter.FragmentPresenter;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.AboutUsActivity;
import com.pelnemex.screenrecord.activity.FeedBackActivity;
import com.pelnemex.screenrecord.activity.SettingActivity;
import com.pelnemex.screenrecord.activity.SurveyActivity;
import com.pelnemex.screenrecord.callback.HomeTabSwitcher;
import com.pelnemex.screenrecord.ui.delegate.MenuDelegate;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.util.ShareUtil;

public class MenuPresenter extends FragmentPresenter<MenuDelegate> {


    /**
     * Injected by the host and may be null, so the back handler checks it before switching.
     */
    private HomeTabSwitcher navigationListener;

    @Override
    protected Class<MenuDelegate> getDelegateClass() {
        return MenuDelegate.class;
    }

    public void setNavigationListener(HomeTabSwitcher listener) {
        navigationListener = listener;
    }

    @Override
    protected void bindEventListener() {
        super.bindEventListener();
        viewDelegate.setClickListener(clickListener);
        viewDelegate.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are chosen by list position rather than by item id, so this switch must
                // follow the order of the menu's items.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(getActivity(), MirrorCastActivity.class);
                        startActivityWithTransition(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), FeedBackActivity.class);
                        startActivityWithTransition(intent);
                        break;
                    case 2:
                        // The survey opens only when the network check passes; otherwise a toast
                        // is shown. It uses plain startActivity, without the slide transition.
                        if (NetUtil.isNetContent(getActivity())) {
                            startActivity(new Intent(getActivity(), SurveyActivity.class));
                        } else {
                            Toast.makeText(getActivity(), R.string.survey_check_net, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:
                        intent = new Intent(getActivity(), AboutUsActivity.class);
                        startActivityWithTransition(intent);
                        break;
                    case 4:
                        intent = new Intent(getActivity(), SettingActivity.class);
                        startActivityWithTransition(intent);
                        break;
                    case 5:
                        // Exits the app through FloatActionBtnManager; no activity is started.
                        FloatActionBtnManager
                                .getInstance().exitApp();

                        break;
                    case 6:
                        // Positions 6 and 7 open fixed store pages in the browser instead of
                        // starting an in-app screen.
                        ShareUtil.openInBrowser(getActivity(), "https://play.google.com/store/apps/developer?id=Example+Studio");
                        break;
                    case 7:
                        ShareUtil.openInBrowser(getActivity(), "https://play.google.com/store/apps/details?id=com.example.screenrecord");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    if (navigationListener != null) {
                        // Without a listener the back tap does nothing.
                        navigationListener.switchTab(1);

                    }
                    break;
            }
        }
    };

    public void startActivityWithTransition(Intent intent) {
        startActivity(intent);
        // overridePendingTransition comes directly after startActivity, so the right-in and
        // left-out animations apply to this launch.
        getActivity().overridePendingTransition(R.anim.translate_right_in, R.anim.translate_left_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MenuFragment", "onDestroy");
    }
}
