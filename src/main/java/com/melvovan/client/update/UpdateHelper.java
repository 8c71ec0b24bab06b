/*
 * Runs the client's update flow on background threads and reports each step to an Android Handler
 * as a Message whose what field is one of the MSG_ constants. checkUpdate posts the request
 * parameters and reads either a reply starting with {"state" or an XML description, which it
 * parses into a VersionModel and compares with the installed versionName. downloadApk then streams
 * that model's URL into a file. The Handler must be set before either call, because sendMsg drops
 * messages while it is null. The download thread and cancelDownload share the downloading flag.
 */
package com.melvovan.client.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateHelper {
	private Context mContext;
	private Handler mHandler;
	private Thread mDownloadThread;
	/**
	 * Optional override of the version test; when it is null, compareVersionName decides.
	 */
	private IVersionComparator mComparator;

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * Sets the read buffer for the download loop to 8 KiB per read.
	 */
	private static final int MAX_BUFFER_SIZE = 8 * 1024;
	/**
	 * The check flow sends START first, then one of FAIL, NO_UPDATE or END; END carries the parsed
	 * VersionModel in obj.
	 */
	public final static int MSG_GET_CONFIG_START = 13;
	public final static int MSG_GET_CONFIG_FAIL = 17;
	public final static int MSG_GET_CONFIG_END = 19;
	public final static int MSG_NO_UPDATE = 21;

	/**
	 * Download messages put the bytes written so far in arg1 and the server's content length in
	 * arg2, which is -1 when the length is unknown. FINISH also carries the file's absolute path
	 * in obj, while ERROR sends zeros.
	 */
	public final static int MSG_DOWNLOAD_START = 23;
	public final static int MSG_DOWNLOAD_CANCEL = 25;
	public final static int MSG_DOWNLOAD_PROGRESS = 27;
	public final static int MSG_DOWNLOAD_FINISH = 29;
	public final static int MSG_DOWNLOAD_ERROR = 33;

	public UpdateHelper(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Runs on whichever thread calls it; the Handler delivers the message on its own Looper's
	 * thread.
	 */
	private void sendMsg(int msgWhat, int arg1, int arg2, Object obj) {
		if (mHandler != null) {
			Message message = mHandler.obtainMessage();
			message.what = msgWhat;
			message.arg1 = arg1;
			message.arg2 = arg2;
			message.obj = obj;
			mHandler.sendMessage(message);
		}
	}

	public static interface IVersionComparator {
		public boolean compare(String srcVersion, String objVersion);
	}

	public void setComparator(IVersionComparator mComparator) {
		this.mComparator = mComparator;
	}

	/**
	 * downloadApk sets this flag and cancelDownload clears it; the download loop checks it before
	 * every read.
	 */
	private boolean downloading;

	/**
	 * Once the flag is cleared, the loop deletes the partial file and sends MSG_DOWNLOAD_CANCEL on
	 * its next pass. The interrupt goes only to a thread that is still running.
	 */
	public void cancelDownload() {
		downloading = false;
		if (mDownloadThread != null && mDownloadThread.isAlive()) {
			mDownloadThread.interrupt();
		}
	}

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/**
	 * Always sends params as a POST form through getEntity and reports the result from a new
	 * thread.
	 */
	public void checkUpdate(final String requestUrl,
			final List<NameValuePair> params) {
		new Thread() {
			public void run() {
				InputStream inputStream = null;
				try {
					sendMsg(MSG_GET_CONFIG_START, 0, 0, null);
					HttpEntity entity = getEntity(requestUrl, params,
							METHOD_POST);
					// getEntity returns null for any reply whose status is not 200.
					if (entity == null) {
						sendMsg(MSG_GET_CONFIG_FAIL, 0, 0, null);
						return;
					}
					String response = EntityUtils.toString(entity, "utf-8");
					if (isNullOrEmpty(response)) {
						sendMsg(MSG_GET_CONFIG_FAIL, 0, 0, null);
						return;
					}
					// 已经是最新版本时，返回结果以{"state"开头。
					if (response.startsWith("{\"state\"")) {
						sendMsg(MSG_NO_UPDATE, 0, 0, null);
						return;
					}

					inputStream = new ByteArrayInputStream(response.getBytes());
					IVersionParser parser = new VersionPullParser();
					VersionModel model = parser.parse(inputStream);
					if (model == null) {
						sendMsg(MSG_GET_CONFIG_FAIL, 0, 0, null);
						return;
					}
					String oldVer = getVersionName();
					if (mComparator != null) {
						// a true result from the comparator means no update is offered
						if (mComparator.compare(model.mVersion, oldVer)) {
							sendMsg(MSG_NO_UPDATE, 0, 0, null);
						} else {
							sendMsg(MSG_GET_CONFIG_END, 0, 0, model);
						}
					} else {
						// By default only a strictly higher server version offers the update. For
						// example, "1.10" against an installed "1.9" gives 1 and sends END, while
						// a null or unreadable version gives 0 and sends NO_UPDATE.
						int result = compareVersionName(model.mVersion, oldVer);
						if (result > 0) {
							sendMsg(MSG_GET_CONFIG_END, 0, 0, model);
						} else {
							sendMsg(MSG_NO_UPDATE, 0, 0, null);
						}
					}
				} catch (Exception e) {
					// Parser errors and number overflow in compareVersionName also end here as
					// MSG_GET_CONFIG_FAIL.
					e.printStackTrace();
					sendMsg(MSG_GET_CONFIG_FAIL, 0, 0, null);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						inputStream = null;
					}
				}
			};
		}.start();
	}

	/**
	 * Sends MSG_DOWNLOAD_ERROR at once, on the caller's thread, when the model has no URL.
	 * Otherwise it starts one download thread and stores it so cancelDownload can reach it. The
	 * file targetFilename inside targetFileDir is created or overwritten.
	 */
	public void downloadApk(final VersionModel model,
			final String targetFileDir, final String targetFilename) {
		final String downloadUrl = model.mUrl;
		if (isNullOrEmpty(downloadUrl)) {
			sendMsg(MSG_DOWNLOAD_ERROR, 0, 0, null);
		} else {
			downloading = true;
			mDownloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sendMsg(MSG_DOWNLOAD_START, 0, 0, null);
					InputStream inputStream = null;
					FileOutputStream output = null;
					try {
						URL url = new URL(downloadUrl);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setInstanceFollowRedirects(true);
						conn.connect();
						inputStream = conn.getInputStream();
						int contentLength = conn.getContentLength();
						File targetFile = new File(targetFileDir, targetFilename);
						output = new FileOutputStream(targetFile);
						int currentLength = 0;
						long lastProgressTime = System.currentTimeMillis();
						byte[] buffer = new byte[MAX_BUFFER_SIZE];
						// The loop ends at end of stream with FINISH, on a cleared flag with
						// CANCEL, or through an exception with ERROR.
						while (true) {
							if (downloading) {
								int readLength = inputStream.read(buffer);
								if (readLength < 0) {
									sendMsg(MSG_DOWNLOAD_FINISH,
											currentLength, contentLength,
											targetFile.getAbsolutePath());
									break;
								}
								output.write(buffer, 0, readLength);
								output.flush();
								currentLength += readLength;
								long now = System.currentTimeMillis();
								// Progress messages go out at most once per 500 ms so a fast
								// stream does not flood the Handler; the final byte count always
								// goes out with FINISH.
								if (now - lastProgressTime >= 500) {
									sendMsg(MSG_DOWNLOAD_PROGRESS,
											currentLength, contentLength, null);
									lastProgressTime = now;
								}
							} else {
								// A cancelled download removes its partial file before reporting.
								targetFile.delete();
								sendMsg(MSG_DOWNLOAD_CANCEL,
										currentLength, contentLength, null);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendMsg(MSG_DOWNLOAD_ERROR, 0, 0, null);
					} finally {
						if (output != null) {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							output = null;
						}
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							inputStream = null;
						}
					}
				}
			});
			mDownloadThread.start();
		}
	}

	/**
	 * Compares dot-separated numeric version names part by part.
	 * 
	 * @return a positive value if newVer is newer than oldVer, 0 if equal or
	 *         not comparable
	 */
	public int compareVersionName(String newVer, String oldVer) {
		if (newVer == null || oldVer == null) {
			return 0;
		}
		// Both inputs must be at least two dot-separated digit groups, so "2", "1.2-beta" and
		// "v1.2" all give 0.
		Pattern pattern = Pattern.compile("(\\d+\\.)+\\d+");
		Matcher matcherNew = pattern.matcher(newVer);
		Matcher matcherOld = pattern.matcher(oldVer);

		if (!matcherNew.matches()) {
			return 0;
		}
		if (!matcherOld.matches()) {
			return 0;
		}

		String[] newVers = newVer.split("\\.");
		String[] oldVers = oldVer.split("\\.");

		// Compares over the shorter part list. The result is the numeric difference of the first
		// part that differs as text, so "1.2.7" against "1.2.3" gives 4, while "1.02" against
		// "1.2" returns 0 at once.
		int length = newVers.length > oldVers.length ? oldVers.length
				: newVers.length;

		for (int j = 0; j < length; j++) {
			String newVal = newVers[j];
			String oldVal = oldVers[j];
			if ((newVal == null || oldVal == null)) {
				return 0;
			}
			if (!newVal.equals(oldVal)) {
				// Integer.valueOf throws NumberFormatException for a part above Integer.MAX_VALUE.
				return Integer.valueOf(newVal).intValue()
						- Integer.valueOf(oldVal).intValue();
			}
		}
		// equal common parts: a further non-zero part makes that version the newer one
		for (int j = length; j < newVers.length; j++) {
			// "1.2.1" against "1.2" returns 1, while "1.2.0" against "1.2" falls through to 0.
			if (Integer.valueOf(newVers[j]).intValue() > 0) {
				return 1;
			}
		}
		for (int j = length; j < oldVers.length; j++) {
			if (Integer.valueOf(oldVers[j]).intValue() > 0) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Returns the installed versionName, which checkUpdate compares against, or null when the
	 * package lookup fails.
	 */
	public String getVersionName() {
		String version = null;
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Does the same lookup for the integer versionCode and returns 0 on failure.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Text made only of whitespace counts as empty.
	 */
	public static boolean isNullOrEmpty(String str) {
		if (str == null || str.trim().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the response entity for a 200 reply and null for any other status; network errors
	 * propagate as IOException.
	 */
	public static HttpEntity getEntity(String url, List<NameValuePair> params,
			int method) throws IOException {
		HttpUriRequest request = null;
		switch (method) {
		case METHOD_GET: {
			StringBuilder sb = new StringBuilder(url);
			// Names and values are appended as given, with no URL encoding, and the trailing '&'
			// is removed: [a=1, b=2] on "u" gives "u?a=1&b=2".
			if ((params != null) && (!params.isEmpty())) {
				sb.append('?');
				Iterator<NameValuePair> iter = params.iterator();
				while (iter.hasNext()) {
					NameValuePair cur = iter.next();
					sb.append(cur.getName()).append('=').append(cur.getValue());
					sb.append('&');
				}
				sb.deleteCharAt(sb.length() - 1);
			}
			request = new HttpGet(sb.toString());
			break;
		}
		case METHOD_POST: {
			request = new HttpPost(url);
			// Params go in a UTF-8 form body; with no params, the POST has no body.
			if ((params != null) && (!params.isEmpty())) {
				UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				((HttpPost) request).setEntity(reqEntity);
			}
		}
		}
		return execute(request);
	}

	public static HttpEntity postEntity(String url, HttpEntity body)
			throws IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(body);
		return execute(request);
	}

	/**
	 * Creates a new DefaultHttpClient on every call, set to HTTP/1.1 with a 100-second socket read
	 * timeout, since SO_TIMEOUT is in milliseconds.
	 */
	private static HttpEntity execute(HttpUriRequest request) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 100 * 1000);
		HttpResponse response = client.execute(request);
		HttpEntity entity = null;
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			entity = response.getEntity();
		}
		return entity;
	}

}
