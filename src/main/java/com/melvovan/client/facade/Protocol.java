/*
 * Packs a payload into the form fields the support server expects. The text is DES-encrypted with
 * the shared key, then signed with an MD5 hash over the ciphertext, the key and the timestamp.
 */
package com.melvovan.client.facade;

import com.melvovan.client.update.DES;
import com.melvovan.client.util.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Protocol {
	/**
	 * The one support server address (update check, feedback, reports). The system property
	 * "support.url" or an assignment before the first request points it elsewhere, e.g. at a
	 * stand-in on 127.0.0.1; the default is the address the app's requests are written with.
	 */
	public static String POST_URL = System.getProperty("support.url",
			"http://support.vendor.example/api/client");
	public final static String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
	
	/**
	 * Returns null when data is null, when type lies outside 1 to 4, or when encryption throws.
	 * Otherwise it returns four fields in the order data, hash, type, ts, with type and ts as
	 * decimal strings.
	 */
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

		// Putting the timestamp into the hash ties the hash to the ts field, so a holder of the
		// same key can recompute it from the posted fields.
		String hash = MD5.GetMD5(encrypted + PRIVATE_KEY + timeStamp);
		params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("data", encrypted));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("type", type + ""));
		params.add(new BasicNameValuePair("ts", timeStamp + ""));

		return params;

	}
}
