/*
 * Reads chapters from the ID3v2 tag of an MP3 using mp3agic. Each chapter frame becomes a saved
 * Chapter numbered from 1, with its start and length in whole seconds, a title from its TIT2
 * subframe and a picture from its APIC subframe. Pictures are parsed by hand, written to a new
 * file in the app's image cache and registered as a CachedImage before the chapter stores the
 * path. A picture failure is logged and skipped for that chapter alone; any other failure ends the
 * read and is logged.
 */
package com.welbelia.podcastpicker.chapters;

import android.util.Log;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.Mp3File;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.CachedImage;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

public class MP3ChapterExtractor extends ChapterExtractor {

	private static final String TAG = "MP3ChapterExtractor";

	// Read from buffer until the next \0, or for a wide (UTF-16) string the next \0\0 at an even distance from start
	private int readString(byte[] buffer, int start, StringBuilder result, boolean wide) {
		int count=start;
		int width = wide ? 2 : 1;
		
		// For wide strings only a zero pair stops the loop, and stepping two bytes keeps the check
		// aligned to code units.
		while (count + width <= buffer.length && (buffer[count] != 0 || wide && buffer[count+1] != 0))
			count += width;

		result.append(new String(buffer, start, count-start, StandardCharsets.UTF_8));
		
		// Returns the index just past the terminator so the caller can read the next field; e.g.
		// bytes 'i','m',0 read from 0 give "im" and return 3. Without a terminator the loop stops
		// at the end of the buffer.
		return count + width;
	}	
	
	@Override
	public void read(File file) {
		Mp3File mp3file;
		
		try {
			// mp3agic opens the file with a 64 KiB read buffer and without scanning the audio
			// frames; only the tag is used below.
			mp3file = new Mp3File(file, 65536, false);
			if (mp3file.hasId3v2Tag()) { 
				ArrayList<ID3v2ChapterFrameData> chapterList = mp3file.getId3v2Tag().getChapters();
				
				if (chapterList != null) {
					// The list is created only once the tag reports chapters; otherwise chapters
					// is left as it was.
					chapters = new ArrayList<Chapter>();
					short chapterNumber = 1;
					
					for (ID3v2ChapterFrameData chapterData : chapterList) {
						Chapter chapter = new Chapter();						
						
						chapter.number = chapterNumber++;
						// Frame times are milliseconds; integer division truncates to whole
						// seconds, e.g. 61500 gives 61.
						chapter.start = chapterData.getStartTime()/1000;
						// Length comes from the exact millisecond difference, so start 61500 and
						// end 125000 give 63, not 125 - 61 = 64.
						chapter.length = (chapterData.getEndTime() - chapterData.getStartTime())/1000;								
						for (ID3v2Frame subFrame : chapterData.getSubframes()) {
							String frameID = subFrame.getId(); 
							if (frameID.equals("TIT2")) {
								String encoding = "UTF-8";
								byte[] data = subFrame.getData();
								// The first data byte is the ID3v2 text encoding; any value other
								// than 0, 1 or 2 keeps UTF-8.
								switch (data[0]) {
									case 0:
										encoding="ISO-8859-1";
										break;
									case 1:
										encoding="UTF-16";
										break;
									case 2:
										encoding="UTF-16BE";
										break;
								}
								// Offset 1 and length minus 1 skip that encoding byte.
								chapter.title = new String(data, 1, subFrame.getDataLength()-1, encoding);
							} else if (frameID.equals("APIC")) {
								try {
	
									// Id     Size   Name
									// APIC   dynamic Attached picture
									//
									// Format:
									// <Header for 'Attached picture', ID: "APIC">
									// Text encoding   $xx
									// MIME type       <text string> $00
									// Picture type    $xx
									// Description     <text string according to encoding> $00 (00)
									// Picture data    <binary data>
	
									int bufPos = 0;
									byte[] data = subFrame.getData();
									int dataLength = subFrame.getDataLength();
									
									StringBuilder mimeBuffer = new StringBuilder();
									// Starting at index 1 skips the encoding byte; the MIME type
									// is single-byte, and bufPos ends just past its terminator, on
									// the picture type byte.
									bufPos = readString(data, bufPos+1, mimeBuffer, false);
									String extension = Helpers.getInstance().extensionFromMimeType(mimeBuffer.toString());
	
									// Skip the picture type byte before the description
									StringBuilder nameBuffer = new StringBuilder();
									// The description follows the frame's encoding, wide for 1 and
									// 2; afterwards bufPos is the first byte of the picture data.
									bufPos = readString(data, bufPos+1, nameBuffer, data[0] == 1 || data[0] == 2);
	
									// Write to cache
																		
									File imageCacheDir = new File(Helpers.getInstance().getApplicationContext().getFilesDir()+"/imageCache");
									// createTempFile gives each picture a new unique name in the
									// cache folder, so chapters do not overwrite each other's
									// images.
									File outputFile = File.createTempFile("chapter_img_", "." + extension, imageCacheDir);
									String filename = outputFile.getAbsolutePath();
									
									FileOutputStream imageFile = new FileOutputStream(filename);
									// Everything from bufPos to the end of the frame data is the
									// picture itself.
									imageFile.write(data, bufPos, dataLength-bufPos);
									imageFile.close();
									CachedImage cachedImage = new CachedImage(filename, filename, Calendar.getInstance().getTimeInMillis());
									cachedImage.imageAvailable = true;
									cachedImage.save();
	
									chapter.imageUrl = filename;
								} catch (Exception e) {
									// A bad picture loses only the image; the chapter is still
									// saved below.
									FileLog.e(TAG, "Unexpected exception while extracting APIC: " + e.getMessage());
								}
							}
						}
						if (PodcastPickerApp.DO_LOG) {
							FileLog.i(TAG, "Found chapter: " + chapter.title);
							FileLog.i(TAG, "image: " + (chapter.imageUrl != null ? chapter.imageUrl : "-"));
						}
						// Every chapter frame is saved and kept, with or without a title or image.
						chapter.save();
						chapters.add(chapter);
					} 
				}
			}
		} catch (Exception e) {
			// Chapters built before the failure stay in the list.
			FileLog.e(TAG, "Failed to read MP3 chapters: " + e.getMessage());
			FileLog.e(TAG, Log.getStackTraceString(e));
		}
	}
}
