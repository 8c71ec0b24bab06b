/*
 * Runs the in-app update cycle around UpdateHelper: isUpdate sends an encrypted version query, and
 * every result comes back as a message to handler on the main looper. An available version opens
 * the update dialog. Accepting it starts the APK download and a progress notification, which later
 * messages move to a percentage, to an error state whose tap restarts the download through a
 * REDOWN broadcast, or to completion. A finished APK is installed only when it carries this app's
 * package name and signatures. mConfig, mNotification, mNotificationManager and the save path and
 * name are shared between these steps.
 */
package com.pelnemex.screenrecord.net.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelnemex.common.InstallUtil;
import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.R;
import com.pelnemex.screenrecord.net.NetUtil;
import com.pelnemex.screenrecord.net.PostData;
import com.pelnemex.screenrecord.util.Mylog;
import com.melvovan.client.facade.Protocol;
import com.melvovan.client.update.UpdateHelper;
import com.melvovan.client.update.VersionModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

public class UpdateManager {
	public UpdateHelper mHelper;

	private Context mContext;

	protected static final String TAG = "UpdateManager";

	private ProgressDialog mProgressDialog;

	public VersionModel mConfig;

	/**
	 * Directory and file name of the downloaded APK, used by downloadApk, the signature check and
	 * the install intent; the constructor replaces this default name with the app name plus .apk.
	 */
	public String mSavePath = Mylog.getSDAppPath();
	public String mSaveName = "Screenrecord.apk";

	private NotificationManager mNotificationManager;

	private Notification mNotification;

	/**
	 * When true the check runs unattended, so the no-network and no-update toasts are suppressed.
	 */
	boolean isAuto;

	private String mNotificaionTitle;

	public UpdateManager(Context context, boolean isAuto) {
		mContext = context;
		this.isAuto = isAuto;
		mSaveName = mContext.getString(R.string.app_name) + ".apk";

		mNotificaionTitle = mContext.getString(R.string.app_name)
				+ GlobalApplication.getVersionName();

		mHelper = new UpdateHelper(mContext);
		// The handler must be set before isUpdate, since every check and download result arrives
		// only through it.
		mHelper.setHandler(handler);
	}

	public void isUpdate() {

	    // Without Wi-Fi or mobile connectivity no request is sent, and the user is told only when
	    // the check is manual.
	    if (NetUtil.isNetContent(mContext))
        {
        	List<NameValuePair> nvps = PostData.getUpdateData();
			mHelper.checkUpdate(Protocol.POST_URL, nvps);
        }
        else {
        	if (!isAuto) {
                Toast.makeText(mContext, R.string.no_net, Toast.LENGTH_LONG).show();
        	}
        }
	}
	
