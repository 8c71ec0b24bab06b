// Stand-in for Google Play services' ApplicationMetadata (play-services-cast, not served on Maven
// Central). a() is the receiver application's id (getApplicationId).
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String a() {
        return applicationId;
    }
}
