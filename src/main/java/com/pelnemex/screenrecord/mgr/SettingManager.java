/*
 * Keeps the recorder's user settings in one private SharedPreferences file and mirrors each
 * setting in a field. init loads every persisted key with its default, after which getters read
 * only the fields. Each persistent setter commits the new value to disk and then updates its
 * field, so the cache follows the file. The protect toggle and the saved touch value live only in
 * memory and start over with the process. init must run first: before it, getters return Java
 * defaults (0, false, null) and getProList throws NullPointerException.
 */
package com.pelnemex.screenrecord.mgr;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnemex.screenrecord.util.Mylog;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置管理类
 */
public class SettingManager {

    //frame rate
    private static final String FrameRateKey = "frameRate_key";

    //bit rate
    private static final String BitRateKey = "bitRate_key";

    //record resolution
    private static final String RecordResolutionKey = "recordResolution_key";

    //screen type
    private static final String ScreenTypeKey = "screenType_key";

    //phone come pause
    private static final String PhoneComePauseKey = "phone_come_pause_key";

    //add audio
    private static final String AddAudioKey = "addAudio_key";

    //open camera
    private static final String OpenCameraKey = "open_camera_key";

    //show touch
    private static final String ShowTouchKey = "show_touch_key";

    //open protect
    private static final String IsOpenServiceKey = "is_open_service_key";

    //count down
    private static final String CountDownKey = "count_down_key";

    //record finish jump
    private static final String FinishJumpKey = "finish_jump_key";

    //record save directory
    private static final String OutFolderKey = "out_folder_key";

    //record to sd
    private static final String Record2SDKey = "record_to_sdcard_key";

    //show floating button
    private static final String ShowFABKey = "show_fab_key";

    //ProtectList
    private static final String ProListKey = "protect_list_key";

    //share name
    private static final String ShareName = "Pelnemex_screenrecorder";

    //setting
    private int mFrameRate;
    private float mBitRate;
    private int mRecordResolution;
    private int mScreenType;
    private boolean bPhoneComePause; // 默认值：true
    private boolean bAddAudio;
    private boolean bOpenCamera; // 默认值：false
    private boolean bShowTouch; // 默认值：false
    private boolean bCountDown; // 默认值：true
    private boolean bRecordFinishJump; // 默认值：true
    private String mRecordSaveDir;
    private boolean bRecord2SD;
    private boolean bShowFAB; // 默认打开
    private boolean bOpenProtectService;

    // 保护录屏开关，不持久化
    private boolean bProtectToggle;

    // User In Record Before Touch Prompt
    private int iUserBeforeTouch = 0;

    // 受保护的APP
    private String mProtectedPackage;

    private SettingManager() {

    }

    public static SettingManager getInstance() {
        return SettingManager.Instance.INSTANCE;
    }

    private static class Instance {
        public static final SettingManager INSTANCE = new SettingManager();
    }

