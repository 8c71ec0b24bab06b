/*
 * Callback reporting a video's new pixel size and aspect ratio.
 */
package com.pelnemex.screenrecord.player;

/**
 * 播放器状态接口
 */
public interface PlayerListener {
    void onVideoSizeChanged(int width, int height, float aspectRatio);
}
