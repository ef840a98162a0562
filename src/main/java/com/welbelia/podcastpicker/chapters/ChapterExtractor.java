/*
 * Base type for format-specific readers that fill the public chapters list from a media file.
 */
package com.welbelia.podcastpicker.chapters;

import com.welbelia.podcastpicker.model.Chapter;

import java.io.File;
import java.util.ArrayList;

public abstract class ChapterExtractor {

	public ArrayList<Chapter> chapters;
	
	public abstract void read(File file);
}
