/*
 * Shared helper for the podcast model: hex hashing for stable file names, parsing of feed
 * durations and dates, MIME-type-to-extension lookup, file copy, move and image downscaling, XML
 * pull-parser helpers, network and storage checks that gate downloads behind dialogs, WebView
 * loading and log-file mailing. The constructor builds the instance state (MIME map, image
 * extension list, compiled tag pattern), and getInstance hands out one shared instance. The
 * network, user-agent, storage-directory and date-formatting methods read applicationContext, so
 * setApplicationContext must be called on that instance before any of them.
 */
package com.welbelia.podcastpicker.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Helpers {
	private static final String TAG = "Helpers";

	/**
	 * Compared against parser.getNamespace() by callers such as readImageURL, which take the
	 * namespace as a parameter.
	 */
	static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	private Pattern pattern;

	/**
	 * Keys are lower-case MIME types and values are extensions without a leading dot.
	 * extensionFromMimeType lower-cases its argument before the lookup, so new keys must be added
	 * in lower case.
	 */
	private final HashMap<String, String> gMimeTypes;
	/**
	 * Dotted, lower-case forms; only findExtension reads this list.
	 */
	private final ArrayList<String> sImageExtensions = new ArrayList<String>();

	/**
	 * Matches a '<', then any run of double-quoted text, single-quoted text or characters that are
	 * neither quote nor '>', then '>'. A '>' inside a quoted attribute therefore does not end the
	 * tag: "<a title='x>y'>" matches as one tag.
	 */
	private final String HTML_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";

	/**
	 * Locale.US makes English weekday and month names parse whatever the device locale is. Both
	 * formatters are static and shared by every caller of getMillisecondsFromDateString.
	 */
	private static final SimpleDateFormat dateFormatWithDay = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZ", Locale.US);

	private static final SimpleDateFormat dateFormatWithoutDay = new SimpleDateFormat("d MMM yyyy HH:mm:ss ZZZ", Locale.US);

	/**
	 * Filled on the first getInstance call and reused afterwards.
	 */
	private static Helpers singletonInstance = null;

	/**
	 * Indexed by a 4-bit value (0 to 15), so the output is lower-case hex.
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	public Helpers() {
		sImageExtensions.add(".jpg");
		sImageExtensions.add(".jpeg");
		sImageExtensions.add(".png");
		sImageExtensions.add(".gif");

		gMimeTypes = new HashMap<String, String>();
		gMimeTypes.put("audio/mp4", "mp4");
		gMimeTypes.put("audio/mpeg", "mp3");
		gMimeTypes.put("audio/mpa", "mp3");
		gMimeTypes.put("audio/mpa-robust", "mp3");
		gMimeTypes.put("audio/3gpp", "3gp");
		gMimeTypes.put("audio/3gpp2", "3g2");
		gMimeTypes.put("audio/amr", "amr");
		gMimeTypes.put("audio/aac", "aac");
        gMimeTypes.put("audio/aacp", "aac");
		gMimeTypes.put("audio/x-ms-wma", "wma");
		gMimeTypes.put("audio/ogg", "opus");
		gMimeTypes.put("video/x-m4v", "m4v");
		gMimeTypes.put("video/quicktime", "mov");
		gMimeTypes.put("video/x-ms-wmv", "wmv");
		//Images
		gMimeTypes.put("image/jpeg", "jpg");
		gMimeTypes.put("image/jpg", "jpg");
		gMimeTypes.put("image/png", "png");
		gMimeTypes.put("image/gif", "gif");

		// Compiled once here so each hasHTMLTags call reuses it.
		pattern = Pattern.compile(HTML_PATTERN);		//"<(\"[^\"]*\"|'[^']*'|[^'\">])*>"
	}

	/**
	 * Writes each byte as two hex characters, high nibble first. Masking with 0xFF stops sign
	 * extension: byte -85 becomes v = 171, 171 >>> 4 = 10 gives 'a' and 171 & 0x0F = 11 gives 'b',
	 * so the result is "ab".
	 */
	private String byteArray2String(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * A value with a dot is rounded half up by adding 0.5 and truncating: "12.5" gives 13 and
	 * "12.4" gives 12. Empty or unparseable text quietly yields 0.
	 */
	private int convert2Int(String text) {
		var result = 0;
		if (text.length() > 0) {
			try {
				if (text.indexOf('.') != -1)
					result = (int) (Double.parseDouble(text) + 0.5);
				else
					result = Integer.parseInt(text);
			} catch (NumberFormatException ex) {

			}
		}
		return result;
	}

	private boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free bytes equal free blocks times block size: 1000 blocks of 4096 bytes give 4,096,000.
	 */
	private long getAvailableMemorySize(File dir) {
		var stat = new StatFs(dir.getPath());
		var blockSize = stat.getBlockSizeLong();
		var availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	public static Helpers getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new Helpers();
		}
		return singletonInstance;
	}

	/**
	 * Returns null when the algorithm is unavailable. hashIt checks for that and falls back to "".
	 */
	private synchronized MessageDigest getMessageDigest(String algorithm) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		}
		return digest;
	}

	/**
	 * Uses find(), not matches(), so one tag anywhere in the text is enough.
	 */
	private boolean hasHTMLTags(String text) {
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}

	/**
	 * UTF-8 is fixed so a given string hashes the same whatever the device's default charset is.
	 * Returns "" when no digest is available or memory runs out.
	 */
	private String hashIt(String strToBeHashed, String algorithm) {
		String result = ""; // Just in case ...

		MessageDigest digester = getMessageDigest(algorithm);
		if (digester != null) {
			try {
				byte[] strByteArray = strToBeHashed.getBytes(StandardCharsets.UTF_8);
				digester.reset();
				digester.update(strByteArray, 0, strByteArray.length);
				byte[] hash = digester.digest();
				result = byteArray2String(hash);
			} catch (OutOfMemoryError ex) {
				FileLog.e(TAG, "Out of memory -> no hash");
			}
		}
		return result;
	}

	/**
	 * Returns -1 as the failure value when parsing fails or yields no date.
	 * getMillisecondsFromDateString relies on that value to try its next format.
	 */
	private long parseDateString(SimpleDateFormat formatter, String toConvert) {
		var result = -1L;
		try {
			var date = formatter.parse(toConvert);
			if (date != null)
				result = date.getTime();
		} catch (ParseException ex) {
		} catch (NumberFormatException ex) {
		}

		return result;
	}

	/**
	 * The catch-all turns any runtime failure into "", such as the NullPointerException a null
	 * argument raises inside hashIt. SHA1 has no such wrapper, so there a null argument throws to
	 * the caller.
	 */
	String MD5(String strToBeHashed) {
		var result = "";
		try {
			result = hashIt(strToBeHashed, "MD5");
		} catch (Exception ex) {
			FileLog.e(TAG, "Failed to hash string: " + ex.getMessage());
		}
		return result;
	}

	String SHA1(String strToBeHashed) {
		return hashIt(strToBeHashed, "SHA-1");
	}

	/**
	 * On "yes", switches on add-to-playlist in the settings of the episode's podcast, stores the
	 * playlist's guid there and saves them. "No" has no listener, so it only dismisses the dialog.
	 */
	public void askToAlwaysAdd(final Context context, final Playlist playlist, final PodcastEpisode episode) {
		String message = String.format(context.getString(R.string.alwaysAddToPlaylist), playlist.name);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SpecializedSettings settings = DataModel.getDataModel().getPodcastSettings(episode.podcastID);
				settings.setAddToPlayList(true);
				settings.setAddToPlayListGUID(playlist.guid);
				settings.save();
			}
			}).setNegativeButton(context.getString(R.string.no), null).show();
	}

	/**
	 * Applies three gates in order: online, then the podcast's Wi-Fi-only setting, then its
	 * minimum free space in MB. The first gate that fails shows its dialog and the method returns
	 * false. When the podcast has no settings (null), the Wi-Fi and space gates are skipped.
	 */
	public boolean canDownload(Context context, PodcastEpisode episode) {
		var result = false;
		if (isOnline()) {
			var settings = DataModel.getDataModel().getPodcastSettings(episode.podcastID);
			if (settings == null || !settings.getDownloadViaWifiOnly() || isOnWifi()) {
				// Integer division by 1,048,576 truncates: 5,368,709,120 free bytes give 5120 MB.
				// When external storage is not mounted, the size is 0, so any positive minimum
				// fails.
				var availableMB = getAvailableExternalMemorySize() / (1024 * 1024);
				if (settings == null || settings.getMinFreeSpace() <= availableMB) {
					result = true;
				} else {
					showMessageDialog(context, R.string.not_enough_space, String.format(context.getString(R.string.not_enough_space_msg), availableMB));
				}
			} else {
				showMessageDialog(context, R.string.not_on_wifi, R.string.not_on_wifi_msg);
			}
		} else {
			showMessageDialog(context, R.string.offline, R.string.offline_msg);
		}
		return result;
	}

	/**
	 * Creates or truncates dst and copies through FileChannel.transferTo. Try-with-resources
	 * closes both streams even when the copy throws.
	 */
	public void copy(String src, String dst) throws IOException {
		File srcFile = new File(src);
		File dstFile = new File(dst);

		try (FileInputStream inStream = new FileInputStream(srcFile);
			 FileOutputStream outStream = new FileOutputStream(dstFile)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	/**
	 * The same URL always maps to the same name: 40 lower-case hex characters from SHA-1 plus the
	 * extension as given, e.g. ".mp3". Pass the dot inside extension if one is wanted.
	 */
	String createUniqueFilename(String url, String extension) {
		return SHA1(url) + extension;
	}

	/**
	 * Accepts "S", "M:S" or "H:M:S". Only the last part may carry a fraction, which convert2Int
	 * rounds: "1:02:03.6" gives 3600 + 120 + 4 = 3724. A fraction in an earlier part throws, is
	 * logged and returns 0. Four or more parts return 0 without a log.
	 */
	int durationString2Seconds(String strToBeParsed) {
		int duration = 0;
		if (strToBeParsed != null) {
			try {
				var parsed = strToBeParsed.split(":");
				switch (parsed.length) {
					case 1:
						duration = convert2Int(parsed[0]);
						break;
					case 2:
						duration = Integer.parseInt(parsed[0]) * 60 + convert2Int(parsed[1]);
						break;
					case 3:
						duration = Integer.parseInt(parsed[0]) * 3600 + Integer.parseInt(parsed[1]) * 60 + convert2Int(parsed[2]);
					break;
				}
			} catch (NumberFormatException ex) {
				FileLog.e(TAG, "Failed to parse duration string: " + strToBeParsed);
			}
		}
		return duration;
	}

	/**
	 * Picks the first key that contains the lower-cased argument as a substring. HashMap iteration
	 * order is unspecified, so when several keys match (e.g. "mpa" matches two), the pick is not
	 * fixed. An empty argument matches every key.
	 */
	public String extensionFromMP4Datatype(String mp4type) {
		String result = "";
		mp4type = mp4type.toLowerCase();
		for (String type: gMimeTypes.keySet()) {
			if (type.toLowerCase().contains(mp4type)) {
				result = gMimeTypes.get(type);
				break;
			}
		}
		return result;
	}

	/**
	 * Exact lookup after lower-casing: "Audio/MPEG" gives "mp3". An unknown type gives "".
	 */
	public String extensionFromMimeType(String mimeType) {
		String result = gMimeTypes.get(mimeType.toLowerCase());
		if (result == null)
			result = "";
		return result;
	}

	public boolean fileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	String findExtension(String filename) {
		String result = "";
		filename = filename.toLowerCase();
		for (String ext: sImageExtensions) {
			if (ext.equals(filename)) {
				result = ext;
				break;
			}
		}
		return result;
	}

	/**
	 * Parses with the default locale, so "1,5" gives 1.5 under a comma-decimal locale.
	 * NumberFormat.parse reads a leading number and ignores trailing text. Unparseable input
	 * prints a stack trace and returns 0.
	 */
	public float floatFromString(String strNum) {
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		float result = 0;
		try {
			Number number = format.parse(strNum);
			if (number != null)
				result = number.floatValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses decimal units. Below 10^9 bytes the MB count is truncated: 999,999,999 gives "999 MB",
	 * while 1,500,000,000 gives "1.50 GB" with the locale's decimal separator.
	 */
	public String formatBytes(long sizeInBytes) {
		var result = "";
		if (sizeInBytes < 1000000000L) {
			result = String.format(Locale.getDefault(), "%d MB", sizeInBytes / 1000000L);
		} else {
			result = String.format(Locale.getDefault(), "%.2f GB", sizeInBytes / 1000000000.0);
		}
		return result;
	}

	public String formatDateTime(long millisSinceEpoch) {
		return DateUtils.formatDateTime(getApplicationContext(), millisSinceEpoch, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	}

	/**
	 * The int cast truncates, so the equality holds only for whole values: 3.0 gives "3", and
	 * 1.234 gives "1.23" through the "0.##" pattern.
	 */
	public String formatFloatNoTrailingZeros(float value) {
		var asInt = (int) value;
		String result;
		if (value == asInt)
			result = String.format(Locale.getDefault(), "%d", asInt);
		else
			result = new DecimalFormat("0.##").format(value);
		return result;
	}

	/**
	 * Negative input is clamped to 0. Hours are space-padded to width 2: 3725 gives 1 hour, 125 s
	 * left, 2 minutes, 5 s, so " 1:02:05". Hours above 99 just widen the field.
	 */
	public String formatTimePeriod(long seconds) {
		if (seconds < 0)
			seconds = 0;

		var hours = seconds / 3600;
		seconds -= hours * 3600;
		var minutes = seconds / 60;
		seconds -= minutes * 60;
		return String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}		private Context applicationContext;

	long getAvailableExternalMemorySize() {
		return externalMemoryAvailable() ? getAvailableMemorySize(Environment.getExternalStorageDirectory()) : 0;
	}

	/**
	 * Tries the format with a leading weekday first, then the one without. The result stays -1,
	 * and is logged, only when both fail.
	 */
	long getMillisecondsFromDateString(String dtStart) {
		var ms = parseDateString(dateFormatWithDay, dtStart);
		if (ms == -1)
			ms = parseDateString(dateFormatWithoutDay, dtStart);

		if (ms == -1) {
			FileLog.e(TAG, "Failed to parse 'date string': " + (dtStart == null ? "-" : dtStart));
		}

		return ms;
	}

	/**
	 * Collects the podcasts folder of each app-specific external files directory, skipping null
	 * entries for volumes that are not available. Each path gets a trailing '/' so equal paths
	 * collapse in the set. Because the set is a HashSet, the order of the returned array is
	 * unspecified.
	 */
	public String[] getStorageDirectories() {
		Set<String> directories = new HashSet<String>();

		File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(applicationContext, Environment.DIRECTORY_PODCASTS);
		for (File file: externalFilesDirs) {
			if (file != null) {
				var podcastsDir = file.getAbsolutePath();
				if (!podcastsDir.endsWith("/"))
					podcastsDir += "/";

				directories.add(podcastsDir);
			}
		}

		var result = new String[directories.size()];
		result = directories.toArray(result);

		return result;
	}

	String getUserAgent() {
		var pm = applicationContext.getPackageManager();
		var version = "";
		var packageName = applicationContext.getPackageName();
		try {
			var info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException ex) { /*No problem*/
		}
		// Yields "<app_name_user_agent>/<versionName> (Android)". The version part is empty when
		// the package lookup fails.
		return applicationContext.getString(R.string.app_name_user_agent) + "/" + version + " (Android)";
	}

	/**
	 * True only in the in-between state where the active network is connecting but not yet
	 * connected. No connectivity service or no active network gives false.
	 */
	public boolean isConnecting() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (!ni.isConnected() && ni.isConnectedOrConnecting()) {
				result = true;
				}
			}
			if (PodcastPickerApp.DO_LOG) {
				if (ni != null) {
					FileLog.d(TAG, "type = " + ni.getTypeName());
					FileLog.d(TAG, "detailedState = " + ni.getDetailedState());
				} else {
				FileLog.d(TAG, "no active network !?");
				}
				FileLog.d(TAG, "isConnecting = " + result);
			}
		}
		return result;
	}

	/**
	 * Looks only at the type of the active network. With no active network it returns false.
	 */
	public boolean isOnWifi() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI)
					result = true;
			}
			if (PodcastPickerApp.DO_LOG)
				FileLog.d(TAG, "isOnWifi = " + result);
		}
		return result;
	}

	/**
	 * True only when an active network exists and reports isConnected(). Logging runs only when
	 * DO_LOG is set.
	 */
	public boolean isOnline() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				if (ni.isConnected())
					result = true;
			}
			if (PodcastPickerApp.DO_LOG) {
				FileLog.d(TAG, "detailedState = " + (ni == null ? "no active network" : ni.getDetailedState()));
				FileLog.d(TAG, "isOnline = " + result);
			}
		}
		return result;
	}

	public void loadWebView(Activity activity, WebView webView, String text) {
		final TypedValue value = new TypedValue ();
		// windowBackground may resolve to a colour or to a drawable resource. The type range check
		// picks the matching setter below.
		activity.getTheme().resolveAttribute (android.R.attr.windowBackground, value, true);
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			webView.setBackgroundColor(value.data);
		else {
			Drawable drawable = activity.getResources().getDrawable(value.resourceId);
			webView.setBackground(drawable);
		}

		// Text with no tag and no numeric entity is treated as plain. Html.toHtml escapes it and
		// wraps it in paragraph markup so the WebView keeps its line breaks.
		if (!hasHTMLTags(text) && !text.contains("&#"))
			text = Html.toHtml(new SpannedString(text));

		// "&#160;" (an escaped non-breaking space) is 6 characters long. The length check keeps
		// text that is only that entity.
		if (text.startsWith("&#160;") && text.length() > 6)
			text = text.substring(6);

		// White body text with fixed link colours over the background set above.
		// trimLeadingWhitespace also turns any U+FFFC left in the text into spaces.
		var data = "<body link=\"#736aff\" vlink=\"#736aff\" alink=\"#736aff\" style=\"color:#ffffff;\">" + trimLeadingWhitespace(text).toString() + "</body>";
		webView.loadDataWithBaseURL("same://dummy/url/that/does/not/work", data, "text/html", "utf-8", null);
	}

	/**
	 * getBytes() here uses the platform default charset, while MD5 above encodes as UTF-8. For
	 * non-ASCII input the two can therefore give different hashes. Any failure returns "".
	 */
	String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				hexString.append(String.format("%02X", aMessageDigest));
			}
			return hexString.toString().toLowerCase();
		} catch(Exception ex) {
			return "";
		}
	}

	/**
	 * Copies in 100 KiB chunks, closes both streams, then deletes the source. Any exception, such
	 * as a missing source or an unwritable target, is logged and gives false.
	 */
	public boolean moveFile(File srcFile, String targetDir, String targetFilename) {
		var result = false;
		try {
			var dir = new File(targetDir);
			if (!dir.exists())
				// Make sure the path directory exists.
				dir.mkdirs();


			// The target path is built with a literal "/", so targetDir should not already end in
			// one.
			var dstFilename = targetDir + "/" + targetFilename;
			// Open the target file as the output stream; both streams are closed on leaving
			try (var srcFileStream = new FileInputStream(srcFile);
				 var dstFileStream = new FileOutputStream(dstFilename)) {
				// Transfer bytes from input file to output file
				var buffer = new byte[100 * 1024];
				int length;
				while ((length = srcFileStream.read(buffer)) != -1)
					dstFileStream.write(buffer, 0, length);

				dstFileStream.flush();
			}
			srcFile.delete();
			result = true;
		} catch (Exception ex) {
			FileLog.e(TAG, ex.getMessage());
		}
		return result;
	}

	/**
	 * The parser must sit on a START_TAG, because skip throws otherwise. In the expected namespace
	 * it returns the href attribute and consumes the element up to its END_TAG. Otherwise it
	 * returns null and leaves the parser where it was.
	 */
	String readImageURL(XmlPullParser parser, String namespace) throws IOException, XmlPullParserException {
		String result = null;
		if (namespace.equals(parser.getNamespace())) {
			result = parser.getAttributeValue(null, "href");
 			skip(parser);
		}
		return result;
	}

	/**
	 * Starts on the START_TAG of tag and ends on its END_TAG. An empty element yields "". A child
	 * element in place of text makes the second require throw XmlPullParserException.
	 */
	String readString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		var result = "";
		parser.require(XmlPullParser.START_TAG, null, tag);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, tag);

		// Strips U+FFFC, the object replacement character, from the text.
		result = result.replaceAll("\uFFFC", "");
		return result;
	}

	/**
	 * options must already hold the source bounds from an earlier decode. Only the height is
	 * compared with reqSize, and a small enough image is copied unchanged. When decoding fails,
	 * nothing is written to dstFilepath.
	 */
	void resizeImage(String filepath, BitmapFactory.Options options, int reqSize, String dstFilepath) {
		if (options.outHeight > reqSize) {
			if (PodcastPickerApp.DO_LOG)
				FileLog.i(TAG, "resizing image");
			// inSampleSize becomes 2^ceil(log2(max side / reqSize)). With a max side of 1400 and
			// reqSize 600: log(600/1400)/log(0.5) = 1.22, ceil gives 2, so the scale is 4 and the
			// max side becomes 350.
			int scale = (int) Math.pow(2, (int) Math.ceil(Math.log(reqSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
			BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
			scaledOptions.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeFile(filepath, scaledOptions);
			if (bitmap != null) {
				File file = new File(dstFilepath);
				FileOutputStream out;
				try {
					out = new FileOutputStream(file);
					// PNG is lossless, so the quality argument 90 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					if (PodcastPickerApp.DO_LOG)
						FileLog.i(TAG, "resizing image - done");
				} catch (IOException ex) {
					FileLog.e(TAG, "Error: " + ex.getMessage());
				}
			} else {
				FileLog.e(TAG, "Failed to decode image file");
				FileLog.e(TAG, "path: " + filepath);
			}
		} else {
			try {
				copy(filepath, dstFilepath);
			} catch (IOException ex) {
				FileLog.e(TAG, "Failed to copy image file");
			}
		}
	}

	/**
	 * Does nothing for a null activity or when FileLog has no log file. The log is attached
	 * through a FileProvider URI under the app's authority. Read and write URI permission is
	 * granted to each package that the query for the chooser intent returns, then the chooser
	 * starts. A toast reports when no activity can handle it.
	 */
	public void sendLogFile(Activity context) {
		if (context != null) {
			var appName = ((PodcastPickerApp)context.getApplication()).getAppName();
			var version = "";
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = packageInfo.versionName;
				appName += " V" + version;
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}

			var os = Build.VERSION.RELEASE;
			var device = "Device: " + Build.MANUFACTURER + " " + Build.MODEL;
			var mailBody = "";
			var mailSubject = appName + " (Android: " + os + " - " + device + ")";
			var emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailer.example"} );
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,mailSubject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

			File logFile = FileLog.getLogFile();
			if (logFile != null) {
				Uri logUri = FileProvider.getUriForFile(context, "com.welbelia.podcastpicker.provider", logFile);
				emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.sendEmail));
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						context.grantUriPermission(packageName, logUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					context.startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Must run before any method that reads applicationContext.
	 */
	public void setApplicationContext(Context appContext) { applicationContext = appContext; }

	public void showMessageDialog(Context context, int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The empty listener is enough, because an AlertDialog button dismisses the dialog by
		// default.
		AlertDialog alert = builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}		}).create();

		alert.show();
	}

	/**
	 * The parser must be on a START_TAG. Depth counting consumes nested elements and stops on the
	 * matching END_TAG: for <a><b/></a> the depth goes 1, 2, 1, 0.
	 */
	void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Returns {extension with its dot, rest of path}. The dot counts only after the last slash and
	 * not at index 0: "dir/file.mp3" gives {".mp3", "dir/file"}, while "/a.b/c" and ".hidden" give
	 * {"", path}.
	 */
	String[] splitPath(String path) {
		String[] result = new String[2];

		var slashIdx = path.lastIndexOf('/');
		var dotIdx = path.lastIndexOf('.');
		if (dotIdx > 0 && (dotIdx > slashIdx)) {
			result[0] = path.substring(dotIdx);
			result[1] = path.substring(0, dotIdx);
		} else {
			result[0] = "";
			result[1] = path;
		}

		return result;
	}

	/**
	 * Skips leading whitespace, U+00A0 and U+FFFC, then replaces each remaining U+FFFC with a
	 * space. Null input gives "".
	 */
	public CharSequence trimLeadingWhitespace(CharSequence inSequence) {
		if (inSequence == null)
			return "";

		var len = inSequence.length();
		int x = 0;
		while (x < len) {
			char c = inSequence.charAt(x);
			if (!Character.isWhitespace(c) && c != '\u00a0') {		// <0xA0>
				// U+FFFC is skipped as well, even though it is not whitespace.
				if (c != 0xFFFC)
					break;
			}
			++x;
		}
		var sequence = inSequence.subSequence(x, len);

		// remove the unknown symbol
		final String oldChar = String.valueOf((char) 65532);
		final CharSequence newChar = " ";
		sequence = TextUtils.replace(sequence, new String[]{oldChar}, new CharSequence[]{newChar});
		return sequence;
	}

	/**
	 * String-message variant, used by canDownload to show the formatted free-space message.
	 */
	private void showMessageDialog(Context context, int title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alert = builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}		}).create();

		alert.show();
	}

}
