/*
 * Reads chapters from an MP4 file by walking its atom tree with a RandomAccessFile: the first text
 * track supplies chapter durations and titles, and a video track supplies chapter pictures.
 * parseAtom descends into container atoms and hands each sample-table atom to a parser that stores
 * its results in shared fields, so stts, stsc, stsz and stsd must be read before stco, which seeks
 * to each chunk and reads the samples. Title chapters are keyed by start second in mChapterOffset,
 * and each picture sample goes to the title chapter with the same start second. read then numbers
 * the titled chapters, chains their start times and saves them.
 */
package com.welbelia.podcastpicker.chapters;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.CachedImage;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class MP4ChapterExtractor extends ChapterExtractor {

	private static final String TAG = "MP4ChapterExtractor";
	/**
	 * UNKNOWN is used while searching for tracks; the other two tell the sample-table parsers
	 * whether they are reading the title track or the picture track.
	 */
	private enum ParseMode { UNKNOWN, CHAPTER_TITLE, CHAPTER_IMAGE };
	
	/**
	 * Atoms descended into with the current parse mode; minf is handled separately because its
	 * mode depends on the track's media type.
	 */
	private static final String[] ATOM_TYPES = { "moov", "mvhd", "trak", "mdia", "stbl" };	
	private static final byte[] jpgHeader = {(byte)0xff, (byte)0xd8, (byte)0xff,  (byte)0xe0};
	private static final byte[] pngHeader = { (byte)0x89,	0x50, 0x4e, 0x47};
	private static final byte[] gifHeader = {0x47, 0x49, 0x46};
	private static final byte[] bmpHeader = { 0x42, 0x4d };
	
	/**
	 * Picture-track samples from stts; only their lengths are set here, while the pictures
	 * themselves go to the matching title chapters.
	 */
	private ArrayList<Chapter> imageChapters;	
	
	/**
	 * Maps a title chapter's start time in whole seconds, per mTimeScale, to that chapter; filled
	 * by stts in title mode and read by stco in picture mode.
	 */
	private final LongSparseArray<Chapter> mChapterOffset = new LongSparseArray<>();

	/**
	 * Units per second of the text track, taken from its mdhd; every sample time is divided by it.
	 */
	private int mTimeScale = 1000;
	
	private Chapter getChapter(int i) {
		Chapter chapter;
		
		if (chapters == null) chapters = new ArrayList<Chapter>();
		
		// Callers step the index by one from 0, so an index past the end equals the size and the
		// appended chapter lands at that index.
		if (i < chapters.size())
			chapter = chapters.get(i);
		else
		{
			chapter = new Chapter();
			chapters.add(chapter);
		}
		return chapter;
	}

	private Chapter getImageChapter(int i) {
		Chapter chapter;
		
		// Same lazy growth as getChapter, for the picture track.
		if (imageChapters == null) imageChapters = new ArrayList<Chapter>();
		
		if (i < imageChapters.size())
			chapter = imageChapters.get(i);
		else
		{
			chapter = new Chapter();
			imageChapters.add(chapter);
		}
		return chapter;
	}
	

	private static int checkCount(RandomAccessFile file, int count, int entrySize) throws IOException {
		// Rejects a negative count or a table larger than the bytes left after the file pointer;
		// the long product avoids int overflow, e.g. 200,000,000 entries of 12 bytes need 2.4 GB
		// and are refused for a small file.
		long remaining = file.length() - file.getFilePointer();
		if (count < 0 || (long)count * entrySize > remaining)
			throw new IOException(String.format(Locale.getDefault(), "count %d exceeds remaining %d bytes", count, remaining));
		return count;
	}

	private int parseMDHDAtom(RandomAccessFile file) throws IOException {
		// The pointer is just past the atom header; the 12 bytes are version, flags and the 32-bit
		// creation and modification times of a version-0 mdhd, leaving the timescale.
		file.skipBytes(12);
		return file.readInt();
	}
	
	private boolean isHeader(byte[] header, byte[] buf) {
		for (int i=0; i<header.length; i++)
			if (header[i] != buf[i]) return false;
		return true;
	}
	
	private boolean isValidImage(byte[] buf, String extension) {
		// Fewer than 100 bytes counts as no picture, which also keeps buf longer than any header
		// compared below; an unknown extension returns false, so nothing is written.
		if (buf.length < 100) return false;
		
		if (extension.equalsIgnoreCase("jpg")) {
			return isHeader(jpgHeader, buf);
		} else if (extension.equalsIgnoreCase("png")) {
			return isHeader(pngHeader, buf);
		} else if (extension.equalsIgnoreCase("gif")) {
			return isHeader(gifHeader, buf);
		} else if (extension.equalsIgnoreCase("bmp")) {
			return isHeader(bmpHeader, buf);
		}
		return false;
	}
	
	private void parseAtom(RandomAccessFile file, long endOfFile, long startPos, long endPos, ParseMode parseMode) throws Exception {
		// Kept per call: mdhd, hdlr and minf are siblings inside one mdia, so this level sees the
		// track's timescale and type before its minf.
		int mdhdTimeScale=0;
		String mediaType="";
		
		byte[] header = new byte[4];
		byte[] mediaTypeBuf = new byte[4];
		long pos = startPos;
		
		while (pos < endPos) {
			try {
				// Seeking to pos on every pass lets handlers leave the pointer anywhere inside the
				// atom.
				file.seek(pos);
				// Each atom starts with a 32-bit big-endian size that includes this 8-byte header,
				// followed by a 4-byte type.
				int atomLen = file.readInt();
				
				file.read(header,0,4);      // atom type
				String atomId = new String(header, StandardCharsets.ISO_8859_1);
				
				long nextAtomAt = pos + atomLen;
				// This Exception is not an IOException, so it passes the catch below and ends the
				// whole read.
				if (nextAtomAt > endOfFile) {
					throw new Exception(String.format(Locale.getDefault(), "atom at %d claims %d bytes, end = %d", pos, atomLen, endOfFile));
				}
				
				// Descend into container atoms
				for (String atomType : ATOM_TYPES) 
					if (atomId.compareToIgnoreCase(atomType) == 0) {
						parseAtom(file, endOfFile, file.getFilePointer(), nextAtomAt, parseMode);
						break;
					}
				if (atomId.compareToIgnoreCase("mdhd") == 0) {
					mdhdTimeScale = parseMDHDAtom(file);
				}
				if (atomId.compareToIgnoreCase("hdlr") == 0) {
					file.skipBytes(8);				// version data flags, predefined value 0
					file.read(mediaTypeBuf, 0, 4);
					mediaType = new String(mediaTypeBuf,StandardCharsets.ISO_8859_1);
					if (mediaType.equals("text")) {
						// Only a text track's timescale is kept, so picture times are later
						// divided by the text track's units too.
						mTimeScale = mdhdTimeScale;							
					}
				}
				if (atomId.compareToIgnoreCase("minf") == 0) {
					if (mediaType.equals("text")) {
						// The null test makes only the first text track the title list.
						if (chapters == null) {
							parseAtom(file, endOfFile, file.getFilePointer(), nextAtomAt, ParseMode.CHAPTER_TITLE);
						}
					}
					// Pictures are read only once titles exist, because they are matched to title
					// start times.
					if (mediaType.equals("vide") && chapters != null) {
						parseAtom(file, endOfFile, file.getFilePointer(), nextAtomAt, ParseMode.CHAPTER_IMAGE);
					} 
				}
				if (atomId.compareToIgnoreCase("stts") == 0) {
					parseSTTSAtom(file, parseMode);
				}
				if (atomId.compareToIgnoreCase("stsc") == 0) {
					parseSTSCAtom(file, parseMode);
				}
				if (atomId.compareToIgnoreCase("stco") == 0) {
					parseSTCOAtom(file, parseMode);
				}				
				if (atomId.compareToIgnoreCase("stsz") == 0) {
					parseSTSZAtom(file, parseMode);
				}
				if (atomId.compareToIgnoreCase("stsd") == 0 && parseMode == ParseMode.CHAPTER_IMAGE) {
					parseSTSDAtom(file, parseMode);
				}
				// A zero size ends this level, as the atom runs to the end of its parent.
				if (atomLen == 0)
					pos = endPos;
				else
					pos = nextAtomAt;

			} catch (IOException e) {
				// An I/O error stops only this level; the calling level goes on with its next
				// sibling.
				FileLog.d(TAG, "Failed to read chapters: " + e.getMessage());
				FileLog.d(TAG, Log.getStackTraceString(e));
				break;
			}
		}
	}
	
	private int[] parseChapterOffsets(RandomAccessFile file, int numChapters) throws IOException {
		
		// Every chunk defaults to one sample; e.g. entries (1,2) and (3,1) with four chapters give
		// [2,1,1,1], since only the first chunk of each run is set.
		int[] chapterOffsets = new int[numChapters];
		for (int i=0; i < numChapters; i++)
			chapterOffsets[i] = 1;
		
		file.skipBytes(4);				// version, flags
			
		int numEntries = checkCount(file, file.readInt(), 12);			

		for (int i=0; i<numEntries; i++) {
			int startChunk = file.readInt();
			int numSamples = file.readInt();
			file.skipBytes(4);			// chunk description

			if (startChunk > 0) {
				// stsc chunk numbers start at 1; chunks past the chapter count are ignored.
				startChunk--;			// 0-relative
				if (startChunk < numChapters) chapterOffsets[startChunk] = numSamples;
			}
		}
		return chapterOffsets;
	}
	
	private int[] mChapterTitlesPerOffset;
	private int[] mChapterImagesPerOffset;
	
	private void parseSTCOAtom(RandomAccessFile file, ParseMode parseMode) throws IOException {
	    file.skipBytes(4);				// version, flags
	    
	    int numOffsets = checkCount(file, file.readInt(), 4);	    
	    // All offsets are read first because seeking to each chunk moves the pointer away from the
	    // table.
	    int[] offsets = new int[numOffsets];
	    for (int i=0; i<numOffsets; i++) {
	    	offsets[i] = file.readInt();
	    }
	    
	    // Read the samples stored in each chunk
	    int chunk = 0;	  
	    int chapterIndex = 0;
	    for (int i=0; i<numOffsets; i++) {
	    	file.seek(offsets[i]);
	    	
	    	int chapterOffset;
	    	if (parseMode == ParseMode.CHAPTER_TITLE) {
	    		// Samples in this chunk, or one if stsc gave no count for it.
	    		chapterOffset = chunk < mChapterTitlesPerOffset.length ? mChapterTitlesPerOffset[chunk] : 1;
	    	} else {
	    		chapterOffset = chunk < mChapterImagesPerOffset.length ? mChapterImagesPerOffset[chunk] : 1;
	    	}
	    	for (int j=0; j<chapterOffset; j++) {
	    		
	    		if (parseMode == ParseMode.CHAPTER_TITLE) {
	    			Chapter chapter = getChapter(chapterIndex);
	    			if (chapter != null) {
	    				// A text sample is a 16-bit big-endian byte count followed by the UTF-8
	    				// title.
	    				short stringSize = file.readShort();
	    				byte[] buf = new byte[checkCount(file, stringSize, 1)]; 
	    				file.read(buf, 0, stringSize);
	    				chapter.title = new String(buf,StandardCharsets.UTF_8);	    				
	    			}
	    		} else if (parseMode == ParseMode.CHAPTER_IMAGE) {
	    			
	    			// The picture's start second from stts finds the title chapter with the same
	    			// start; a picture with no such chapter is not saved.
	    			if (chapterIndex < mImageChapterOffset.length) {
	    				Chapter chapter = mChapterOffset.get(mImageChapterOffset[chapterIndex]);
	    				if (chapter != null) {
	    					
	    					// The picture's byte length comes from stsz.
	    					byte[] buf = new byte[checkCount(file, mImageLength[chapterIndex], 1)]; 
	    					file.read(buf, 0, buf.length);
	    					
	    					// The stsd format code picks the extension, and the bytes must match
	    					// that format's header before they are cached.
	    					String extension = Helpers.getInstance().extensionFromMP4Datatype(mImageDatatype);
	    					
	    					if (isValidImage(buf, extension)) {
	    						
								// Write to cache								
								File imageCacheDir = new File(Helpers.getInstance().getApplicationContext().getFilesDir()+"/imageCache");
								File outputFile = File.createTempFile("chapter_img_", "." + extension, imageCacheDir);
								String filename = outputFile.getAbsolutePath();
								
								FileOutputStream imageFile = new FileOutputStream(filename);
								imageFile.write(buf, 0, buf.length);
								imageFile.close();
								CachedImage cachedImage = new CachedImage(filename, filename, Calendar.getInstance().getTimeInMillis());
								cachedImage.imageAvailable = true;
								cachedImage.save();
								
								chapter.imageUrl = filename;
		    					
	    					}
	    				}
	    			}
	    		}   			
	    		// The index counts every sample, matched or not, so it stays aligned with the stts
	    		// and stsz tables.
	    		chapterIndex++;
	    	}
	    	chunk++;
	    }
	}	
	
	private void parseSTSCAtom(RandomAccessFile file, ParseMode parseMode) throws IOException {
		// The title count, created by the text track's stts, sizes the per-chunk table in both
		// modes.
		int numChapters = chapters.size();
		if (numChapters != 0) {
			if (parseMode == ParseMode.CHAPTER_TITLE)
				mChapterTitlesPerOffset = parseChapterOffsets(file, numChapters);
			else if (parseMode == ParseMode.CHAPTER_IMAGE)
				mChapterImagesPerOffset = parseChapterOffsets(file, numChapters);
		}
	}
	
	private void parseSTSDAtom(RandomAccessFile file, ParseMode parseMode) throws IOException {
		// The skipped bytes cover the entry count and the first entry's size as well, so the next
		// four bytes are that entry's format code.
		file.skipBytes(12);				// version, flags, entries
		byte[] buffer = new byte[4];
		file.read(buffer, 0, 4);
		mImageDatatype = new String(buffer, StandardCharsets.ISO_8859_1);
	}
	
	private int[] mImageLength;
	
	private void parseSTSZAtom(RandomAccessFile file, ParseMode parseMode) throws IOException {
		file.skipBytes(8);		// version, flags, sample size
		int numSamples = checkCount(file, file.readInt(), 4);
		if (parseMode == ParseMode.CHAPTER_TITLE) {
			// Title samples carry their own length prefix, so their sizes are only stepped over.
			for (int i=0; i<numSamples; i++) {
				file.readInt();	
			}
		} else {
			mImageLength = new int[numSamples];
			for (int i=0; i<numSamples; i++) {
				mImageLength[i] = file.readInt();	
			}			
		}
	}
	
	private int[] mImageChapterOffset;
	private String mImageDatatype;
	
	
	
	private void parseSTTSAtom(RandomAccessFile file, ParseMode parseMode) throws IOException {
		// offset accumulates in track units; e.g. timescale 1000 and one entry (2, 30000) give two
		// chapters of 30 s keyed at 0 and 30.
		int chapterIndex = 0;
		int offset = 0;
		file.skipBytes(4);           //  Version + Flags
		
		int numSamples = checkCount(file, file.readInt(), 8);
		
		if (parseMode == ParseMode.CHAPTER_IMAGE) mImageChapterOffset = new int[numSamples];

		for (int i=0; i < numSamples; i++) {
			
			int sampleCount = file.readInt();
			int sampleDuration = file.readInt();
			// Caps the running sample total at the file's byte length so a bad count cannot make
			// the loop run without bound.
			if (sampleCount < 0 || (long)chapterIndex + sampleCount > file.length())
				throw new IOException(String.format(Locale.getDefault(), "sample count %d exceeds file length %d", sampleCount, file.length()));
			
			for (int s=0; s < sampleCount; s++) {
				Chapter chapter;
				 
				if (parseMode == ParseMode.CHAPTER_TITLE) 
					chapter = getChapter(chapterIndex);
				else 
					chapter = getImageChapter(chapterIndex);
				
				if (chapter != null) {
					
					// Durations become whole seconds by integer division.
					chapter.length = sampleDuration / mTimeScale;
					
					if (parseMode == ParseMode.CHAPTER_TITLE) {
						mChapterOffset.append(offset / mTimeScale, chapter);
					} else if (parseMode == ParseMode.CHAPTER_IMAGE) {
						if (chapterIndex >= mImageChapterOffset.length)		// an entry may count several samples
							mImageChapterOffset = Arrays.copyOf(mImageChapterOffset, chapterIndex + 1);
						mImageChapterOffset[chapterIndex] = offset / mTimeScale;
					}
					offset += sampleDuration;
				}
				chapterIndex++;
			}
		}
	}
	
	@Override
	public void read(File file) {
		
		try (RandomAccessFile rFile = new RandomAccessFile(file, "r")) {
			long endOfFile = rFile.length();
						
			// The first pass reads the titles, and the pictures too if the video track comes after
			// the text track.
			parseAtom(rFile, endOfFile, 0, endOfFile, ParseMode.UNKNOWN);
			// An artwork track that comes before the text track is read in a second pass, once the titles are known
			if (chapters != null && mImageChapterOffset == null)
				parseAtom(rFile, endOfFile, 0, endOfFile, ParseMode.UNKNOWN);

			if (chapters != null) {
				
				// Number the chapters, set their start times and drop entries without a title
				
				short chapterNumber = 1; // 1 relative chapter ids
				ArrayList<Chapter> validChapters = new ArrayList<Chapter>();
				Chapter previousChapter = null;
				
				for (Chapter chapter : chapters) {
					// Start times chain through every chapter, untitled ones included; e.g. if the
					// first starts at 0, lengths 30, 45 (untitled) and 20 give starts 0, 30 and
					// 75, and the kept chapters are numbered 1 and 2.
					if (previousChapter != null)
						chapter.start = previousChapter.start + previousChapter.length;
					if (chapter.title != null && chapter.title.length() > 0) { 
						chapter.number = chapterNumber++;
						chapter.save();
						validChapters.add(chapter);
					}
					previousChapter = chapter;
				}
				// Only titled chapters remain, each saved once.
				chapters = validChapters;
			}
		} catch (Exception e) {
			// Any failure, including a bad atom size, ends here, and chapters keeps whatever the
			// passes gathered so far.
			FileLog.d(TAG, "Failed to read chapters: " + e.getMessage());
		}
	}	
}
