/*
 * Exposes the recording manager to other components as a bound foreground service whose binder
 * implements the IRecordService AIDL interface. Every binder method forwards to the
 * RecordControlManager singleton obtained in onCreate. While that reference is still null, each
 * method returns a neutral default: false, 0, the IDLE ordinal or nothing. Start, stop, pause and
 * resume only queue work on the manager's handler thread, so they return before the state changes,
 * while the query methods read the current state directly.
 */
package com.pelnemex.recordmodule.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelnemex.recordmodule.RecordModuleApplication;
import com.pelnemex.recordmodule.aidl.IRecordService;
import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;

public class RecordService extends Service {
    /**
     * One binder instance is returned to every client, so all clients drive the same manager.
     */
    private final IBinder binder = new RecordBinder();
    private final String tag = "RecordService";

    private RecordControlManager controlManager;

    public RecordService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.d(tag, "onCreate");
        super.onCreate();
        // Entering the foreground in onCreate keeps the service running while it records.
        startForeground(RecordModuleApplication.getInstance().getNotificationId(), RecordModuleApplication.getInstance().getNotification());
        controlManager = RecordControlManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand");
        // Returns the default restart mode; starting the service by intent does nothing else here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        super.onDestroy();
        // Passing false leaves the notification showing after the service leaves the foreground.
        stopForeground(false);
    }

    private class RecordBinder extends IRecordService.Stub {

        @Override
        public boolean addResource(RecordResourceInfo info) throws RemoteException {
            if (controlManager == null) {
                return false;
            }
            return controlManager.initRecordResource(info);
        }

        @Override
        public void applyResourceInfo(RecordResourceInfo info) throws RemoteException {
            if (controlManager == null) {
                return;
            }
            controlManager.applyResourceInfo(info);
        }

        @Override
        public void start() throws RemoteException {
            if (controlManager == null) {
                return;
            }
            // Queued only; the state becomes RECORDING after the handler thread runs the start.
            controlManager.startRecord();
        }

        @Override
        public void stop() throws RemoteException {
            if (controlManager == null) {
                return;
            }
            controlManager.stopRecord();
        }

        @Override
        public void pause() throws RemoteException {
            if (controlManager == null) {
                return;
            }
            controlManager.pauseRecord();
        }

        @Override
        public void resume() throws RemoteException {
            if (controlManager == null) {
                return;
            }
            controlManager.resumeRecord();
        }

        @Override
        public boolean isRecording() throws RemoteException {
            if (controlManager == null) {
                return false;
            }
            return controlManager.isRecording();
        }

        @Override
        public boolean isAudioEnabled() throws RemoteException {
            if (controlManager == null) {
                return false;
            }
            // Reads the manager's current audio setting, which applyResourceInfo can change
            // without affecting a muxer that already exists.
            return controlManager.getResourceInfo().isRecordAudio();
        }

        @Override
        public int getStateOrdinal() throws RemoteException {
            if (controlManager == null) {
                return RecordState.IDLE.ordinal();
            }
            return controlManager.getStateOrdinal();
        }

        @Override
        public long getElapsedTime() throws RemoteException {
            if (controlManager == null) {
                return 0;
            }
            // Gives milliseconds when not recording, and the muxer's elapsed value divided by 1000
            // while recording.
            return controlManager.getRecordTime();
        }

        @Override
        public boolean isPaused() {
            if (controlManager == null) {
                return false;
            }
            return controlManager.isPaused();
        }

        @Override
        public void reset() throws RemoteException {
            if (controlManager == null) {
                return;
            }
            // Returns the state to IDLE and releases the muxer if one was initialized.
            controlManager.releaseRecord();
        }

        @Override
        public void setOutputPath(String path) throws RemoteException {
            if (controlManager == null) {
                return;
            }
            // Requests screen capture permission and, once it is granted, prepares a recording
            // saved at path.
            controlManager.applyScreenPermission(path);
        }

        @Override
        public void registerCallback(IRecordCallback callback) throws RemoteException {
            if (controlManager == null) {
                return;
            }
            // Replaces any earlier callback, since the manager keeps only one.
            controlManager.setRecordListener(callback);
        }

        /**
         * Reports 1 while the manager is not idle and 0 otherwise; CASTING and STOPED count as
         * idle, so they give 0.
         */
        @Override
        public int getResourceCount() throws RemoteException {
            if (controlManager == null) {
                return 0;
            }
            // the engine holds one recording resource from addResource until it is released
            return controlManager.isIdle() ? 0 : 1;
        }
    }
}
