package com.pelnemex.recordmodule.manager;

import com.pelnemex.recordmodule.model.RecordConfig;

/**
 * 录屏时使用的设置：分辨率、码率、帧率、是否录音、麦克风是否可用，以及是否在倒计时中。
 * Filled by RecordModuleManager.init with the settings of the moment a recording is set up.
 */
public class ScreenConfig {
    private int[] screenSize = new int[]{0, 0};
    private boolean micAvailable;
    /**
     * 码率，单位 Mbps
     */
    private float bitRate;
    private int frameRate;
    private boolean audioOn;
    /**
     * 视频速率
     */
    private int videoSpeed;
    private volatile boolean countingDown;

    private ScreenConfig() {
    }

    private static class SingletonHolder {
        public static final ScreenConfig INSTANCE = new ScreenConfig();
    }

    public static ScreenConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setConfig(RecordConfig config) {
        if (config.getResolution() != null) {
            screenSize = config.getResolution();
        }
        micAvailable = config.isMicCanUse();
        bitRate = config.getBitRate();
        frameRate = config.getFrameRate();
        audioOn = config.isAddAudio();
        videoSpeed = config.getVideoSpeed();
        countingDown = config.isCountingDown();
    }

    public void setCountingDown(boolean countingDown) {
        this.countingDown = countingDown;
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    /**
     * @return {width, height} of the chosen resolution
     */
    public int[] getScreenSize() {
        return screenSize;
    }

    public boolean isMicAvailable() {
        return micAvailable;
    }

    public float getBitRate() {
        return bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public int getVideoSpeed() {
        return videoSpeed;
    }
}
