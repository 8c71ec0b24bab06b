/*
 * Downloader for the image loading library that intercepts URIs starting with video_start: the
 * prefix is removed and a video thumbnail is made instead of a download. Other URIs, and
 * thumbnails that come back null, go to the base downloader with the original URI.
 */
package com.pelnemex.screenrecord.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class ImageCache extends BaseImageDownloader {
    public static final String VIDEOSTART = "video_start";
    Context context;

    public ImageCache(Context context) {
        super(context);
        this.context = context;

    }

    @Override
    public InputStream getStream(String url, Object extra) throws IOException {
        // The target is a third of the screen width at a 6:5 ratio, so 1080 gives 360x300; a width
        // of 0 falls back to 100dp.
        int in_width = AppInfo.screenWidth / 3;
        if (in_width == 0) {
            in_width = DensityUtils.dp2px(context, 100);
        }
        int in_height = in_width * 5 / 6;

        // 首先拦截视频缩略图，特殊处理，以免视频缩略图不存在时候没有图片显示
        try {
            if (url.startsWith(VIDEOSTART)) {
                InputStream stream_video = MediaUtils.getVideoThumbnail(url.replace(VIDEOSTART, ""), in_width, in_height);
                if (stream_video != null) {
                    return stream_video;
                }
            }
        } catch (Exception e) {
            // Any exception while making the thumbnail returns the default video thumbnail at the
            // same size.
            return Util.GetNormalVideoThumbnailForInput(in_width, in_height);
        }
        return super.getStream(url, extra);
    }

}
