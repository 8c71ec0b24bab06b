/*
 * A screenshot is taken through a singleton. takeScreenshot clears any earlier capture, then
 * builds an ImageReader at screen size, a projection stop callback and a mirroring VirtualDisplay.
 * The first readable frame, or a failure, calls finish. finish releases everything, saves and
 * scans the PNG or shows an error, and then dispatches 39 and 67 according to settings. All
 * callbacks run on the main-looper handler.
 */
package com.pelnemex.screenrecord.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.MediaUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 截屏: mirrors the screen into an ImageReader through a VirtualDisplay of the granted projection,
 * keeps the first frame as a PNG at the requested path, then releases the projection and shows
 * the floating buttons again.
 */
public class ScreenshotHelper {
    private static final String TAG = "ScreenshotHelper";

    /**
     * The frame listener, the stop callback and the display all run here, and the toasts in finish
     * need a looper thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one capture is held at a time, and release clears all three fields.
     */
    private MediaProjection projection;
    private ImageReader imageReader;
    VirtualDisplay virtualDisplay;

    private ScreenshotHelper() {
    }

    private static class SingletonHolder {
        public static final ScreenshotHelper INSTANCE = new ScreenshotHelper();
    }

    public static ScreenshotHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void takeScreenshot(final Context context, MediaProjection mediaProjection, final String savePath) {
        // Any unfinished earlier capture is stopped first. A late frame from its reader is then
        // dropped by the reader != imageReader check.
        release();
        // A missing projection goes straight to the failure path: the error toast plus the events
        // at the end of finish.
        if (mediaProjection == null) {
            finish(context, null, savePath);
            return;
        }
        projection = mediaProjection;
        // The local copy lets onStop tell its own capture apart. release nulls projection before
        // calling stop, so a stop caused by release fails the projection == shot check, and only
        // an outside stop of the current capture calls finish.
        final MediaProjection shot = mediaProjection;
        // the screen size, not the record resolution
        final int width = AppInfo.screenWidth;
        final int height = AppInfo.screenHeight;
        // Frames are RGBA_8888, so their bytes copy directly into the ARGB_8888 bitmap in
        // toBitmap.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // A frame from a reader already replaced by a newer capture is ignored.
                if (reader != imageReader) {
                    return;
                }
                // Without a frame there is nothing to do, and the listener waits for the next one.
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = toBitmap(image, width, height);
                } catch (Exception e) {
                    Logger.e(e, "screenshot: frame not readable");
                } finally {
                    // The image is closed in finally, so its buffer returns to the reader even
                    // when conversion throws.
                    image.close();
                }
                // Called with the first frame only: finish releases the reader and clears this
                // listener, so no further frame arrives.
                finish(context, bitmap, savePath);
            }
        }, handler);
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopped by the system before a frame came
                if (projection == shot) {
                    finish(context, null, savePath);
                }
            }
        }, handler);
        try {
            // AUTO_MIRROR shows the default display's content on the reader surface. If creation
            // throws, the capture is ended as failed.
            virtualDisplay = projection.createVirtualDisplay("ScreenshotHelper-display", width, height, AppInfo.screenDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        } catch (Exception e) {
            Logger.e(e, "screenshot: createVirtualDisplay failed");
            finish(context, null, savePath);
        }
    }

    /**
     * Rows may be wider than the image; the padding is cut off.
     */
    private static Bitmap toBitmap(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // For example, a width of 1080 with 4 bytes per pixel needs 4320 bytes. A row stride of
        // 4352 leaves 32 bytes of padding, so the bitmap is 1088 wide and is then cropped to 1080.
        int rowPadding = plane.getRowStride() - pixelStride * width;
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = plane.getBuffer();
        ((Buffer) buffer).rewind();
        // The buffer is rewound so the copy starts at the first byte whatever its position was.
        bitmap.copyPixelsFromBuffer(buffer);
        if (rowPadding > 0) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        return bitmap;
    }

    private void finish(Context context, Bitmap bitmap, String savePath) {
        release();
        // A null bitmap skips saving. A null or empty returned path counts as failure below.
        String path = bitmap == null ? "" : MediaUtils.saveBitmap(bitmap, context, false, savePath, true);
        if (!TextUtils.isEmpty(path)) {
            // Scanning adds the saved file to the media store.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
            Toast.makeText(context, context.getString(R.string.save_pic_path) + ":" + path, Toast.LENGTH_LONG).show();
        } else {
            Logger.error(TAG, "screenshot failed: " + savePath);
            // the empty file made for it is not left in the screenshot folder
            if (savePath != null && new File(savePath).length() == 0) {
                new File(savePath).delete();
            }
            Toast.makeText(context, R.string.screenshot_error_tips, Toast.LENGTH_SHORT).show();
        }
        // Both events are sent after success and after failure alike, depending only on the two
        // settings.
        if (SettingManager.getInstance().isShowFabEnabled()) {
            EventDispatcher.getInstance().dispatch(39, null);
        }
        if (SettingManager.getInstance().isScreenshot()) {
            EventDispatcher.getInstance().dispatch(67, null);
        }
    }

    private void release() {
        // The display is released first so it stops feeding the reader.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            // The listener is cleared before close, so no frame callback reaches a closed reader.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            MediaProjection stopping = projection;
            // The field is nulled before stop, so this capture's onStop check fails and finish is
            // not called a second time.
            projection = null;
            stopping.stop();
        }
    }
}
