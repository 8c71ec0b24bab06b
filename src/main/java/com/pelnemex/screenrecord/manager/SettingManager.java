/*
 * Keeps the screen recorder's user settings in memory and persists them to two private
 * SharedPreferences files, "Pelnemex_set" and "Pelnemex_screenrecorder". One instance is shared
 * through getInstance, and init must run first: it reads the persisted fields from both files,
 * using built-in defaults, some of them derived from AppInfo screen size. After that, getters
 * return cached fields without touching storage. Most setters write one key with commit and then
 * update the matching field, so reads stay in step with the files. reset clears the recorder file
 * and runs init again, so those settings fall back to their defaults.
 */
package com.pelnemex.screenrecord.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingManager {
    private boolean keepScreenOn = false;
    private boolean recordShake = false;
    private boolean fabFast = false;
    private int fabTran = 50;
    private int castType;
    private int castQuality;

    /**
     * startActionType, exiting and castServerStopped are public and never written to a file. init
     * puts exiting back to false; the other two keep whatever value callers last assigned.
     */
    public int startActionType = 0;
    public boolean exiting = false;
    /**
     * Stored by init and reused by reset to run init again; it stays null until init runs, so
     * reset must not be called first.
     */
    Context appContext;
    SharedPreferences settingsPrefs;
    SharedPreferences recordPrefs;
    private boolean initFlag;
    private String cameraPosition = "";
    private int cameraOrientation = 0;
    private int cameraScale = 0;
    private int cameraSize = 1;
    private int cameraTran = 0;
    private boolean cameraMove = true;
    private int cameraShape = 1;
    private boolean screenOffRecord;
    private boolean showFab;
    private String fabPosition = "";
    private boolean initFromPrefs;
    private final String initKeyName = "init_key";
    private boolean sessionFlag = false;
    private final String initKeyAlias = "init_key";
    private String lastVersion;
    private boolean haveNew;
    private boolean haveNewFunction;
    private int frameRate;
    private float bitRate;
    private int recordResolution;
    private boolean screenshot;
    private int screenType;
    private boolean addAudio;
    private boolean lastAddAudio;
    private boolean serviceOpen;
    private boolean openCamera;
    private long lastCheckUpdateTime = 0;
    private int lastVersionCode;
    private int showTouchType;
    public boolean castServerStopped = false;
    private boolean phoneComePause;
    private String outFolder;
    private String shotOutFolder;
    /**
     * Entries joined by "/" without a trailing separator, as setProtectList writes them; null
     * until init reads the key, and "" when nothing has been saved.
     */
    private String protectList;
    private boolean videoPlayerFirstTips = true;
    private boolean cutFirstTips = true;
    private int recordModel;

    private boolean lookType;
    private boolean protectApp;
    private boolean recordToSdcard;

    private int countDownType; //倒计时类型
    private boolean finishJump;

    private int videoSpeed;

    /**
     * The JVM initialises the holder class on the first getInstance call, so the instance is
     * created lazily and every caller receives the same one without explicit locking.
     */
    public static SettingManager getInstance() {
        return SettingManagerHolder.instance;
    }

    private static class SettingManagerHolder {
        public static final SettingManager instance = new SettingManager();
    }

    private SettingManager() {

    }

    /**
     * Must run before the getters report stored values; until then they return the field
     * initializers, such as 0 for frameRate. It can be called again, as reset does, and re-reads
     * each key the setters write, while startActionType, sessionFlag and castServerStopped keep
     * their current values.
     */
    public void init(Context context) {
        appContext = context;
        exiting = false;

        Log.i("SettingManager", "init");

        // Both files are opened with MODE_PRIVATE. Each key below must be read from the same file
        // its setter writes to: settingsPrefs for the tips, service and initFromPrefs flags, and
        // recordPrefs for the rest.
        settingsPrefs = appContext.getSharedPreferences("Pelnemex_set", Context.MODE_PRIVATE);
        recordPrefs = appContext.getSharedPreferences("Pelnemex_screenrecorder",
                Context.MODE_PRIVATE);

        // Both init flags use the key "init_key" but read different files with different defaults.
        // Here it is true when missing, from "Pelnemex_set". initFlag below is false when
        // missing, from "Pelnemex_screenrecorder". Keep each read on its own file.
        initFromPrefs = settingsPrefs.getBoolean(initKeyName, true);
        videoPlayerFirstTips = settingsPrefs.getBoolean("video_player_first_tips_key", true);
        cutFirstTips = settingsPrefs.getBoolean("cut_first_tips_key", true);
        // Defaults apply only while a key is absent: 30 for frame rate and 5 for bit rate. The
        // types (int, float) must match the put calls in setFrameRate and setBitRate, since
        // SharedPreferences getters throw ClassCastException when the stored type differs.
        frameRate = recordPrefs.getInt("frameRate_key", 30);
        bitRate = recordPrefs.getFloat("bitRate_key", 5);
        screenshot = recordPrefs.getBoolean("screenshot_key", false);
        // 1280 × 810 = 1,036,800. When screenHeight × screenWidth of AppInfo is above this, the default
        // resolution is 720, otherwise 480. The check only picks the default; a value already
        // saved under "recordResolution_key" always wins.
        if (1280 * 810 < AppInfo.screenHeight * AppInfo.screenWidth) {
            recordResolution = recordPrefs.getInt("recordResolution_key", 720);
        } else {
            recordResolution = recordPrefs.getInt("recordResolution_key", 480);
        }
        screenType = recordPrefs.getInt("screenType_key", 0);
        phoneComePause = recordPrefs.getBoolean("phone_come_pause_key", true);
        addAudio = recordPrefs.getBoolean("addAudio_key", true);
        lastAddAudio = recordPrefs.getBoolean("lastAddAudio_key", true);
        openCamera = recordPrefs.getBoolean("open_camera_key", false);
        showTouchType = recordPrefs.getInt("show_touch_type_key", 2);

        videoSpeed = recordPrefs.getInt("videoSpeed_key", 1);

        countDownType = recordPrefs.getInt("count_down_timer_type_key", 0);
        finishJump = recordPrefs.getBoolean("finish_jump_key", true);

        // StorageUtil.getSdScreenRecordPath() is called on every init, but its result matters only
        // while "out_folder_key" is absent; setOutFolder can replace it with any non-empty string,
        // with or without a trailing slash.
        outFolder = recordPrefs.getString("out_folder_key", StorageUtil.getSdScreenRecordPath() + "record/");
        // No method here writes "shot_out_folder_key", so shotOutFolder holds this default unless
        // the file already contains that key.
        shotOutFolder = recordPrefs.getString("shot_out_folder_key", StorageUtil.rootPath + "/LuPingWang/");
        recordToSdcard = recordPrefs.getBoolean("record_to_sdcard_key", true);

        recordModel = recordPrefs.getInt("record_model_key", 0);
        showFab = recordPrefs.getBoolean("show_fab_key", true);
        serviceOpen = settingsPrefs.getBoolean("is_open_service_key", false);
        protectList = recordPrefs.getString("protect_list_key", "");
        lookType = recordPrefs.getBoolean("video_acitivity_looktype_key", false);
        protectApp = recordPrefs.getBoolean("Is_Protect_APP_key", true);
        lastCheckUpdateTime = recordPrefs.getLong("last_check_update_time_key", 0);
        // While the key is absent the running version name is the default, so getLastVersion
        // equals GlobalApplication.getVersionName() until setLastVersion saves something else.
        lastVersion = recordPrefs.getString("last_version_key", GlobalApplication.getVersionName());
        screenOffRecord = recordPrefs.getBoolean("screen_off_record_key", true);

        int screenHeight = AppInfo.screenHeight;
        // Default floating-button y offset, placed near the golden-ratio cut from the top: (√5 −
        // 1) / 2 ≈ 0.618, so 1 − 0.618 ≈ 0.382 of AppInfo.screenHeight, then
        // DensityUtils.dp2px(appContext, 40) is subtracted. Example: height 2000, dp2px result 120
        // gives (int)(763.9 − 120) = 643. This only matters when "FAB_position_key" has never been
        // written.
        int fabY = (int) (screenHeight * (1 - (Math.sqrt(5) - 1) / 2) - DensityUtils.dp2px(appContext, 40));
        // Positions are kept as a prefix, an underscore and a y offset, e.g. "1_643" with the
        // numbers above; setFabPosition and setCameraPosition store whatever string they receive
        // without checking this form.
        fabPosition = recordPrefs.getString("FAB_position_key", "1_" + fabY);

        // Default camera-preview y offset at about 0.618 of AppInfo.screenHeight, minus half of
        // DensityUtils.dp2px(appContext, 100). Example: height 2000, dp2px result 300 gives
        // (int)(1236.1 − 150) = 1086. The default prefix here is "0", not "1".
        int cameraY = (int) (screenHeight * (Math.sqrt(5) - 1) / 2 - DensityUtils.dp2px(appContext, 100) / 2);
        cameraPosition = recordPrefs.getString("camera_position_key", "0_" + cameraY);
        haveNew = recordPrefs.getBoolean("have_new_key", false);
        haveNewFunction = recordPrefs.getBoolean("have_new_function_key", true);

        cameraOrientation = recordPrefs.getInt("set_camera_oran_key", 0);
        // The camera defaults are scale 2, size 1, tran 0 and shape 1. cameraScale's initializer
        // is 0, so getCameraScale returns 0 before init and 2 after init when nothing is saved;
        // the other camera fields already match their initializers.
        cameraScale = recordPrefs.getInt("set_camera_scale_key", 2);
        cameraSize = recordPrefs.getInt("set_camera_size_key", 1);
        cameraTran = recordPrefs.getInt("set_camera_tran_key", 0);
        cameraMove = recordPrefs.getBoolean("set_camera_move_key", true);
        cameraShape = recordPrefs.getInt("set_camera_shape_key", 1);

        initFlag = recordPrefs.getBoolean(initKeyAlias, false);

        // castType and castQuality have no field initializer, so they are 0 before init and 1
        // after init when nothing is saved.
        castType = recordPrefs.getInt("cast_type_key", 1);
        castQuality = recordPrefs.getInt("cast_quality_key", 1);

        fabFast = recordPrefs.getBoolean("fab_fast_key", false);
        // Not read from either file: init always sets keepScreenOn to true, and no method here
        // assigns it otherwise, so isKeepScreenOn returns false only before init has run.
        keepScreenOn = true;
        recordShake = recordPrefs.getBoolean("record_shake_key", false);
        fabTran = recordPrefs.getInt("fab_tran_key", 50);

        lastVersionCode = recordPrefs.getInt("last_version_code", 0);
    }

    /**
     * Most setters follow this shape. If init has not run, the needed preferences file is opened
     * on demand, from GlobalApplication.getAppContext() here and from a passed Context in others.
     * The key is written with commit, which writes to disk before returning, and the cached field
     * is updated afterwards. The on-demand open sets only the file handle, so the other fields
     * keep their initial values until init runs.
     */
    public void setScreenshot(boolean b) {
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putBoolean("screenshot_key", b).commit();
        screenshot = b;
    }

    public boolean isScreenshot() {
        return screenshot;
    }

    public void setRecordShake(boolean b) {
        Log.i("SettingManager", "setRecordShake b:" + b);
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putBoolean("record_shake_key", b).commit();
        recordShake = b;
    }

    public boolean isRecordShake() {
        Log.i("SettingManager", "isRecordShake RecordShake:" + recordShake);
        return recordShake;
    }

    public boolean isKeepScreenOn() {
        Log.i("SettingManager", "isKeepScreenOn mKeepScreenOn:" + keepScreenOn);
        return keepScreenOn;
    }

    public void setFabFast(boolean b) {
        Log.i("SettingManager", "setFabFast b:" + b);
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putBoolean("fab_fast_key", b).commit();
        fabFast = b;
    }

    public boolean isFabFast() {
        Log.i("SettingManager", "isFabFast mFabFast:" + fabFast);
        return fabFast;
    }

    /**
     * No range check: any int is saved as it is. Both the field initializer and init use 50 when
     * nothing is stored, so the value is 50 both before and after init on a fresh install.
     */
    public void setFabTran(int i) {
        Log.i("SettingManager", "setFabTran tran:" + i);
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putInt("fab_tran_key", i).commit();
        fabTran = i;
    }

    public int getFabTran() {
        Log.i("SettingManager", "getFabTran mFabTran:" + fabTran);
        return fabTran;
    }

    /**
     * 设置投屏类型
     * @param type
     */
    public void setCastType(int type) {
        Log.i("SettingManager", "setCastType type:" + type);
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putInt("cast_type_key", type).commit();
        castType = type;
    }

    public int getCastType() {
        Log.i("SettingManager", "getCastType CastType:" + castType);
        return castType;
    }

    /**
     * 设置投屏质量
     * @param quality
     */
    public void setCastQuality(Context context, int quality) {
        Log.i("SettingManager", "setCastType quality:" + quality);
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        recordPrefs.edit().putInt("cast_quality_key", quality).commit();
        castQuality = quality;
    }

    public int getCastQuality() {
        Log.i("SettingManager", "getCastType CastQuality:" + castQuality);
        return castQuality;
    }

    /**
     * The Context argument is used only while settingsPrefs is still null, that is, before init
     * has run; after init the file opened there is reused and the argument is ignored. The same
     * holds for the recordPrefs setters that take a Context.
     */
    public void setVideoPlayerFirstTips(Context context, boolean b) {
        Log.i("SettingManager", "setGetRecordInit b:" + b);
        if (settingsPrefs == null) {
            settingsPrefs = context.getSharedPreferences("Pelnemex_set",
                    Context.MODE_PRIVATE);
        }

        settingsPrefs.edit().putBoolean("video_player_first_tips_key", b).commit();
        videoPlayerFirstTips = b;
    }

    public boolean isVideoPlayerFirstTips() {
        Log.i("SettingManager", "getVideoPlayerFirstTips video_player_first_tips:" + videoPlayerFirstTips);
        return videoPlayerFirstTips;
    }

    public void setCutFirstTips(Context context, boolean b) {
        Log.i("SettingManager", "setGetRecordInit b:" + b);
        if (settingsPrefs == null) {
            settingsPrefs = context.getSharedPreferences("Pelnemex_set",
                    Context.MODE_PRIVATE);
        }

        settingsPrefs.edit().putBoolean("cut_first_tips_key", b).commit();
        cutFirstTips = b;
    }

    public boolean isCutFirstTips() {
        Log.i("SettingManager", "getCutFirstTips cut_first_tips:" + cutFirstTips);
        return cutFirstTips;
    }

    /**
     * Not persisted: the flag lives only in this instance, is untouched by init and reset, and
     * starts false in each new process.
     */
    public void setSessionFlag(boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public boolean isSessionFlag() {
        return sessionFlag;
    }

    /**
     * The key "set_camera_oran_key" must stay identical to the one init reads; otherwise a saved
     * orientation is lost on the next init and 0 comes back.
     */
    public void setCameraOrientation(Context context, int orientation) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("set_camera_oran_key", orientation);
        edit.commit();
        cameraOrientation = orientation;
    }

    /**
     * Only the "Pelnemex_screenrecorder" file is cleared. Values in "Pelnemex_set" (the init
     * flag, first-time tips, service state) survive. init re-reads every field, so cleared keys
     * fall back to their defaults, including the screen-size based ones.
     */
    public void reset() {
        // recordPrefs and appContext are used directly here, without the on-demand open that the
        // setters do, so reset relies on init having run earlier in the process.
        Editor edit = recordPrefs.edit();
        edit.clear();
        edit.commit();
        // Re-running init restores defaults for the cleared keys. It also re-reads settingsPrefs
        // and sets exiting to false and keepScreenOn to true, so the cached fields from both files
        // match storage again.
        init(appContext);
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public void setCameraScale(Context context, int scale) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("set_camera_scale_key", scale);
        edit.commit();
        cameraScale = scale;
    }

    public int getCameraScale() {
        return cameraScale;
    }

    public void setCameraSize(Context context, int size) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("set_camera_size_key", size);
        edit.commit();
        cameraSize = size;
    }

    public int getCameraSize() {
        return cameraSize;
    }

    public void setCameraTran(Context context, int tran) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("set_camera_tran_key", tran);
        edit.commit();
        cameraTran = tran;
    }

    public int getCameraTran() {
        return cameraTran;
    }

    public void setCameraMove(Context context, boolean checked) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("set_camera_move_key", checked);
        edit.commit();
        cameraMove = checked;
    }

    public boolean isCameraMove() {
        return cameraMove;
    }

    public void setCameraShape(Context context, int shape) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("set_camera_shape_key", shape);
        edit.commit();
        cameraShape = shape;
    }

    public int getCameraShape() {
        return cameraShape;
    }

    public void setHaveNew(Context context, boolean have) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("have_new_key", have);
        edit.commit();
        haveNew = have;
    }

    public boolean isHaveNew() {
        return haveNew;
    }

    public void setHaveNewFunction(Context context, boolean have) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("have_new_function_key", have);
        edit.commit();
        haveNewFunction = have;
    }

    public String getFabPosition() {
        return fabPosition;
    }

    public void setFabPosition(Context context, String position) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putString("FAB_position_key", position);
        edit.commit();
        fabPosition = position;
    }

    public String getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(Context context, String position) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putString("camera_position_key", position);
        edit.commit();
        cameraPosition = position;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(Context context, int frameRate) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("frameRate_key", frameRate);
        edit.commit();
        this.frameRate = frameRate;
    }

    public float getBitRate() {
        return bitRate;
    }

    public void setBitRate(Context context, float bitRate) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putFloat("bitRate_key", bitRate);
        edit.commit();
        this.bitRate = bitRate;
    }

    public int getRecordResolution() {
        return recordResolution;
    }

    /**
     * Once a value is saved here, init's screen-area test no longer affects the result, because
     * getInt returns the stored key ahead of either default.
     */
    public void setRecordResolution(Context context, int recordResolution) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("recordResolution_key", recordResolution);
        edit.commit();
        this.recordResolution = recordResolution;
    }

    public int getVideoSpeed() {
        return videoSpeed;
    }

    public void setVideoSpeed(Context context, int videoSpeed) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("videoSpeed_key", videoSpeed);
        edit.commit();
        this.videoSpeed = videoSpeed;
    }

    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(Context context, int screenType) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("screenType_key", screenType);
        edit.commit();
        this.screenType = screenType;
    }


    public boolean isAddAudio() {
        return addAudio;
    }

    public boolean isLastAddAudio() {
        return lastAddAudio;
    }

    /**
     * addAudio and lastAddAudio use separate keys that both default to true; each setter writes
     * only its own key, so the two values change independently.
     */
    public void setAddAudio(Context context, boolean addAudio) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("addAudio_key", addAudio);
        edit.commit();
        this.addAudio = addAudio;
    }

    public void setLastAddAudio(Context context, boolean addAudio) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("lastAddAudio_key", addAudio);
        edit.commit();
        this.lastAddAudio = addAudio;
    }

    public boolean isOpenCamera() {
        return openCamera;
    }

    public void setOpenCamera(Context context, boolean open) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("open_camera_key", open);
        edit.commit();
        this.openCamera = open;
    }

    public int getShowTouchType() {
        return showTouchType;
    }

    /**
     * Takes no Context, so before init it opens the file through
     * GlobalApplication.getAppContext(). The int is stored unchecked, and init falls back to 2
     * when the key is absent.
     */
    public void setShowTouchType(int showTouchType) {
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("show_touch_type_key", showTouchType);
        edit.commit();
        this.showTouchType = showTouchType;
    }

    /**
     * Only the value 2 turns the countdown off. The default 0, and 1 or any other stored int, all
     * return true; for example, setCountDownType(ctx, 2) makes this false until another value is
     * saved.
     */
    public boolean isCountDownEnabled() {
        return countDownType != 2;
    }

    public int getCountDownType() {
        return countDownType;
    }

    public void setCountDownType(Context context, int countDownType) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("count_down_timer_type_key", countDownType);
        edit.commit();
        this.countDownType = countDownType;
    }

    public boolean isFinishJump() {
        return finishJump;
    }

    public void setFinishJump(Context context, boolean recordEndJump) {
        Logger.log("SettingManager", "setRecordEndJump: " + recordEndJump);
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("finish_jump_key", recordEndJump);
        edit.commit();
        this.finishJump = recordEndJump;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one returns early without writing, and
     * getOutFolder keeps the folder from init or from the last successful call.
     */
    public void setOutFolder(Context context, String outFolder) {
        if (TextUtils.isEmpty(outFolder))
            return;

        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putString("out_folder_key", outFolder);
        edit.commit();
        this.outFolder = outFolder;
    }

    public String getOutFolder() {
        return outFolder;
    }

    public String getShotOutFolder() {
        return shotOutFolder;
    }

    public int getRecordModel() {
        return recordModel;
    }

    public void setRecordModel(Context context, int recordModel) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putInt("record_model_key", recordModel);
        edit.commit();
        this.recordModel = recordModel;
    }

    public boolean isShowFabEnabled() {
        return showFab;
    }

    public void setShowFab(Context context, boolean show) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("show_fab_key", show);
        edit.commit();
        showFab = show;
    }

    public boolean isServiceOpen() {
        return serviceOpen;
    }

    public void setServiceOpen(Context context, boolean serviceOpen) {
        if (settingsPrefs == null) {
            settingsPrefs = context.getSharedPreferences("Pelnemex_set", Context.MODE_PRIVATE);
        }
        Editor edit = settingsPrefs.edit();
        edit.putBoolean("is_open_service_key", serviceOpen);
        edit.commit();
        this.serviceOpen = serviceOpen;
    }


    public boolean isLookType() {
        return lookType;
    }

    /**
     * The flag goes under "video_acitivity_looktype_key", spelled exactly as init reads it;
     * changing either string alone would make init fall back to false.
     */
    public void setLookType(Context context, boolean isGrid) {
        if (recordPrefs == null) {
            recordPrefs = context.getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("video_acitivity_looktype_key", isGrid);
        edit.commit();
        lookType = isGrid;
    }

    public boolean isProtectApp() {
        return protectApp;
    }

    /**
     * When the key is absent, init yields true, so isProtectApp stays true after init until false
     * is saved here.
     */
    public void setProtectApp(boolean protectApp) {
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putBoolean("Is_Protect_APP_key", protectApp);
        edit.commit();
        this.protectApp = protectApp;
    }

    /**
     * A new list is built on each call, so changes to it do not reach the stored string;
     * setProtectList must be called to save them. Example: "com.a/com.b" gives [com.a, com.b]. An
     * empty stored string gives one element, the empty string, because String.split returns [""]
     * for "". protectList is null before init, so this needs init to have run.
     */
    public ArrayList<String> getProtectList() {
        ArrayList<String> packageList = new ArrayList<>();
        String[] packages = protectList.split("/");
        for (String aPackage : packages) {
            packageList.add(aPackage);
        }
        Log.d("SettingManager", "getProList packageList:" + packageList.size());
        return packageList;
    }

    /**
     * Joins the entries with "/" and saves the result with no trailing separator. Entries must not
     * contain "/", or getProtectList will split them apart; an empty list saves "". The two
     * branches below exclude each other, so exactly one write happens.
     */
    public void setProtectList(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s);
            sb.append("/");
        }
        //长度为0，清空数据
        if (sb.length() == 0) {
            if (recordPrefs == null) {
                recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                        Context.MODE_PRIVATE);
            }
            Editor edit = recordPrefs.edit();
            edit.putString("protect_list_key", "");
            edit.commit();
            protectList = "";
        }
        //去掉最后一个‘/’
        if (sb.length() > 0) {
            // Example: ["com.a", "com.b"] builds "com.a/com.b/", which is stored as "com.a/com.b".
            // A list of just "" builds "/" and is stored here as "".
            String substring = sb.substring(0, sb.length() - 1);
            if (recordPrefs == null) {
                recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                        Context.MODE_PRIVATE);
            }
            Editor edit = recordPrefs.edit();
            edit.putString("protect_list_key", substring);
            edit.commit();
            protectList = substring;
        }
    }

    public long getLastCheckUpdateTime() {
        return lastCheckUpdateTime;
    }

    /**
     * The long is saved as given, with no check; init reads 0 when the key is absent, so a fresh
     * install reports 0.
     */
    public void setLastCheckUpdateTime(long lastCheckUpdateTime) {
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putLong("last_check_update_time_key", lastCheckUpdateTime);
        edit.commit();
        this.lastCheckUpdateTime = lastCheckUpdateTime;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * Replaces the value that init would otherwise default to the running version name, so
     * getLastVersion differs from that name only after this call or when a value was saved
     * earlier.
     */
    public void setLastVersion(String lastVersion) {
        if (recordPrefs == null) {
            recordPrefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder",
                    Context.MODE_PRIVATE);
        }
        Editor edit = recordPrefs.edit();
        edit.putString("last_version_key", lastVersion);
        edit.commit();
        this.lastVersion = lastVersion;
    }
}
