package com.pelnemex.screenrecord.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.common.InstallUtil;
import com.pelnemex.common.network.NetworkUtil;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.ui.dialog.UpdateDialog;
import com.pelnemex.screenrecord.util.StorageUtil;
import com.updater.core.check.UpdateCallback;
import com.updater.core.check.UpdateChecker;
import com.updater.core.check.UpdateInfo;
import com.updater.core.config.LanguageConfig;
import com.updater.core.config.UrlConfig;
import com.updater.core.params.CommonParams;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class UpdateManager {
    private Activity activity;
    private Context context;
    private UpdateChecker downloader;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String downloadDir = StorageUtil.getSdScreenRecordPath();
    private String fileName = "upgrade.apk";
    private UpdateInfo updateInfo;
    private boolean manualCheck = false;
    private int notificationId = 106;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        registerReceiver();
        initNotification();
        downloader = new UpdateChecker(context);
        registerDownloadCallback();
    }

    public static void checkUpdateIfDue(Activity activity) {
        long lastCheckMs = SettingManager.getInstance().getLastCheckUpdateTime();
        long curMs = System.currentTimeMillis();
        if (lastCheckMs > curMs) {
            lastCheckMs = 0;
        }
        if (curMs - lastCheckMs > 12L * 60L * 60L * 1000L &&
                NetworkUtil.isConnected(activity)) {
            SettingManager.getInstance().setLastCheckUpdateTime(curMs);
            new UpdateManager(activity).requestUpdateCheck(true);
        }
    }

    private void registerDownloadCallback() {
        downloader.setCallback(new UpdateCallback() {
            @Override
            public void onCheckResult(int script, Object obj) {
                if (script == 1) {
                    updateInfo = (UpdateInfo) obj;
                    String title = context.getString(R.string.update_tip) +
                            " (v" + updateInfo.versionName + ")";
                    String content = null;
                    if (updateInfo.descriptions != null && updateInfo.descriptions.size() > 0) {
                        content = updateInfo.descriptions.get(LanguageConfig.getLanguageKey(Locale.getDefault().toString()));
                        if (TextUtils.isEmpty(content)) {
                            content = updateInfo.descriptions.get("en");
                        }
                    }
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    final UpdateDialog dialog = new UpdateDialog(activity);
                    dialog.setContent(title, content);
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setUpdateListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            downloader.download(updateInfo, downloadDir, fileName);
                            notificationManager.notify(notificationId, notificationBuilder.a());
                        }
                    });
                    dialog.show();
                    rememberVersion(updateInfo.versionName);
                }
            }

            @Override
            public void onCheckStart() {

            }

            @Override
            public void onNoUpdate() {
                if (!manualCheck) {
                    Toast.makeText(context, context.getString(R.string.no_update), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDownloadProgress(int progress, int total) {
                int i = progress * 100 / total;
                if (i > 100) {
                    i = 100;
                }
                if (i < 0) {
                    i = 0;
                }
                notificationBuilder.a(context.getString(R.string.app_name) + updateInfo.versionName).b(i + "%");
                notificationBuilder.a(createActivityIntent(0));
                notificationBuilder.setProgress(100, i, false);
                notificationManager.notify(notificationId, notificationBuilder.a());
            }

            @Override
            public void onCheckFinish() {

            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadComplete() {
                String msg = context.getString(R.string.app_name) + updateInfo.versionName;
                notificationBuilder.a(msg).b(context.getString(R.string.update_complete));
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.b(true);
                notificationBuilder.a(createInstallIntent());
                notificationManager.notify(notificationId, notificationBuilder.a());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                installApk();
            }

            @Override
            public void onDownloadError() {
                downloader.cancelDownload();
                String msg = context.getString(R.string.update_error);
                notificationBuilder.a(msg);
                notificationBuilder.a(createDownloadIntent());
                notificationManager.notify(notificationId, notificationBuilder.a());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        context.unregisterReceiver(updateReceiver);
    }

    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnemex.notifications.update.intent.action");
        context.registerReceiver(updateReceiver, intentFilter);
    }

    public void requestUpdateCheck(boolean manual) {
        manualCheck = manual;
        Map<String, String> stringStringMap = CommonParams.getParams();
        downloader.checkUpdate(UrlConfig.getCheckUrl(), stringStringMap);
    }

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.pelnemex.notifications.update.intent.action")) {
                int script = intent.getIntExtra("intent_id_tag", -1);
                switch (script) {
                    case 1:
                        if (downloader != null) {
                            downloader.cancelDownload();
                        }
                        break;
                    case 2:
                        if (updateInfo != null) {
                            downloader.download(updateInfo, downloadDir, fileName);
                        }
                        break;
                    case 3:
                        installApk();
                        break;
                }
            }
        }
    };

    private void initNotification() {
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.a(System.currentTimeMillis())
                .a(createActivityIntent(0))
                .a(false)
                .a(R.drawable.screen_record_logo);
        notificationBuilder.a(context.getString(R.string.app_name)).b("0%").c(context.getString(R.string.update_notification_title));
        notificationBuilder.setProgress(100, 0, false);
        if (Build.VERSION.SDK_INT >= 11) {
            notificationBuilder.b(createCancelIntent());
        }

    }

    public PendingIntent createActivityIntent(int script) {
        Intent it = new Intent();
        return PendingIntent.getActivity(context, 0, it, script);
    }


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

    private void installApk() {
        if (downloadDir == null) {
            downloadDir = StorageUtil.appPath;
        }
        File apkFile = new File(downloadDir, fileName);
        InstallUtil.install(context, apkFile);
    }

    private void rememberVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            if (UpdateChecker.compareVersion(version, SettingManager.getInstance().getLastVersion()) > 0) {
                SettingManager.getInstance().setLastVersion(version);
            }
        }
    }
}
