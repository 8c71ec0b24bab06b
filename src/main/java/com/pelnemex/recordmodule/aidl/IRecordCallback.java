package com.pelnemex.recordmodule.aidl;

import android.os.Binder;
import android.os.RemoteException;

/**
 * 录屏过程回调：准备完成、已录时长(毫秒)、录制结束(文件路径)、出错(含录屏授权被系统收回)
 */
public interface IRecordCallback {
    void onPrepared() throws RemoteException;

    void onProgress(long recordTime) throws RemoteException;

    void onStopped(String path) throws RemoteException;

    void onError() throws RemoteException;

    abstract class CallbackStub extends Binder implements IRecordCallback {
        public CallbackStub() {
        }
    }
}
