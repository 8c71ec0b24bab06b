// Stand-in for Google Play services' cast.framework.SessionManagerListener
// (play-services-cast-framework, not served on Maven Central), under the obfuscated names the app
// implements: a(T) onSessionStarting, a(T,String) onSessionStarted, a(T,int) onSessionStartFailed,
// b(T) onSessionEnding, b(T,int) onSessionEnded, b(T,String) onSessionResuming,
// c(T,int) onSessionResumeFailed, d(T,int) onSessionSuspended.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
    void a(T session);

    void a(T session, String sessionId);

    void a(T session, int error);

    void b(T session);

    void b(T session, int error);

    void b(T session, String sessionId);

    void c(T session, int error);

    void d(T session, int reason);

    void onSessionResumed(T session, boolean wasSuspended);
}
