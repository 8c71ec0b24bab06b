/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the APK while showing
 * progress in a notification, and then installs it. UpdateHelper does the network work and reports
 * back through a main-thread Handler, and its message codes drive the callbacks below. The
 * notification's tap and dismiss actions come back as broadcasts to updateReceiver, which retries,
 * cancels or installs. The receiver is registered in the constructor and unregistered when the
 * flow ends: no update, a failed check, a cancelled dialog, an install, or a cancelled download.
 */
package com.pelnemex.screenrecord.manager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.melvovan.client.facade.LangMapping;
import com.melvovan.client.facade.Protocol;
import com.melvovan.client.update.UpdateHelper;
import com.melvovan.client.update.VersionModel;
import com.pelnemex.common.InstallUtil;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.net.NetUtil;
import com.pelnemex.screenrecord.net.PostData;
import com.pelnemex.screenrecord.ui.dialog.UpdateDialog;
import com.pelnemex.screenrecord.util.StorageUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class UpdateManager {
    private Activity activity;
    /**
     * Application context, used for the receiver, notifications and toasts so they do not depend
     * on the Activity's lifetime; the Activity itself is only needed to show the dialog.
     */
    private Context context;
    private UpdateHelper downloader;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * May be null, in which case installApk falls back to StorageUtil.appPath.
     */
    private String downloadDir = StorageUtil.getSdScreenRecordPath();
    private String fileName = "upgrade.apk";
    /**
     * Set when a check finds a newer version and read by the progress, completion and retry paths,
     * so those depend on a prior check result.
     */
    private VersionModel updateInfo;
    /**
     * Set for each check by requestUpdateCheck; when true, a no-update result shows no toast.
     */
    private boolean silentCheck = false;
    /**
     * Every notify call uses this id, so the progress, completion and error states replace one
     * notification instead of stacking.
     */
    private int notificationId = 106;
    private static final String UPDATE_PERMISSION = "com.pelnemex.screenrecord.permission.UPDATE_ACTION";

    public UpdateManager(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Order matters: the notification manager must exist before initNotification creates the
        // channel, and the builder must exist before any handler callback uses it.
        registerReceiver();
        initNotification();
        downloader = new UpdateHelper(context);
        registerDownloadCallback();
    }

    /**
     * Runs a silent check at most once every 12 hours (43,200,000 ms), and only when there is a
     * network connection. A stored time later than now, as after the clock is set back, is treated
     * as 0 so it cannot block checks. For example, a last check 13 h ago passes and one 8 h ago
     * does not. The time is saved before the request, so a failed check also waits out the
     * interval.
     */
    public static void checkUpdateIfDue(Activity activity) {
        long lastCheckMs = SettingManager.getInstance().getLastCheckUpdateTime();
        long curMs = System.currentTimeMillis();
        if (lastCheckMs > curMs) {
            lastCheckMs = 0;
        }
        if (curMs - lastCheckMs > 12L * 60L * 60L * 1000L &&
                NetUtil.isNetContent(activity)) {
            SettingManager.getInstance().setLastCheckUpdateTime(curMs);
            new UpdateManager(activity).requestUpdateCheck(true);
        }
    }

    private void registerDownloadCallback() {
        // Bound to the main looper, so every callback below runs on the UI thread, where dialogs,
        // toasts and notifications are updated.
        downloader.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UpdateHelper.MSG_GET_CONFIG_START:
                        onCheckStart();
                        break;
                    case UpdateHelper.MSG_GET_CONFIG_END:
                        onCheckResult(1, msg.obj);
                        break;
                    case UpdateHelper.MSG_NO_UPDATE:
                        onNoUpdate();
                        break;
                    case UpdateHelper.MSG_GET_CONFIG_FAIL:
                        onCheckFinish();
                        break;
                    case UpdateHelper.MSG_DOWNLOAD_START:
                        onDownloadStart();
                        break;
                    case UpdateHelper.MSG_DOWNLOAD_PROGRESS:
                        onDownloadProgress(msg.arg1, msg.arg2);
                        break;
                    case UpdateHelper.MSG_DOWNLOAD_FINISH:
                        onDownloadComplete();
                        break;
                    case UpdateHelper.MSG_DOWNLOAD_ERROR:
                        onDownloadError();
                        break;
                }
            }

            // Only ever called with result 1. Builds the title from update_tip plus e.g. " (v2.3)"
            // and picks the changelog for the device locale, falling back to "en"; content stays
            // null when the map is empty.
            public void onCheckResult(int result, Object obj) {
                if (result == 1) {
                    updateInfo = (VersionModel) obj;
                    String title = context.getString(R.string.update_tip) +
                            " (v" + updateInfo.mVersion + ")";
                    String content = null;
                    if (updateInfo.mChangelogMap != null && updateInfo.mChangelogMap.size() > 0) {
                        content = updateInfo.mChangelogMap.get(LangMapping.androidLCToServerLC(Locale.getDefault().toString()));
                        if (TextUtils.isEmpty(content)) {
                            content = updateInfo.mChangelogMap.get("en");
                        }
                    }
                    // With no live Activity there is nowhere to show the dialog, so the flow ends
                    // here and the version is not remembered.
                    if (activity == null || activity.isFinishing()) {
                        context.unregisterReceiver(updateReceiver);
                        return;
                    }
                    final UpdateDialog dialog = new UpdateDialog(activity);
                    dialog.setContent(title, content);
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            context.unregisterReceiver(updateReceiver);
                        }
                    });
                    dialog.setUpdateListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            downloader.downloadApk(updateInfo, downloadDir, fileName);
                            // Posts the notification at 0% right away; later progress messages
                            // update it under the same id.
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    });
                    dialog.show();
                    // Records the offered version even if the user later cancels.
                    rememberVersion(updateInfo.mVersion);
                }
            }

            public void onCheckStart() {

            }

            public void onNoUpdate() {
                context.unregisterReceiver(updateReceiver);
                // Only a check started by the user reports that nothing is new.
                if (!silentCheck) {
                    Toast.makeText(context, context.getString(R.string.no_update), Toast.LENGTH_SHORT).show();
                }
            }

            public void onDownloadProgress(int progress, int total) {
                // Multiplies as a long so large byte counts do not overflow int; e.g. 512,000 of
                // 2,048,000 gives 25. The result is then clamped to 0..100.
                int percent = (int) (progress * 100L / total);
                if (percent > 100) {
                    percent = 100;
                }
                if (percent < 0) {
                    percent = 0;
                }
                notificationBuilder.setContentTitle(context.getString(R.string.app_name) + updateInfo.mVersion).setContentText(percent + "%");
                // Resets the tap target, since an earlier error may have pointed it at the retry
                // broadcast.
                notificationBuilder.setContentIntent(createActivityIntent(0));
                notificationBuilder.setProgress(100, percent, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

            public void onCheckFinish() {
                context.unregisterReceiver(updateReceiver);
            }

            public void onDownloadStart() {

            }

            public void onDownloadComplete() {
                String msg = context.getString(R.string.app_name) + updateInfo.mVersion;
                notificationBuilder.setContentTitle(msg).setContentText(context.getString(R.string.update_complete));
                // A zero maximum removes the progress bar; tapping now sends the install
                // broadcast, and auto-cancel clears the notification afterwards.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(createInstallIntent());
                notificationManager.notify(notificationId, notificationBuilder.build());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                // Installation also starts at once; the notification action is a second way in.
                installApk();
            }

            public void onDownloadError() {
                downloader.cancelDownload();
                String msg = context.getString(R.string.update_error);
                notificationBuilder.setContentTitle(msg);
                // The error notification's tap target becomes the retry broadcast (action 2),
                // which downloads the stored updateInfo again.
                notificationBuilder.setContentIntent(createDownloadIntent());
                notificationManager.notify(notificationId, notificationBuilder.build());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the registration made in the constructor when this object is garbage collected.
        super.finalize();
        context.unregisterReceiver(updateReceiver);
    }

    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnemex.notifications.update.intent.action");
        // Only senders holding the app's own signature permission (its notifications) reach it.
        context.registerReceiver(updateReceiver, intentFilter, UPDATE_PERMISSION, null);
    }

    /**
     * Records whether this check is silent before starting it; the result arrives later through
     * the handler.
     */
    public void requestUpdateCheck(boolean silent) {
        silentCheck = silent;
        List<NameValuePair> params = PostData.getUpdateData();
        downloader.checkUpdate(Protocol.POST_URL, params);
    }

    /**
     * Dispatches on the intent_id_tag extra. A value of 1 (notification dismissed) cancels and
     * ends the flow, 2 (error notification tapped) restarts the download, and 3 (completed
     * notification tapped) installs and ends. Any other value, including a missing extra read as
     * -1, is ignored.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnemex.notifications.update.intent.action")) {
                int actionId = intent.getIntExtra("intent_id_tag", -1);
                switch (actionId) {
                    case 1:
                        if (downloader != null) {
                            downloader.cancelDownload();
                        }
                        context.unregisterReceiver(updateReceiver);
                        break;
                    case 2:
                        if (updateInfo != null) {
                            downloader.downloadApk(updateInfo, downloadDir, fileName);
                        }
                        break;
                    case 3:
                        installApk();
                        context.unregisterReceiver(updateReceiver);
                        break;
                }
            }
        }
    };

    private void initNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on a notification without a channel is not shown.
            notificationManager.createNotificationChannel(new NotificationChannel("update",
                    context.getString(R.string.update_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        // Uses the "update" channel created above; NotificationCompat ignores the channel id on
        // versions before API 26.
        notificationBuilder = new NotificationCompat.Builder(context, "update");
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(createActivityIntent(0))
                .setOngoing(false)
                .setSmallIcon(R.drawable.screen_record_logo);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name)).setContentText("0%").setTicker(context.getString(R.string.update_notification_title));
        notificationBuilder.setProgress(100, 0, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Swiping the notification away sends action 1, which cancels the download.
            notificationBuilder.setDeleteIntent(createCancelIntent());
        }

    }

    public PendingIntent createActivityIntent(int flags) {
        Intent it = new Intent();
        return PendingIntent.getActivity(context, 0, it, flags);
    }


    /**
     * Request codes 1, 2 and 3 keep these three PendingIntents apart. They share an action and
     * differ only in extras, which the system ignores when matching, so a shared code would let
     * FLAG_UPDATE_CURRENT overwrite one with another.
     */
    public PendingIntent createDownloadIntent() {
        Intent it = new Intent("com.pelnemex.notifications.update.intent.action");
        it.putExtra("intent_id_tag", 2);
        return PendingIntent.getBroadcast(context, 1, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createCancelIntent() {
        Intent it = new Intent("com.pelnemex.notifications.update.intent.action");
        it.putExtra("intent_id_tag", 1);
        return PendingIntent.getBroadcast(context, 2, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createInstallIntent() {
        Intent it = new Intent("com.pelnemex.notifications.update.intent.action");
        it.putExtra("intent_id_tag", 3);
        return PendingIntent.getBroadcast(context, 3, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads the file from the same directory and name the download was given.
     */
    private void installApk() {
        if (downloadDir == null) {
            downloadDir = StorageUtil.appPath;
        }
        File apkFile = new File(downloadDir, fileName);
        InstallUtil.install(context, apkFile);
    }

    /**
     * Stores the version only when compareVersionName ranks it above the saved one, so the saved
     * value never goes down; empty names are skipped.
     */
    private void rememberVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            if (downloader.compareVersionName(version, SettingManager.getInstance().getLastVersion()) > 0) {
                SettingManager.getInstance().setLastVersion(version);
            }
        }
    }
}
