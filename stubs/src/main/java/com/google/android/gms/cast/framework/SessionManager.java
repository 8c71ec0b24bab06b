// Stand-in for Google Play services' cast.framework.SessionManager (play-services-cast-framework,
// not served on Maven Central). The stand-in framework starts no sessions of its own (the app
// connects through GoogleApiClient), so there is no current session.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    SessionManager() {
    }

    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
                                                              Class<T> sessionClass) {
        if (!listeners.contains(listener)) {
            // The session class is ignored; the library notifies a listener only for sessions of
            // that class.
            listeners.add(listener);
        }
    }

    public CastSession getCurrentCastSession() {
        return null;
    }
}
