/*
 * Sends log calls to logcat and also appends them to a size-limited text file. All state is static
 * and shared: open sets the path, the minimum file priority and the size limit, and creates an
 * appending writer, so file output only starts after open. Each level method writes to the file
 * first and then returns the result of the matching Log call. When the file passes the limit it is
 * renamed to a single .old backup and replaced; getLogFile exports a copy.
 */
package com.welbelia.podcastpicker.logging;

import android.util.Log;

import com.welbelia.podcastpicker.PodcastPickerApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLog {

	private static String sLogFilePath;
	private static BufferedWriter sBufferedWriter;
	private static SimpleDateFormat sDateFormat = new SimpleDateFormat(FileLog.TIMESTAMP_FORMAT, Locale.getDefault());
	/**
	 * Rotation needs a length strictly greater than this, checked before each entry, so the file
	 * can exceed it by one entry.
	 */
	private static int sFileSizeLimit;
	private static File sTheLogFile;
	/**
	 * Lowest Log priority written to the file. For example, with INFO (4) set, DEBUG (3) calls
	 * reach logcat but not the file.
	 */
	private static int sCurrentPriority;

	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String MSG_FORMAT = "%s %c: %s - %s";

	// Characters to distinguish different priorities
	private static final char[] priorityMarker = { ' ', ' ', 'v', 'd', 'i', 'w', 'e', 'a' };

	/**
	 * A null message goes to neither the file nor logcat, and 0 is returned; the other
	 * message-taking methods behave the same.
	 */
	public static int d(String tag, String msg, Throwable tr) {
		if (msg != null) {
			writeToFile(Log.DEBUG, tag, msg, tr);
			return Log.d(tag, msg, tr);
		}

		return 0;
	}

	public static int d(String tag, String msg) {
		if (msg != null) {
			writeToFile(Log.DEBUG, tag, msg);
			return Log.d(tag, msg);
		}

		return 0;
	}

	public static void delete() {
		close();

		if (sTheLogFile != null) {
			sTheLogFile.delete();
		}
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (msg != null) {
			writeToFile(Log.ERROR, tag, msg, tr);
			return Log.e(tag, msg, tr);
		}

		return 0;
	}

	public static int e(String tag, String msg) {
		if (msg != null) {
			writeToFile(Log.ERROR, tag, msg);
			return Log.e(tag, msg);
		}

		return 0;
	}

	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (msg != null) {
			writeToFile(Log.INFO, tag, msg, tr);
			return Log.i(tag, msg, tr);
		}

		return 0;
	}

	public static int i(String tag, String msg) {
		if (msg != null) {
			writeToFile(Log.INFO, tag, msg);
			return Log.i(tag, msg);
		}

		return 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		if (msg != null) {
			writeToFile(Log.VERBOSE, tag, msg, tr);
			return Log.v(tag, msg, tr);
		}

		return 0;
	}

	public static int v(String tag, String msg) {
		if (msg != null) {
			writeToFile(Log.VERBOSE, tag, msg);
			return Log.v(tag, msg);
		}

		return 0;
	}

	/**
	 * No null check here; the file entry has an empty message followed by the stack trace.
	 */
	public static int w(String tag, Throwable tr) {
		writeToFile(Log.WARN, tag, "", tr);
		return Log.w(tag, tr);
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (msg != null) {
			writeToFile(Log.WARN, tag, msg, tr);
			return Log.w(tag, msg, tr);
		}

		return 0;
	}

	public static int w(String tag, String msg) {
		if (msg != null) {
			writeToFile(Log.WARN, tag, msg);
			return Log.w(tag, msg);
		}

		return 0;
	}

	/**
	 * Returns true only when rotation happened, so writeToFile knows its writer points at the
	 * renamed file. For example, with a limit of 100000 a file of 100001 bytes becomes the .old
	 * file and replaces any earlier backup.
	 */
	private static boolean checkFileSize() {
		boolean hasCreatedNewFile = false;
		try {
			if (sTheLogFile.length() > sFileSizeLimit) {
				// Save only one old file
				File theOldLogFile = new File(sLogFilePath + ".old");
				if (theOldLogFile.exists()) {
					theOldLogFile.delete();
				}

				// Rename the actual file
				sTheLogFile.renameTo(theOldLogFile);

				// Start a new file
				sTheLogFile = new File(sLogFilePath);
				sTheLogFile.createNewFile();
				hasCreatedNewFile = true;
			}
		} catch (IOException e) {
			Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
		}

		return hasCreatedNewFile;
	}

	public static void close() {
		try {
			if (sBufferedWriter != null) {
				// The blank line separates sessions appended to the same file.
				if (sTheLogFile.length() > 0) {
					sBufferedWriter.newLine();
				}
				sBufferedWriter.flush();
				sBufferedWriter.close();
			}
		} catch (IOException e) {
			Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
		}
	}

	/**
	 * Copies the log in 1 KB chunks to logfile.txt in the storage path, overwriting any earlier
	 * copy. The File is created before copying, so a failed copy still returns it.
	 */
	private static File copyLogFileToExternalDir() {
		File theExportedFile = null;
		try {
			String theStorage = PodcastPickerApp.globalSettings.getStoragePath();
			theExportedFile = new File(theStorage, "logfile.txt");

			try (InputStream in = new FileInputStream(sTheLogFile);
				 OutputStream out = new FileOutputStream(theExportedFile)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			Log.e(FileLog.class.getSimpleName(), "Failed to copy log file: " + e.getMessage());
			e.printStackTrace();
		}

		return theExportedFile;
	}

	/**
	 * priorityMarker is indexed by the Log constant, so DEBUG (3) gives 'd' and a line reads
	 * '<timestamp> d: Tag - message'.
	 */
	private static String formatMsg(int priority, String tag, String msg) {
		String theTimeStamp = getCurrentTimeStamp();

		return String.format(MSG_FORMAT, theTimeStamp, priorityMarker[priority], tag, msg);
	}

	/**
	 * Returns null if formatting throws, and the entry then starts with null. This is reached only
	 * from the synchronized writeToFile.
	 */
	private static String getCurrentTimeStamp() {
		String dateTime = null;
		try {
			Date theCurrentDate = new Date();

			dateTime = sDateFormat.format(theCurrentDate);
		} catch (Exception e) {
			Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
		}

		return dateTime;
	}

	public static File getLogFile() {
		return copyLogFileToExternalDir();
	}

	public static void open(String logFile, int priority, int fileSizeLimit) {
		sLogFilePath = logFile;
		sCurrentPriority = priority;
		sFileSizeLimit = fileSizeLimit;

		// Create the file if it does not exist
		sTheLogFile = new File(sLogFilePath);

		// The file must exist before checkFileSize reads its length. An oversized file from an
		// earlier run is rotated before the appending writer opens.
		if (!sTheLogFile.exists()) {
			try {
				sTheLogFile.createNewFile();
			} catch (IOException e) {
				Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
			}
		}

		checkFileSize();

		try {
			sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
		} catch (IOException e) {
			Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
		}
	}

	public static void setCurrentPriority(int priority) {
		sCurrentPriority = priority;
	}

	private static void writeToFile(int priority, String tag, String msg) {
		writeToFile(priority, tag, msg, null);
	}

	/**
	 * The class lock keeps threads from interleaving entries or rotating the file while another
	 * thread is writing.
	 */
	private synchronized static void writeToFile(int priority, String tag, String msg, Throwable tr) {
		if ((priority >= sCurrentPriority) && (sBufferedWriter != null)) {

			try {

				// Check the size of the file and create a new one if necessary
				if (checkFileSize()) {
					// After rotation the old writer still points at the renamed file, so it is
					// closed and a new one is opened on the fresh file.
					sBufferedWriter.close();
					sBufferedWriter = new BufferedWriter(new FileWriter(sTheLogFile, true));
				}
				sBufferedWriter.write(formatMsg(priority, tag, msg));
				sBufferedWriter.newLine();

				if (tr != null) {
					sBufferedWriter.write(Log.getStackTraceString(tr));
					sBufferedWriter.newLine();
				}

				sBufferedWriter.flush();

			} catch (IOException e) {
				Log.e(FileLog.class.getSimpleName(), Log.getStackTraceString(e));
			}
		}

		if (sBufferedWriter == null) {
			Log.e(FileLog.class.getSimpleName(), "You have to call FileLog.open(...) before starting to log");
		}
	}

}
