package com.pelnemex.recordmodule.config;

/**
 * 系统屏幕的真实尺寸与密度，由 RecordModuleManager.init 填入
 */
public class RecordConfig {
    public static int systemWidth;
    public static int systemHeight;
    public static int defaultDpi;
}
