/*
 * Small static helpers for the network layer: a connectivity check, and a mapping from the device
 * locale to the short language codes that UpdateManager uses to look up changelogs.
 */
package com.pelnemex.screenrecord.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Locale;

public class NetUtil {
	private static final String TAG = "NetUtil";

	/**
	 * Returns false only when a ConnectivityManager exists and neither the Wi-Fi nor the mobile
	 * network is connected or connecting; a missing manager yields true, and other network types
	 * are never consulted.
	 */
	public static boolean isNetContent(Context mContext) {
		boolean flag = true;

		ConnectivityManager con = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con != null) {
			boolean wifi = false;
			if (con.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.isConnectedOrConnecting();
			}
			boolean mobile = false;
			if (con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
				mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.isConnectedOrConnecting();
			}

			if (!wifi && !mobile) {
				flag = false;
			}
		}
		return flag;
	}
	
	public static String getLanguage(boolean bweb) {
		String language = Locale.getDefault().getLanguage();
		language = language.toLowerCase();
		Log.e(TAG,"language:"+language);
		
		// Languages outside this list fall back to "en"; listed ones mostly keep their code, and a
		// few are renamed below, for example "cs" becomes "cz" and "sv" becomes "se".
		if (language.equals("fr") || language.equals("de") || language.equals("it") 
				|| language.equals("es") || language.equals("pt") || language.equals("nl")
				|| language.equals("ja") || language.equals("zh") || language.equals("cs")
				|| language.equals("da") || language.equals("fi") || language.equals("el")
				|| language.equals("hu") || language.equals("nb") || language.equals("pl")
				|| language.equals("sv") || language.equals("tr") || language.equals("sl")) {
			// zh with country TW yields "tw"; any other zh stays "zh".
			if (language.equals("zh")) {
				if (Locale.getDefault().getCountry().toLowerCase()
						.equals("tw")) {
					language = "tw"; // tw means Taiwan language
				}
			}
			// ja becomes jp only when bweb is true; with false it stays ja.
			if (language.equals("ja") && bweb) {
				language = "jp";
			}

			if (language.equals("cs")) {
				language = "cz";
			}
			if (language.equals("da")) {
				language = "dk";
			}
			if (language.equals("el")) {
				language = "gr";
			}
			if (language.equals("nb")) {
				language = "no";
			}
			if (language.equals("sv")) {
				language = "se";
			}

		} else {
			language = "en";
		}
		return language;
	}
}
