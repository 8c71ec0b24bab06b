/*
 * Prepares and starts a screen recording. applyRecordScreen checks the session flag, the camera,
 * microphone and storage permissions, free storage and, when audio is on, the microphone. It then
 * creates an empty .mp4 in the output folder and binds and starts the record service through
 * RecordController. A failed permission, storage or microphone check shows a dialog whose buttons
 * either stop, clearing the flag and dispatching code 53, or carry on with the remaining steps. A
 * permission grant re-enters applyRecordScreen from the top, while the memory and microphone
 * dialogs continue from their own step.
 */
package com.pelnemex.screenrecord.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnemex.common.PermissionChecker;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.recordmodule.callback.ServiceConnectCallback;
import com.pelnemex.recordmodule.aidl.IRecordService;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.NormalAlertActivity;
import com.pelnemex.screenrecord.activity.RecordPermissionActivity;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.service.FloatWindowService;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.DateShowUtil;

import java.io.File;
import java.io.IOException;

/**
 * 开始录制前的准备管理
 */

public class RecordPrepareManager {

    private Context context;
    /**
     * All three must be granted for applyRecordScreen to pass, and the permission dialog requests
     * this same array.
     */
    private final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static class Holder {
        public static final  RecordPrepareManager instance = new  RecordPrepareManager();
    }

    private  RecordPrepareManager() {

    }

    public static  RecordPrepareManager getInstance() {
        return  RecordPrepareManager.Holder.instance;
    }


    /**
     * Must run before applyRecordScreen, because permission checks, dialogs and directory creation
     * all use this context.
     */
    public void init(Context context) {
        Log.d("RecordPrepareManager", "init RecordPrepareManager");
        this.context = context;

    }

    /**
     * 准备录制屏幕
     */
    public synchronized void applyRecordScreen() {
        // Synchronized, so two triggers, such as a shake and a permission grant, run one after the
        // other; a set session flag ends the call at once.
        Logger.debug("RecordPrepareManager", "applyRecordScreen isCountDown:"+SettingManager.getInstance().isSessionFlag()+"State:"+ RecordController.getInstance().getState());
        if(SettingManager.getInstance().isSessionFlag()){
            return;
        }
        // The dialog is shown first, then the flag is cleared and 53 dispatched, so the attempt
        // counts as ended even though a later grant may restart it.
        if(PermissionChecker.lacksPermissions(context, permissions)){
            showPermissionDialog();
            SettingManager.getInstance().setSessionFlag(false);
            EventDispatcher.getInstance().dispatch(53, null);
            return;
        }
        Logger.info("RecordPrepareManager", "not lacks permissions！");
        // 检测内存
        if (!checkMemory(120 * 1024 * 1024, 60 * 1024 * 1024)) {
            // Storage fell below a threshold; checkMemory has already shown the matching dialog,
            // and only the warning dialog can continue.
            return;
        }

        // The microphone is probed only when isAddAudio is true.
        if (SettingManager.getInstance().isAddAudio()) {
            //检查麦克风是否可使用
            boolean canRecordAudio = MediaUtils.canRecordAudio();
            // The mic dialog's continue button goes straight to file creation without probing
            // again.
            if (!canRecordAudio) {
                //提示用户麦克风不可用弹框
                showMicUnavailableDialog();
                return;
            }
        }
        // The file is created only after every check has passed; a null path means the folder or
        // file could not be made writable.
        String path = createOutputPath();
        if (TextUtils.isEmpty(path)) {
            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
            SettingManager.getInstance().setSessionFlag(false);
            EventDispatcher.getInstance().dispatch(53, null);
        } else {
            Logger.debug("RecordPrepareManager","开始检测麦克风");
            // The floating window service is started only on this direct path; the dialog continue
            // paths call startRecordService alone.
            FloatWindowService.start(GlobalApplication.getAppContext());
            startRecordService(path);
        }
    }


    /**
     * The name is ScreenRecord_ plus the current time in FILE_NAME_FORMAT. Two calls that format
     * to the same text produce one name, and createOutputPath then returns null because the file
     * already exists.
     */
    public String createFileName(){
        return "ScreenRecord_" + DateShowUtil.getFormatDate(System.currentTimeMillis(), DateShowUtil.FILE_NAME_FORMAT) + ".mp4";
    }

