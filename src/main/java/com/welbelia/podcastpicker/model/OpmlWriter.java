/*
 * Serializes a list of podcasts as an OPML 2.0 document with XmlSerializer. It writes a head with
 * a fixed title, then a body with one flat outline element per podcast, in list order. Empty or
 * null fields are left out, so OpmlReader later sees them as null. An empty list gives a valid
 * document with an empty body.
 */
package com.welbelia.podcastpicker.model;

import android.util.Log;
import android.util.Xml;

import com.welbelia.podcastpicker.PodcastPickerApp;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class OpmlWriter {

	private static final String OPML_VERSION = "2.0";
	private static final String OPML_TITLE = "PodcastPicker (Android) Subscriptions";
	private static final String ENCODING = "UTF-8";

	private static final String TAG = "OpmlWriter";

	private void setAttribute(XmlSerializer serializer, String attr, String value) throws IOException {
		// Skipping null and empty values means a missing field produces no attribute at all rather
		// than an empty one.
		if ((value != null) && (value.length() > 0)) {
			serializer.attribute(null, attr, value);
		}
	}

	public void write(List<Podcast> podcasts, Writer writer) throws IOException {
		if (PodcastPickerApp.DO_LOG) {
			Log.d(TAG, "write: start");
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(writer);
		// The UTF-8 declaration is only written into the header; the Writer passed in decides the
		// bytes actually produced.
		serializer.startDocument(ENCODING, false);
		serializer.startTag(null, OpmlSymbols.OPML);
		serializer.attribute(null, OpmlSymbols.VERSION, OPML_VERSION);

		serializer.startTag(null, OpmlSymbols.HEAD);
		serializer.startTag(null, OpmlSymbols.TITLE);
		serializer.text(OPML_TITLE);
		serializer.endTag(null, OpmlSymbols.TITLE);
		serializer.endTag(null, OpmlSymbols.HEAD);

		serializer.startTag(null, OpmlSymbols.BODY);

		for (Podcast podcast : podcasts) {
		    serializer.startTag(null, OpmlSymbols.OUTLINE);

				// The podcast name fills both text and title, so a reader can use either
				// attribute.
				setAttribute(serializer, OpmlSymbols.TEXT, podcast.name);
				setAttribute(serializer, OpmlSymbols.TITLE, podcast.name);
				setAttribute(serializer, OpmlSymbols.AUTHOR, podcast.author);
				setAttribute(serializer, OpmlSymbols.DESCRIPTION, podcast.description);
				setAttribute(serializer, OpmlSymbols.LANGUAGE, podcast.language);
				setAttribute(serializer, OpmlSymbols.LOGOURL, podcast.logoUrl);
				// The podcast id is exported as GUID and comes back as a string in
				// OpmlOutline.guid.
				setAttribute(serializer, OpmlSymbols.GUID, String.valueOf(podcast.getId()));
				// Every entry is marked as an rss feed.
				setAttribute(serializer, OpmlSymbols.TYPE, "rss");
				setAttribute(serializer, OpmlSymbols.XMLURL, podcast.feedUrl);
				setAttribute(serializer, OpmlSymbols.HTMLURL, podcast.webSite);

			serializer.endTag(null, OpmlSymbols.OUTLINE);
		}
		serializer.endTag(null, OpmlSymbols.BODY);
		serializer.endTag(null, OpmlSymbols.OPML);
		// endDocument closes any open tags and flushes output; the Writer itself stays open and
		// belongs to the caller.
		serializer.endDocument();

		if (PodcastPickerApp.DO_LOG) {
			Log.d(TAG, "write: done");
		}
	}
}
