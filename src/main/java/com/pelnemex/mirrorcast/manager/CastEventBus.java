package com.pelnemex.mirrorcast.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <pre>
 *     desc   : 投屏事件分发（DEVICE_UP、DEVICE_DOWN、DEVICE_CONNECT、DEVICE_DISCONNECT、
 *              MEDIA_PROJECTION_STOP、SERVER_STARTED）
 * </pre>
 * Events are posted from Jetty and worker threads and delivered at once on the posting thread;
 * listeners move their UI work to the main thread themselves.
 */
public class CastEventBus {
    private static final CastEventBus instance = new CastEventBus();

    private final List<CastCallback> callbacks = new CopyOnWriteArrayList<CastCallback>();
    private volatile boolean serverStarted = false;

    public static CastEventBus getInstance() {
        return instance;
    }

    public void register(CastCallback<?> callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(CastCallback<?> callback) {
        callbacks.remove(callback);
    }

    @SuppressWarnings("unchecked")
    public void post(String event, Object data) {
        for (CastCallback callback : callbacks) {
            callback.onEvent(event, data);
        }
    }

    public void sendEvent(String event, Object data) {
        post(event, data);
    }

    public void setServerStarted(boolean serverStarted) {
        this.serverStarted = serverStarted;
    }

    public interface CastCallback<T> {
        void onEvent(String event, T data);
    }
}
