/*
 * Parses OPML text from a Reader into OpmlOutline objects using an XmlPullParser. It walks the
 * parser events in one loop. An opml start tag switches on isInOpml, and after that every outline
 * start tag becomes an outline object with its attributes copied. Only outlines with an xmlUrl are
 * kept, so grouping outlines without one drop out and nested feeds come back as one flat list in
 * document order.
 */
package com.welbelia.podcastpicker.model;

import android.util.Log;

import com.welbelia.podcastpicker.PodcastPickerApp;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OpmlReader {

	private static final String TAG = "OpmlReader";

	/**
	 * Instance state: it is set when an opml tag is seen and never reset inside read.
	 */
	private boolean isInOpml = false;

	public ArrayList<OpmlOutline> read(Reader reader)
			throws IOException, XmlPullParserException {
		if (PodcastPickerApp.DO_LOG) {
			Log.d(TAG, "read: start");
		}
				
		int eventType;

		ArrayList<OpmlOutline> podcasts = new ArrayList<OpmlOutline>();

		String tagName;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespace awareness makes getName return the local name, and lets unprefixed attributes
		// be found with a null namespace.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		xpp.setInput(reader);
		eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				if (PodcastPickerApp.DO_LOG) {
					Log.d(TAG, "Beginning of document");
				}
			} else if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();

				if (tagName.equals(OpmlSymbols.OPML)) {
					isInOpml = true;
					if (PodcastPickerApp.DO_LOG) {
						Log.d(TAG, "Beginning of OPML tree.");
					}
				} else {
					// Outline tags that appear before any opml start tag are ignored.
					if (isInOpml && tagName.equals(OpmlSymbols.OUTLINE)) {
						OpmlOutline outline = new OpmlOutline();
						outline.author = xpp.getAttributeValue(null, OpmlSymbols.AUTHOR);
						outline.language = xpp.getAttributeValue(null, OpmlSymbols.LANGUAGE);
						outline.title = xpp.getAttributeValue(null, OpmlSymbols.TITLE);
						outline.text = xpp.getAttributeValue(null, OpmlSymbols.TEXT);
						outline.description = xpp.getAttributeValue(null, OpmlSymbols.DESCRIPTION);
						outline.xmlUrl = xpp.getAttributeValue(null, OpmlSymbols.XMLURL);
						outline.htmlUrl = xpp.getAttributeValue(null, OpmlSymbols.HTMLURL);
						outline.logoUrl = xpp.getAttributeValue(null, OpmlSymbols.LOGOURL);
						// The attribute name is uppercase, as defined in OpmlSymbols, so lookups
						// match what OpmlWriter emits.
						outline.guid = xpp.getAttributeValue(null, OpmlSymbols.GUID);
						outline.type = xpp.getAttributeValue(null, OpmlSymbols.TYPE);
						if (outline.xmlUrl != null) {
							// only consider feeds with a valid feed url
							podcasts.add(outline);
						} else {
							if (PodcastPickerApp.DO_LOG) {
								Log.d(TAG, "No xml url: skipping element");
							}
						}
					}
				}
			}
			// Text, end tags and other events are skipped; the loop only advances until
			// END_DOCUMENT.
			eventType = xpp.next();
		}
		if (PodcastPickerApp.DO_LOG) {
			Log.d(TAG, "read: done");
		}

		return podcasts;
	}

}
