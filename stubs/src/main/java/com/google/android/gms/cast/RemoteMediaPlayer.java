// Stand-in for Google Play services' RemoteMediaPlayer (play-services-cast, not served on Maven
// Central). Loading on a connected client succeeds: the player then holds the media, playing when
// autoplay was asked, and tells its status and metadata listeners. Obfuscated names the app calls:
// a(e) setOnStatusUpdatedListener with e.a() onStatusUpdated, a(b_2) setOnMetadataUpdatedListener
// with b_2.a() onMetadataUpdated, a() getMediaStatus, b() getNamespace.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer {
    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface e {
        void a();
    }

    public interface b_2 {
        void a();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private e statusListener;
    private b_2 metadataListener;
    private MediaStatus mediaStatus;

    public void a(e listener) {
        statusListener = listener;
    }

    public void a(b_2 listener) {
        metadataListener = listener;
    }

    public MediaStatus a() {
        return mediaStatus;
    }

    public String b() {
        return NAMESPACE;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
                                                  boolean autoplay) {
        final Status status = Cast.CastApi.status(client);
        if (status.isSuccess()) {
            mediaStatus = new MediaStatus(mediaInfo,
                    autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (metadataListener != null) {
                        metadataListener.a();
                    }
                    if (statusListener != null) {
                        statusListener.a();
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
