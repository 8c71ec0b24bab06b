// Stand-in for Google Play services' Api (play-services-base, not served on Maven Central): the key
// under which an API's options are added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    /**
     * Takes only a name, unlike Play services' Api, whose constructor also takes a client builder
     * and client key.
     */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
