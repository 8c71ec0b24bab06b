/*
 * Turns the XML update reply into a VersionModel in a single pull-parser pass. The model is
 * created at the document start event. Each element is matched by name wherever it is nested, so
 * the last version, url, fullupdate or installtype element wins.
 */
package com.melvovan.client.update;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class VersionPullParser implements IVersionParser {

	@Override
	public VersionModel parse(InputStream inStream) throws Exception {
		VersionModel model = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				model = new VersionModel();
				break;

			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("version")) {
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the following next() moves past it.
					model.mVersion = parser.nextText();
				} else if (name.equals("url")) {
					model.mUrl = parser.nextText();
				} else if (name.equals("fullupdate")) {
					model.mFullUpdate = parser.nextText();
				} else if (name.equals("installtype")) {
					model.mInstallType = parser.nextText();
				} else if (name.equals("changelog")) {
					model.mChangelogMap = new HashMap<String, String>();
				} else if (name.equals("ad")) {
					model.mAd = new HashMap<String, String>();
				} else if (name.equals("item")) {
					if (model.mAd != null) {
						String lang = parser.getAttributeValue(0);
						String value = parser.nextText();
						model.mAd.put(lang, value);
					} else if (model.mChangelogMap != null) {
						String lang = parser.getAttributeValue(0);
						String content = parser.nextText();
						model.mChangelogMap.put(lang, content);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}
		return model;
	}

	@Override
	public String serialize(VersionModel model) throws Exception {
		return null;
	}
}
