/*
 * Sends data to the single endpoint Protocol.POST_URL and returns the response body as a string,
 * or null on any failure. Feedback and usage reports are built as name/value pairs by PostData and
 * sent through UpdateHelper.getEntity, while file uploads wrap parts in a multipart entity sent
 * through UpdateHelper.postEntity. None of the methods keeps state, and each one logs the response
 * before returning it.
 */
package com.pelnemex.screenrecord.net;

import android.util.Log;

import com.melvovan.client.facade.Protocol;
import com.melvovan.client.update.UpdateHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class HttpPostLog {
	private static final String TAG = "HttpPostLog";
	
	/**
	 * Returns null when the entity is null or reading it throws IOException; isAuto makes the
	 * payload carry feedback_type 0 instead of 1.
	 */
	public static String postMsg(String email, String description, boolean isAuto) {
		try {
			List<NameValuePair> params = PostData.getFeedbackData(email, description, isAuto);
			HttpEntity entity = UpdateHelper.getEntity(Protocol.POST_URL, params, UpdateHelper.METHOD_POST);
			if (entity != null) {
				String result = EntityUtils.toString(entity);

				Log.i(TAG, "postMsg return result:" + result);
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String postData(long startTime) {
		try {
            // The report covers the span from startTime up to the moment this call runs.
            List<NameValuePair> params = PostData.getReportData(startTime,
                    System.currentTimeMillis());
			HttpEntity entity = UpdateHelper.getEntity(Protocol.POST_URL, params, UpdateHelper.METHOD_POST);
			if (entity != null) {
				String result = EntityUtils.toString(entity);

				Log.i(TAG, "postData return result:" + result);
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Sends only the file, in a part named "file", with no feedback fields; the response body is
     * decoded as UTF-8.
     */
    public static String postFile(String filePath){
        try {
            MultipartEntity reqEntity = new MultipartEntity();
            File file = new File(filePath);
            ContentBody cBody = new FileBody(file,"application/x-www-form-urlencoded");

            reqEntity.addPart("file",cBody);

            HttpEntity respEntity = UpdateHelper.postEntity(Protocol.POST_URL, reqEntity);

            if(respEntity != null){
                String str = EntityUtils.toString(respEntity, "utf-8");
                Log.i(TAG,"postFile return result:" + str);
                return str;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Sends the encrypted feedback pairs as separate text parts and adds the file as a "file" part
     * only when path is non-null and the file exists, so a missing file still sends the message
     * alone.
     */
    public static String postMsgAndFile(String email,String description,String path,boolean isAuto){
        try {
            MultipartEntity reqEntity = new MultipartEntity();

            StringBody stringBody;
            String key;
            String value;

            List<NameValuePair> params = PostData.getFeedbackData(email, description,isAuto);

            // If getFeedbackData hit a JSONException and returned null, this loop throws
            // NullPointerException, which the catch of Exception below turns into a null result.
            for(NameValuePair pair:params){
                key = pair.getName();
                value = pair.getValue();
                stringBody = new StringBody(value);
                reqEntity.addPart(key,stringBody);
            }

            if(path != null){
                File file = new File(path);
                if(file.exists()){
                    Log.i(TAG,"postMsgAndFile:" + file.getAbsolutePath());
                    FileBody fileBody = new FileBody(file);
                    reqEntity.addPart("file", fileBody);
                }
            }

            HttpEntity respEntity = UpdateHelper.postEntity(Protocol.POST_URL, reqEntity);

            if(respEntity != null){
                String str = EntityUtils.toString(respEntity, "utf-8");
                Log.i(TAG,"postMsgAndFile return result:" + str);
                return str;
            }



        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
