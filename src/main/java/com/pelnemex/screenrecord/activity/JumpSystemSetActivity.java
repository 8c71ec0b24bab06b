/*
 * Prompt screen that sends the user to the system accessibility settings. Once an EventDispatcher
 * event has set returnedFromSettings, the next onResume forwards to ProtectActivity and closes
 * this screen. The listener is registered in init() and removed in onDestroy.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.pelnemex.mvpframe.listener.ClickListener;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.ui.delegate.ProSettingTipDelegate;

public class JumpSystemSetActivity extends BaseActivity<ProSettingTipDelegate> {

    /**
     * Set by event 19 and cleared by event 21; read only in onResume.
     */
    boolean returnedFromSettings = false;

    private EventDispatcher.Listener<Object> dataListener = new EventDispatcher.Listener<Object>() {
        @Override
        public void onEvent(int msgType, Object data) {

            if (msgType == 19) {
                Log.i("JumpSystemSetActivity","isBJump 1");
                returnedFromSettings = true;
            }else if(msgType==21){
                Log.i("JumpSystemSetActivity","isBJump 2");
                returnedFromSettings = false;
            }
        }
    };

    ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.tv_go_set:
                    // This activity stays underneath the settings screen, so onResume runs when
                    // the user comes back.
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected Class<ProSettingTipDelegate> getBindingClass() {
        return ProSettingTipDelegate.class;
    }

    @Override
    protected void init() {
        super.init();
        EventDispatcher.getInstance().addListener(dataListener);
        delegate.setClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("JumpSystemSetActivity","onResume isBJump:"+returnedFromSettings);
        // With the flag set, ProtectActivity replaces this screen without animation; otherwise the
        // prompt stays.
        if(returnedFromSettings){
            Intent intent = new Intent(JumpSystemSetActivity.this,ProtectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, so no event reaches this activity
        // afterwards.
        EventDispatcher.getInstance().removeListener(dataListener);
        super.onDestroy();
    }
}
