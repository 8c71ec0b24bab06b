/*
 * Plain holder for one update description as VersionPullParser fills it: text fields copied from
 * the XML elements, plus per-language maps keyed by each item's first attribute value.
 */
package com.melvovan.client.update;

import java.util.Map;
import java.util.Set;

public class VersionModel {
	public String mVersion;
	public String mUrl;
	public String mFullUpdate;
	public String mInstallType;
	public Map<String, String> mChangelogMap;
	public Map<String, String> mAd;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" Version : ").append(mVersion);
		sb.append("\n Url : ").append(mUrl);
		sb.append("\n FullUpdate : ").append(mFullUpdate);
		sb.append("\n InstallType : ").append(mInstallType);
		if (mChangelogMap != null) {
			Set<Map.Entry<String, String>> entries = mChangelogMap.entrySet();
			sb.append("\n ChangelogMap size : " + entries.size());
			for (Map.Entry<String, String> entry : entries) {
				String key = entry.getKey();
				String val = entry.getValue();
				sb.append("\n");
				sb.append(key + " : " + val);
			}
		}
		return sb.toString();
	}
}
