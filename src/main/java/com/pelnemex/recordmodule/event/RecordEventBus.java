package com.pelnemex.recordmodule.event;

import java.util.ArrayList;
import java.util.List;

/**
 * 录屏模块消息：257 摇一摇开关(Boolean)，259 暂停状态(Boolean)，261 投屏授权结果。
 * Listeners are called on the posting thread.
 */
public class RecordEventBus {
    private final List<RecordDataListener> listeners = new ArrayList<>();

    private RecordEventBus() {
    }

    private static class SingletonHolder {
        public static final RecordEventBus INSTANCE = new RecordEventBus();
    }

    public static RecordEventBus getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void register(RecordDataListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregister(RecordDataListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void post(int msgType, Object data) {
        List<RecordDataListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (RecordDataListener listener : copy) {
            listener.onDataChanged(msgType, data);
        }
    }

    public interface RecordDataListener {
        void onDataChanged(int msgType, Object data);
    }
}
