// Stand-in for Google Play services' Result (play-services-base, not served on Maven Central):
// what a call gives back, with the status of the call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
