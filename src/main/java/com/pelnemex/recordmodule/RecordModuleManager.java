package com.pelnemex.recordmodule;

import android.app.Application;

import com.pelnemex.recordmodule.manager.ScreenConfig;
import com.pelnemex.recordmodule.model.RecordConfig;

/**
 * 录屏模块入口：交给模块应用对象、屏幕参数和当前录屏设置
 */
public class RecordModuleManager {

    private RecordModuleManager() {
    }

    private static class SingletonHolder {
        public static final RecordModuleManager INSTANCE = new RecordModuleManager();
    }

    public static RecordModuleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Application application, RecordConfig config) {
        RecordModuleApplication.setApplication(application);
        com.pelnemex.recordmodule.config.RecordConfig.systemWidth = config.getWidth();
        com.pelnemex.recordmodule.config.RecordConfig.systemHeight = config.getHeight();
        com.pelnemex.recordmodule.config.RecordConfig.defaultDpi = config.getDensityDpi();
        ScreenConfig.getInstance().setConfig(config);
    }
}
