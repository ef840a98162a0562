/*
 * Stores a podcast as a Sugar ORM record and keeps its stored episodes in step with its RSS feed.
 * updateFeed hands a download request to a background task whose listener passes the fetched XML
 * to updateFromFeed. That method cuts the text after the first closing rss tag and hashes it. Only
 * when the hash differs, the podcast was never parsed, or an update is forced, it runs readFeed
 * and readChannel, which fill this object's fields and the in-memory feedPodcastEpisodes list.
 * updatePodcastEpisodes then matches that list against the stored episodes and saves new or
 * changed ones, with their chapters, in transactions. The remaining methods read episodes back
 * newest first, rebuild the shared podcast playlist and delete played media beyond a kept count.
 */
package com.welbelia.podcastpicker.model;

import android.util.Log;
import android.util.Xml;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.orm.annotation.Table;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Table(name = "podcast")
public class Podcast extends SugarRecord {

    @Ignore
    private static final String TAG = "Podcast";

    public String name;
    public String description;
    public String shortDescription;
    public String summary;
    public String feedUrl;
    public String logoUrl;
    public String lastBuildDate;
    public String author;
    public String webSite;
    public String language;
    public String copyright;
    public boolean explicit;
    /**
     * Subscribed podcasts are the ones PodcastCache.getSubscribedPodcasts loads, by querying this
     * column for 1.
     */
    public boolean subscribed = false;
    /**
     * Filled by readChannel during one parse and replaced with a fresh list by updateFromFeed just
     * before parsing, so readChannel must not run before that assignment.
     */
    @Ignore
    private List<PodcastEpisode> feedPodcastEpisodes;
    /**
     * Set from the channel's lastBuildDate text while parsing.
     */
    @Ignore
    GregorianCalendar lastUpdate;
    /**
     * MD5 of the last feed text that was parsed and merged successfully; empty means the feed has
     * never been parsed, which updateFromFeed treats as a fresh subscription.
     */
    private String feedHash = "";

    /**
     * Ties go to summary because the length comparison is strict, e.g. two 50-character texts
     * return summary, while a 40-character description and a 120-character summary also return
     * summary.
     */
    public String getDescription() {
        // if both description and summary are set, return the longer one
        if (description != null && description.length() > 0 &&
                summary != null && summary.length() > 0)
            return description.length() > summary.length() ?
                    description : summary;
        else if (description != null && description.length() > 0)
            return description;
        else if (summary != null && summary.length() > 0)
            return summary;
        // Neither text is non-empty, so callers get an empty string rather than null.
        return "";
    }

    /**
     * Find a podcast episode of this podcast by feed name or feed guid
     *
     * @param podcastEpisode The podcast episode to be found
     * @return Existing podcast episode
     */
    private PodcastEpisode findPodcastEpisode(PodcastEpisode podcastEpisode,
                                              List<PodcastEpisode> podcastEpisodes) {
        // Two passes over the whole list, so a GUID match anywhere in it beats a name or media URL
        // match that comes earlier in the list.
        PodcastEpisode foundEpisode =
                findPodcastEpisode(podcastEpisode, podcastEpisodes, true);
        if (foundEpisode == null) {
            foundEpisode = findPodcastEpisode(podcastEpisode, podcastEpisodes, false);
        }
        return foundEpisode;
    }

    /**
     * With guid true, entries where both GUIDs are present are compared by GUID only; otherwise a
     * case-insensitive name comparison is used when both names exist, and only if a name is
     * missing the media URLs are compared case-insensitively.
     */
    private PodcastEpisode findPodcastEpisode(PodcastEpisode podcastEpisode, List<PodcastEpisode> podcastEpisodes, boolean guid) {

        for (PodcastEpisode currPodcastEpisode : podcastEpisodes) {
            if (guid &&
                    currPodcastEpisode.feedEpisodeGUID != null &&
                    currPodcastEpisode.feedEpisodeGUID.length() > 0 &&
                    podcastEpisode.feedEpisodeGUID != null) {
                if (currPodcastEpisode.feedEpisodeGUID.equals(podcastEpisode.feedEpisodeGUID))
                    return currPodcastEpisode;
            } else if (currPodcastEpisode.name != null && podcastEpisode.name != null) {
                if (currPodcastEpisode.name.equalsIgnoreCase(podcastEpisode.name))
                    return currPodcastEpisode;
            } else if (currPodcastEpisode.mediaUrl.equalsIgnoreCase(podcastEpisode.mediaUrl))
                return currPodcastEpisode;
        }

        // No match; updatePodcastEpisodes then treats the feed episode as new and adds it.
        return null;
    }

