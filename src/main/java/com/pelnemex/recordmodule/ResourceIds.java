package com.pelnemex.recordmodule;

import com.pelnemex.screenrecord.R;

/**
 * 录屏模块使用的应用资源
 */
public class ResourceIds {
    public static class StringIds {
        public static int power_get_error = R.string.power_get_error;
    }
}
