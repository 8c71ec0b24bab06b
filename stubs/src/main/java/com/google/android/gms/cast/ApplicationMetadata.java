// Stand-in for Google Play services' ApplicationMetadata (play-services-cast, not served on Maven
// Central): what is known of the receiver application, here its id.
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String applicationId;

    ApplicationMetadata(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
