/*
 * Runs the screenshot flow. It checks free storage against two thresholds, creates an empty output
 * file in the shot folder, then asks MpHostActivityForShot for a MediaProjection and hands it on
 * with the file path. Video requests follow the same steps but end with an EventBus post instead
 * of dispatcher codes. Each abort clears the session flag in SettingManager and sends code 53,
 * either through EventDispatcher or as a RecordEvent on EventBus. init must run first, because
 * dialogs, directory creation and the projection request all use the stored context.
 */
package com.pelnemex.screenrecord.manager;

import android.Manifest;
import android.content.Context;
import android.media.projection.MediaProjection;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.NormalAlertActivity;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.model.ScreenshotRequest;
import com.pelnemex.screenrecord.model.RecordEvent;
import com.pelnemex.screenrecord.ui.MpHostActivityForShot;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.DateShowUtil;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * 录制管理类
 */

public class RecordManager {

    private Context context;
    private final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The type code picks both the file name and the hand-off: 1 gives a dated .mp4 name and an
     * EventBus post, and any other value gives a millisecond .png name and the dispatcher codes.
     */
    private final int typeVideo = 1;
    private final int typeShot = 2;
    public final int modeOther = 3;
    /**
     * The JVM creates the single instance when getInstance first touches Holder, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class Holder {
        public static final RecordManager instance = new RecordManager();
    }

    private RecordManager() {

    }

    public static RecordManager getInstance() {
        return RecordManager.Holder.instance;
    }

    /**
     * Until this runs the context field is null, and every dialog builder below fails on its first
     * getString call.
     */
    public void init(Context context) {
        Log.d("RecordManager", "init RecordManager");
        this.context = context;
    }


    /**
     *  截图
     */
    public void startScreenshot() {
        // 检测内存
        if (!checkMemory(10 * 1024 * 1024 * 4, 10 * 1024 * 1024, typeShot)) {
            // Below either threshold checkMemory has already shown its dialog; in the softer case
            // that dialog's confirm button carries the flow on to requestProjection itself.
            return;
        }


        // An empty result means the folder or file could not be made writable, so the attempt ends
        // here with the flag cleared and code 53 sent.
        String path = createOutputPath(typeShot);
        if (TextUtils.isEmpty(path)) {
            SettingManager.getInstance().setSessionFlag(false);
            Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
            EventDispatcher.getInstance().dispatch(53, null);
            return;
        }
        requestProjection(typeShot, path);
    }

    /**
     * For type 1 the name is ScreenRecord_ plus the date in FILE_NAME_FORMAT with .mp4; every
     * other type gets the current epoch milliseconds with .png, so two shots in the same
     * millisecond share one name.
     */
    public String createFileName(int type){
        if(type == typeVideo){
            return "ScreenRecord_" + DateShowUtil.getFormatDate(System.currentTimeMillis(), DateShowUtil.FILE_NAME_FORMAT) + ".mp4";
        }else{
            return System.currentTimeMillis() + ".png";
        }
    }

