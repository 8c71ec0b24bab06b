// Stand-in for Google Play services' Status (play-services-base, not served on Maven Central).
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int NOT_CONNECTED = 4;

    private final int statusCode;
    private final String message;

    public Status(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * Only code 0 counts as success here, unlike Play services' Status, which also treats negative
     * codes such as SUCCESS_CACHE as success.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + message + "}";
    }
}
