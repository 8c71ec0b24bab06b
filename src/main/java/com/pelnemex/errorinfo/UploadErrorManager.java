/*
 * Shares one process-wide manager that holds a listener, a request code and an error report, and
 * passes the outcome of sending that report to the listener. Callers first store these values with
 * setUpLoadErrorListen and then call start. start does the work on a new thread, so the listener
 * callbacks arrive off the main thread.
 */
package com.pelnemex.errorinfo;

import android.content.Context;

import com.pelnemex.screenrecord.util.Mylog;

import org.json.JSONObject;

public class UploadErrorManager {
	/**
	 * Listener called by getResult. When it is null, the outcome is dropped.
	 */
	public UploadErrorResult upload;
	/**
	 * Code chosen by the caller and passed back unchanged in both callbacks, so the caller can
	 * tell requests apart.
	 */
	public int request;
	public ErrorInfo error;
	public static UploadErrorManager instance;

	public static UploadErrorManager getInstance() {
		if (instance == null) {
			instance = new UploadErrorManager();
		}
		return instance;
	}

	public void setUpLoadErrorListen(final Context context,
			final UploadErrorResult listener, final int request, ErrorInfo error) {
		this.upload = listener;
		this.request = request;
		this.error = error;
	}

	/**
	 * Does nothing when no report has been stored.
	 */
	public void start(final int flag) {
		if (error != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					getResult(error);
				}
			}).start();
		}
	}

	/**
	 * A null or empty response counts as failure. A non-empty response succeeds only when isOk
	 * accepts it. Both callbacks also receive the report's save path.
	 */
	public void getResult(ErrorInfo error) {
		String result = sendPostRequestAndWaitResponse(error);
		if (result == null || result.equals("")) {
			if (upload != null) {
				upload.UploadResultFailed(request, error.getErrorSavePath());
			}
		} else {
			
			Mylog.e("result:" + error.getErrorSavePath());
			if (isOk(result)) {
				Mylog.e("uploaderrorlog", "上传错误日志成功");
				if (upload != null) {
					upload.UploadResult(request, error.getErrorSavePath());
				}
			} else {
				if (upload != null) {
					upload.UploadResultFailed(request, error.getErrorSavePath());
				}
			}
		}
	}

	/**
	 * Accepts only a JSON object whose "state" is the integer 1. A missing key counts as 0, and
	 * empty text or text that fails to parse gives false.
	 */
	public static boolean isOk(String response) {
		boolean ok;
		try {
			if (response == null || response.length() < 1)
				return false;
			JSONObject json = new JSONObject(response);
			int state = 0;
			if (json.has("state")) {
				state = json.getInt("state");
			} else {
				state = 0;
			}
			if (state == 1) {
				ok = true;
			} else {
				ok = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return false;
			} catch (Exception ee) {
				e.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}

	public String sendPostRequestAndWaitResponse(ErrorInfo error) {
		String strResult = "";
		if (error == null) {
			strResult = "";
		} else if (strResult == null || strResult.equals("")) {
			strResult = "";
		}
		return strResult;
	}
}
