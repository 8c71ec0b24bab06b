/*
 * Screen, driven by ProtectDelegate, where the user picks packages for the protect list. The
 * selection is saved to SettingManager on pause, but only while the delegate's switchImg is
 * selected. It is saved on destroy in every case. An EventDispatcher listener, registered in
 * bindListeners and removed in onDestroy, closes the screen when event 9 arrives.
 */
package com.pelnemex.screenrecord.activity;

import android.util.Log;

import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.ui.delegate.ProtectDelegate;

public class ProtectActivity extends BaseActivity<ProtectDelegate> {

    private final String TAG = "ProtectActivity";

    @Override
    protected Class<ProtectDelegate> getPresenterClass() {
        return ProtectDelegate.class;
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Removed again in onDestroy, so the dispatcher does not keep a reference to the finished
        // screen.
        EventDispatcher.getInstance().addListener(listener);
    }

    EventDispatcher.Listener<Object> listener= new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int event, Object message) {
            // Only event 9 is handled. All other events are ignored.
            if (event == 9) {
                finish();
            }
        }
    };

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        if (viewDelegate.switchImg!=null&&viewDelegate.switchImg.isSelected()) {
            SettingManager.getInstance().setProtectList(viewDelegate.getSelectedPackages());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Unlike onPause, this saves whether or not switchImg is selected.
        SettingManager.getInstance().setProtectList(viewDelegate.getSelectedPackages());
        EventDispatcher.getInstance().removeListener(listener);
        super.onDestroy();
    }
}
