// Stand-in for Google Play services' MediaInfo (play-services-cast, not served on Maven Central).
package com.google.android.gms.cast;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final String contentType;
    private final int streamType;
    private final MediaMetadata metadata;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        contentType = builder.contentType;
        streamType = builder.streamType;
        metadata = builder.metadata;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final String contentId;
        private String contentType;
        private int streamType;
        private MediaMetadata metadata;

        public Builder(String contentId) {
            // A null content id is accepted here; the library's builder throws
            // IllegalArgumentException.
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }

    @Override
    public String toString() {
        return "MediaInfo{" + contentId + ", " + contentType + ", stream " + streamType + ", " + metadata + "}";
    }
}