    /**
     * 创建文件
     */
    private String createOutputPath(int type) {
        // Both types are written under the shot output folder; the mkdirs result below is only
        // logged, and a failure shows up as a null return.
        File outputDir = new File(SettingManager.getInstance().getShotOutFolder());
        Logger.debug("RecordManager", "checkPathWrite: shot dir=" + outputDir.getAbsolutePath());

        // 保存路径是否存在
        if (!outputDir.exists()) {
            boolean mkdirs = FileUtils.mkdirs(context, outputDir);
            Logger.log("缩小文件夹不存在，新建文件夹是否成功：" + mkdirs);
        }
        boolean createSuccess = false;
        File outputFile = new File(outputDir, createFileName(type));
        try {
            // createNewFile returns false when the file already exists and throws when the folder
            // is missing or not writable; either way createSuccess is false and is only logged.
            createSuccess = outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.info("RecordManager", "录制视频或截图之前创建路径成功？："+createSuccess+"Path:"+outputFile.getAbsolutePath());
        // Success is judged by the file existing and being writable rather than by createSuccess,
        // so a same-named file already present is reused.
        if(outputDir.exists() && outputFile.exists() && outputFile.canWrite()){
            return outputFile.getAbsolutePath();
        }else{
            return null;
        }
    }



    /**
     * 申请录屏权限
     */
    private void requestProjection(int type, String path) {
        Logger.debug("RecordManager", "screenshot getMediaProjection");
        // The projection arrives later through this callback, so the caller has already returned
        // when either branch runs.
        MpHostActivityForShot.start(context,  new MpHostActivityForShot.ProjectionCallback() {
            @Override
            public void onGranted(MediaProjection mediaProjection) {
                if (type == typeVideo) {
                    Logger.log("开始录制数据获取");
                    RecordEvent recordEvent = new RecordEvent();
                    recordEvent.type = -3;
                    recordEvent.data = new ScreenshotRequest(mediaProjection, path);
                    EventBus.getDefault().post(recordEvent);
                } else{
                    Logger.debug("RecordManager", "screenshot getMediaProjection success");
                    ScreenshotRequest info = new ScreenshotRequest(mediaProjection, path);
                    // Code 71 delivers the projection and path first, then codes 69 and 41 follow
                    // with no payload, in that order.
                    EventDispatcher.getInstance().dispatch(71, info);
                    EventDispatcher.getInstance().dispatch(69, null);
                    EventDispatcher.getInstance().dispatch(41, null);
                }
            }

            @Override
            public void onCancelled() {
                // On refusal the flag is cleared, the user told, 53 sent, and the empty file made
                // by createOutputPath removed so no zero-length file is left behind.
                SettingManager.getInstance().setSessionFlag(false);
                Toast.makeText(context, R.string.power_get_error, Toast.LENGTH_SHORT).show();
                EventDispatcher.getInstance().dispatch(53, null);
                try {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * toastLevel is the lower limit. With startScreenshot's 41,943,040 and 10,485,760: 5,000,000
     * available falls under both and stops hard; 20,000,000 passes toastLevel but not
     * lowLevelNoEnough and shows the warning; 50,000,000 returns true. The warning branch is
     * reachable only when lowLevelNoEnough exceeds toastLevel.
     */
    public boolean checkMemory(int lowLevelNoEnough, int toastLevel, int type) {
        long memory = MediaUtils.getAvailableStorageSize(true);
        // Hard stop: the flag is cleared and a type 53 event posted now, and the dialog's buttons
        // post 53 again when pressed.
        if (memory < toastLevel) {
            Logger.info("RecordManager", "memory < " + toastLevel);
            SettingManager.getInstance().setSessionFlag(false);
            RecordEvent recordEvent = new RecordEvent();
            recordEvent.type = 53;
            EventBus.getDefault().post(recordEvent);
            showMemoryTooLowDialog();
            return false;
        } else if (memory < lowLevelNoEnough) {
            Logger.info("RecordManager", "memory < " + lowLevelNoEnough);
            showNotEnoughMemoryDialog(type);
            return false;
        }
        return true;
    }

    /**
     * Cancelable warning. Confirm skips the storage check and goes straight to file creation and
     * the projection request for the same type; cancel clears the flag and posts 53.
     */
    private void showNotEnoughMemoryDialog(int type) {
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
                String path = createOutputPath(type);
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(GlobalApplication.getAppContext(), R.string.sdcard_cannot_write, Toast.LENGTH_SHORT).show();
                    SettingManager.getInstance().setSessionFlag(false);
                    RecordEvent recordEvent = new RecordEvent();
                    recordEvent.type = 53;
                    EventBus.getDefault().post(recordEvent);
                    return;
                }
                requestProjection(type, path);
            }

            @Override
            public void onCancel() {
                SettingManager.getInstance().setSessionFlag(false);
                RecordEvent recordEvent = new RecordEvent();
                recordEvent.type = 53;
                EventBus.getDefault().post(recordEvent);
            }
        });
    }

    /**
     * Not cancelable and offers no way to continue: both buttons only post type 53, since
     * checkMemory already cleared the flag.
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
                RecordEvent recordEvent = new RecordEvent();
                recordEvent.type = 53;
                EventBus.getDefault().post(recordEvent);
            }

            @Override
            public void onCancel() {
                RecordEvent recordEvent = new RecordEvent();
                recordEvent.type = 53;
                EventBus.getDefault().post(recordEvent);
            }
        });
    }

}
