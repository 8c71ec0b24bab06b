package com.pelnemex.mirrorcast.listener;

/**
 * Told after every packet CastScreenService sends, on its worker thread.
 */
public interface FrameTickListener {
    /**
     * @param sendTime milliseconds the last send took
     */
    void onTick(long sendTime);
}
