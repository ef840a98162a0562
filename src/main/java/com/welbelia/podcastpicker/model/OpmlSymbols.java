/*
 * Attribute lookups in the pull parser are case-sensitive, so each name here must match exactly in
 * the reader and the writer.
 */
package com.welbelia.podcastpicker.model;

/**
 * Contains symbols and constants used both by OpmlReader and OpmlWriter.
 * 
 */
class OpmlSymbols {

	static final String OPML = "opml";
	static final String HEAD = "head";
	static final String BODY = "body";
	static final String OUTLINE = "outline";

	static final String TEXT = "text";
	static final String TYPE = "type";
	static final String XMLURL = "xmlUrl";
	static final String HTMLURL = "htmlUrl";
	static final String TITLE = "title";

	public static final String VERSION = "version";

	public OpmlSymbols() {
	}

	static final String DESCRIPTION = "description";
	static final String AUTHOR = "author";
	static final String LANGUAGE = "language";
	static final String LOGOURL = "logoUrl";
	/**
	 * Unlike the other attribute names this one is uppercase; since both sides use this constant,
	 * exported files read back correctly.
	 */
	static final String GUID = "GUID";

}