	public void showDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(mContext.getString(R.string.check_update));
		mProgressDialog.show();
	}

	/**
	 * Does nothing when showDialog never ran or the dialog is already closed.
	 */
	public void dismissDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * handler msg
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("tag", "handlemessage:" + msg.what);
			switch (msg.what) {

			// update available
			case UpdateHelper.MSG_GET_CONFIG_END:
				mConfig= (VersionModel) msg.obj;
				
				String cl = "";
				// The changelog map is looked up with NetUtil's web spelling, so a Japanese device
				// asks for "jp"; an absent or empty entry falls back to "en", and if that is
				// absent too the dialog shows no changelog.
				cl = mConfig.mChangelogMap.get(NetUtil.getLanguage(true));
				if(cl == null || cl.equals("")){
					cl = mConfig.mChangelogMap.get("en");
				}
				
				UpdateDialogWrapper.createUpdateDialog(
                        mContext,
						mContext.getString(R.string.update_tip),
						cl,
						new UpdateDialogWrapper.callback() {
							@Override
							public void onRightClick() {
							}
							
							@Override
							public void onLeftClick() {
								// createNotice must run right after downloadApk, because the
								// progress, error and finish cases all write into mNotification
								// and mNotificationManager, which are null until then.
								mHelper.downloadApk(mConfig,mSavePath,mSaveName);
								createNotice();
								Toast.makeText(mContext,
										R.string.update_notification_title,
										Toast.LENGTH_SHORT).show();
							}
						});
				break;
			// download progress
			case UpdateHelper.MSG_DOWNLOAD_PROGRESS:

				int totalSize = msg.arg2;
				int curSize = msg.arg1;
				// curSize * 100L is computed in long so large sizes cannot overflow int: 512 of
				// 2048 gives 51,200 / 2,048 = 25 percent, and a total of zero or less shows 0.
				int pos = totalSize > 0 ? (int) ((curSize * 100L) / totalSize) : 0;

				mNotification.contentView.setProgressBar(R.id.updateProgress,
						100, pos, false);
				mNotification.contentView.setTextViewText(R.id.down_rate, ""
						+ pos + "%");
				// Reusing mNotifyID replaces the one notification instead of adding new ones.
				mNotificationManager.notify(mNotifyID, mNotification);
				break;
			// download failed
			case UpdateHelper.MSG_DOWNLOAD_ERROR:
				mHelper.cancelDownload();
				String txt = mContext.getString(R.string.update_error);
				// Assigning the flag replaces all earlier flags, so the error notification is
				// removed when tapped.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.contentView.setProgressBar(R.id.updateProgress,
						0, 0, false);
				mNotification.contentView.setTextViewText(R.id.down_rate, txt);

				// A tap on the notification now broadcasts REDOWN to mReDownload, which restarts
				// the download with the stored mConfig; this receiver is registered again on each
				// error.
				mContext.registerReceiver(mReDownload, new IntentFilter(
						"REDOWN"));
				Intent intent = new Intent();
				intent.setAction("REDOWN");
				int requescode = 1000;
				PendingIntent refreshIntent = PendingIntent.getBroadcast(
						mContext, requescode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.contentIntent = refreshIntent;

				mNotificationManager.notify(mNotifyID, mNotification);
				Toast.makeText(mContext,
						mContext.getString(R.string.update_error),
						Toast.LENGTH_SHORT).show();
				break;
			// download finished
			case UpdateHelper.MSG_DOWNLOAD_FINISH:

				if (mSavePath == null) {
					mSavePath = Mylog.getSDAppPath();
				}
				File downloadedApk = new File(mSavePath, mSaveName);
				// A file that cannot be parsed, belongs to another package or is signed
				// differently is deleted and reported with the same text as a download error, and
				// nothing is installed.
				if (!hasOwnSignature(downloadedApk)) {
					downloadedApk.delete();
					String rejectTxt = mContext.getString(R.string.update_error);
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.contentView.setProgressBar(R.id.updateProgress,
							0, 0, false);
					mNotification.contentView.setTextViewText(R.id.down_rate, rejectTxt);
					mNotificationManager.notify(mNotifyID, mNotification);
					Toast.makeText(mContext, rejectTxt, Toast.LENGTH_SHORT).show();
					break;
				}

				String successTxt = mContext
						.getString(R.string.update_complete);
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.contentView.setProgressBar(R.id.updateProgress,
						100, 100, false);
				mNotification.contentView
						.setTextViewText(R.id.down_rate, successTxt);
				// The install intent also becomes the tap action, so the notification can open the
				// installer again.
				Intent checkintent = getIntent();
				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext, 0, checkintent, 0);
				mNotification.contentIntent = contentIntent;
				mNotificationManager.notify(mNotifyID, mNotification);
				Toast.makeText(mContext, successTxt, Toast.LENGTH_SHORT).show();

				installAPK();
				break;
			// no update available
			case UpdateHelper.MSG_NO_UPDATE:
				if (!isAuto) {
					Toast.makeText(mContext,
							mContext.getString(R.string.no_update),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Does nothing when no version config has been received yet.
	 */
	BroadcastReceiver mReDownload = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mConfig != null) {
				mHelper.downloadApk(mConfig,mSavePath,mSaveName);
			}
		}
	};

	int mNotifyID = 100;

	public void createNotice() {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "update");

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating the channel again with the same id on a later download is allowed and does not
		// add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 on a notification without a channel is not shown.
			mNotificationManager.createNotificationChannel(new NotificationChannel("update",
					mContext.getString(R.string.update_notification_title), NotificationManager.IMPORTANCE_LOW));
		}
		
		String tickerText = mContext.getString(
				R.string.update_notification_title).toString();
		
		RemoteViews remoteviews = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_layout);
		remoteviews.setProgressBar(R.id.updateProgress, 100, 0, false);
		remoteviews.setTextViewText(R.id.down_title, mNotificaionTitle);
		remoteviews.setTextViewText(R.id.down_rate, "" + 0 + "%");


		int requescode = 0;
	
		// While the download runs, the tap action is an empty intent.
		Intent intent = getBeginIntent();
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				requescode, intent, 0);

        mBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setOngoing(false)
                .setSmallIcon(R.drawable.screen_record_logo);

        mBuilder.setContent(remoteviews)
                .setTicker(tickerText)
                .setPriority(Notification.PRIORITY_DEFAULT);
		mNotification = mBuilder.build();
        
        mNotificationManager.notify(mNotifyID, mNotification);
	}

	/**
	 * install apk
	 */
	private void installAPK() {
		Intent intent = getIntent();
		mContext.startActivity(intent);
		// The process is killed right after the installer activity is started, so nothing in this
		// app runs after this call.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private Intent getBeginIntent() {
		return new Intent();
	}

	/**
	 * Returns true only when the archive parses, has at least one signature, names this app's
	 * package, and has signatures equal, element by element and in order, to the installed app's;
	 * any missing data gives false.
	 */
	private boolean hasOwnSignature(File apkfile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Falls back to the app storage path when mSavePath is null, so the install targets the same
	 * file that the download and the signature check used.
	 */
	private Intent getIntent() {
		if (mSavePath == null) {
			mSavePath = Mylog.getSDAppPath();
		}
		File apkfile = new File(mSavePath, mSaveName);

		// a content URI through the app's FileProvider: file:// may not leave the app (API 24+)
		return InstallUtil.getInstallIntent(mContext, apkfile);
	}
}
