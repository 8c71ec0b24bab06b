/*
 * Translates between three forms of a language: device locale strings such as "zh_TW" or "en_US",
 * the short codes the server uses such as "tw" or "en", and English names such as
 * "ChineseTraditional". The static initializer fills two lookup maps once through addLCMapping,
 * which keeps the two maps mirrored. The conversions between names and codes are fixed if-chains
 * instead of map lookups. Unknown input gives null from androidLCToServerLC, but the name
 * conversions fall back to "English" or "en".
 */
package com.melvovan.client.facade;

import java.util.HashMap;
import java.util.Map;

public class LangMapping {
	/**
	 * Maps a device locale key to a server code. Keys are bare language codes except for Chinese,
	 * which keeps its region so that "zh_CN", "zh_TW" and "zh_HK" reach "zh", "tw" and "hk".
	 */
	private static Map<String, String> mAndroidToServerLCMap = new HashMap<String, String>();
	/**
	 * Holds the same pairs in the other direction, keyed by server code; if two device codes share
	 * one server code, the later addLCMapping call wins here.
	 */
	private static Map<String, String> mServerToAndroidLCMap = new HashMap<String, String>();
	private static final String mDefaultLangCode = "en";
	private static final String mDefaultLangName = "English";
	static {
		addLCMapping("fr", "fr");
		addLCMapping("zh_CN", "zh");
		addLCMapping("zh_TW", "tw");
		addLCMapping("zh_HK", "hk");
		addLCMapping("cs", "cz");
		addLCMapping("da", "da");
		addLCMapping("nl", "nl");
		addLCMapping("en", "en");
		addLCMapping("fi", "fi");
		addLCMapping("fr", "fr");
		addLCMapping("de", "de");
		addLCMapping("el", "gr");
		addLCMapping("hu", "hu");
		addLCMapping("it", "it");
		addLCMapping("ja", "ja");
		addLCMapping("no", "no");
		addLCMapping("pl", "pl");
		addLCMapping("pt", "pt");
		addLCMapping("sl", "sl");
		addLCMapping("es", "es");
		addLCMapping("sv", "se");
		addLCMapping("tr", "tr");
		addLCMapping("ru", "ru");
	}

	private static void addLCMapping(String androidLC, String serverLC) {
		mAndroidToServerLCMap.put(androidLC, serverLC);
		mServerToAndroidLCMap.put(serverLC, androidLC);
	}

	public static String androidLCToServerLC(String androidLC) {
		// Chinese keeps its region, so only a trailing script part is cut: "zh_CN_#Hans" and
		// "zh_CN" both become "zh_CN" and map to "zh". A bare "zh" takes the else branch, finds no
		// key and gives null. A null argument throws.
		if (androidLC.startsWith("zh_")) {
			// without the script Android 7+ appends (zh_CN_#Hans)
			return mAndroidToServerLCMap.get(androidLC.split("_#")[0]);
		} else {
			// Other locales drop everything from the first underscore, so "pt_BR" looks up "pt". A
			// language absent from the map, such as "nb_NO", returns null.
			return mAndroidToServerLCMap.get(androidLC.split("_")[0]);
		}
	}

	/**
	 * Takes a server code and also accepts "jp" and "dk". Null and every unlisted code, "en"
	 * included, fall through to "English".
	 */
	public static String getLangName(String lc) {
		if (lc == null)
			return mDefaultLangName;
		if (lc.equals("fr")) {
			return "French";
		} else if (lc.equals("de")) {
			return "German";
		} else if (lc.equals("it")) {
			return "Italian";
		} else if (lc.equals("es")) {
			return "Spanish";
		} else if (lc.equals("pt")) {
			return "PortugueseBrazil";
		} else if (lc.equals("nl")) {
			return "Dutch";
		} else if (lc.equals("jp") || lc.equals("ja")) {
			return "Japanese";
		} else if (lc.equals("hk") || lc.equals("zh")) {
			return "ChineseSimplified";
		} else if (lc.equals("tw")) {
			return "ChineseTraditional";
		} else if (lc.equals("cz")) {
			return "Czech";
		} else if (lc.equals("dk") || lc.equals("da")) {
			return "Danish";
		} else if (lc.equals("fi")) {
			return "Finnish";
		} else if (lc.equals("gr")) {
			return "Greek";
		} else if (lc.equals("hu")) {
			return "Hungarian";
		} else if (lc.equals("no")) {
			return "Norwegian";
		} else if (lc.equals("pl")) {
			return "Polish";
		} else if (lc.equals("se")) {
			return "Swedish";
		} else if (lc.equals("tr")) {
			return "Turkish";
		} else if (lc.equals("sl")) {
			return "Slovenian";
		} else if (lc.equals("ru")) {
			return "Russian";
		} else {
			return mDefaultLangName;
		}
	}

	/**
	 * Reverses getLangName and accepts extra spellings, but the codes do not always match it:
	 * getLangName("zh") gives "ChineseSimplified", which maps back to "hk", and "Japanese" gives
	 * "jp". Null and unknown names give "en".
	 */
	public static String getServerLangCode(String langName) {
		if (langName == null)
			return mDefaultLangCode;
		if (langName.equals("French")) {
			return "fr";
		} else if (langName.equals("German") || langName.equals("Deutsch")) {
			return "de";
		} else if (langName.equals("Italian")) {
			return "it";
		} else if (langName.equals("Spanish")) {
			return "es";
		} else if (langName.equals("PortugueseBrazil")
				|| langName.equals("Portuguese")) {
			return "pt";
		} else if (langName.equals("Dutch") || langName.equals("Nederlands")) {
			return "nl";
		} else if (langName.equals("Janpanese") || langName.equals("Japanese")) {
			return "jp";
		} else if (langName.equals("ChineseSimplified")
				|| langName.equals("Chinese")) {
			return "hk";
		} else if (langName.equals("ChineseTraditional")) {
			return "tw";
		} else if (langName.equals("Czech")) {
			return "cz";
		} else if (langName.equals("Danish")) {
			return "da";
		} else if (langName.equals("Finnish")) {
			return "fi";
		} else if (langName.equals("Greek")) {
			return "gr";
		} else if (langName.equals("Hungarian")) {
			return "hu";
		} else if (langName.equals("Norwegian")) {
			return "no";
		} else if (langName.equals("Polish")) {
			return "pl";
		} else if (langName.equals("Swedish")) {
			return "se";
		} else if (langName.equals("Turkish")) {
			return "tr";
		} else if (langName.equals("Slovenian")) {
			return "sl";
		} else if (langName.equals("Russian")) {
			return "ru";
		} else {
			return mDefaultLangCode;
		}
	}

}
