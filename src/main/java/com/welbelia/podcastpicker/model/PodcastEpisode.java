/*
 * Holds one podcast episode as a Sugar ORM record in the "episode" table, built from an RSS item
 * and then carrying download and playback state. createFromFeedItem runs parse over the item's
 * child tags; parse fills the text fields itself and hands enclosure and chapters elements to
 * readEnclosure and readChapters, and any XML or I/O error makes the whole episode null. Chapters
 * come from the feed, from stored Chapter rows, or from the downloaded media file. getChapters
 * loads them lazily and rebuilds chapterStartOffsets, which getCurrentChapterIdx scans to map a
 * playback position to a chapter. Fields marked @Ignore are not stored.
 */
package com.welbelia.podcastpicker.model;

import android.util.Log;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.chapters.ChapterExtractor;
import com.welbelia.podcastpicker.chapters.MP3ChapterExtractor;
import com.welbelia.podcastpicker.chapters.MP4ChapterExtractor;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Table(name = "episode")
public class PodcastEpisode extends SugarRecord {
    @Ignore
    private static final String TAG = "PodcastEpisode";

    /**
     * Order matters: parseLengthField multiplies its factor by 1024 for each suffix it passes, so
     * the factor is 1 for bytes, 1024 for kb, 1048576 for mb and 1073741824 for gb.
     */
    private static final String SizeSuffixes[] = {"bytes", "kb", "mb", "gb"};

    /**
     * 0 is also the int default, so an episode whose mime type is missing or unmatched reads as
     * unknown, and isAudio treats that as audio.
     */
    @Ignore
    private final static int MEDIA_TYPE_UNKNOWN = 0;
    @Ignore
    public final static int MEDIA_TYPE_AUDIO = 1;
    @Ignore
    public final static int MEDIA_TYPE_VIDEO = 2;

    /**
     * getMediaFileExtension keeps the URL's suffix only if it appears here; any other suffix is
     * replaced by the extension derived from the mime type.
     */
    @Ignore
    private static final String[] gExtensions = {
            "mp3", "m4a", "mp4", "wma", "3gp", "3g2", "amr", "aac", "ogg", "opus",
            "m4v", "mov", "wmv",
    };

    // Fields from XML file
    public long podcastID;
    public String name;
    String webSite;
    public String author;
    public String pubDate;
    /**
     * Falls back to the parse time when the pubDate text can't be converted.
     */
    public long   pubDateMilliseconds;
    public String mediaUrl;
    public int    duration; // In seconds
    public String mimeType;
    public int    mediaType;
    /**
     * Byte size from the enclosure's length attribute via parseLengthField; stays 0 when the
     * attribute is absent or unparseable.
     */
    public int    length;
    public String description;
    public String summary;
    public String logoUrl;

    String trackId;

    String shortDescription;
    private String downloadUrl;

    /**
     * Read from the guid tag, but neither equals nor isIdentical looks at it.
     */
    String feedEpisodeGUID;

    // Fields that describe the state of the episode
    public  int     currentPosition; // In seconds
    public  boolean inPlaylist = false;
    private final boolean mediaFileDeleted = false;
    /**
     * Gates both readChaptersFromMediaFile and removeMediaFile; those methods clear it when the
     * local file is missing or deleted, without saving the record.
     */
    public  boolean mediaFileAvailable = false;
    public  boolean played = false;

    public String localMediaFilePath;

    /**
     * Stored, unlike downloadProgress; PodcastEpisodeCache queries the IS_DOWNLOADING column to
     * find active downloads.
     */
    public boolean isDownloading;
    public boolean isPlaying;
    public boolean isStreaming;
    /**
     * Not stored, so a freshly loaded record starts at 0.
     */
    @Ignore
    public double  downloadProgress;

    // Chapter support
    @Ignore
    public List<Chapter> chapters;
    /**
     * getChaptersWithImage builds this once and returns the same list while it is non-null.
     */
    @Ignore
    public List<Chapter> chaptersWithImage;
    /**
     * Cached result of updateCurrentChapterIdx; the public getter returns it without recomputing.
     */
    @Ignore
    private int currentChapterIdx = 0;
    /**
     * Start of each chapter in the same order as chapters; the backward scan in
     * getCurrentChapterIdx assumes they ascend.
     */
    @Ignore
    private long[] chapterStartOffsets;

    // Constructor
    public PodcastEpisode() {
    }

