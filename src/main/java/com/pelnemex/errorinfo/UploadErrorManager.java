package com.pelnemex.errorinfo;

import android.content.Context;

import com.pelnemex.screenrecord.util.Mylog;

import org.json.JSONObject;

/**
 * Holds one pending upload: the listener, the request code and the report set by
 * setUpLoadErrorListen.
 */
public class UploadErrorManager {
	public UploadErrorResult upload;
	public int request;
	public ErrorInfo error;
	public static UploadErrorManager uploadManger;

	public static UploadErrorManager getInstance() {
		if (uploadManger == null) {
			uploadManger = new UploadErrorManager();
		}
		return uploadManger;
	}

	/**
	 * Replaces any earlier listener, request and report. Call it before start.
	 */
	public void setUpLoadErrorListen(final Context mContext,
			final UploadErrorResult listen, final int request, ErrorInfo error) {
		this.upload = listen;
		this.request = request;
		this.error = error;
	}

	/**
	 * Does nothing when no report is set. Otherwise getResult runs on a new thread, so listener
	 * callbacks arrive off the main thread.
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
	 * A null or empty response counts as failure. Both callbacks receive the report's save path.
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
	 * True only when the response is JSON with an integer "state" equal to 1. A missing "state",
	 * non-JSON text or a parse error all give false.
	 */
	public static boolean isOk(String strResponse) {
		boolean flag;
		try {
			if (strResponse == null || strResponse.length() < 1)
				return false;
			JSONObject jsonParser = new JSONObject(strResponse);
			int state = 0;
			if (jsonParser.has("state")) {
				state = jsonParser.getInt("state");
			} else {
				state = 0;
			}
			if (state == 1) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return false;
			} catch (Exception ee) {
				e.printStackTrace();
				flag = false;
			}
		}
		return flag;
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
