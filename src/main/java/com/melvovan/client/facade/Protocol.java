package com.melvovan.client.facade;

import com.melvovan.client.update.DES;
import com.melvovan.client.util.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Protocol {
	public final static String POST_URL = "http://support.example/api/client";
	public final static String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
	
	public static List<NameValuePair> encryptData(String data, long timeStamp, int type) {
		List<NameValuePair> params = null;
		if (data == null || ((type < 1) || (type > 4))) {
			return params;
		} 
		String encrypted = null;
		try {
			encrypted = DES.encrypt(data, PRIVATE_KEY);
		} catch (Exception e) {
			e.printStackTrace();
			return params;
		}

		String hash = MD5.GetMD5(encrypted + PRIVATE_KEY + timeStamp);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", encrypted));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("type", type + ""));
		params.add(new BasicNameValuePair("ts", timeStamp + ""));

		return params;

	}
}
