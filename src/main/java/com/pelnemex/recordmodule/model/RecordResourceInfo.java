package com.pelnemex.recordmodule.model;

/**
 * 一次录制的参数：尺寸、码率、帧率、dpi、保存路径、是否录音
 */
public class RecordResourceInfo {
    private int width;
    private int height;
    private int bitrate;
    private int dpi;
    private int frameRate;
    private String savePath;
    private boolean recordAudio;

    public RecordResourceInfo() {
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

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public void setRecordAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
    }

    /**
     * The caller hands in SettingManager.isAddAudio(), the "record audio" setting.
     */
    public void setShowFab(boolean showFab) {
        this.recordAudio = showFab;
    }
}