    /**
     * Reads this podcast's episodes from the episode cache by its id and sorts that list in place,
     * newest first.
     */
    public List<PodcastEpisode> getPodcastEpisodes() {
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "getPodcastEpisodes - " + name);

        List<PodcastEpisode> podcastEpisodes =
                PodcastEpisodeCache.findAllPodcastEpisodes(getId());

        sort(podcastEpisodes, true);

        return podcastEpisodes;
    }

    public List<PodcastEpisode> getPodcastEpisodes(int maxCount) {
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "getPodcastEpisodes - " + name);

        List<PodcastEpisode> podcastEpisodes =
                PodcastEpisodeCache.findAllPodcastEpisodes(getId());

        sort(podcastEpisodes, true);
        // Copies the leading slice so the caller gets its own list rather than a subList view,
        // e.g. 30 episodes with maxCount 10 give the 10 newest, and 5 episodes with maxCount 10
        // give all 5.
        return new ArrayList<>(podcastEpisodes.subList(0, Math.min(podcastEpisodes.size(), maxCount)));
    }

    /**
     * Counts rows directly in the database, not through the cache: episodes with this podcast id
     * whose PLAYED column is 0.
     */
    public synchronized int getUnplayedCount() {
        return (int) PodcastEpisode.count(PodcastEpisode.class,
                "PODCAST_ID = ? AND PLAYED = ?",
                String.valueOf(getId()),
                "0");
    }

    /**
     * Needs the parser on the channel start tag; every case consumes its whole element, so the
     * loop's next() always lands after a finished child and the first END_TAG it sees closes the
     * channel.
     */
    private void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        Helpers helpers = Helpers.getInstance();

        // Find channel element
        parser.require(XmlPullParser.START_TAG, null, "channel");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String parameter = parser.getName();
            // Names are matched in lower case, so for example lastBuildDate reaches the
            // lastbuilddate case; when two children map to the same case, the later one overwrites
            // the field.
            switch (parameter.toLowerCase()) {
                case "title":
                    this.name = helpers.readString(parser, parameter);
                    break;
                case "item":
                    // Episodes are bound to this podcast's id here, which is why updateFromFeed
                    // saves the podcast first; an item that yields null is dropped.
                    PodcastEpisode podcastEpisode = PodcastEpisode.createFromFeedItem(parser, getId());
                    if (podcastEpisode != null)
                        this.feedPodcastEpisodes.add(podcastEpisode);
                    break;
                case "description":
                    this.description = helpers.readString(parser, parameter);
                    break;
                case "subtitle":
                    this.shortDescription = helpers.readString(parser, parameter);
                    break;
                case "summary":
                    this.summary = helpers.readString(parser, parameter);
                    break;
                case "language":
                    this.language = helpers.readString(parser, parameter);
                    break;
                case "author":
                    this.author = helpers.readString(parser, parameter);
                    break;
                case "explicit":
                    // Any value other than no, in any case, marks the podcast explicit, e.g. yes,
                    // clean or true.
                    this.explicit = !helpers.readString(parser, parameter).toLowerCase().equals("no");
                    break;
                case "copyright":
                    this.copyright = helpers.readString(parser, parameter);
                    break;
                case "lastbuilddate":
                    this.lastBuildDate = helpers.readString(parser, parameter);
                    try {
                        // A US locale is used so English day and month names parse regardless of
                        // the device's locale.
                        DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZ", Locale.US);
                        lastUpdate = new GregorianCalendar();
                        lastUpdate.setTime(Objects.requireNonNull(format.parse(this.lastBuildDate)));
                    } catch (ParseException e) {
                        // The raw lastBuildDate text stays stored even when parsing fails; only
                        // lastUpdate takes the fallback value.
                        Log.e(TAG, "Failed to parse 'lastBuildDate':");
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));

                        // set the last update to some time in the far future
                        lastUpdate = new GregorianCalendar(2100, 1, 1, 0, 0);
                    }
                    break;
                case "link":
                    // Only an unprefixed link element sets webSite; prefixed link elements are
                    // skipped whole so the loop stays at channel level.
                    String prefix = parser.getPrefix();
                    // Identify the name space that the article belongs to
                    if ((prefix == null || prefix.equals("")))
                        this.webSite = helpers.readString(parser, parameter);
                    else
                        helpers.skip(parser);
                    break;
                case "image":
                    String logoUrl;

                    // The helper reads the image with the iTunes namespace first; when it returns
                    // null, the loop below walks events up to the image end tag and takes the text
                    // of any url child.
                    logoUrl = helpers.readImageURL(parser, Helpers.ITUNES_NAMESPACE);
                    if (logoUrl == null) {
                        // TODO: correct parsing
                        boolean skipUntilEnd = false;
                        while (!skipUntilEnd) {
                            int eventType = parser.next();
                            String elementName = parser.getName();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (elementName != null && elementName.equals("url"))
                                    logoUrl = helpers.readString(parser, "url");
                            } else if (eventType == XmlPullParser.END_TAG && elementName.equals("image"))
                                skipUntilEnd = true;
                        }
                    }
                    // A logo path beginning with a slash is appended to webSite, which only works
                    // if the channel's link came before its image; otherwise the path is stored as
                    // it is.
                    if (logoUrl != null && logoUrl.length() > 0) {
                        if (logoUrl.charAt(0) == '/' && webSite != null) {
                            // relative logo path..
                            this.logoUrl = this.webSite + logoUrl;
                        } else
                            this.logoUrl = logoUrl;
                    }
                    break;
                default:
                    // Unknown elements are skipped together with their children so parsing
                    // continues at channel level.
                    helpers.skip(parser);
            }
        }
    }

    /**
     * Needs the parser on the root start tag; rss and RDF are accepted in any case, channel
     * children go to readChannel and every other child is skipped.
     */
    private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {

        String startTagRDF = "RDF";
        String startTagRSS = "rss";
        String startTag = parser.getName().toLowerCase();
        if (startTag.equals(startTagRSS.toLowerCase()) || startTag.equals(startTagRDF.toLowerCase())) {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String name = parser.getName();

                // Starts looking for the entry tag
                if (name.equals("channel"))
                    readChannel(parser);
                else
                    Helpers.getInstance().skip(parser);
            }
        } else {
            // No exception is thrown for other roots, so updateFromFeed goes on as after a normal
            // parse with an empty episode list.
            Log.e(TAG, "Could not find start TAG 'rss' or 'RDF'");
        }
    }

    /**
     * Fetches the feed in the background; the listener calls updateFromFeed without forcing, so an
     * unchanged hash leaves the podcast as it is, and failures are only logged.
     */
    void updateFeed() {
        FeedDownloadRequest downloadRequest =
                new FeedDownloadRequest(this,
                        new IFeedLoadedListener() {
                            @Override
                            public void onFeedLoaded(FeedDownloadRequest request) {
                                // A request that finished but is not marked successful changes
                                // nothing.
                                if (request.success)
                                    updateFromFeed(request.feedData, false);
                            }

                            @Override
                            public void onFailed(FeedDownloadRequest request) {
                                Log.e(TAG, "Failed to update feed: " + request.podcast.feedUrl);
                                Log.e(TAG, "error code: " + request.errorCode);
                            }
                        });
        FeedDownloadTask downloadTask =
                new FeedDownloadTask(Helpers.getInstance().getApplicationContext());
        downloadTask.execute(downloadRequest);
    }

    /**
     * Update this podcast from rss feed data downloaded from the net.
     * This may update existing podcastepisodes of this podcasts and add
     * new podcastepisodes.
     */
    public void updateFromFeed(String feedXML, boolean forceUpdate) {
        boolean success = false;

        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "Podcast::updateFromFeed - " + name);

        // feedXML must not be null; a missing feed URL or empty text returns before anything is
        // saved.
        if (feedUrl == null || feedXML.length() == 0) {
            FileLog.e(TAG, "Feed XML is empty !? or Feed Url is not set!?");
            return;
        }

        // has to be saved now if it was not before so that we have a valid id
        // this also allows us to use Chapters in the podcastEpisode later stored in the DB
        save();

        try {
            // Content after the first xml document is ignored:
            // sometimes there are 2 xml documents in a feed -> remove the second
            int eofEndPos = feedXML.indexOf("</rss>");
            if (eofEndPos != -1) {
                // 6 is the length of the closing rss tag, so the tag itself is kept, e.g. a tag at
                // index 1000 keeps characters 0 to 1005.
                feedXML = feedXML.substring(0, eofEndPos + 6);
            }

            // The hash is taken after cutting, so text after the first document does not change
            // it.
            String newFeedHash =
                    Helpers.getInstance().MD5(feedXML);

            // only parse the feed when the hash of the loaded feed has changed
            // after the subscription or feed refresh
            boolean freshSubscription = feedHash.length() == 0;
            // An empty new hash also forces a parse, since it cannot be compared meaningfully.
            if (freshSubscription ||
                    newFeedHash.isEmpty() ||
                    !feedHash.equals(newFeedHash) ||
                    forceUpdate) {
                // A new list for each parse keeps episodes from an earlier run from being merged a
                // second time.
                feedPodcastEpisodes = new ArrayList<>();

                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(feedXML));
                    // Moves to the root start tag, where readFeed expects the parser to be.
                    parser.nextTag();
                    readFeed(parser);

                    success = true;
                } catch (XmlPullParserException | IOException e) {
                    FileLog.e(TAG, e.getMessage());
                    FileLog.e(TAG, Log.getStackTraceString(e));
                    FileLog.e(TAG, "Feed XML length: " + feedXML.length());
                }

                // After a parse error feedHash stays as it was, so the same feed text is parsed
                // again next time.
                if (success) {
                    // when we are subscribing to a new podcast, mark all
                    // podcastEpisodes as played
                    if (freshSubscription) {
                        for (PodcastEpisode episode : feedPodcastEpisodes)
                            episode.played = true;
                    }

                    updatePodcastEpisodes();

                    // only download new media files when this is not a fresh subscription
                    if (!freshSubscription) {
                        PodcastDownloadManager.getInstance().downloadNewEpisodes(this);
                    }

                    // Set only after a successful merge; the record was saved before this
                    // assignment, so the new hash is in memory only until the podcast is saved
                    // again.
                    this.feedHash = newFeedHash;
                }
            }
        } catch (Exception e) {
            // Any other exception, including from the episode merge or the download start, is
            // logged and not rethrown.
            FileLog.e(TAG, "Failed to parse podcast feed: " + name);
            FileLog.e(TAG, Log.getStackTraceString(e));
            FileLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Sort list of episodes by publish date, then by name
     */
    private void sort(List<PodcastEpisode> list, boolean newestFirst) {
        // Dates are compared first; e.g. with newestFirst, times 200 and 100 compare as -1, so 200
        // sorts first. Equal dates fall back to reverse name order in both directions, and a
        // missing name makes them equal.
        try {

            Collections.sort(list, (episode1, episode2) -> {
                // sort depending on publish date or name
                if (episode1.pubDateMilliseconds != episode2.pubDateMilliseconds)
                    return newestFirst ?
                            (episode1.pubDateMilliseconds < episode2.pubDateMilliseconds ? 1 : -1) :
                            (episode1.pubDateMilliseconds < episode2.pubDateMilliseconds ? -1 : 1);
                else if (episode1.name != null && episode2.name != null)
                    return episode2.name.compareTo(episode1.name);
                return 0;
            });
        } catch (Exception e) {
            // Sort errors are logged and not rethrown, so callers still receive the list.
            FileLog.e(TAG, "Failed to sort: " + e.getMessage());
        }
    }

    /**
     * Unmatched feed episodes are added, matched ones that differ overwrite the stored object,
     * identical ones are left alone, and all writes then happen in two batches.
     */
    private synchronized void updatePodcastEpisodes() {
        List<PodcastEpisode> existingPodcastEpisodes = getPodcastEpisodes();
        List<PodcastEpisode> podcastEpisodesToAdd = new ArrayList<>();

        for (PodcastEpisode newPodcastEpisode : feedPodcastEpisodes) {
            boolean addThisEpisode = false;

            if (newPodcastEpisode.mediaUrl != null) {
                // only add/update podcastEpisodes which have a media file entry
                PodcastEpisode existingPodcastEpisode =
                        findPodcastEpisode(newPodcastEpisode, existingPodcastEpisodes);

                if (existingPodcastEpisode != null) {   // podcastEpisode already exists in DB -> update
                    // The feed copy takes over the stored id and the local download state, so the
                    // identity check below compares like with like and a downloaded file is not
                    // lost.
                    newPodcastEpisode.setId(existingPodcastEpisode.getId());
                    newPodcastEpisode.mediaFileAvailable = existingPodcastEpisode.mediaFileAvailable;
                    newPodcastEpisode.localMediaFilePath = existingPodcastEpisode.localMediaFilePath;

                    // Chapter counts are compared only when both episodes carry chapters, e.g. 3
                    // stored and 5 in the feed counts as changed.
                    List<Chapter> newPodcastEpisodeNewChapters = newPodcastEpisode.getChapters();
                    boolean chaptersChanged =
                            existingPodcastEpisode.chapters != null &&
                                    newPodcastEpisode.chapters != null &&
                                    existingPodcastEpisode.chapters.size() != newPodcastEpisodeNewChapters.size();

                    // store podcastEpisode in DB only if new or it has changed
                    if (!existingPodcastEpisode.isIdentical(newPodcastEpisode) ||
                            chaptersChanged) {
                        // Changes are copied onto the stored object instead of saving the feed
                        // copy, so fields not listed here, such as played, keep their stored
                        // values; a duration of 0 from the feed keeps the stored duration.
                        existingPodcastEpisode.description = newPodcastEpisode.description;
                        if (newPodcastEpisode.duration != 0)
                            existingPodcastEpisode.duration = newPodcastEpisode.duration;
                        existingPodcastEpisode.author = newPodcastEpisode.author;
                        existingPodcastEpisode.chapters = newPodcastEpisode.getChapters();
                        existingPodcastEpisode.logoUrl = newPodcastEpisode.logoUrl;
                        existingPodcastEpisode.pubDate = newPodcastEpisode.pubDate;
                        existingPodcastEpisode.mediaType = newPodcastEpisode.mediaType;
                        existingPodcastEpisode.mediaUrl = newPodcastEpisode.mediaUrl;
                        existingPodcastEpisode.mimeType = newPodcastEpisode.mimeType;
                        existingPodcastEpisode.name = newPodcastEpisode.name;
                        existingPodcastEpisode.shortDescription = newPodcastEpisode.shortDescription;
                        existingPodcastEpisode.summary = newPodcastEpisode.summary;
                        existingPodcastEpisode.trackId = newPodcastEpisode.trackId;
                        existingPodcastEpisode.webSite = newPodcastEpisode.webSite;
                        newPodcastEpisode = existingPodcastEpisode;

                        // delete the old chapters before the current ones are saved below, so
                        // they are not stored twice
                        SugarRecord.deleteAll(Chapter.class, "PODCAST_EPISODE_ID = ?", String.valueOf(existingPodcastEpisode.getId()));

                        // The old chapter rows are gone at this point, and the chapters saved
                        // below replace them.
                        addThisEpisode = true;
                    }
                } else {                                // podcastEpisode does not exist in DB -> add
                    // New episodes are saved as parsed, including played set to true on a fresh
                    // subscription.
                    addThisEpisode = true;
                }
                if (addThisEpisode) {
                    podcastEpisodesToAdd.add(newPodcastEpisode);
                }

            }
        }

        // now store all the episodes in one transaction
        if (podcastEpisodesToAdd.size() > 0) {

            // Episodes are saved first so new ones have ids before their chapters are pointed at
            // them.
            SugarRecord.saveInTx(podcastEpisodesToAdd);

            // store all the chapters in one transaction
            for (PodcastEpisode podcastEpisode : podcastEpisodesToAdd) {
                // Every episode in this batch is either new or changed, so its chapters are
                // written again with the episode's current id.
                if (podcastEpisode.chapters != null) {
                    if (PodcastPickerApp.DO_LOG)
                        FileLog.i(TAG, "saving chapters to DB for episode: " + podcastEpisode.getId());
                    // set correct Podcast Episode id for all chapters
                    for (Chapter chapter : podcastEpisode.chapters)
                        chapter.podcastEpisodeID = podcastEpisode.getId();
                    SugarRecord.saveInTx(podcastEpisode.chapters);
                }
            }
        }
    }

    public PodcastEpisode getPodcastEpisode(long id) {
        return PodcastEpisode.getPodcastEpisode(id);
    }

    /**
     * Filtered again by the caller, which keeps only episodes that are both played and have a
     * media file.
     */
    private List<PodcastEpisode> getPlayedMediaPodcastEpisodes() {
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "getPlayedMediaPodcastEpisodes - " + name);

        return PodcastEpisodeCache.findAllPlayedMediaPodcastEpisodes(getId());
    }

    /**
     * Rebuilds the one shared podcast playlist from this podcast's downloaded, unplayed episodes
     * and returns its fixed GUID for the caller to look up.
     */
    public String preparePodcastPlaylist(PodcastEpisode currentPodcastEpisode) {

        // current playlist exists already?
        Playlist podcastPlaylist =
                PlaylistManager.getInstance().get(Playlist.GUID_PODCAST_PLAYLIST);
        // Clearing the existing playlist keeps a single shared instance with no entries left from
        // another podcast.
        if (podcastPlaylist != null) {
            // reuse existing playlist
            podcastPlaylist.clear();
        } else {
            // create a new virtual podcast playlist
            podcastPlaylist = new Playlist();
            podcastPlaylist.guid = Playlist.GUID_PODCAST_PLAYLIST;
            podcastPlaylist.podcastPlaylist = true;
        }

        List<PodcastEpisode> podcastEpisodes = getPodcastEpisodes();

        // Do not add played episodes
        for (PodcastEpisode podcastEpisode : podcastEpisodes) {
            if (podcastEpisode.mediaFileAvailable &&
                    !podcastEpisode.played)
                podcastPlaylist.append(podcastEpisode);
        }
        // The current entry key joins podcast id and episode id with a bar, e.g. 7 and 42 give
        // 7|42; it is only set when something was added, which is also the only case where
        // currentPodcastEpisode is read.
        if (podcastPlaylist.size() > 0) {
            podcastPlaylist.sort(Playlist.SORT_NEWEST_FIRST);
            podcastPlaylist.currentEpisodeGUID =
                    currentPodcastEpisode.podcastID + "|" + currentPodcastEpisode.getId();
        }

        // Saved and registered even when no episode qualified.
        podcastPlaylist.save();
        PlaylistManager.getInstance().add(podcastPlaylist);

        return Playlist.GUID_PODCAST_PLAYLIST;
    }

    public void removeAllEpisodes() {
        PodcastEpisodeCache.removeAllEpisodes(this.getId());
    }

    public void removePlayedMedia() {
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "Podcast::removePlayedMedia");

        DataModel dataModel = DataModel.getDataModel();
        SpecializedSettings podcastSettings = dataModel.getPodcastSettings(this.getId());
        // Number of newest played episodes whose media files are kept.
        int episodesKept = podcastSettings.getKeepEpisodes();
        List<PodcastEpisode> podcastEpisodes = new ArrayList<>();

        for (PodcastEpisode podcastEpisode : getPlayedMediaPodcastEpisodes()) {
            if (podcastEpisode.mediaFileAvailable &&
                    podcastEpisode.played)
                podcastEpisodes.add(podcastEpisode);
        }

        // Oldest first, so the deletions below remove the oldest played media and the newest
        // episodesKept remain.
        sort(podcastEpisodes, false);

        // delete the media of all played episodes beyond the number to keep
        int episodesToRemove = podcastEpisodes.size() - episodesKept;
        // E.g. 8 played downloaded episodes with 3 kept give episodesToRemove 5, so the five
        // oldest lose their media; when the keep count is at least the total, the count is zero or
        // negative and nothing is removed.
        for (PodcastEpisode podcastEpisode : podcastEpisodes) {
            if (episodesToRemove > 0) {
                podcastEpisode.removeMediaFile();
                // Saved right away so the stored record matches the removed file.
                podcastEpisode.save();
                episodesToRemove--;
            } else
                break;
        }
    }

}
