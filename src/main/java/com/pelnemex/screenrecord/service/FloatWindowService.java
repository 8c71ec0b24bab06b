/*
 * Runs in the background, outside any activity, to keep the recording and casting controls alive:
 * it owns the status notification (id 1111), the saved-video notification (id 2222), small overlay
 * windows, a shake sensor listener and the receivers for notification buttons. onStartCommand
 * hooks the service into EventDispatcher, RecordEventBus and CastEventBus and posts the first
 * status notification. After that, dispatchListener, recordDataListener, castCallback and the AIDL
 * recordCallback react to events by changing the notification, the overlays or RecordController. A
 * start request (event -1) goes through an optional countdown into startRecord. Progress events
 * (11) drive the storage and file-size checks, and a stop ends in a media scan, onRecordStopped
 * and a watch/delete notification. Timer and executor threads hand UI work to the main-looper
 * handler, and onDestroy undoes every registration.
 */
package com.pelnemex.screenrecord.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnemex.common.bitmap.BitmapUtils;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.mirrorcast.manager.TaskExecutor;
import com.pelnemex.mirrorcast.manager.CastEventBus;
import com.pelnemex.mirrorcast.util.MainThreadHandler;
import com.pelnemex.mirrorcast.screencast.control.ScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitScreenReaderManager;
import com.pelnemex.mirrorcast.screencast.control.reader.BitmapScreenReader;
import com.pelnemex.recordmodule.RecordModuleApplication;
import com.pelnemex.recordmodule.aidl.IRecordCallback;
import com.pelnemex.recordmodule.event.RecordEventBus;
import com.pelnemex.recordmodule.model.RecordResourceInfo;
import com.pelnemex.recordmodule.model.RecordState;
import com.pelnemex.recordmodule.service.RecordController;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.activity.ActivityStack;
import com.pelnemex.screenrecord.activity.HomeActivity2;
import com.pelnemex.screenrecord.activity.MpHostForCastActivity;
import com.pelnemex.screenrecord.activity.NormalAlertActivity;
import com.pelnemex.screenrecord.activity.VideoPlayerActivity;
import com.pelnemex.screenrecord.broadcast.UIBroadcastReceiver;
import com.pelnemex.screenrecord.screenshot.ScreenshotHelper;
import com.pelnemex.screenrecord.manager.EventDispatcher;
import com.pelnemex.screenrecord.manager.RecordPrepareManager;
import com.pelnemex.screenrecord.manager.SettingManager;
import com.pelnemex.screenrecord.model.DialogConfig;
import com.pelnemex.screenrecord.model.ScreenshotRequest;
import com.pelnemex.screenrecord.receiver.ScreenReceiver;
import com.pelnemex.screenrecord.sensor.ShakeDetector;
import com.pelnemex.screenrecord.ui.dialog.ConfirmListener;
import com.pelnemex.screenrecord.ui.fab.CameraFabManager;
import com.pelnemex.screenrecord.ui.fab.FloatActionBtnManager;
import com.pelnemex.screenrecord.ui.fab.ScreenStateView;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.DensityUtils;
import com.pelnemex.screenrecord.util.DisplayUtil;
import com.pelnemex.screenrecord.util.MediaUtils;
import com.pelnemex.screenrecord.util.DateShowUtil;
import com.pelnemex.screenrecord.util.TrimMemoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FloatWindowService extends Service {

    private static final String TAG = "FloatWindowService";

    /**
     * 1x1 overlay that keeps the display awake. It is non-null only while attached, and casting
     * and the keep-screen-on setting share the one instance.
     */
    View placeholderView;
    /**
     * Fetched lazily from the application context by whichever overlay method runs first. It is
     * never reset, so later calls reuse the same manager.
     */
    WindowManager windowManager;
    /**
     * Attached only while the shake setting is on. A non-null value means the view is on screen,
     * so addScreenStateView returns early.
     */
    ScreenStateView screenStateView;

    /**
     * Created anew for each countdown and set back to null once removed from the window. The next
     * countdown then builds a fresh view.
     */
    TextView countdownView;

    /**
     * Non-null exactly while it is registered with sensorManager. startSensorListener and
     * stopSensorListener use this to stay idempotent.
     */
    ShakeDetector shakeDetector;
    SensorManager sensorManager;

    /**
     * The last state notification that postNotification accepted. startForegroundIfNeeded reuses
     * it, so the foreground entry always matches what is already shown under id 1111.
     */
    private Notification notification;

    /**
     * Path of the file shown in the current saved-video notification. The delete action only
     * deletes a file whose path equals this value, and list deletions check it before cancelling
     * the notification.
     */
    private String lastSavedPath;
    private Context appContext;

    private NotificationManager notificationManager;

    /**
     * Goes through startService, so the service keeps running until stop is called. Every call
     * reaches onStartCommand again, even when the service is already running.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FloatWindowService.class);
        context.startService(intent);
    }

    /**
     * Stopping leads to onDestroy, which unregisters listeners and receivers and cancels both
     * notifications.
     */
    public static void stop(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FloatWindowService.class);
        context.stopService(intent);
    }

    /**
     * Uses the same id 1111 as postNotification, so going foreground takes over the visible status
     * entry instead of adding a second one. Before the first successful postNotification, nothing
     * happens.
     */
    private void startForegroundIfNeeded() {
        if (null != notification) {
            startForeground(1111, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FloatActionBtnManager.getInstance().init(getApplicationContext());
        CameraFabManager.getInstance().init(getApplicationContext());
        // appContext must be set here, before any onStartCommand. buildNotification returns null
        // for a null context, and postNotification would then silently post nothing.
        appContext = this.getApplicationContext();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        Logger.debug(TAG, "onCreate");

        // postNotification and the cancel methods check this for null and skip their work, so a
        // missing manager never throws.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        RecordPrepareManager.getInstance().init(this.getApplicationContext());
    }

    private void stopForegroundNotification() {
        // Passing false drops the foreground state but leaves the notification posted. The entry
        // under 1111 stays until it is replaced or cancelled in onDestroy.
        stopForeground(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // The bus registrations below run on every start request, while registerReceivers
            // guards itself against repeats. Posting 257 right after registering
            // recordDataListener makes this service apply the current shake setting to itself at
            // once.
            Logger.debug(TAG, "onStartCommand");
            //注册投屏回调
            CastEventBus.getInstance().register(castCallback);
            //事件分发
            EventDispatcher.getInstance().addListener(dispatchListener);
            //传递数据 registerListener
            RecordEventBus.getInstance().register(recordDataListener);
            //分发到listener上 回调onDataChanged方法（257：屏幕状态）
            RecordEventBus.getInstance().post(257, SettingManager.getInstance().isRecordShake());

            // Event 39 is only dispatched when the floating-button setting is on, and event 67
            // only when the screenshot setting is on. Whichever EventDispatcher listeners handle
            // them show the buttons.
            if (SettingManager.getInstance().isShowFabEnabled()) {
                Logger.info(TAG, "悬浮窗显示");
                EventDispatcher.getInstance().dispatch(39, null);
            }

            if (SettingManager.getInstance().isScreenshot()) {
                Logger.info(TAG, "截屏悬浮窗显示");
                EventDispatcher.getInstance().dispatch(67, null);
            }

            // Channels exist only above N_MR1, that is API 26 and later, where a notification
            // without a channel is not shown. Lights, vibration and sound are off, so the frequent
            // state updates stay silent.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, GlobalApplication.getAppContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager = (NotificationManager) GlobalApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // A failing registration is only printed. The status notification below is still built
            // and posted.
            try {
                registerReceivers();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Built from RecordController's current state, so a restart while recording already
            // shows the pause and stop buttons instead of the start ones.
            Notification notification = buildStateNotification(RecordController.getInstance().getRecordState());
            postNotification(notification);

            // Passes id 1111 and this same notification object to RecordModuleApplication,
            // matching the id that postNotification and startForegroundIfNeeded use.
            RecordModuleApplication.getInstance().setNotificationId(1111); //和录屏模块，投屏
            RecordModuleApplication.getInstance().setNotification(notification);
        }
        // The start mode comes unchanged from the Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registered once by registerReceivers. The flag lets onDestroy unregister only what was
     * actually registered, because unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    UIBroadcastReceiver notifyReceiver;
    private boolean notifyReceiverRegistered;

    /**
     * Each receiver is guarded by its own null check or flag, so repeated onStartCommand calls
     * never register a receiver twice.
     */
    private void registerReceivers() {
        if (notifyReceiver == null) {
            Log.d(TAG, "regNotifyReceiver: UIBroadcastReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction("pelnemex_notify_screen_record");
            filter.addAction("pelnemex_screen_power_fail");
            filter.addAction("pelnemex_screen_have_no_memory");
            notifyReceiver = new UIBroadcastReceiver();
            registerReceiver(notifyReceiver, filter);
            notifyReceiverRegistered = true;
        }

        // ScreenReceiver gets the system screen-off, screen-on, unlock and close-dialogs
        // broadcasts, plus the five actions that buildNotification's buttons send. Those
        // status-notification buttons only work once this registration has run.
        if (screenReceiver == null) {
            Log.i(TAG, "注册广播");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction("ScreenReceiver_start_h_record_action");
            filter.addAction("ScreenReceiver_start_v_record_action");
            filter.addAction("ScreenReceiver_pause_action");
            filter.addAction("ScreenReceiver_restart_action");
            filter.addAction("ScreenReceiver_stop_action");
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, filter);
            screenReceiverRegistered = true;
        }

        // actionReceiver is a field created with the service, so only the flag guards it. It
        // handles the saved-video notification's buttons, list deletions and the request to attach
        // recordCallback.
        if (!videoReceiverRegistered) {
            IntentFilter videoFilter = new IntentFilter();
            videoFilter.addAction("watch_video_action");
            videoFilter.addAction("delete_video_action");
            videoFilter.addAction("delete_video_from_list_action");
            videoFilter.addAction("action_set_listener");
            registerReceiver(actionReceiver, videoFilter);
            videoReceiverRegistered = true;
        }
    }

    ScreenReceiver screenReceiver;
    private boolean screenReceiverRegistered;
    private boolean videoReceiverRegistered;


    /**
     * The channel shared by both notification builders. onStartCommand creates it on API 26 and
     * later.
     */
    private final String channelId = "record_notify_new";

    /**
     * Returns null for a null context. On any Exception or Error it returns an empty Notification,
     * which postVideoNotification still posts because it only rejects null.
     */
    public Notification buildVideoNotification(Context context, String strPath, Uri uri, Intent intent, boolean isShowAction) {

        if (context == null) {
            return null;
        }

        try {
            // Watch and delete share request code 2222 but carry different actions, so with
            // FLAG_UPDATE_CURRENT they remain two separate PendingIntents. Each one carries the
            // path under "path_key", which actionReceiver reads back.
            PendingIntent pendingWatch = PendingIntent.getBroadcast(appContext, 2222, buildPathAction("watch_video_action", strPath), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingDelete = PendingIntent.getBroadcast(appContext, 2222, buildPathAction("delete_video_action", strPath), PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setOngoing(false);

            // The caller's intent is changed before it is wrapped, so the extra is also visible to
            // the caller. Tapping the notification body opens whatever activity that intent names.
            intent.putExtra("hava_new_video", false);
            builder.setContentIntent(PendingIntent.getActivity(context, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT)).setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            // When isShowAction is true, the watch intent becomes a full-screen intent so the
            // notification pops up. This is skipped for one manufacturer string, and the repost 2
            // s later passes false to drop it.
            if (isShowAction) {
                if (!"huawei".equals(Build.MANUFACTURER.toLowerCase())) {
                    builder.setFullScreenIntent(pendingWatch, true);
                }
            }
            // The custom RemoteViews is assigned after build, so it replaces the builder's layout,
            // and the icon is also set directly on the built object.
            notification = builder.build();

            RemoteViews remoteViews = new RemoteViews(MediaUtils.getAppPackageName(appContext),
                    R.layout.screenrecord_notify_layout);

            remoteViews.setOnClickPendingIntent(R.id.start_resume_imgV, pendingWatch);
            remoteViews.setOnClickPendingIntent(R.id.stop_imgV, pendingDelete);
            // The thumbnail is requested at 100x100. If no frame can be read, it falls back to a
            // bundled default image.
            Bitmap bitmap = BitmapUtils.getVideoThumbnail(strPath, 100, 100, true);
            if (null != bitmap) {
                remoteViews.setImageViewBitmap(R.id.icon_imgV, bitmap);
            } else {
                remoteViews.setImageViewResource(R.id.icon_imgV, R.mipmap.video_default);
            }

            remoteViews.setImageViewResource(R.id.start_resume_imgV, R.mipmap.notify_video_open);
            remoteViews.setImageViewResource(R.id.stop_imgV, R.mipmap.notify_video_delete);

            // The title is the bare file name, so "/x/y/clip.mp4" shows "clip.mp4". The second
            // line comes from buildVideoInfo.
            remoteViews.setTextViewText(R.id.tv_title, new File(strPath).getName());
            remoteViews.setTextViewText(R.id.recordState_textV, buildVideoInfo(uri));

            notification.contentView = remoteViews;
            notification.icon = R.mipmap.screen_record_notify_logo_other;

            return notification;
        } catch (Exception e) {
            // Both catch branches log and return an empty Notification, so a failure in
            // RemoteViews or the thumbnail never stops the stop flow.
            Logger.error("通知栏显示出错 FloatWindowService 410:" + e.getMessage());
            return new Notification();
        } catch (Error error) {
            Logger.error("通知栏显示出错 FloatWindowService 414:" + error.getMessage());
            return new Notification();
        }
    }

    /**
     * Returns "duration/size". For example, a 65,000 ms clip gives "01:05/" followed by
     * Formatter's localized size text.
     */
    private String buildVideoInfo(Uri uri) {
        // a file the media scanner could not index has no uri: its duration and size show as 0
        Cursor cursor = uri == null ? null : appContext.getContentResolver().query(uri, null, null, null, null);
        long duration = 0;
        long size = 0;
        if (null != cursor) {
            // Only the first row is read. The cursor is closed on every path where the query
            // returned one, even when it is empty.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                }
            }
            cursor.close();
        }
        return formatDuration(duration) + "/" + formatFileSize(size);
    }

    private String formatFileSize(long size) {
        return Formatter.formatFileSize(appContext, size);
    }

    /**
     * With no uri, or with an empty cursor, this receives 0 and returns "00:00".
     */
    private String formatDuration(long duration) {
        StringBuffer stringbuffer = new StringBuffer();
        // Hours come from the whole millisecond count, while minutes and seconds come from the
        // remainder within the hour. For example, 3,725,000 ms gives 1, 2 and 5, shown as
        // "01:02:05".
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) ((duration / 1000) % 3600 / 60);
        int seconds = (int) ((duration / 1000) % 3600 % 60);

        // Under one hour the hours part is left out, so 65,000 ms shows "01:05". Ten hours or more
        // print unpadded, for example "10:00:00".
        if (hours > 0) {
            if (hours > 9) {
                stringbuffer.append(hours);
                stringbuffer.append(":");
            } else {
                stringbuffer.append(0);
                stringbuffer.append(hours);
                stringbuffer.append(":");
            }
        }

        if (minutes > 9) {
            stringbuffer.append(minutes);
            stringbuffer.append(":");
        } else {
            stringbuffer.append(0);
            stringbuffer.append(minutes);
            stringbuffer.append(":");
        }

        if (seconds > 9) {
            stringbuffer.append(seconds);
        } else {
            stringbuffer.append(0);
            stringbuffer.append(seconds);
        }

        return stringbuffer.toString();
    }

    /**
     * Also receives the events this service dispatches itself: 3 from startRecord, and 1, 11, 9
     * and 17 from recordCallback. Dispatching from inside a case therefore re-enters this
     * listener.
     */
    EventDispatcher.Listener dispatchListener = new EventDispatcher.Listener() {
        @Override
        //当有消息发出时触发对应的功能的遍历
        public void onEvent(int eventId, Object data) {

            switch (eventId) {
                //通知录屏服务正式开启
                case -1:
                    Logger.debug(TAG, "UiObserverManager.SCREEN_NOTIFY_RECORD");
                    // Open activities are finished 100 ms later on the main thread. Entering the
                    // foreground is posted there as well.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //关闭所有的activity
                            clearActivityStack();
                        }
                    }, 100);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startForegroundIfNeeded();
                        }
                    });

                    // Clears the progress counters and stores the path being recorded. data must
                    // be a String, and case 11's file-size check reads this path.
                    elapsedText = "00:00";
                    tickCount = 0;
                    recordPath = (String) data;

                    // Starts ProtectRecordService with the saved app list. onRecordStopped later
                    // sends the same service an empty list.
                    if (SettingManager.getInstance().isProtectApp()) {
                        ArrayList<String> protectList = SettingManager.getInstance().getProtectList();
                        Intent intent = new Intent(GlobalApplication.getAppContext(), ProtectRecordService.class);
                        intent.putStringArrayListExtra("protect_app_list_key", protectList);
                        startService(intent);
                    }
                    //如果开启了倒计时
                    if (SettingManager.getInstance().isCountDownEnabled()) {
                        Logger.debug(TAG, "进入倒计时");

                        // The session flag stays true for the whole countdown. startRecord clears
                        // it when recording actually begins.
                        SettingManager.getInstance().setSessionFlag(true);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //录屏倒计时
                                startCountdown();
                            }
                        });
                    } else {
                        // Without a countdown, startRecord runs directly on whatever thread
                        // dispatched event -1.
                        startRecord();
                    }
                    break;

                //录屏准备
                case 1:
                    Logger.debug(TAG, "UiObserverManager.SCREEN_RECORD_PREPARE");
                    break;

                //开始录屏
                case 3:
                    Logger.debug(TAG, "UiObserverManager.SCREEN_RECORD_START");
                    // startRecord dispatches this event itself, so the recording-state
                    // notification and the foreground state follow right after
                    // RecordController.startRecord.
                    postNotification(buildStateNotification(RecordState.RECORDING));
                    startForegroundIfNeeded();
                    break;
                //录屏暂停
                case 5:
                    // Pause and resume only swap the notification's buttons and text; the
                    // recording itself is driven through RecordController.
                    postNotification(buildStateNotification(RecordState.PAUSED));
                    break;
                //录屏继续,前台通知
                case 7:
                    Log.d(TAG, "UiObserverManager.SCREEN_RECORD_RESUME");
                    postNotification(buildStateNotification(RecordState.RECORDING));
                    break;
                //录屏结束
                case 9:
                    // Reached from onScanCompleted after a stop. Foreground is dropped first, and
                    // 10 ms later the stopped-state notification, with its start buttons, replaces
                    // the recording one and the placeholder is removed.
                    stopForegroundNotification();
                    elapsedText = "00:00";
                    tickCount = 0;
                    Logger.debug(TAG, "UiObserverManager.SCREEN_RECORD_STOP");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Notification notification = buildStateNotification(RecordState.STOPED);
                            postNotification(notification);
                            removePlaceholderView();
                        }
                    }, 10);
                    try {
                        //将录屏的时候显示小白点的显示关闭
                        if (SettingManager.getInstance().getShowTouchType() == 0) {
                            android.provider.Settings.System.putInt(getContentResolver(), "show_touches", 0);
                        }
                    } catch (Exception e) {
                        Logger.error("修改 设置 里面 触摸圆点没有权限！" + e.getMessage());
                    }
                    break;

                //存储空间不足
                case 68:
                    // Posted to the main-looper handler because a Toast needs a looper thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FloatWindowService.this, R.string.no_memory_tips, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;

                //更新录制时间
                case 11:
                    // Runs on the named executor instead of the dispatching thread. data is the
                    // time string that recordCallback.onProgress formatted.
                    TaskExecutor.getNamed("NotificationRefresh").execute(new Runnable() {
                        @Override
                        public void run() {
                            elapsedText = (String) data;

                            tickCount++;

                            // The checks run on every seventh progress event only, that is on
                            // ticks 7, 14, 21 and so on.
                            if (0 == tickCount % 7) {
                                long memorySize = MediaUtils.getAvailableMemory(appContext);
                                Log.d(TAG, "applyRecordScreen memory:" + (memorySize) + "||" + (memorySize * 1f / 1024.0f / 1024.0f) + "MB");
                                // The threshold is 100*1024*1024 = 104,857,600 bytes. Going below
                                // it only shows a warning; recording continues.
                                if (memorySize < 100 * 1024 * 1024) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(appContext, R.string.sd_run_memory_too_low_tips, Toast.LENGTH_SHORT).show();
                                        }
                                    }, 500);
                                }

                                long availableStorageSize = MediaUtils.getAvailableStorageSize(false);
                                // 50*1024*1024 = 52,428,800 bytes. At or below this, a running
                                // recording is stopped and the low-storage dialog follows. The
                                // file-size check runs only while storage stays above this level.
                                if (availableStorageSize <= (50 * 1024 * 1024)) {
                                    Logger.debug(TAG, "内存不足，停止录制!");
                                    if (RecordController.getInstance().isRecording()) {
                                        Logger.debug(TAG, "内存不足，开始停止!");
                                        RecordController.getInstance().stopRecord();
                                        // Both branches show the same dialog: after 2,000 ms when
                                        // finish-jump is on, otherwise after 500 ms.
                                        if (SettingManager.getInstance().isFinishJump()) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showMemoryStopDialog();
                                                }
                                            }, 2000);
                                        } else {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showMemoryStopDialog();
                                                }
                                            }, 500);
                                        }
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(recordPath)) {
                                        File file = new File(recordPath);
                                        if (file.exists()) {
                                            // 3.7G
                                            if (file.length() > 3.9728447488E9) {
                                                Logger.debug(TAG, "大小超过3.7g立刻停止录制！");
                                                if (RecordController.getInstance().isRecording()) {
                                                    RecordController.getInstance().stopRecord();
                                                }
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(appContext, "Reach maximum file size,stop record", Toast.LENGTH_SHORT).show();
                                                    }
                                                }, 500);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    break;
                //截屏保存
                case 71:
                    // data must be a ScreenshotRequest. A null projection is only logged and is
                    // still passed on to ScreenshotHelper.
                    MediaProjection mediaProjection = ((ScreenshotRequest) data).projection;
                    String savePath = ((ScreenshotRequest) data).savePath;

                    Logger.debug(TAG, "onDataChanged:notify screenshot mediaProjection==null?" + (mediaProjection == null) + "savePath=" + savePath);
                    ScreenshotHelper.getInstance().takeScreenshot(appContext, mediaProjection, savePath);

                    break;
            }
        }
    };
    /**
     * Gets RecordEventBus messages, including the 257 that onStartCommand posts to this same
     * listener.
     */
    RecordEventBus.RecordDataListener recordDataListener = new RecordEventBus.RecordDataListener() {
        @Override
        public void onDataChanged(int msgType, Object data) {

            Log.d(TAG, "onDataChanged msgType:" + msgType);
            switch (msgType) {
                //屏幕状态
                case 257:
                    // data must be a Boolean. Both pairs of calls are idempotent, so the same
                    // value posted again on a restart changes nothing.
                    if ((Boolean) data) {
                        startSensorListener();
                        addScreenStateView();
                    } else {
                        stopSensorListener();
                        removeScreenStateView();
                    }
                    break;

                //投屏授权结果
                case 261:
                    // After 10 ms the service enters the foreground, attaches the placeholder so
                    // the display stays awake while casting, and then starts the screen reader.
                    // data must be a ProjectionInfo.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startForegroundIfNeeded();

                            addPlaceholderView();
                            MpHostForCastActivity.ProjectionInfo mpResult = (MpHostForCastActivity.ProjectionInfo) data;

                            startScreenReader(mpResult);
                        }
                    }, 10);

                    break;
            }
        }
    };

    /**
     * recordPath, tickCount and elapsedText are reset by events -1 and 9. tickCount and
     * elapsedText are written on the executor thread in case 11.
     */
    String recordPath = "";
    long tickCount = 0;
    String elapsedText = "00:00";

    /**
     * Reacts to cast state: ending the projection removes the keep-awake placeholder, and connect
     * or disconnect swaps the status notification.
     */
    private CastEventBus.CastCallback castCallback = new CastEventBus.CastCallback<Object>() {
        @Override
        public void onEvent(String event, Object obj) {
            switch (event) {
                // projectionCallback.onStop in this service posts this event. The placeholder is
                // removed on the main thread 10 ms later.
                case "MEDIA_PROJECTION_STOP":
                    Logger.debug(TAG, "MEDIA_PROJECTION_STOP");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removePlaceholderView();
                        }
                    }, 10);
                    break;
                case "DEVICE_CONNECT":
                    Logger.debug(TAG, "DEVICE_CONNECT");
                    // A connected device shows the casting notification, and a disconnect shows
                    // the idle one with its start buttons.
                    postNotification(buildStateNotification(RecordState.CASTING));
                    break;
                case "DEVICE_DISCONNECT":
                    Logger.debug(TAG, "DEVICE_DISCONNECT");
                    postNotification(buildStateNotification(RecordState.IDLE));
                    break;
            }
        }
    };

    /**
     * Bound to the main looper. Window changes, Toasts and activity starts coming from the Timer
     * thread, the executor or bus callbacks all go through it.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
    };


    /**
     * Shared between the Timer thread, which decrements it, and the handler runnables, which
     * display and reset it. startCountdown recomputes it before each run.
     */
    int countdown = 4;

    /**
     * Clears the session flag, optionally sets the resolution, turns on show_touches, the camera
     * and the placeholder, then starts RecordController and dispatches event 3 to post the
     * recording notification.
     */
    private void startRecord() {
        Logger.debug(TAG,"startRecord");
        //开始录制标识
        SettingManager.getInstance().setSessionFlag(false);

        // Only screen type 0 sets an explicit resolution. For other types, RecordController keeps
        // whatever resource info it already has.
        if (SettingManager.getInstance().getScreenType() == 0) {
            int screenSizeValue = SettingManager.getInstance().getRecordResolution();


            int[] baseResolution = DisplayUtil.getResolution(GlobalApplication.getAppContext(), screenSizeValue);

            int screenWidth = baseResolution[0];
            int screenHeight = baseResolution[1];
            // A requested size larger in area than the device screen is replaced by the screen
            // size, keeping the requested orientation. For example, 1080x1920 on a 720x1280 screen
            // has area 2,073,600 > 921,600 and becomes 720x1280; with width above height it
            // becomes 1280x720.
            if (screenHeight * screenWidth > (AppInfo.screenHeight * AppInfo.screenWidth)) {
                if (screenHeight > screenWidth) {
                    screenHeight = AppInfo.screenHeight;
                    screenWidth = AppInfo.screenWidth;
                } else {
                    screenWidth = AppInfo.screenHeight;
                    screenHeight = AppInfo.screenWidth;
                }
            }
            Logger.debug(TAG,"startRecord 录制分辨率：" + screenWidth + "*" + screenHeight);

            RecordResourceInfo resourceInfo = new RecordResourceInfo();

            resourceInfo.setWidth(screenWidth);
            resourceInfo.setHeight(screenHeight);
            resourceInfo.setRecordAudio(SettingManager.getInstance().isAddAudio());
            RecordController.getInstance().setResourceInfo(resourceInfo);
        }

        try {
            //将录屏的时候显示小白点的显示开启
            if (SettingManager.getInstance().getShowTouchType() == 0) {
                // Turns on the system touch indicator only for touch type 0. Case 9 turns it off
                // again under the same condition.
                android.provider.Settings.System.putInt(getContentResolver(), "show_touches", 1);

            }
        } catch (Exception e) {
            Logger.error("修改 设置 里面 触摸圆点没有权限！" + e.getMessage());
        }
        //录屏摄像头显示
        if (SettingManager.getInstance().isOpenCamera()) {
            Logger.info(TAG, "添加摄像头");
            // Event 33 is dispatched only when the camera setting is on.
            EventDispatcher.getInstance().dispatch(33, null);
        }
        if (SettingManager.getInstance().isKeepScreenOn()) {
            // The placeholder is attached here only for keep-screen-on. Casting attaches it
            // through event 261, and addPlaceholderView returns early if it already exists.
            addPlaceholderView();
        }

        RecordController.getInstance().startRecord();
        EventDispatcher.getInstance().dispatch(3, null);
    }



    /**
     * A 1x1 window at the top-left. Not focusable and not touch-modal, so it neither takes input
     * nor blocks touches, and FLAG_KEEP_SCREEN_ON keeps the display awake while it is attached.
     */
    private WindowManager.LayoutParams createPlaceholderLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = MediaUtils.getOverlayWindowType();
        layoutParams.format = PixelFormat.RGB_565;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.height = 1;
        layoutParams.width = 1;
        return layoutParams;
    }


    private void startCountdown() {
        //倒计时
        Logger.info(TAG, "开始倒计时");

        // Type 0 starts from 3 and type 1 from 5. Any other type keeps the field's current value,
        // which is initially 4 and after a countdown is the reset value type+1. One is then added,
        // because the first displayed number is one less than the stored value.
        if (SettingManager.getInstance().getCountDownType() == 0) {
            countdown = 3;
        } else if (SettingManager.getInstance().getCountDownType() == 1) {
            countdown = 5;
        }
        countdown = countdown + 1;
        if (countdownView == null) {
            // Built on the application context because a service has no activity window. The view
            // is reused if a previous countdown left it non-null.
            countdownView = new TextView(GlobalApplication.getInstance());
            countdownView.setTextSize(30);
            countdownView.setGravity(Gravity.CENTER);
            countdownView.setTextColor(getResources().getColor(R.color.textcolor_clock_time_purple));
            countdownView.setBackgroundResource(R.drawable.clock_time_bg);
        }


        if (windowManager == null) {
            windowManager = (WindowManager) GlobalApplication.getInstance()
                    .getSystemService(Context.WINDOW_SERVICE);
        }

        // A 48 dp square window, centred horizontally and raised 80 dp from the bottom edge.
        // RGBA_8888 keeps the background's transparency.
        WindowManager.LayoutParams countdownParams = new WindowManager.LayoutParams();
        countdownParams.type = MediaUtils.getOverlayWindowType();
        countdownParams.format = PixelFormat.RGBA_8888;
        countdownParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
        countdownParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        countdownParams.width = DensityUtils.dp2px(getApplicationContext(), 48);
        countdownParams.height = DensityUtils.dp2px(getApplicationContext(), 48);
        countdownParams.y = DensityUtils.dp2px(getApplicationContext(), 80);

        // If the overlay cannot be added, only a log is written. The timer still runs and
        // recording still starts when it ends.
        try {
            windowManager.addView(countdownView, countdownParams);
        } catch (Exception e) {
            Logger.error("the device cannot allow use fab_layout error:" + e.getLocalizedMessage());
        }
        Logger.debug(TAG,"开启倒计时的计时器!");
        // The task runs first at once and then every 1,000 ms on the Timer's own thread.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //每秒钟执行的操作
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (null != countdownView) {
                            countdownView.setText(countdown + "");
                        }
                    }
                }, 50);

                // When a tick begins at 2, the view is removed 100 ms later. For type 0 the ticks
                // come at 0, 1,000 and 2,000 ms: "1" appears at about 2,050 ms, and recording
                // starts at about 2,100 ms.
                if (countdown <= 2) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (null != countdownView) {
                                    windowManager.removeView(countdownView);
                                    countdownView.setBackground(null);
                                    countdownView = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // cancel() resolves to the enclosing TimerTask, so no further ticks
                            // run. startRecord then runs on the main thread.
                            cancel();
                            startRecord();

                            // Resets the field for the next countdown, which reaches this value
                            // only for types other than 0 and 1.
                            countdown = SettingManager.getInstance().getCountDownType() + 1;
                        }
                    }, 100);


                }
                countdown--;
            }
        }, 0, 1000);
    }

    /**
     * 磁盘空间不足提示框。
     */

    private void showMemoryStopDialog() {

        // The cancel label is empty and the dialog cannot be cancelled, so confirm is the only way
        // to close it.
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.setCancelText("");
        dialogConfig.setMessage(getString(R.string.sd_memory_space_no_enough_stoprecord));
        dialogConfig.setConfirmText(getString(R.string.dialog_ok));
        dialogConfig.setTitle(getString(R.string.sd_memory_space_no_enough_title));
        dialogConfig.setCancelable(false);
        NormalAlertActivity.start(this, dialogConfig, new ConfirmListener() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * RECORDING, PAUSED and CASTING each get their own title and text. Every other state, such as
     * IDLE or STOPED, falls through to the waiting text.
     */
    private Notification buildStateNotification(RecordState state) {
        if (state.equals(RecordState.RECORDING)) {
            return buildNotification(state, appContext, getString(R.string.record_title), getString(R.string.recording), createHomeIntent(appContext));
        } else if (state.equals(RecordState.PAUSED)) {
            return buildNotification(state, appContext, getString(R.string.record_title), getString(R.string.record_pause), createHomeIntent(appContext));
        } else if (state.equals(RecordState.CASTING)) {
            return buildNotification(state, appContext, getString(R.string.cast_play), getString(R.string.casting), createHomeIntent(appContext));
        }
        return buildNotification(state, appContext, getString(R.string.record_title), getString(R.string.record_waiting), createHomeIntent(appContext));
    }

    private Intent buildAction(String strAction) {
        return new Intent(strAction);
    }

    /**
     * The path travels under "path_key", the extra that actionReceiver reads for both watch and
     * delete.
     */
    private Intent buildPathAction(String strAction, String strPath) {
        Intent intentStart = new Intent(strAction);
        intentStart.putExtra("path_key", strPath);
        return intentStart;
    }

    /**
     * Returns null for a null context and an empty Notification on any failure. The button wiring
     * depends on state, and all PendingIntents use request code 1111.
     */
    public Notification buildNotification(RecordState state, Context context, String strTitle, String strContent, Intent intent) {
        if (context == null) {
            Logger.debug(TAG, "getNotification context is null!");
            return null;
        }
        try {
            Notification notification;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setOngoing(false);

            // Tapping the body opens the cached intent from createHomeIntent. With
            // FLAG_UPDATE_CURRENT, later builds update that same PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 1111, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            notification = builder.build();

            RemoteViews remoteViews = new RemoteViews(MediaUtils.getAppPackageName(appContext),
                    R.layout.screenrecord_notify_layout);

            // Idle, stopped and casting states offer two start buttons, and ScreenReceiver
            // receives both actions. The left button starts vertical recording and the right one
            // horizontal.
            if (state != RecordState.PAUSED && state != RecordState.RECORDING) {
                PendingIntent pendingStartVertical = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_start_v_record_action"), PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingStartHorizontal = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_start_h_record_action"), PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setOnClickPendingIntent(R.id.start_resume_imgV, pendingStartVertical);
                remoteViews.setOnClickPendingIntent(R.id.stop_imgV, pendingStartHorizontal);

                remoteViews.setImageViewResource(R.id.start_resume_imgV, R.mipmap.notify_record_v);
                remoteViews.setImageViewResource(R.id.stop_imgV, R.mipmap.notify_record_h);

                remoteViews.setTextViewText(R.id.recordState_textV, strContent);

            } else {
                // The pause/stop and resume/stop buttons are wired only when an intent was given.
                // buildStateNotification always passes one.
                if (intent != null) {
                    if (state.equals(RecordState.RECORDING)) {
                        PendingIntent pendingRecord_Pause = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_pause_action"), PendingIntent.FLAG_UPDATE_CURRENT);
                        PendingIntent pendingRecord_Stop = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_stop_action"), PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.start_resume_imgV, pendingRecord_Pause);
                        remoteViews.setOnClickPendingIntent(R.id.stop_imgV, pendingRecord_Stop);
                    } else if (state.equals(RecordState.PAUSED)) {
                        PendingIntent pendingRecord_restart = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_restart_action"), PendingIntent.FLAG_UPDATE_CURRENT);
                        PendingIntent pendingRecord_Stop = PendingIntent.getBroadcast(appContext, 1111, buildAction("ScreenReceiver_stop_action"), PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.start_resume_imgV, pendingRecord_restart);
                        remoteViews.setOnClickPendingIntent(R.id.stop_imgV, pendingRecord_Stop);
                    }
                }
                // While recording, the left button shows pause and the text is the title; while
                // paused, it shows resume and the text is the content string. Both clear the time
                // field.
                if (state.equals(RecordState.RECORDING)) {
                    remoteViews.setImageViewResource(R.id.start_resume_imgV, R.mipmap.notify_record_pause);
                    remoteViews.setTextViewText(R.id.recordState_textV, strTitle);
                    remoteViews.setTextViewText(R.id.time_textV, "");
                    remoteViews.setImageViewResource(R.id.stop_imgV, R.mipmap.notify_record_stop);
                } else if (state.equals(RecordState.PAUSED)) {
                    remoteViews.setImageViewResource(R.id.start_resume_imgV, R.mipmap.notify_record_resume);
                    remoteViews.setTextViewText(R.id.recordState_textV, strContent);
                    remoteViews.setTextViewText(R.id.time_textV, "");
                    remoteViews.setImageViewResource(R.id.stop_imgV, R.mipmap.notify_record_stop);
                }
            }

            notification.contentView = remoteViews;

            // Assigning FLAG_NO_CLEAR replaces any flags the builder set, so the user cannot swipe
            // the status entry away.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.icon = R.mipmap.screen_record_notify_logo_other;

            return notification;
        } catch (Exception e) {
            Logger.error("通知栏显示出错 FloatWindowService 410:" + e.getMessage());
            return new Notification();
        } catch (Error error) {
            Logger.error("通知栏显示出错 FloatWindowService 414:" + error.getMessage());
            return new Notification();
        }
    }


    /**
     * Called from onScanCompleted once the recording is indexed. It dispatches 35, then either
     * jumps to the app's home tab or shows the saved path, and finally stops app protection.
     */
    private void onRecordStopped(String strPath) {
        Logger.debug(TAG, "recordStoped strPath:" + strPath);
        EventDispatcher.getInstance().dispatch(35, null);

        // The jump happens only when finish-jump is on and SettingManager's exiting flag is false.
        // Otherwise the else branch shows a toast and marks a new video.
        if (SettingManager.getInstance().isFinishJump() && !SettingManager.getInstance().exiting) {
            Logger.info(TAG, "isRecordEndJump");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityStack.getInstance().getTopActivity();
                    Log.d(TAG, "recordStoped: activity num " + ActivityStack.getInstance().getActivities().size());
                    if (activity != null && activity instanceof HomeActivity2) {
                        ((HomeActivity2) activity).switchTab(2);
                    } else {
                        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. The
                        // extra selects page 2 on launch.
                        Intent i = new Intent(GlobalApplication.getAppContext(), HomeActivity2.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("viewpager_item", 2);
                        startActivity(i);
                    }
                }
            });
        } else {
            // The path is formatted into the localized video_save_path string before posting, so
            // the runnable only shows the finished text.
            final String message = String.format(GlobalApplication.getAppContext().getString(R.string.video_save_path), strPath);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GlobalApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                }
            }, 50);
            SettingManager.getInstance().setHaveNew(GlobalApplication.getAppContext(), true);

        }

        //将保护停止。
        Intent intent = new Intent(GlobalApplication.getAppContext(), ProtectRecordService.class);
        // The empty list replaces the one event -1 sent, so ProtectRecordService ends up with
        // nothing to protect.
        ArrayList<String> protectList = new ArrayList<>();
        intent.putStringArrayListExtra("protect_app_list_key", protectList);
        startService(intent);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions come from the saved-video notification's buttons and from other app
            // components sending the matching broadcasts.
            String action = intent.getAction();
            switch (action) {
                case "watch_video_action":
                    // Opens the player, collapses the notification shade, clears the new-video
                    // flag and removes the notification.
                    String watchPath = intent.getStringExtra("path_key");
                    VideoPlayerActivity.launch(appContext, watchPath);
                    ScreenReceiver.collapseStatusBar(appContext);

                    SettingManager.getInstance().setHaveNew(appContext, false);
                    cancelVideoNotification();
                    break;
                case "delete_video_action":
                    String deletePath = intent.getStringExtra("path_key");
                    // A missing path, or one other than lastSavedPath, only collapses the shade. A
                    // stale notification's delete button can therefore never remove a different
                    // file.
                    if (TextUtils.isEmpty(deletePath) || !deletePath.equals(lastSavedPath)) {
                        ScreenReceiver.collapseStatusBar(appContext);
                        break;
                    }
                    File file = new File(deletePath);
                    if (MediaUtils.deleteFile(appContext, file)) {
                        // Rescans the deleted path so the media index drops the entry. Event 17 is
                        // dispatched and the new-video flag is cleared only after a successful
                        // delete.
                        MediaScannerConnection.scanFile(GlobalApplication.getAppContext(), new String[]{deletePath},
                                null, null);

                        cancelVideoNotification();
                        EventDispatcher.getInstance().dispatch(17, null);

                        SettingManager.getInstance().setHaveNew(appContext, false);
                    }
                    //保证清除下拉通知列表被收回
                    ScreenReceiver.collapseStatusBar(appContext);
                    break;
                case "delete_video_from_list_action":
                    // The list arrives under "delete_list_key". The notification is cancelled only
                    // when the list contains the file it shows.
                    List<String> deleteList = intent.getStringArrayListExtra("delete_list_key");
                    if (!TextUtils.isEmpty(lastSavedPath)) {
                        if (deleteList.contains(lastSavedPath)) {
                            cancelVideoNotification();
                        }
                    }
                    break;
                case "action_set_listener":
                    Log.d(TAG, "onReceive: " + action);
                    // recordCallback is attached to RecordController only when this broadcast
                    // arrives, so recording callbacks reach this service only after it.
                    RecordController.getInstance().setRecordCallback(recordCallback);
                    break;
            }
        }
    };

    /**
     * AIDL callbacks from the recording side. Each one turns a recorder event into an
     * EventDispatcher event, which this service's dispatchListener also receives.
     */
    private IRecordCallback.CallbackStub recordCallback = new IRecordCallback.CallbackStub() {
        @Override
        public void onPrepared() throws RemoteException {
            Logger.info(TAG, "onPrepared 准备好了开始录制");
            EventDispatcher.getInstance().dispatch(1, null);
        }

        @Override
        public void onProgress(long recordTime) throws RemoteException {
            // Formats the elapsed time with DateShowUtil and sends it as event 11, where case 11
            // stores it and runs the periodic checks.
            String strTime = DateShowUtil.formatDuring(recordTime);
            EventDispatcher.getInstance().dispatch(11, strTime);
        }

        @Override
        public void onStopped(String strPath) throws RemoteException {
            // The stop work waits until the media scanner has indexed the file, so the uri given
            // to buildVideoInfo can return duration and size.
            Logger.info(TAG, "onStoped savePath:" + strPath + "开始扫描");
            //通知系统扫描文件
            MediaScannerConnection.scanFile(GlobalApplication.getAppContext(), new String[]{strPath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Logger.info(TAG, "停止录制了 path:" + path + "uri:" + uri);
                    // onRecordStopped runs first, then event 17, then event 9, which resets the
                    // counters and swaps to the stopped notification.
                    onRecordStopped(path);
                    EventDispatcher.getInstance().dispatch(17, null);
                    //通知录屏停止的消息
                    EventDispatcher.getInstance().dispatch(9, null);
                    Logger.debug(TAG, "停止 后 通知 UiObserverManager.SCREEN_RECORD_STOP 消息");
                    // With finish-jump on, onRecordStopped has already moved to the home tab, so
                    // no saved-video notification is posted and lastSavedPath is left unchanged.
                    if (SettingManager.getInstance().isFinishJump()) {
                        return;
                    }
                    // Must be set before the notification goes up, because the delete button only
                    // works for this exact path.
                    lastSavedPath = path;
                    Intent intentDefault = new Intent(appContext, VideoPlayerActivity.class);
                    intentDefault.putExtra("video_path", path);
                    intentDefault.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Notification notification = buildVideoNotification(appContext, path, uri, intentDefault, true);
                    postVideoNotification(notification);
                    // After 2 s the pop-up version is replaced by a quiet one without a
                    // full-screen intent, unless the file was deleted in the meantime. This step
                    // is skipped for one manufacturer string.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.MANUFACTURER.toUpperCase().equals("XIAOMI")) {
                                return;
                            }
                            cancelVideoNotification();
                            if (new File(lastSavedPath).exists()) {
                                Intent intent = new Intent(appContext, VideoPlayerActivity.class);
                                intent.putExtra("video_path", lastSavedPath);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Notification notification = buildVideoNotification(appContext, lastSavedPath, uri, intent, false);
                                postVideoNotification(notification);
                            }
                        }
                    }, 2000);
                }
            });
        }

        @Override
        public void onError() throws RemoteException {
            Logger.info(TAG, "onError 停止录制了onError");
            // A recorder error is turned into a normal stop, so it goes through the same onStopped
            // and scan path.
            RecordController.getInstance().stopRecord();
        }
    };

    private void postNotification(Notification notification) {
        if (null != notificationManager && null != notification) {
            // The accepted notification is stored before posting, so a later
            // startForegroundIfNeeded uses the same one. Null input leaves the stored one
            // untouched.
            this.notification = notification;
            notificationManager.notify(1111, notification);
        }
    }

    private void cancelNotification() {
        Logger.info(TAG, "取消通知栏");
        if (null != notificationManager) {
            notificationManager.cancel(1111);
        }
    }

    private void postVideoNotification(Notification notification) {
        if (null != notificationManager && null != notification) {
            // Id 2222 keeps the saved-video notification separate from the 1111 status entry. Each
            // new post replaces the previous video one.
            notificationManager.notify(2222, notification);
        }
    }

    private void cancelVideoNotification() {
        Logger.info(TAG, "取消通知栏");
        try {
            if (null != notificationManager) {
                // Failures while cancelling are only printed, so callers in the receiver and in
                // onDestroy continue.
                notificationManager.cancel(2222);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(TAG, "onDestroy!");

        // Releases the sensor, the cast callback and both floating-button managers first, then the
        // receivers, then the bus listeners, and the notifications last.
        stopSensorListener();
        CastEventBus.getInstance().unregister(castCallback);
        FloatActionBtnManager.getInstance().hide();
        FloatActionBtnManager.getInstance().hideShotFab();
        FloatActionBtnManager.getInstance().release();
        CameraFabManager.getInstance().release();
        // Unregisters only receivers that registerReceivers actually registered, since
        // unregistering an unknown receiver throws IllegalArgumentException.
        if (null != screenReceiver && screenReceiverRegistered) {
            //功能：这个方法是用来撤消注册用的，其所带的参数就是注册用的实例。
            unregisterReceiver(screenReceiver);
            Log.i(TAG, "注销广播2");
            screenReceiver = null;
        }

        if (null != notifyReceiver && notifyReceiverRegistered) {
            unregisterReceiver(notifyReceiver);
            Log.d(TAG, "unRegNotifyReceiver: UIBroadcastReceiver");
            notifyReceiver = null;
        }
        if (videoReceiverRegistered) {
            unregisterReceiver(actionReceiver);
        }

        EventDispatcher.getInstance().removeListener(dispatchListener);

        RecordEventBus.getInstance().unregister(recordDataListener);
        // Foreground state is dropped before both notifications are cancelled, so nothing from
        // this service stays in the shade.
        stopForegroundNotification();


        cancelNotification();
        cancelVideoNotification();
    }


    /**
     * Chooses between the bitmap reader and ScreenReaderManager based on the cast device type, its
     * version and the cast setting. Each path releases the old reader before creating a new one.
     */
    private void startScreenReader(MpHostForCastActivity.ProjectionInfo mpResult) {

        // Registered before reading starts, so the end of the projection reaches
        // projectionCallback and removes the placeholder through the cast bus.
        mpResult.projection.registerCallback(projectionCallback, MainThreadHandler.getHandler());

        // On non-tablets, a landscape projection size is swapped to portrait, except for two
        // listed board values. For example, 1920x1080 becomes 1080x1920.
        if (!MediaUtils.isTablet(GlobalApplication.getAppContext())) {
            if (mpResult.width > mpResult.height) {
                if (!"mopin".equals(Build.BOARD) && !"STD".equals(Build.BOARD)) {
                    int temp = mpResult.width;
                    mpResult.width = mpResult.height;
                    mpResult.height = temp;
                }
            }
        }

        Logger.debug(TAG, "startScreenReader mpResult.screenH:" + mpResult.height + "mpResult.screenW:" + mpResult.width);

        BitmapScreenReader.screenWidth = mpResult.width;
        BitmapScreenReader.screenHeight = mpResult.height;
        Logger.debug(TAG, "startScreenReader Constant.deviceCode:" + AppInfo.castDeviceVersion + "castType:" + SettingManager.getInstance().getCastType());
        int mShowW = 720;
        int mShowH = 0;
        // Both bitmap-reader branches fix the width at 720 and scale the height to the aspect
        // ratio. For example, 1080x1920 gives 720*1920/1080 = 1280.
        if (AppInfo.castDeviceType == 0 && (AppInfo.castDeviceVersion < 111 || SettingManager.getInstance().getCastType() == 0)) {
            mShowH = 720 * mpResult.height / mpResult.width;
            BitScreenReaderManager.getInstance().release();
            Logger.debug(TAG, "startScreenReader 1 mShowH:" + mShowH + "mShowW:" + mShowW);
            BitScreenReaderManager.getInstance().createReader(mpResult.projection, mShowW, mShowH, mpResult.densityDpi, true).start();
        } else if (AppInfo.castDeviceType == 1 && SettingManager.getInstance().getCastType() == 0) {
            mShowH = 720 * mpResult.height / mpResult.width;
            BitScreenReaderManager.getInstance().release();
            Logger.debug(TAG, "startScreenReader 2 mShowH:" + mShowH + "mShowW:" + mShowW);
            BitScreenReaderManager.getInstance().createReader(mpResult.projection, mShowW, mShowH, mpResult.densityDpi, true).start();
        } else {
            // The width comes from DisplayUtil.getCastWidth and the height is scaled, then rounded
            // up to an even number. For example, a width of 1000 with a 1080x2341 projection gives
            // 2,341,000/1080 = 2167, which becomes 2168. An area above the screen's falls back to
            // the screen size.
            mShowW = DisplayUtil.getCastWidth();
            mShowH = mpResult.height * mShowW / mpResult.width;
            if (mShowH % 2 != 0) {
                mShowH += 1;
            }
            if (mShowW * mShowH > AppInfo.screenHeight * AppInfo.screenWidth) {
                mShowW = AppInfo.screenWidth;
                mShowH = AppInfo.screenHeight;
            }
            Logger.debug(TAG, "startScreenReader 3 mShowH:" + mShowH + "mShowW:" + mShowW);
            ScreenReaderManager.getInstance().release();
            ScreenReaderManager.getInstance().prepare(mpResult.projection, mShowW, mShowH, mpResult.densityDpi);

            ScreenReaderManager.getInstance().startCast();
        }
    }

    /**
     * Runs when the projection ends. It drops the foreground state and posts
     * MEDIA_PROJECTION_STOP, which castCallback in this same service handles by removing the
     * placeholder.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            super.onStop();
            Logger.debug(TAG, "录屏权限被占");
            stopForegroundNotification();
            CastEventBus.getInstance().post("MEDIA_PROJECTION_STOP", null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "onLowMemory！！！recordState:" + RecordController.getInstance().getRecordState());
        releaseMemory();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.info(TAG, "onTrimMemory！！！ level:" + level + "recordState:" + RecordController.getInstance().getRecordState());
        // The trim level is forwarded to TrimMemoryUtil before the superclass handles it.
        TrimMemoryUtil.onTrimMemory(level);
        releaseMemory();
        super.onTrimMemory(level);
    }

    private void releaseMemory() {
    }

    private void startSensorListener() {

        Logger.debug(TAG, "startSensorListener");
        // Registers only when no detector exists, so repeated 257 messages never add a second
        // listener. The accelerometer is sampled at SENSOR_DELAY_NORMAL.
        if (shakeDetector == null) {
            shakeDetector = new ShakeDetector();
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void stopSensorListener() {
        Logger.debug(TAG, "stopSensorListener");

        // The detector is cleared after unregistering, so the next startSensorListener registers a
        // fresh one.
        if (shakeDetector != null) {
            sensorManager.unregisterListener(shakeDetector);
            shakeDetector = null;
            Log.d(TAG, "stopSensorListener ok!");
        }

    }

    private void addScreenStateView() {
        if (windowManager == null) {
            windowManager = (WindowManager) GlobalApplication.getInstance()
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        // The view's listener writes every state change into AppInfo.screenState, so that global
        // is updated only while this overlay is attached.
        if (screenStateView == null) {
            screenStateView = new ScreenStateView(GlobalApplication.getInstance());
            screenStateView.setScreenStateChangedListener(new ScreenStateView.ScreenStateListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.d(TAG, "onScreenStateChanged: " + state);
                    AppInfo.screenState = state;
                }
            });
        } else {
            // already on screen
            return;
        }

        // If the window manager rejects the view, the field goes back to null, so a later call
        // retries instead of returning early.
        try {
            windowManager.addView(screenStateView, createScreenStateLayoutParams());
            Log.d(TAG, "addTranFab2: ");
        } catch (Exception e) {
            screenStateView = null;
        }
    }

    private void removeScreenStateView() {

        try {
            // The field is nulled only after a successful removeView. If removal throws, the
            // exception is only printed.
            if (windowManager != null && screenStateView != null) {
                windowManager.removeView(screenStateView);
                screenStateView = null;
                Log.d(TAG, "removeTranFab2: ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same 1x1, non-focusable, non-touch-modal window as the placeholder, but without
     * FLAG_KEEP_SCREEN_ON, so it does not keep the display awake.
     */
    private WindowManager.LayoutParams createScreenStateLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = MediaUtils.getOverlayWindowType();
        layoutParams.format = PixelFormat.RGB_565;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.height = 1;
        layoutParams.width = 1;
        return layoutParams;
    }

    private void addPlaceholderView() {
        if (windowManager == null) {
            windowManager = (WindowManager) GlobalApplication.getInstance()
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        if (placeholderView == null) {
            placeholderView = new View(GlobalApplication.getInstance());
        } else {
            // already on screen (cast and keep-screen-on share it)
            return;
        }

        // A rejected addView resets the field to null, so the next caller can retry.
        try {
            windowManager.addView(placeholderView, createPlaceholderLayoutParams());
        } catch (Exception e) {
            placeholderView = null;
        }
    }

    private void removePlaceholderView() {

        try {
            // Called on record stop and on projection stop. Once removed, the display can sleep
            // again.
            if (windowManager != null && placeholderView != null) {
                windowManager.removeView(placeholderView);
                placeholderView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Intent homeIntent;

    private Intent createHomeIntent(Context ctx) {
        // One Intent is built on first use and cached, with FLAG_ACTIVITY_NEW_TASK because it is
        // started from a notification outside any activity. Every state notification wraps this
        // same object.
        if (homeIntent == null) {
            homeIntent = new Intent(ctx, HomeActivity2.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return homeIntent;
    }

    private void clearActivityStack() {
        Logger.infoMessage("清空任务栈 ");
        List<Activity> activities = ActivityStack.getInstance().getActivities();
        // Finishes every activity that is not yet destroyed, then empties ActivityStack. Nothing
        // is cleared when the stack is already empty.
        if (activities.size() > 0) {
            for (Activity activity : activities) {
                if (activity != null && !activity.isDestroyed()) {
                    activity.finish();
                }
            }
            ActivityStack.getInstance().clear();
        }
    }
}
