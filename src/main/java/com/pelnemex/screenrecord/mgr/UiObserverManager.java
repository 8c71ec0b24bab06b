/*
 * Process-wide notification bus from logic to UI. notifyDataChanged hands an int message code and
 * an optional payload to every registered IUiDataObserver, synchronously, in registration order,
 * on the calling thread. Null and duplicate registrations are ignored. The codes are numbered
 * separately from LogicObserverManager's, so equal values in the two classes, such as 11, mean
 * different things.
 */
package com.pelnemex.screenrecord.mgr;

import java.util.ArrayList;
import java.util.List;

/**
 * UI刷新通知管理类
 */
public class UiObserverManager {
    //录屏准备
    public static final int SCREEN_RECORD_PREPARE = 1;

    //录屏开始
    public static final int SCREEN_RECORD_START = 3;

    //录屏暂停
    public static final int SCREEN_RECORD_PAUSE = 5;

    //录屏继续
    public static final int SCREEN_RECORD_RESUME = 7;

    //录屏结束
    public static final int SCREEN_RECORD_STOP = 9;

    //刷新录屏时间
    public static final int SCREEN_REFRESH_TIME = 11;

    //录屏结束后跳转
    public static final int JUMP_RECORD = 19;
    //录屏结束后不跳转
    public static final int UNJUMP_RECORD = 21;

    //视频列表刷新
    public static final int VIDEO_LIST_REFRESH = 17;

    //悬浮窗显示相机
    public static final int FLOAT_WINDOW_CAMERA_SHOW = 33;

    //悬浮窗隐藏相机
    public static final int FLOAT_WINDOW_CAMERA_HIDE = 35;

    //悬浮窗显示悬浮按钮
    public static final int FLOAT_WINDOW_FAB_SHOW = 37;

    //悬浮窗隐藏悬浮按钮
    public static final int FLOAT_WINDOW_FAB_HIDE = 39;

    //悬浮窗关闭悬浮按钮
    public static final int FLOAT_WINDOW_FAB_INITIATIVE_HIDE = 41;

    /**
     * Guarded by its own monitor in register, unregister and notify; duplicates are detected with
     * equals.
     */
    private List<IUiDataObserver> mObservers = new ArrayList<IUiDataObserver>();

    private UiObserverManager() {

    }

    public static UiObserverManager getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        public static final UiObserverManager INSTANCE = new UiObserverManager();
    }

    /**
     * 把监听者注册到管理类中
     *
     * @param observer 准备UI刷新的监听者
     */
    public void registerObserver(IUiDataObserver<?> observer) {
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
     * @param observer 准备UI刷新的监听者
     */
    public void unRegisterObserver(IUiDataObserver<?> observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (mObservers.contains(observer)) {
                    mObservers.remove(observer);
                }
            }
        }
    }

    /**
     * 处理Ui刷新通知
     *
     * @param msgType      消息类型
     * @param info 刷新的数据
     */
    public <T> void notifyDataChanged(int msgType, T info) {
        // Observers are called while the lock is held. An observer on the same thread that
        // registers or unregisters inside onDataChanged changes the list mid-loop, and the
        // iterator then throws ConcurrentModificationException. The payload type is not checked,
        // so each observer must know what its codes carry, for example a String for
        // SCREEN_REFRESH_TIME and null for VIDEO_LIST_REFRESH.
        synchronized (mObservers) {
            for (IUiDataObserver<T> observer : mObservers) {
                if (observer != null) {
                    observer.onDataChanged(msgType, info);
                }
            }
        }
    }

    public interface IUiDataObserver<Data> {
        /**
         * 通知UI更新
         *
         * @param msgType 消息类型
         * @param newData 更新后的数据
         */
        void onDataChanged(int msgType, Data newData);
    }
}
