package com.pelnemex.screenrecord.callback;

/**
 * Failures of a floating camera preview, reported so its window can be replaced or removed.
 */
public interface CameraCallback {
    /**
     * No camera could be opened.
     */
    void onOpenFailed();

    /**
     * The camera opened but its preview could not be set up.
     */
    void onConfigureFailed();

    /**
     * The running camera stopped with an error.
     */
    void onError();
}
