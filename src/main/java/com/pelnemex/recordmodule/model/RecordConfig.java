package com.pelnemex.recordmodule.model;

/**
 * 录屏模块的配置：屏幕尺寸与当前录屏设置，由 RecordModuleManager.init 交给模块
 */
public class RecordConfig {
    private int width;
    private int height;
    private int densityDpi;
    /**
     * 是否录制声音 (SettingManager.isAddAudio())
     */
    private boolean addAudio;
    private float bitRate;
    private int frameRate;
    private boolean micCanUse;
    private boolean sessionFlag;
    private int recordModel;
    private int[] resolution;
    private int videoSpeed;

    public RecordConfig() {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    public boolean isAddAudio() {
        return addAudio;
    }

    public void setShowFab(boolean addAudio) {
        this.addAudio = addAudio;
    }

    public float getBitRate() {
        return bitRate;
    }

    public void setBitRate(float bitRate) {
        this.bitRate = bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isMicCanUse() {
        return micCanUse;
    }

    public void setMicCanUse(boolean micCanUse) {
        this.micCanUse = micCanUse;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public void setRecordModel(int recordModel) {
        this.recordModel = recordModel;
    }

    public int[] getResolution() {
        return resolution;
    }

    public void setResolution(int[] resolution) {
        this.resolution = resolution;
    }

    public int getVideoSpeed() {
        return videoSpeed;
    }

    public void setVideoSpeed(int videoSpeed) {
        this.videoSpeed = videoSpeed;
    }
}
