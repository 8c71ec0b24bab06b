package com.pelnemex.errorinfo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder for one error report. Any field left unset stays null.
 */
public class ErrorInfo {
	private  String errorType;// 错误类型
	private  String errorTime;//错误时间
	private  String errorPhone;//机型
	private  String errorInfo;// 错误信息
	private  String errorSavePath;

	public String getErrorType() {
		return errorType;
	}

	public void setErrorType(String error) {
		this.errorType = error;
	}

	public String getErrorPhone() {
		return errorPhone;
	}

	public void setErrorPhone(String phone) {
		this.errorPhone = phone;
	}


	public String getErrorTime() {
		return errorTime;
	}

	public void setErrorTime(String time) {
		this.errorTime = time;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String info) {
		this.errorInfo = info;
	}

	public String getErrorSavePath() {
		return errorSavePath;
	}

	public void setErrorSavePath(String errorSavePath) {
		this.errorSavePath = errorSavePath;
	}

	/**
	 * The save path goes out under the key "errorPath", not the field name, and getError reads
	 * that same key. If a JSONException occurs, the result is "".
	 */
	public static String ErrortoJson(ErrorInfo er) {
		JSONObject obj = new JSONObject();
		String gameStr = "";
		try {
			obj.put("errorTime", er.getErrorTime());
			obj.put("errorInfo", er.getErrorInfo());
			obj.put("errorPhone", er.getErrorPhone());
			obj.put("errorType", er.getErrorType());
			obj.put("errorPath", er.getErrorSavePath());
			gameStr = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameStr;
	}

	/**
	 * Returns null for null or empty input, or when the JSON does not parse. A field is read only
	 * when its key name appears somewhere in the text; otherwise it stays null.
	 */
	public static ErrorInfo getError(String str){
		if(str==null||str.length()<1){
			return null;
		}
		ErrorInfo error = new ErrorInfo();
		try {
			Log.i("ErrorInfo", "83 str:"+str);
			// 解析字符串
			JSONObject obj = new JSONObject(str);

			if (str.contains("errorTime")) {
				error.setErrorTime(obj.getString("errorTime"));
			}
			if (str.contains("errorInfo")) {
				error.setErrorInfo(obj.getString("errorInfo"));
			}
			if (str.contains("errorPhone")) {
				error.setErrorPhone(obj.getString("errorPhone"));
			}
			if (str.contains("errorType")) {
				error.setErrorType(obj.getString("errorType"));
			}
			if (str.contains("errorPath")) {
				error.setErrorSavePath(obj.getString("errorPath"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			error = null;
		}
		return error;
	}
}
