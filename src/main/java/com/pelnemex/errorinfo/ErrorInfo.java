/*
 * Holds one error report as five strings (type, time, device model, message and save path) and
 * converts it to and from a flat JSON object. errorToJson writes the fields under fixed keys and
 * getError reads the same keys back, so a report survives a round trip through text. The save path
 * travels under the key "errorPath", not under its field name.
 */
package com.pelnemex.errorinfo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	private  String errorType;// 错误类型
	private  String errorTime;//错误时间
	private  String errorPhone;//机型
	private  String errorInfo;// 错误信息
	/**
	 * Serialized under the key "errorPath", which getError maps back into this field.
	 */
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
	 * Returns an empty string if a put fails, so callers get "" rather than an exception. org.json
	 * drops a key whose value is null, so unset fields are left out of the output.
	 */
	public static String errorToJson(ErrorInfo error) {
		JSONObject jsonObject = new JSONObject();
		String json = "";
		try {
			jsonObject.put("errorTime", error.getErrorTime());
			jsonObject.put("errorInfo", error.getErrorInfo());
			jsonObject.put("errorPhone", error.getErrorPhone());
			jsonObject.put("errorType", error.getErrorType());
			jsonObject.put("errorPath", error.getErrorSavePath());
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null for null or empty input, and for text that does not parse as a JSON object.
	 */
	public static ErrorInfo getError(String str){
		if(str==null||str.length()<1){
			return null;
		}
		ErrorInfo error = new ErrorInfo();
		try {
			Log.i("ErrorInfo", "83 str:"+str);
			// 解析字符串
			JSONObject jsonObject = new JSONObject(str);

			// A key is read only when its name occurs somewhere in the raw text. Fields whose keys
			// do not appear stay null.
			if (str.contains("errorTime")) {
				error.setErrorTime(jsonObject.getString("errorTime"));
			}
			if (str.contains("errorInfo")) {
				error.setErrorInfo(jsonObject.getString("errorInfo"));
			}
			if (str.contains("errorPhone")) {
				error.setErrorPhone(jsonObject.getString("errorPhone"));
			}
			if (str.contains("errorType")) {
				error.setErrorType(jsonObject.getString("errorType"));
			}
			if (str.contains("errorPath")) {
				error.setErrorSavePath(jsonObject.getString("errorPath"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			error = null;
		}
		return error;
	}
}
