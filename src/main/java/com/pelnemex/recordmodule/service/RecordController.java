/*
 * Keeps one process-wide handle to the recording service and forwards the screen's commands and
 * state queries to it. bindService stores the application context and binds with BIND_AUTO_CREATE.
 * Once onServiceConnected fires, the IRecordService is cached in a volatile field and handed to
 * the connect callback. start also starts the service, so it runs as a started service as well as
 * a bound one. Every command and query copies the field into a local before the null check, so a
 * disconnect between the check and the call cannot cause a NullPointerException. A RemoteException
 * is logged and never rethrown. Callers should set the connect callback before bindService.
 */
package com.pelnemex.recordmodule.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelnemex.recordmodule.RecordModuleApplication;
import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.aidl.IRecordService;
import com.pelnemex.recordmodule.callback.ServiceConnectCallback;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;

/**
 * 录屏控制入口：绑定 RecordService，经它收到的 IRecordService 发命令、查状态。
 * Before the service is connected the queries answer IDLE / not recording and the commands do
 * nothing.
 */
public class RecordController {
    private static final String TAG = "RecordController";

    private Context context;
    /**
     * Written by the connection callbacks and read by any caller; volatile so every reader sees
     * the latest handle, or null after a disconnect.
     */
    private volatile IRecordService service;
    private ServiceConnectCallback connectCallback;
    /**
     * True from a successful bindService call until onServiceConnected, so a second bind request
     * is not sent while the first is pending.
     */
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // Cleared here so that when service drops to null again, the next bindService issues a
            // fresh bind.
            binding = false;
            service = (IRecordService) binder;
            if (connectCallback != null) {
                connectCallback.onServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Only the handle is dropped and the connect callback is not told; the next
            // bindService call binds again.
            service = null;
        }
    };

    private RecordController() {
    }

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call under the class-loading rules, which gives lazy,
         * once-only creation without locking.
         */
        public static final RecordController INSTANCE = new RecordController();
    }

    public static RecordController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setConnectCallback(ServiceConnectCallback callback) {
        this.connectCallback = callback;
    }

    /**
     * Binds RecordService; when it is bound already, the connect callback runs at once.
     * The current settings reach the module through RecordModuleManager.init before this.
     */
    public void bindService(Context context) {
        // The application context keeps the singleton from holding an Activity, and the cast on
        // the next line relies on it being the Application.
        this.context = context.getApplicationContext();
        RecordModuleApplication.setApplication((Application) this.context);
        // Already connected: the callback is replayed so a new caller gets the handle without a
        // second bind.
        if (service != null) {
            if (connectCallback != null) {
                connectCallback.onServiceConnected(service);
            }
            return;
        }
        if (!binding) {
            // bindService returns false when the service cannot be bound; binding then stays false
            // and the next call tries again.
            binding = this.context.bindService(new Intent(this.context, RecordService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 开始录制服务: RecordService also runs as a started service.
     */
    public void start() {
        // bindService must have run first, because it supplies the context.
        if (context == null) {
            return;
        }
        try {
            context.startService(new Intent(context, RecordService.class));
        } catch (IllegalStateException e) {
            // not allowed while the app is in the background; the binding keeps the service
            Log.e(TAG, "start: " + e.getMessage());
        }
    }

    public void setOutputPath(String path) {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.setOutputPath(path);
        } catch (RemoteException e) {
            Log.e(TAG, "setOutputPath", e);
        }
    }

    public void setRecordCallback(IRecordCallback callback) {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.registerCallback(callback);
        } catch (RemoteException e) {
            Log.e(TAG, "setRecordCallback", e);
        }
    }

    public void setResourceInfo(RecordResourceInfo info) {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.applyResourceInfo(info);
        } catch (RemoteException e) {
            Log.e(TAG, "setResourceInfo", e);
        }
    }

    public void startRecord() {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.start();
        } catch (RemoteException e) {
            Log.e(TAG, "startRecord", e);
        }
    }

    public void pause() {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.pause();
        } catch (RemoteException e) {
            Log.e(TAG, "pause", e);
        }
    }

    public void pauseRecord() {
        pause();
    }

    public void resume() {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.resume();
        } catch (RemoteException e) {
            Log.e(TAG, "resume", e);
        }
    }

    public void resumeRecord() {
        resume();
    }

    public void stop() {
        IRecordService s = service;
        if (s == null) {
            return;
        }
        try {
            s.stop();
        } catch (RemoteException e) {
            Log.e(TAG, "stop", e);
        }
    }

    public void stopRecord() {
        stop();
    }

    /**
     * @return true while recording or paused
     */
    public boolean isRecording() {
        IRecordService s = service;
        try {
            // The && short-circuit keeps the remote call from running on a null handle.
            return s != null && s.isRecording();
        } catch (RemoteException e) {
            Log.e(TAG, "isRecording", e);
            return false;
        }
    }

    public boolean isPaused() {
        IRecordService s = service;
        try {
            return s != null && s.isPaused();
        } catch (RemoteException e) {
            Log.e(TAG, "isPaused", e);
            return false;
        }
    }

    public boolean isIdle() {
        RecordState state = getState();
        // CASTING and STOPED also count as idle, so canStartRecord is true in those states too.
        return state == RecordState.IDLE || state == RecordState.CASTING || state == RecordState.STOPED;
    }

    public boolean canStartRecord() {
        return isIdle();
    }

    public RecordState getState() {
        IRecordService s = service;
        try {
            // The service reports the state as a RecordState ordinal, so both sides must declare
            // the enum constants in the same order.
            return s == null ? RecordState.IDLE : RecordState.values()[s.getStateOrdinal()];
        } catch (RemoteException e) {
            Log.e(TAG, "getState", e);
            return RecordState.IDLE;
        }
    }

    public RecordState getRecordState() {
        return getState();
    }

    public RecordState getCurrentState() {
        return getState();
    }

    /**
     * @return recorded time in ms, paused spans left out
     */
    public long getRecordTime() {
        IRecordService s = service;
        try {
            // Returns 0 both before the connection and after a remote failure.
            return s == null ? 0 : s.getElapsedTime();
        } catch (RemoteException e) {
            Log.e(TAG, "getRecordTime", e);
            return 0;
        }
    }
}