    /**
     * 创建文件
     */
    private String createOutputPath() {
        // Uses the recording output folder; the mkdirs result is only logged, and a failure
        // surfaces as a null return below.
        File outputDir = new File(SettingManager.getInstance().getOutFolder());

        // 保存路径是否存在
        if (!outputDir.exists()) {
            boolean mkdirs = FileUtils.mkdirs(context, outputDir);
            Logger.log("设定路径文件夹不存在，新建文件夹是否成功：" + mkdirs);
        }
        boolean createSuccess = false;
        File outputFile = new File(outputDir, createFileName());
        try {
            createSuccess = outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.info("RecordPrepareManager", "录制视频或截图之前创建路径成功？："+createSuccess+"Path:"+outputFile.getAbsolutePath());
        // createSuccess is required here, so a file already present under the same name is
        // rejected rather than reused.
        if(createSuccess && outputDir.exists() && outputFile.exists() && outputFile.canWrite()){
            return outputFile.getAbsolutePath();
        }else{
            try{
                // Only a file that exists but cannot be written is removed; a pre-existing
                // writable file with the same name is left untouched.
                if(outputFile.exists() && !outputFile.canWrite()){
                    outputFile.delete();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 开始录制服务
     */
    private void startRecordService(final String path) {
        // The callback is registered before binding so it is in place when the service connects;
        // only then are the listener broadcast sent and the output path handed to the controller.
        RecordController.getInstance().setConnectCallback(new ServiceConnectCallback() {
            @Override
            public void onServiceConnected(IRecordService service) {
                Log.d("RecordPrepareManager","onServiceConnectComplete");
                GlobalApplication.getAppContext().sendBroadcast(new Intent("action_set_listener"));
                RecordController.getInstance().setOutputPath(path);
            }
        });
        // Module setup, binding and start run in this order on the calling thread, without waiting
        // for the connect callback.
        GlobalApplication.getInstance().initRecordModule();
        RecordController.getInstance().bindService(GlobalApplication.getAppContext());
        RecordController.getInstance().start();
    }



    /**
     * 检测存储空间是否足够
     */
    private boolean checkMemory(int lowLevelNoEnough, int toastLevel) {
        // toastLevel is the lower limit. With applyRecordScreen's 125,829,120 and 62,914,560:
        // 30,000,000 available falls under both and stops hard; 100,000,000 passes toastLevel but
        // not lowLevelNoEnough and shows the warning; 200,000,000 returns true.
        long memory = MediaUtils.getAvailableStorageSize(true);
        // Hard stop: the flag is cleared and 53 dispatched now, and each button of the too-low
        // dialog does the same again.
        if (memory < toastLevel) {
            Logger.info("RecordPrepareManager", "memory < " + toastLevel);
            SettingManager.getInstance().setSessionFlag(false);

            EventDispatcher.getInstance().dispatch(53, null);
            showMemoryTooLowDialog();
            return false;
        } else if (memory < lowLevelNoEnough) {
            Logger.info("RecordPrepareManager", "memory < " + lowLevelNoEnough);
            showNotEnoughMemoryDialog();
            return false;
        }
        return true;
    }


    /**
     * Not cancelable. The numbered lines name microphone, camera and storage, matching the
     * permissions array. Confirm opens RecordPermissionActivity, and a grant reruns
     * applyRecordScreen from the top, storage check included, unless a recording or session has
     * started meanwhile. Denial or cancel only shows a toast, because applyRecordScreen already
     * cleared the flag and dispatched 53.
     */
    private void showPermissionDialog() {
        Logger.log("权限不足提示弹框！");
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setCancelText(context.getString(R.string.dialog_cancel));
        StringBuilder permissionTips = new StringBuilder();
        permissionTips.append(context.getString(R.string.need_permission_text)).append("\n");
        permissionTips.append("1. ").append(context.getString(R.string.need_mic_permission_tips)).append("\n");
        permissionTips.append("2. ").append(context.getString(R.string.need_camera_permission_tips)).append("\n");
        permissionTips.append("3. ").append(context.getString(R.string.need_sdcard_permission_tips)).append("\n");
        dialogConfig.setMessage(permissionTips.toString());
        dialogConfig.setConfirmText(context.getString(R.string.permission_next));
        dialogConfig.setTitle(context.getString(R.string.permission_title));
        dialogConfig.setCancelable(false);
        NormalAlertActivity.start(context, dialogConfig, new ConfirmListener() {

            @Override
            public void onConfirm() {
                Logger.log("前往设置！");
                RecordPermissionActivity.requestPermissions(context, new RecordPermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if(RecordController.getInstance().isRecording() || SettingManager.getInstance().isSessionFlag()){
                            return;
                        }
                        applyRecordScreen();
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(context, R.string.power_get_error, Toast.LENGTH_SHORT).show();
                        Logger.log("showMissingPermissionDialog lacksPermission");
                    }

                }, permissions);
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.power_get_error, Toast.LENGTH_SHORT).show();
                Logger.log("取消！");
            }
        });
    }

    /**
     * Cancelable warning. Confirm resumes applyRecordScreen after its storage check: the
     * microphone probe when audio is on, then file creation and the service start. Cancel clears
     * the flag and dispatches 53.
     */
    private void showNotEnoughMemoryDialog() {
        Logger.log("内存不足提示弹框！");
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setCancelText(context.getString(R.string.dialog_cancel));
        dialogConfig.setMessage(context.getString(R.string.sd_memory_space_no_enough_tips));
        dialogConfig.setConfirmText(context.getString(R.string.yes));
        dialogConfig.setTitle(context.getString(R.string.sd_memory_space_no_enough_title));
        dialogConfig.setCancelable(true);
        NormalAlertActivity.start(context, dialogConfig, new ConfirmListener() {
            @Override
            public void onConfirm() {
                if (SettingManager.getInstance().isAddAudio()) {
                    //检查麦克风是否可使用
                    boolean canRecordAudio = MediaUtils.canRecordAudio();
                    if (!canRecordAudio) {
                        //提示用户麦克风不可用弹框
                        showMicUnavailableDialog();
                        return;
                    }
                }
                // 继续录制
                String path = createOutputPath();
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
                    SettingManager.getInstance().setSessionFlag(false);
                    EventDispatcher.getInstance().dispatch(53, null);
                    return;
                }
                startRecordService(path);
            }

            @Override
            public void onCancel() {
                SettingManager.getInstance().setSessionFlag(false);
                EventDispatcher.getInstance().dispatch(53, null);
            }
        });
    }

    /**
     * Not cancelable and cannot continue: either button clears the flag and dispatches 53.
     */
    private void showMemoryTooLowDialog() {
        Logger.log("内存过低弹框！");
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setCancelText(context.getString(R.string.dialog_cancel));
        dialogConfig.setMessage(context.getString(R.string.sd_memory_space_too_low_tips));
        dialogConfig.setConfirmText(context.getString(R.string.dialog_ok));
        dialogConfig.setTitle(context.getString(R.string.sd_memory_space_no_enough_title));
        dialogConfig.setCancelable(false);
        NormalAlertActivity.start(context, dialogConfig, new ConfirmListener() {

            @Override
            public void onConfirm() {
                Logger.log("点击OK！");
                SettingManager.getInstance().setSessionFlag(false);
                EventDispatcher.getInstance().dispatch(53, null);
            }

            @Override
            public void onCancel() {
                SettingManager.getInstance().setSessionFlag(false);
                EventDispatcher.getInstance().dispatch(53, null);
            }
        });
    }

    /**
     * 提示用户麦克风不可用的情况
     */
    private void showMicUnavailableDialog() {
        // Confirm continues to file creation and the service start without probing the microphone
        // again; cancel dispatches 53 and clears the flag.
        Logger.log("麦克风无法使用弹框！");
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setCancelText(context.getString(R.string.dialog_cancel));
        dialogConfig.setMessage(context.getString(R.string.mic_cannot_use_tips));
        dialogConfig.setConfirmText(context.getString(R.string.record_continue));
        dialogConfig.setTitle(context.getString(R.string.mic_cannot_use_title));
        dialogConfig.setCancelable(true);

        NormalAlertActivity.start(context, dialogConfig, new ConfirmListener() {
            @Override
            public void onConfirm() {
                Logger.log("点击OK！");
                String path = createOutputPath();
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
                    EventDispatcher.getInstance().dispatch(53, null);
                    SettingManager.getInstance().setSessionFlag(false);
                    return;
                }
                startRecordService(path);

            }

            @Override
            public void onCancel() {
                Logger.log("点击取消");
                EventDispatcher.getInstance().dispatch(53, null);
                SettingManager.getInstance().setSessionFlag(false);
            }
        });
    }

}
