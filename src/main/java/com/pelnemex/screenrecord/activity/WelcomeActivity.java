/*
 * Forwards straight to HomeActivity2 and closes itself, whatever state RecordController reports.
 */
package com.pelnemex.screenrecord.activity;

import android.content.Intent;

import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.delegate.WelcomeBinding;

/**
 * Welcome page
 */
public class WelcomeActivity extends BaseActivity<WelcomeBinding> {
    @Override
    protected Class<WelcomeBinding> getBindingClass() {
        return WelcomeBinding.class;
    }

    /**
     * Both branches, recording or idle, end in navigateToHome, so the result is the same for every
     * state.
     */
    @Override
    protected void initData() {
        super.initData();
        // 检查是否正在录制
        if (RecordController.getInstance().getRecordState() != RecordState.IDLE) {
            // 如果正在录制，跳转到首页
            navigateToHome();
            return;
        }

        navigateToHome();
    }

    /**
     * 导航到首页的通用方法
     */
    private void navigateToHome() {
        Intent intent = new Intent(this, HomeActivity2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.welcome_in, R.anim.welcome_out);
    }
}
