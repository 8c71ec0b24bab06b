// Stand-in for Google Play services' cast.framework.CastSession (play-services-cast-framework, not
// served on Maven Central).
package com.google.android.gms.cast.framework;

public class CastSession extends Session {
}
