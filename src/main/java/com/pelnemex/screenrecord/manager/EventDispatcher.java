/*
 * Process-wide publish/subscribe hub: components register Listener objects, and dispatch hands an
 * int event code and a payload to each registered listener in registration order, on the calling
 * thread, while holding the lock on the listener list.
 */
package com.pelnemex.screenrecord.manager;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {
    private List<Listener> listeners = new ArrayList<>();

    public static EventDispatcher getInstance() {
        return EventDispatcherHolder.instance;
    }

    private EventDispatcher() {
    }

    /**
     * Null listeners and listeners already registered (compared by equals) are ignored, so
     * registering one twice still gives a single onEvent call per dispatch.
     */
    public void addListener(Listener<?> l) {
        if (l == null) return;
        synchronized (listeners) {
            if (!listeners.contains(l))
                listeners.add(l);
        }
    }

    public void removeListener(Listener<?> l) {
        if (l == null) return;
        synchronized (listeners) {
            if (listeners.contains(l))
                listeners.remove(l);
        }
    }

    public <T> void dispatch(int event, T object) {
        synchronized (listeners) {
            for (Listener l : listeners) {
                if (l != null)
                    l.onEvent(event, object);
            }
        }
    }

    private static class EventDispatcherHolder {
        public static final EventDispatcher instance = new EventDispatcher();
    }

    public interface Listener<Data> {
        void onEvent(int event, Data data);
    }
}
