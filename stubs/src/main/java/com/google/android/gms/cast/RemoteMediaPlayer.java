// Stand-in for Google Play services' RemoteMediaPlayer (play-services-cast, not served on Maven
// Central). Loading on a connected client succeeds: the player then holds the media, playing when
// autoplay was asked, and tells its status and metadata listeners.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaStatus mediaStatus;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
                                                  boolean autoplay) {
        final Status status = Cast.CastApi.status(client);
        if (status.isSuccess()) {
            // The status is set before any receiver answers; the library updates it only from
            // status messages the receiver sends back.
            mediaStatus = new MediaStatus(mediaInfo,
                    autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (metadataListener != null) {
                        metadataListener.onMetadataUpdated();
                    }
                    if (statusListener != null) {
                        statusListener.onStatusUpdated();
                    }
                }
            });
        }
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