    public void init(Context context) {
        // Each read opens the same file again. The defaults are: frame rate 30, bit rate 5.0,
        // resolution 720, screen type 0, audio on, camera off, touches off, countdown on, jump on,
        // SD on, floating button on, protect service off. They apply only while a key has never
        // been written.
        mFrameRate = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getInt(FrameRateKey, 30);
        mBitRate = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getFloat(BitRateKey, 5.0F);
        mRecordResolution = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getInt(RecordResolutionKey, 720);
        mScreenType = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getInt(ScreenTypeKey, 0);
        bPhoneComePause = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(PhoneComePauseKey, true);
        bAddAudio = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(AddAudioKey, true);
        bOpenCamera = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(OpenCameraKey, false);
        bShowTouch = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(ShowTouchKey, false);
        bCountDown = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(CountDownKey, true);
        bRecordFinishJump = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(FinishJumpKey, true);
        //默认保存目录
        mRecordSaveDir = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getString(OutFolderKey, Mylog.getSDAppPath() + "record/");
        bRecord2SD = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(Record2SDKey, true);
        bShowFAB = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(ShowFABKey, true);
        bOpenProtectService = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getBoolean(IsOpenServiceKey, false);
        // An empty string stands for no protected packages; getProList later splits the string on
        // "/".
        mProtectedPackage = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).getString(ProListKey, "");
        // The toggle is reset on every init and is never read from disk.
        bProtectToggle = false;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    /**
     * commit writes synchronously and its boolean result is not checked, so the field is updated
     * even if the write fails. Every persistent setter below follows the same commit-then-cache
     * pattern.
     */
    public void setFrameRate(Context context, int frameRate) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putInt(FrameRateKey, frameRate);
        edit.commit();
        mFrameRate = frameRate;
    }

    public float getBitRate() {
        return mBitRate;
    }

    public void setBitRate(Context context, float bitRate) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putFloat(BitRateKey, bitRate);
        edit.commit();
        mBitRate = bitRate;
    }

    public int getRecordResolution() {
        return mRecordResolution;
    }

    /**
     * No range check is made: any int, including 0 or a negative value, is stored and later
     * returned by getRecordResolution.
     */
    public void setRecordResolution(Context context, int recordResolution) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putInt(RecordResolutionKey, recordResolution);
        edit.commit();
        mRecordResolution = recordResolution;
    }

    public int getScreenType() {
        return mScreenType;
    }

    public void setScreenType(Context context, int screenType) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putInt(ScreenTypeKey, screenType);
        edit.commit();
        mScreenType = screenType;
    }

    public boolean isPhoneComePause() {
        return bPhoneComePause;
    }

    public void setPhoneComePause(Context context, boolean phoneComePause) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(PhoneComePauseKey, phoneComePause);
        edit.commit();
        bPhoneComePause = phoneComePause;
    }

    public boolean isAddAudio() {
        return bAddAudio;
    }

    public void setAddAudio(Context context, boolean addAudio) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(AddAudioKey, addAudio);
        edit.commit();
        bAddAudio = addAudio;
    }

    public boolean isOpenCamera() {
        return bOpenCamera;
    }

    public void setOpenCamera(Context context, boolean openCamera) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(OpenCameraKey, openCamera);
        edit.commit();
        bOpenCamera = openCamera;
    }

    public boolean isShowTouch() {
        return bShowTouch;
    }

    /**
     * Stores only the user's show-touch choice; the system show_touches value is not touched here.
     */
    public void setShowTouch(Context context, boolean showTouch) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(ShowTouchKey, showTouch);
        edit.commit();
        bShowTouch = showTouch;
    }

    public boolean isCountDown() {
        return bCountDown;
    }

    public void setCountDown(Context context, boolean countDown) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(CountDownKey, countDown);
        edit.commit();
        bCountDown = countDown;
    }

    /**
     * 录屏结束后是否跳转到列表界面
     */
    public boolean isRecordEndJump() {
        return bRecordFinishJump;
    }

    /**
     * LogicListenerManager reads this flag when a recording finishes to decide whether to open
     * VideoActivity.
     */
    public void setRecordEndJump(Context context, boolean jump) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(FinishJumpKey, jump);
        edit.commit();
        bRecordFinishJump = jump;
    }

    public String getSaveDirectory() {
        return mRecordSaveDir;
    }

    /**
     * Stored exactly as passed. The default path ends with "/", but nothing here adds one to a
     * custom directory.
     */
    public void setSaveDirectory(Context context, String dir) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putString(OutFolderKey, dir);
        edit.commit();
        mRecordSaveDir = dir;
    }

    /**
     * 是否录至SD卡
     */
    public boolean isRecord2SD() {
        return bRecord2SD;
    }

    public void setRecord2SD (Context context, boolean isRecord2SD) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(Record2SDKey, isRecord2SD);
        edit.commit();
        bRecord2SD = isRecord2SD;
    }

    /**
     * 是否显示悬浮按钮
     */
    public boolean isShowFAB() {
        return bShowFAB;
    }

    /**
     * Updates only storage and the field; nothing here notifies UiObserverManager.
     */
    public void setShowFAB(Context context, boolean isShowFAB) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(ShowFABKey, isShowFAB);
        edit.commit();
        bShowFAB = isShowFAB;
    }

    /**
     * 保护录屏是否开启
     */
    public boolean isOpenProtectService() {
        return bOpenProtectService;
    }

    /**
     * 设置是否开启服务
     */
    public void setOpenProtectService(Context context, boolean isOpenService) {
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putBoolean(IsOpenServiceKey, isOpenService);
        edit.commit();
        bOpenProtectService = isOpenService;
    }

    /**
     * 保护录屏开关是否打开；
     */
    public boolean isOpenProtectToggle() {
        return bProtectToggle;
    }

    /**
     * 设置保护录屏开关，只保存在内存中；
     * @param isOpenToggle boolean
     */
    public void setProtectToggle(Context context, boolean isOpenToggle) {
        bProtectToggle = isOpenToggle;
    }

    /**
     * Holds the show_touches value captured before recording. It is 0 until setUserBeforeTouchType
     * is called, and LogicListenerManager writes it back to the system setting when recording
     * stops.
     */
    public int getUserBeforeTouchType() {
        return iUserBeforeTouch;
    }

    public void setUserBeforeTouchType(int iBeforeTouch) {
        iUserBeforeTouch = iBeforeTouch;
    }

    /**
     * Splits the stored string on "/", so "a/b" gives ["a", "b"]. An empty stored string gives a
     * one-element list holding "", not an empty list.
     */
    public ArrayList<String> getProList() {
        ArrayList<String> packageList = new ArrayList<String>();
        String[] packageArray = mProtectedPackage.split("/");
        for (String packageName : packageArray) {
            packageList.add(packageName);
        }
        return packageList;
    }

    /**
     * Joins the names with "/" and strips the final separator, so ["a", "b"] becomes "a/b". An
     * empty list stores "" and so clears the previous list. A null list throws
     * NullPointerException.
     */
    public void setProList(Context context, List<String> protectedList) {
        StringBuilder sb = new StringBuilder();
        for (String packageName : protectedList) {
            sb.append(packageName).append("/");
        }

        String protectedPackageName = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        SharedPreferences.Editor edit = context.getSharedPreferences(ShareName, Context.MODE_PRIVATE).edit();
        edit.putString(ProListKey, protectedPackageName);
        edit.commit();
        mProtectedPackage = protectedPackageName;
    }


}