    /**
     * The parser must sit on an item start tag; a parse that hits an XML or I/O error returns
     * null, so callers must check.
     */
    static PodcastEpisode createFromFeedItem(final XmlPullParser parser, long podcastId)
    {
        PodcastEpisode episode = new PodcastEpisode(podcastId);
        boolean parsed = episode.parse(parser);
        if (! parsed) {
            episode = null;
        }
        return episode;
    }

    public PodcastEpisode(long podcastId)
    {
        podcastID = podcastId;
        inPlaylist = false;
        mediaFileAvailable = false;
        played = false;
    }

    /**
     * Goes through PodcastEpisodeCache, so repeated lookups of one id share a single instance
     * while it stays cached.
     */
    public static PodcastEpisode getPodcastEpisode(long id)
    {
        return PodcastEpisodeCache.findById(id);
    }

    /**
     * A root-relative path is joined to webSite, e.g. webSite "W" and url "/a.png" give "W/a.png".
     * That only works if the link tag came before the image tag in the item; otherwise the bare
     * path is kept. Returns false on null or empty, so the caller can try another namespace.
     */
    private boolean handleLogoUrl(String url)
    {
        boolean foundUrl = false;
        if (url != null && url.length() > 0) {
            if (url.charAt(0) == '/' && webSite != null) {
                logoUrl = webSite + url;
            }
            else {
                logoUrl = url;
            }
            foundUrl = true;
        }
        return foundUrl;
    }

    /**
     * Null-safe equality: two nulls match, and null never matches a non-null string.
     */
    private boolean isEqual(String str1, String str2)
    {
        return str1 == null && str2 == null || str1 != null && str1.equals(str2);
    }

