// Stand-in for Google Play services' CastMediaControlIntent (play-services-cast, not served on
// Maven Central). categoryForCast gives the media-route control category of a Cast device that can
// run the given receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return CATEGORY_CAST + "/" + applicationId;
    }
}
