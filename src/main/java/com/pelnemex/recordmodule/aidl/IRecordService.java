package com.pelnemex.recordmodule.aidl;

import android.os.Binder;
import android.os.RemoteException;

import com.pelnemex.recordmodule.model.RecordResourceInfo;

/**
 * RecordService 的接口（同一进程内直接调用）
 */
public interface IRecordService {
    boolean addResource(RecordResourceInfo info) throws RemoteException;

    void applyResourceInfo(RecordResourceInfo info) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    boolean isRecording() throws RemoteException;

    boolean isAudioEnabled() throws RemoteException;

    int getStateOrdinal() throws RemoteException;

    long getElapsedTime() throws RemoteException;

    boolean isPaused() throws RemoteException;

    void reset() throws RemoteException;

    void setOutputPath(String path) throws RemoteException;

    void registerCallback(IRecordCallback callback) throws RemoteException;

    int getResourceCount() throws RemoteException;

    abstract class Stub extends Binder implements IRecordService {
        public Stub() {
        }
    }
}
