// Stand-in for Google Play services' ConnectionResult (play-services-base, not served on Maven
// Central). Only the type is used: GoogleApiClient.OnConnectionFailedListener receives it.
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services' ConnectionResult, which carries an error code and resolution.
 */
public class ConnectionResult {
}