    private boolean isValidExtension(String extension)
    {
        for (String ext : gExtensions) {
            if (ext.equals(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects lowercase input, as readEnclosure supplies; e.g. "audio/mpeg" gives audio and
     * "application/pdf" gives unknown.
     */
    private int mimeType2MediaType(final String mimeTypeStr)
    {
        if      (mimeTypeStr.startsWith("audio")) { return MEDIA_TYPE_AUDIO; }
        else if (mimeTypeStr.startsWith("video")) { return MEDIA_TYPE_VIDEO; }
        else                                      { return MEDIA_TYPE_UNKNOWN; }
    }

    // Called internally
    private boolean parse(final XmlPullParser parser)
    {
        // Stays false unless the loop reaches the item's end tag without an exception.
        boolean result = false;

        try {
            Helpers helpers = Helpers.getInstance();

            // Throws if the parser isn't on an item start tag; the catch below turns that into a
            // failed parse.
            parser.require(XmlPullParser.START_TAG, null, "item");
            // Every case either reads its element through to its end tag or skips it, so the next
            // END_TAG the loop sees is the item's own.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // Matching is case-insensitive, so "pubDate" and "pubdate" land in the same case;
                // if a tag repeats, the later value overwrites the earlier.
                switch (name.toLowerCase()) {
                    case "title":
                        this.name = helpers.readString(parser, name);
                        break;
                    case "subtitle":
                        shortDescription = helpers.readString(parser, name);
                        break;
                    case "description":
                        description = helpers.readString(parser, name);
                        break;
                    case "summary":
                        summary = helpers.readString(parser, name);
                        break;
                    case "link":
                    {
                        // Only an unprefixed link is taken as the web site
                        String prefix = parser.getPrefix();
                        if (prefix == null || prefix.equals(""))
                        {
                            webSite = helpers.readString(parser, name);
                        }
                        else {
                            // A prefixed link is skipped whole, children included.
                            helpers.skip(parser);
                        }
                        break;
                    }

                    case "author":
                        author = helpers.readString(parser, name);
                        break;
                    case "image":
                    {
                        // Try the itunes namespace first, then no namespace
                        String url = helpers.readImageURL(parser, Helpers.ITUNES_NAMESPACE);
                        if (!handleLogoUrl(url)) {
                            url = helpers.readImageURL(parser, "");
                            if (!handleLogoUrl(url)) {
                                // Skipped only if the parser is still on the start tag, so an
                                // element that a reader already consumed isn't skipped a second
                                // time.
                                if (parser.getEventType() == XmlPullParser.START_TAG) {
                                    helpers.skip(parser);
                                }
                            }
                        }
                        break;
                    }

                    case "pubdate":
                        pubDate = helpers.readString(parser, name);
                        pubDateMilliseconds = helpers.getMillisecondsFromDateString(pubDate);
                        // -1 marks an unreadable date; replacing it with the current time means
                        // this field is never -1 after parsing.
                        if (pubDateMilliseconds == -1) {
                            pubDateMilliseconds = Calendar.getInstance().getTimeInMillis();
                        }
                        break;
                    case "guid":
                        feedEpisodeGUID = helpers.readString(parser, name);
                        break;
                    case "duration":
                        duration = helpers.durationString2Seconds(helpers.readString(parser, name));
                        break;
                    case "enclosure":
                        readEnclosure(parser);
                        break;
                    case "chapters":
                        readChapters(parser);
                        break;
                    default:
                        helpers.skip(parser);
                        break;
                }
            }
            result = true;
        } catch (XmlPullParserException | IOException e) {
            FileLog.e(TAG, e.getMessage());
            FileLog.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Converts an enclosure length to an int byte count, returning 0 for null, empty or wholly
     * unparseable input.
     */
    private static int parseLengthField(String length)
    {
        int result = 0;

        if (length != null && ! length.isEmpty()) {
            boolean error = false;
            try {
                // Strips spaces, commas and dots so grouped numbers parse, e.g. "1,234,567"
                // becomes 1234567.
                String cleaned = length.replaceAll("[ ,.]", "");
                if (cleaned.length() > 0) {
                    result = Integer.parseInt(cleaned);
                }
                else {
                    // Input made only of separators, such as " , ", goes to the fallback below.
                    error = true;
                }
            } catch (NumberFormatException ex) {
                FileLog.e(TAG, "Failed to parse length string: " + length);
                FileLog.e(TAG, ex.getMessage());
                error = true;
            }

            // Fallback for sizes with a unit. Tracing "1.5 mb": "bytes" and "kb" are absent, so
            // the factor grows to 1048576; "mb" is found at index 4; "1.5 " parses as 1.5 because
            // Double.parseDouble trims whitespace; the result is 1572864.
            if (error) {
                int factor = 1;
                double value = 0.0;
                boolean parsed = false;
                String lowerCaseLength = length.toLowerCase();
                for (String suffix : SizeSuffixes) {
                    int idx = lowerCaseLength.indexOf(suffix);
                    if (idx != -1) {
                        try {
                            value = Double.parseDouble(lowerCaseLength.substring(0, idx));
                            result = (int) (value * factor);
                        } catch (NumberFormatException ignored) {
                        }
                        // Set even if the number before the suffix fails to parse, so the result
                        // stays 0 and the plain-double attempt is skipped.
                        parsed = true;

                        break;
                    }
                    else {
                        factor *= 1024;
                    }
                }

                // Check if it's a double
                if (! parsed) {
                    try {
                        result = (int) Double.parseDouble(lowerCaseLength);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return result;
    }

    private void readChapters(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Collects the chapter children in document order, numbered 1, 2, 3 and so on; other child
        // tags are skipped.
        parser.require(XmlPullParser.START_TAG, null, "chapters");
        chapters = new ArrayList<>();
        short count = 1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            switch (name.toLowerCase()) {
                case "chapter":
                {
                    String startStr = parser.getAttributeValue(null, "start");
                    // Start times go through the same duration parser as the episode duration, so
                    // chapter starts are in seconds.
                    long start = Helpers.getInstance().durationString2Seconds(startStr);
                    String title = parser.getAttributeValue(null, "title");
                    String href = parser.getAttributeValue(null, "href");
                    String image = parser.getAttributeValue(null, "image");
                    chapters.add(new Chapter(count, start, title, href, image));
                    count++;
                    // Moves to the chapter's end tag, so each chapter element must be empty:
                    // non-whitespace text makes nextTag throw, which fails the whole item parse.
                    parser.nextTag();
                    break;
                }
                default:
                    Helpers.getInstance().skip(parser);
                    break;
            }
        }

        // Offsets follow document order here; unlike getChapters, this path does not sort.
        updateChapterStartOffsets();
    }

    private void readEnclosure(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Only the url, type and length attributes are read.
        mediaUrl = parser.getAttributeValue(null, "url");
        mimeType = parser.getAttributeValue(null, "type");
        if (mimeType != null) {
            mediaType = mimeType2MediaType(mimeType.toLowerCase());
        }

        // Read length
        String lengthStr = parser.getAttributeValue(null, "length");
        if (lengthStr != null) {
            length = parseLengthField(lengthStr);
        }
        // Moves to the enclosure's end tag, which requires an empty element; text inside makes
        // nextTag throw.
        parser.nextTag();
    }

    private void updateChapterStartOffsets()
    {
        // With no chapter list, any previous offsets array is left in place.
        if (chapters != null) {
            chapterStartOffsets = new long[chapters.size()];
            int count= 0;
            for (Chapter chapter : chapters) {
                chapterStartOffsets[count] = chapter.start;
                count++;
            }
        }
    }

    // Episodes are equal if they share the same media URL
    @Override
    public boolean equals(Object object)
    {
        // Identity rests on mediaUrl alone: an episode without one equals no object, not even
        // itself.
        boolean result = false;
        if (object != null && mediaUrl != null) {
            if (object instanceof PodcastEpisode) {
                PodcastEpisode episode = (PodcastEpisode) object;
                if (mediaUrl.equals(episode.mediaUrl)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public synchronized List<Chapter> getChapters()
    {
        // Loads once; any non-null list, even an empty one, is returned on later calls without
        // querying again.
        if (chapters == null) {
            short number;
            chapters = find(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(this.getId()));
            // Re-reads from the media file when there are no stored rows, or when the second
            // stored chapter starts at 0, e.g. starts 0, 0, 300. If the file yields nothing, the
            // stored list, possibly empty, is kept.
            if (chapters.size() == 0 || chapters.size() > 1 && chapters.get(1).start == 0) {
                // We need to read the chapters from the file.
                // This is the case if the chapters are embedded or there are no chapters in the database.
                readChaptersFromMediaFile();
            }
            else {
                // Sort chapters
                Collections.sort(chapters, (chapter0, chapter1) -> Double.compare(chapter0.start, chapter1.start));
                number = 1;
                for (Chapter chapter : chapters) {
                    chapter.number = number;
                    number++;
                }
            }

            // Create internal array for faster updates to current chapter
            updateChapterStartOffsets();
        }
        return chapters;
    }

    public synchronized List<Chapter> getChaptersWithImage()
    {
        if (chaptersWithImage == null) {
            chaptersWithImage = new ArrayList<>();
            // Keeps only chapters whose imageUrl is non-empty, in getChapters order.
            for (Chapter chapter : getChapters()) {
                if (chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
                    chaptersWithImage.add(chapter);
                }
            }
        }
        return chaptersWithImage;
    }

    public Chapter getCurrentChapter()
    {
        // currentPosition is in seconds, the same unit as chapter starts.
        return getCurrentChapter(currentPosition);
    }

    public int getCurrentChapterIdx()
    {
        return currentChapterIdx;
    }

    public String getDescription()
    {
        // Prefers description and falls back to summary, and returns "" rather than null when both
        // are empty.
        String result = "";
        if (description != null && description.length() > 0) {
            result = description;
        }
        else {
            if (summary != null && summary.length() > 0) {
                result = summary;
            }
        }
        return result;
    }

    public String getMediaFileExtension()
    {
        String extension = "";
        if (mediaUrl != null) {
            // The suffix runs from the last dot to the end, so a URL ending "ep.mp3?x=1" yields
            // "mp3?x=1", which fails the list check and falls back to the mime type; with no dot
            // at all, the whole URL is tested.
            int idx = mediaUrl.lastIndexOf('.');
            extension = mediaUrl.substring(idx + 1).toLowerCase();
            if (!isValidExtension(extension)) {
                extension = "";
                if (mimeType != null && mimeType.length() > 0) {
                    extension = Helpers.getInstance().extensionFromMimeType(mimeType);
                }
            }
        }
        return extension;
    }

    public synchronized boolean hasChapters()
    {
        // Counts only Chapter rows in the database, not the in-memory list, so chapters that came
        // from the feed and were never saved count as none.
        return count(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(this.getId())) > 0;
    }

    public boolean isAudio()
    {
        // Anything not marked video, including unknown, counts as audio.
        return mediaType != MEDIA_TYPE_VIDEO;
    }

    boolean isIdentical(Object object)
    {
        if (this == object) return true;
        if (!(object instanceof PodcastEpisode)) return false;

        PodcastEpisode episode = (PodcastEpisode) object;
        // Compares content that comes from the feed; unlike equals it ignores mediaUrl, and it
        // also skips length, feedEpisodeGUID, pubDateMilliseconds, podcastID and all playback and
        // download state.
        return  isEqual(description, episode.description) &&
                duration == episode.duration &&
                isEqual(author, episode.author) &&
                isEqual(logoUrl, episode.logoUrl) &&
                isEqual(pubDate, episode.pubDate) &&
                mediaType == episode.mediaType &&
                isEqual(mimeType, episode.mimeType) &&
                isEqual(name, episode.name) &&
                isEqual(shortDescription, episode.shortDescription) &&
                isEqual(summary, episode.summary) &&
                isEqual(trackId, episode.trackId) &&
                isEqual(webSite, episode.webSite);
    }

    /**
     * Only m4a and mp3 are handled, and the type comes from getMediaFileExtension (URL or mime
     * type), not from the local file name.
     */
    synchronized void readChaptersFromMediaFile()
    {
        if (mediaFileAvailable) {
            if (PodcastPickerApp.DO_LOG) FileLog.i(TAG, "readChaptersFromMediaFilefor episode: " + this.getId());

            ChapterExtractor chapterReader;
            try {
                // A null localMediaFilePath makes the File constructor throw a
                // NullPointerException, which the catch below logs.
                File mediaFile = new File(localMediaFilePath);
                if (mediaFile.exists()) {
                    String extension = getMediaFileExtension().toLowerCase();
                    chapterReader = null;
                    if (extension.equals("m4a")) {
                        chapterReader = new MP4ChapterExtractor();
                    } else if (extension.equals("mp3")) {
                        chapterReader = new MP3ChapterExtractor();
                    }
                    if (chapterReader != null) {
                        chapterReader.read(mediaFile);
                        if (chapterReader.chapters != null) {
                            short chapterNumber = 1;
                            // Stored rows for this episode are deleted before the new ones are
                            // saved, so old and new chapters never mix.
                            deleteAll(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(this.getId()));
                            chapters = chapterReader.chapters;
                            Collections.sort(chapters, (chapter, chapter1) -> Double.compare(chapter.start, chapter1.start));
                            for (Chapter chapter : chapters) {
                                chapter.number = chapterNumber;
                                // Each extracted chapter is linked to this episode and saved, so
                                // later getChapters and hasChapters calls find it in the database.
                                chapter.podcastEpisodeID = this.getId();
                                chapter.save();
                                chapterNumber++;
                            }
                        }
                    }
                }
                else {
                    // The flag is cleared in memory only; nothing saves the record here.
                    mediaFileAvailable = false;
                }
            } catch (Exception ex) {
                FileLog.e(TAG, "Podcast episode: " + name);
                FileLog.e(TAG, "Failed to read chapters: " + ex.getMessage());
            } catch (java.lang.OutOfMemoryError err) {
                FileLog.e(TAG, "Podcast episode: " + name);
                FileLog.e(TAG, "Out of memory error while reading chapters");
            }
        }
    }

    public void removeMediaFile()
    {
        if (mediaFileAvailable && localMediaFilePath != null) {
            if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "PodcastEpisodeo::removeMediaFile: " + localMediaFilePath);
            File localMediaFile = new File(localMediaFilePath);
            // A failed delete is only logged, and the flag is cleared either way.
            boolean deleted = localMediaFile.delete();
            if (!deleted) {
                if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "Failed to delete media file");
            }
            mediaFileAvailable = false;
            // The flag is already false at this point, so if chapters weren't loaded yet,
            // getChapters cannot fall back to the deleted file.
            if (hasChapters()) {
                DataModel dataModel = DataModel.getDataModel();
                for (Chapter chapter : getChapters()) {
                    if (chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
                        // Chapter artwork that DataModel stored is removed along with the media.
                        dataModel.removeImage(chapter.imageUrl);
                    }
                }
            }
        }
    }

    @Override
    public synchronized long save()
    {
        // Synchronized so a save can't interleave with the other synchronized methods of this
        // instance, such as getChapters or readChaptersFromMediaFile.
        return super.save();
    }

    public void updateCurrentChapterIdx()
    {
        currentChapterIdx = getCurrentChapterIdx(currentPosition);
    }

    /**
     * An out-of-range index falls back to the first chapter; with no chapters the result is null.
     */
    private Chapter getCurrentChapter(long position)
    {
        Chapter currentChapter = null;
        // May trigger the lazy load, and that load may read the media file.
        List<Chapter> chapters = getChapters();
        if (chapters != null && !chapters.isEmpty()) {
            int chapterInd = getCurrentChapterIdx(position);
            if (chapterInd < 0 || chapterInd >= chapters.size()) {
                chapterInd = 0;
            }
            currentChapter = chapters.get(chapterInd);
        }
        return currentChapter;
    }

    private int getCurrentChapterIdx(long position)
    {
        // hasChapters queries the database on every call; with no stored chapters the index is
        // always 0.
        if (hasChapters()) {
            if (chapterStartOffsets == null) {
                updateChapterStartOffsets();
            }
            if (chapterStartOffsets != null) {
                // Scans from the last chapter back and returns the first whose start is at or
                // before the position, e.g. starts 0, 120, 300 and position 200 give 1; a position
                // before every start gives 0.
                for (int i = chapterStartOffsets.length - 1; i >= 0; i--) {
                    if (position >= chapterStartOffsets[i]) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }
}
