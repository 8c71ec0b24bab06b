// Stand-in for Google Play services' Result (play-services-base, not served on Maven Central).
// c_() is the status of the call (getStatus).
package com.google.android.gms.common.api;

public interface Result {
    Status c_();
}
