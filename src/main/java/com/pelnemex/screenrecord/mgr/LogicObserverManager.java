/*
 * Process-wide order bus. A caller posts an int order code with an optional payload through
 * notifyOrderPerformer, and every registered ILogicOrderObserver receives it synchronously, in
 * registration order, on the caller's thread. The observer list is guarded by its own monitor in
 * all three methods. Registration ignores null and observers already present.
 */
package com.pelnemex.screenrecord.mgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 逻辑指令分发管理类
 */
public class LogicObserverManager {
    //录屏开始
    public static final int SCREEN_RECORD_START = 3;

    //录屏暂停
    public static final int SCREEN_RECORD_PAUSE = 5;

    //录屏继续
    public static final int SCREEN_RECORD_RESUME = 7;

    //录屏结束
    public static final int SCREEN_RECORD_STOP = 9;

    //截屏
    public static final int SCREENSHOT = 11;

    //录屏准备
    public static final int SCREEN_RECORD_PREPARE = 1;

    //退出APP
    public static final int EXIT_APP = 257;

    /**
     * Raw-typed list. Duplicates and removal are decided by equals, so the same observer object
     * can be present only once.
     */
    private List<ILogicOrderObserver> mObservers = new ArrayList<ILogicOrderObserver>();

    private LogicObserverManager() {

    }

    public static LogicObserverManager getInstance() {
        return LogicObserverManager.Instance.INSTANCE;
    }

    private static class Instance {
        public static final LogicObserverManager INSTANCE = new LogicObserverManager();
    }

    /**
     * 把监听者注册到管理类中
     *
     * @param observer 接收指令的监听者
     */
    public void registerObserver(ILogicOrderObserver<?> observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (!mObservers.contains(observer)) {
                    mObservers.add(observer);
                }
            }
        }
    }

    /**
     * 把注册到管理类中的监听者移除
     *
     * @param observer 接收指令的监听者
     */
    public void unRegisterObserver(ILogicOrderObserver<?> observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (mObservers.contains(observer)) {
                    mObservers.remove(observer);
                }
            }
        }
    }

    /**
     * 把指令分发给所有监听者
     *
     */
    public <T> void notifyOrderPerformer(int orderType, T info) {
        // The lock is held while observers run, and Java monitors are reentrant. An observer that
        // registers or unregisters from inside onReceiveOrder therefore changes the list mid-loop,
        // and the for-each iterator throws ConcurrentModificationException. The payload type T is
        // not checked; each observer must know what its order codes carry.
        synchronized (mObservers) {
            for (ILogicOrderObserver<T> observer : mObservers) {
                if (observer != null) {
                    observer.onReceiveOrder(orderType, info);
                }
            }
        }
    }

    public interface ILogicOrderObserver<Data> {
        /**
         * 接收指令
         * @param orderType 指令类型
         */
        void onReceiveOrder(int orderType, Data info);
    }
}
