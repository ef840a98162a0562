/*
 * Holds the attributes of one OPML outline element; any attribute the reader does not set stays
 * null.
 */
package com.welbelia.podcastpicker.model;

public class OpmlOutline {
	public String author;
	public String language;
	public String title;
	public String text;
	public String description;
	public String xmlUrl;
	String htmlUrl;
	public String logoUrl;
	public String type;
	public String isComment;
	public String isBreakpoint;
	public String guid;

	OpmlOutline() {
	}
}
