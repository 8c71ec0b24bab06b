/*
 * Static helpers for the external storage root, a stock video thumbnail as a PNG stream, and two
 * device identifiers: the build serial and the Wi-Fi hardware address. Nothing is cached; each
 * call goes back to the platform.
 */
package com.pelnemex.screenrecord.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;

import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Util {

    /**
     * Root of the primary external storage.
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's default video picture scaled to width x height, as a PNG stream.
     */
    public static InputStream GetNormalVideoThumbnailForInput(int width, int height) {
        // If decoding gives null, a null stream is returned.
        Bitmap bitmap = BitmapFactory.decodeResource(GlobalApplication.getAppContext().getResources(),
                R.mipmap.video_default);
        if (bitmap == null) {
            return null;
        }
        // Scales and centre-crops to exactly width x height; the recycle option frees the decoded
        // source bitmap.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        InputStream stream = MediaUtils.bitmapToStream(thumbnail, 100);
        thumbnail.recycle();
        return stream;
    }

    @SuppressWarnings("deprecation")
    public static String GetDeviceSerial() {
        return Build.SERIAL;
    }

    /**
     * Hardware address of the Wi-Fi interface as "aa:bb:cc:dd:ee:ff", or "" when there is none.
     */
    public static String GetMAC() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Only the interface named wlan0 is read; if there is none, the loop ends and ""
                // is returned.
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02x prints a byte as two lowercase hex digits, with negative bytes shown
                    // unsigned, so 0x0A gives "0a" and (byte) 0xAB gives "ab".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure while listing or reading the interfaces is printed and gives "".
            e.printStackTrace();
        }
        return "";
    }
}
