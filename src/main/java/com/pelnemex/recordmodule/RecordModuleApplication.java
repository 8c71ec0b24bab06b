package com.pelnemex.recordmodule;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 录屏模块持有的应用对象，以及录屏服务前台通知
 */
public class RecordModuleApplication {
    private static final String CHANNEL_ID = "record_service";
    private static Application application;
    private int notificationId = 1111;
    private Notification notification;

    private RecordModuleApplication() {
    }

    private static class SingletonHolder {
        public static final RecordModuleApplication INSTANCE = new RecordModuleApplication();
    }

    public static RecordModuleApplication getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application == null ? null : application.getApplicationContext();
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * The notification the host set; until it sets one, a plain one in the app's name.
     */
    public Notification getNotification() {
        if (notification == null) {
            Context context = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
            }
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .build();
        }
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
