/*
 * Builds the three request payloads sent to the server: a usage report, a feedback message and an
 * update check. Each method fills a JSONObject, serialises it, and hands the string, a millisecond
 * timestamp and a per-message integer to Protocol.encryptData, whose pairs become the form fields.
 * On JSONException each method returns null, and the senders in HttpPostLog and UpdateManager pass
 * that null on.
 */
package com.pelnemex.screenrecord.net;

import android.os.Build;

import com.pelnemex.screenrecord.GlobalApplication;
import com.pelnemex.screenrecord.util.AppInfo;
import com.pelnemex.screenrecord.util.Constanst;
import com.pelnemex.screenrecord.util.Util;
import com.melvovan.client.facade.LangMapping;
import com.melvovan.client.facade.Protocol;
import com.melvovan.client.util.MD5;

import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostData {

    /**
     * Times arrive in milliseconds and are sent as whole seconds by integer division: start 10,500
     * and end 70,499 give start_time 10, end_time 70 and total_seconds 59, because the total is
     * taken from the millisecond difference before dividing.
     */
    public static List<NameValuePair> getReportData(long start, long end) {
        List<NameValuePair> params = null;
        long timeStamp = System.currentTimeMillis();
        try {
            JSONObject obj = new JSONObject();
            obj.put("protocol_version", 1);
            // The same timeStamp is passed to encryptData, so the value inside the payload always
            // matches the one given to encryption.
            obj.put("time_stamp", timeStamp);
            obj.put("user_id",MD5.GetMD5(Util.GetDeviceSerial()+Util.GetMAC()));//MD5(device_serial+mac)
            obj.put("user_email","");
            obj.put("app_type", "");
            obj.put("app_name", "Android ScreenRecord");
            obj.put("app_version", Constanst.APP_VERSION);
            obj.put("start_time", start / 1000);
            obj.put("end_time", end / 1000);
            obj.put("total_seconds", (end - start) / 1000);
            obj.put("os_version", Constanst.OS_VERSION);
            obj.put("os_language",Locale.getDefault().toString());
            obj.put("os_64bit", "0");

            JSONObject parameter = new JSONObject();

            // For reports, m_parameters is always sent as an empty object.
            obj.put("m_parameters", parameter);

            String data = obj.toString();
            params = Protocol.encryptData(data, timeStamp, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Carries contact and description as given, plus the screen size and the phone brand and model
     * in m_parameters.
     */
    public static List<NameValuePair> getFeedbackData(String email,
                                                      String description, boolean isAuto) {
        List<NameValuePair> params = null;
        long timeStamp = System.currentTimeMillis();
        try {
            JSONObject obj = new JSONObject();
            obj.put("protocol_version", 1);
            obj.put("time_stamp", timeStamp);
            obj.put("app_name", "Android ScreenRecord");
            // Version and build date are joined with no separator.
            obj.put("app_version", Constanst.APP_VERSION
                    + AppInfo.buildDate);
            obj.put("app_language",
                    LangMapping.getLangName(LangMapping
                            .androidLCToServerLC(Locale.getDefault()
                                    .toString())));
            obj.put("app_type", "");
            obj.put("os_version", Constanst.OS_VERSION);
            obj.put("os_language", Locale.getDefault().toString());
            // Sent as width*height, for example 1080*1920.
            obj.put("os_resolution", AppInfo.screenWidth + "*"
                    + AppInfo.screenHeight);
            // Automatic feedback is sent as 0 and user-written feedback as 1.
            obj.put("feedback_type", isAuto ? 0 : 1);
            obj.put("contact", email);
            obj.put("description", description);

            JSONObject parameter = new JSONObject();
            parameter.put("PhoneBand", Build.BRAND);
            parameter.put("PhoneModel", Build.MODEL);
            obj.put("m_parameters", parameter);

            String data = obj.toString();
            params = Protocol.encryptData(data, timeStamp,
                    3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Unlike the other two, this JSON carries no time_stamp field, and app_language is the server
     * code itself rather than the language name; the timestamp still goes to encryptData.
     */
    public static List<NameValuePair> getUpdateData() {
        List<NameValuePair> params = null;
        long timeStamp = System.currentTimeMillis();
        try {
            JSONObject obj = new JSONObject();
            obj.put("protocol_version", 1);
            obj.put("app_type", "");
            obj.put("app_name", "Android ScreenRecord");
            obj.put("app_language",
                    LangMapping.androidLCToServerLC(Locale.getDefault()
                            .toString()));
            obj.put("app_version", GlobalApplication.getVersionName());
            String data = obj.toString();
            params = Protocol
                    .encryptData(data, timeStamp, 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
