/*
 * Sets up process-wide state when an app process starts: screen size, storage paths, a log file
 * per start, the settings managers, the image loader, manifest metadata and, outside debug builds,
 * a crash handler. onCreate keeps the Application and its context in static fields for code that
 * has no Context. In the ":recordService" process it stops after handing recording settings to the
 * record module. In any other process it also takes a wake lock, logs device details with a Wi-Fi
 * frequency and starts the floating button manager. initRecordFile is left to other callers and
 * moves old recordings on a background executor.
 */
package com.pelnemex.screenrecord;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnemex.common.logger.ConsolePrinter;
import com.pelnemex.common.logger.FilePrinter;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.session.SessionIdGenerator;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.common.storage.FileUtils;
import com.pelnemex.common.storage.StorageManager;
import com.pelnemex.recordmodule.RecordModuleManager;
import com.pelnemex.recordmodule.model.RecordConfig;
import com.pelnemex.screenrecord.activity.MicrosdHostActivity;
import com.pelnemex.screenrecord.crash.CrashHandler;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.manager.WakeLockManager;
import com.pelnemex.screenrecord.mgr.LogicListenerManager;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.StorageUtil;
import com.pelnemex.screenrecord.util.ImageCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GlobalApplication extends Application {

    /**
     * Only assigned outside debug builds, so it stays null in debug.
     */
    private CrashHandler crashHandler;
    private final String TAG = "GlobalApplication";

    /**
     * Set first thing in onCreate; both are null to any code that reads them earlier.
     */
    private static Context appContext;
    private static GlobalApplication instance;
    /**
     * The running log of this start (initLog), which feedback attaches.
     */
    public static String runningLogPath;
    /**
     * Handed to FileUtils.init in initLog; isAllowed returns whatever
     * MicrosdHostActivity.applyMicrosdAuth returns.
     */
    private FileUtils.Callback microsdCallback = new FileUtils.Callback() {
        @Override
        public boolean isAllowed() {
            return MicrosdHostActivity.applyMicrosdAuth();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        instance = this;
        // Order matters here. initLog sets up SettingManager, which the record branch reads.
        // readMetaData fills AppInfo.category and buildDate before the next line passes them on.
        // initScreenMetrics must run before SettingManager.init and RecordConfig read AppInfo's screen size.
        initScreenMetrics();
        initLog();
        initImageLoader();
        readMetaData();
        com.c.a_2.a().a(getInstance()).a("80", AppInfo.category, AppInfo.buildDate);
        if (!AppInfo.isDebug) {
            crashHandler = CrashHandler.getInstance();
            // StorageUtil.logPath is read here only after initLog has run StorageUtil.initPaths.
            String crashLogPath = StorageUtil.logPath + "/crash_log.txt";
            StorageUtil.deleteOlderThan(crashLogPath, 172800000L); //删除过期的crash_log.
            crashHandler.init(getApplicationContext(), crashLogPath);
        }
        // getCurrentProcessName can return null; equals on the literal then gives false, so an
        // unknown process name takes the main-process branch.
        if ("com.pelnemex.screenrecord:recordService".equals(getCurrentProcessName())) {
            Logger.debug(TAG, "onCreate: 进入新进程！！！");

            // The early return skips the wake lock, the Wi-Fi read and the floating button in the
            // record process.
            initRecordModule();
            return;
        } else {
            WakeLockManager.getInstance().acquireWakeLock(appContext);
        }

        //初始化wifi频率
        int wifiFrequency = 0;
        // Frequency of the first scan result, used only in the log line below; it stays 0 when
        // there are no results, no WifiManager, or any exception.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                //获取scanResult
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null && scanResults.size() > 0) {
                    wifiFrequency = wifiManager.getScanResults().get(0).frequency;
                }
            }
        } catch (Exception e) {
            Logger.error(e, "获取Wi-Fi 频率异常!");
        }

        FloatActionBtnManager.getInstance().init(appContext);

        Logger.info("设备信息:" + android.os.Build.DEVICE
                + " BRAND:" + android.os.Build.BRAND
                + " MODEL:" + android.os.Build.MODEL
                + " 厂商" + android.os.Build.MANUFACTURER
                + " VERSION CODE:" + android.os.Build.VERSION.SDK_INT
                + "wifi频率:" + wifiFrequency
                + "");
        Logger.info("程序刚刚启动！！！！！！");
    }

    /**
     * Hands the recording settings of this moment to the record module: at start-up in the record
     * process, and before each recording in one process (RecordPrepareManager).
     */
    public void initRecordModule() {
        // Reads AppInfo's screen fields and SettingManager, so it needs initScreenMetrics and
        // initLog to have run; the log line reads resolution[0] and resolution[1], so
        // DisplayUtil.getResolution must return at least two values.
        RecordConfig recordConfig = new RecordConfig();
        recordConfig.setWidth(AppInfo.screenWidth);
        recordConfig.setHeight(AppInfo.screenHeight);
        recordConfig.setDensityDpi(AppInfo.screenDpi);
        recordConfig.setAddAudio(SettingManager.getInstance().isAddAudio());
        recordConfig.setBitRate(SettingManager.getInstance().getBitRate());
        recordConfig.setFrameRate(SettingManager.getInstance().getFrameRate());
        recordConfig.setMicCanUse(MediaUtils.canRecordAudio());
        recordConfig.setCountingDown(SettingManager.getInstance().isSessionFlag());
        recordConfig.setRecordModel(SettingManager.getInstance().getRecordModel());
        int resolution_type = SettingManager.getInstance().getRecordResolution();
        int[] resolution = DisplayUtil.getResolution(getAppContext(), resolution_type);
        recordConfig.setResolution(resolution);
        recordConfig.setVideoSpeed(SettingManager.getInstance().getVideoSpeed());
        // getInstance() is the static field set in onCreate, so this hands the module the
        // Application object itself.
        RecordModuleManager.getInstance().init(getInstance(), recordConfig);
        Log.d(TAG, "applicationOnCreate: app==null?" + (getInstance() == null));
        Logger.debug(TAG, "applicationOnCreate: info:width:" + recordConfig.getWidth()
                + " addAudio:" + recordConfig.isAddAudio() + " micCanUse:" + recordConfig.isMicCanUse() + " videoSpeed:" + recordConfig.getVideoSpeed()
                + " resolution:" + resolution[0] + "," + resolution[1]);
    }

    /**
     * Finds the running-process entry whose pid is this process; returns null when the list is
     * null, no entry matches, or the entry's name is null.
     */
    private String getCurrentProcessName() {

        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager
                .getRunningAppProcesses();
        if (runningAppProcesses == null)
            return null;
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.pid == android.os.Process.myPid()) {
                if (appProcess.processName != null) {
                    return appProcess.processName;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * listFiles is null when the old folder is missing or not a directory, and then nothing
     * happens. The move runs when the save folder is still the old one or the old folder has
     * files: an empty old folder that is the save folder still runs, moves nothing, and switches
     * the save folder to the new path.
     */
    public void initRecordFile() {
        Log.d(TAG, "initRecordFile: ");
        final String savePath = SettingManager.getInstance().getOutFolder();
        final String oldRecordPath = StorageUtil.getSdScreenRecordPath() + "record/";
        final String newRecordPath = StorageUtil.getSdPelnemexPath() + "record/";
        Log.d(TAG, "initRecordFile: " + newRecordPath);
        final File[] files = new File(oldRecordPath).listFiles();
        if (files == null) {
            return;
        }
        if (savePath.equals(oldRecordPath) || files.length > 0) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    moveRecordFiles(oldRecordPath, newRecordPath, files);
                }
            });
        }
    }

    /**
     * Runs on the TaskExecutor thread. The old folder's total size (recursive flag true) must be
     * below the available storage; otherwise it returns with no file or setting changed.
     */
    private void moveRecordFiles(String oldRecordPath, String newRecordPath, File[] files) {
        long oldFilesSize = FileUtils.getFileSize(new File(oldRecordPath), true);
        boolean enoughSpace = MediaUtils.getAvailableStorageSize(false) > oldFilesSize;
        if (!enoughSpace) {
            Logger.debug(TAG, "moveRecordFile: memoryLack!  oldFilesSize:" + oldFilesSize);
            return;
        }

        for (File f : files) {
            // An original is deleted only when its copy returned a path, so files whose copy
            // failed stay in the old folder.
            String newFilePath = StorageUtil.copyFileToDir(f.getAbsolutePath(), newRecordPath);
            if (newFilePath != null) {
                FileUtils.deleteFile(f, true);
            }
        }

        // The save folder switches to the new path even when some copies failed.
        SettingManager.getInstance().setOutFolder(this, newRecordPath);
        Log.d(TAG, "update savePath: " + SettingManager.getInstance().getOutFolder());
        File[] savedFiles = new File(SettingManager.getInstance().getOutFolder()).listFiles();
        // Scans the whole listing of the new folder, so files that were there before the move are
        // scanned again; no mime types and no callback are passed.
        if (savedFiles != null && savedFiles.length > 0) {

            //将所有文件路径扫描入媒体库
            String[] filesPath = new String[savedFiles.length];
            int index = 0;
            for (File f : savedFiles) {
                String path = f.getAbsolutePath();
                filesPath[index] = path;
                index++;
            }
            MediaScannerConnection.scanFile(this, filesPath, null, null);
            Logger.debug(TAG, "scanFile over！");
        }
    }


    public void initLog() {
        // StorageUtil.initPaths runs before createRunningLogPath, which builds on
        // StorageUtil.logPath; the logger is set up before the Logger calls that follow, and the
        // settings managers start only after it.
        StorageManager.init(this);
        StorageUtil.initPaths();
        String logPath = createRunningLogPath();
        runningLogPath = logPath;
        initLogger(logPath);
        Logger.debug("logPath:" + logPath);
        Logger.debug(StorageManager.getStorageInfo(getApplicationContext()));
        // The returned path is ignored; the call is made so the platform creates the app's
        // external files directory when storage is available.
        getExternalFilesDir(null);
        FileUtils.init(appContext, microsdCallback);
        SettingManager.getInstance().init(appContext);
        // A second SettingManager from the mgr package, separate from the manager-package one on
        // the line above; both get the application context.
        com.pelnemex.screenrecord.mgr.SettingManager.getInstance().init(appContext);
        LogicListenerManager.getInstance().init(appContext);
        Logger.info("初始化日志模块！！！！！！");
    }

    /**
     * Every Logger call is printed to the console and written to the running log file of this
     * start.
     */
    private void initLogger(String logPath) {
        Logger.init(new ConsolePrinter(), "SR").addPrinter(new FilePrinter(logPath, true, true));
    }

    /**
     * Each start makes a new folder under StorageUtil.logPath, named by a fresh session id, that
     * holds running_log.txt. If creating the file fails, the stack trace is printed and the path
     * is still returned, so the file printer gets a path that may not exist.
     */
    private String createRunningLogPath() {
        String sessionId = SessionIdGenerator.generate();
        String sessionFolderPath = StorageUtil.logPath + File.separator + sessionId;
        StorageUtil.ensureDirectory(sessionFolderPath);
        String logFilePath = sessionFolderPath + File.separator + "running_log.txt";
        File file = new File(logFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logFilePath;
    }


    /**
     * Null until onCreate has run; it is static so code without a Context can reach the
     * application one.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }


    private void initImageLoader() {
        // Cached images are capped at 400 x 400 px in memory and on disk, two loader threads run,
        // and LIFO order loads the newest request first. denyCacheImageMultipleSizesInMemory keeps
        // one size per image in memory, and ImageCache does the fetching.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .memoryCacheExtraOptions(400, 400)
                .diskCacheExtraOptions(400, 400,
                        null)
                .threadPoolSize(2)
                .threadPriority(3)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(
                        4194304))
                .diskCacheSize(30 * 1024 * 1024)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new ImageCache(this))
                .build();

        ImageLoader.getInstance().init(config);
        // Both caches are emptied right after setup, so every start begins with nothing cached in
        // memory or on disk.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    /**
     * Missing keys or missing metadata leave the AppInfo fields unchanged.
     */
    private void readMetaData() {
        try {
            // Looks up this app's own package name through MediaUtils; on NameNotFoundException
            // the trace is printed and AppInfo keeps its values.
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(MediaUtils.getAppPackageName(appContext),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                if (appInfo.metaData.containsKey("build_date")) {
                    AppInfo.buildDate = appInfo.metaData.getString("build_date");

                }

                if (appInfo.metaData.containsKey("category")) {
                    AppInfo.category = appInfo.metaData.getString("category");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initScreenMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Before API 17 getMetrics is used, which can leave out system decoration areas; from API
        // 17 getRealMetrics gives the full display size. The values are read here once per process
        // start, in the orientation the device has at that moment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        } else {
            mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        AppInfo.screenWidth = displayMetrics.widthPixels;
        AppInfo.screenHeight = displayMetrics.heightPixels;
        AppInfo.screenDpi = displayMetrics.densityDpi;
        Logger.debug(TAG, "initScreenData:" + AppInfo.screenHeight + "/" + AppInfo.screenWidth);
    }

    /**
     * Needs onCreate to have set appContext; returns null when the package lookup fails.
     */
    public static String getVersionName() {
        try {
            PackageInfo packageInfo = getAppContext().getPackageManager()
                    .getPackageInfo(MediaUtils.getAppPackageName(appContext), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getVersionName; 0 means the package was not found.
     */
    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = getAppContext().getPackageManager()
                    .getPackageInfo(MediaUtils.getAppPackageName(appContext), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
