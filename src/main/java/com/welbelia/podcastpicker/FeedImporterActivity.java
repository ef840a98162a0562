/*
 * Imports podcast subscriptions from the data URI of the launching intent. On a worker thread,
 * readAndProcess either reads a content or file URI in full, or turns an http, https or pcast URI
 * into a feed URL to download. Text containing "<opml" is parsed as an outline list, and each new
 * feed URL in it is downloaded; any other text is treated as one RSS feed and subscribed. Each
 * download's URL stays in pendingFeedImports until one of its callbacks runs. The busy indicator
 * is hidden, and a summary shown, once that list empties. Status and indicator changes are posted
 * to the UI thread.
 */
package com.welbelia.podcastpicker;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welbelia.podcastpicker.databinding.ActivityFeedImporterBinding;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedDownloadRequest;
import com.welbelia.podcastpicker.model.FeedDownloadTask;
import com.welbelia.podcastpicker.model.IFeedLoadedListener;
import com.welbelia.podcastpicker.model.OpmlOutline;
import com.welbelia.podcastpicker.model.OpmlReader;
import com.welbelia.podcastpicker.model.Podcast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class FeedImporterActivity extends MemoryFriendlyActivity {
    final static String TAG = "FeedImporterActivity";

    /**
     * Feed URLs of downloads still in flight, guarded by this activity's monitor on add and
     * remove. Duplicate URLs are kept as separate entries, and each callback removes one of them.
     */
    private final List<String> pendingFeedImports = new ArrayList<>();
    /**
     * Number of feeds parsed as RSS and subscribed, counting both downloaded feeds and a single
     * RSS file; removeFeedImport uses it for the closing summary.
     */
    private int importCount = 0;
    private ActivityFeedImporterBinding binding;

    /**
     * Set once any OPML text is parsed. Only then does removeFeedImport show a count summary, so a
     * single feed import keeps its own success message.
     */
    private boolean isOPML = false;

    protected void initViews() {
        readAndProcess();
    }

    private void processOPML(String data) {
        isOPML = true;
        DataModel dataModel = DataModel.getDataModel();
        StringReader in = new StringReader(data);
        OpmlReader reader = new OpmlReader();
        try {
            for (OpmlOutline feed : reader.read(in)) {
                // Skips outlines with no feed URL and feeds already subscribed, so importing the
                // same OPML again starts no new downloads.
                if ((feed.xmlUrl != null) && (feed.xmlUrl.length() > 0) && !dataModel.hasSubscribedPodcast(feed.xmlUrl)) {
                    String name = feed.title;
                    // Falls back to the outline's text when it has no title.
                    if ((name == null) || (name.length() == 0)) {
                        name = feed.text;
                    }
                    Podcast podcast = new Podcast();
                    podcast.feedUrl = feed.xmlUrl;
                    podcast.name = name;
                    podcast.description = feed.description;
                    podcast.author = feed.author;
                    downloadAndProcessPodcastFeed(podcast);
                }
            }
            if (pendingFeedImports.isEmpty()) {
                // In some cases OPML file could be empty, so we may never call removeFeedImport
                updateBusyIndicator(View.INVISIBLE);
                // No feed has been counted, so the user is told nothing was imported instead of
                // being left with the reading message.
                if (importCount == 0) {
                    updateStatus(getString(R.string.none_imported));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            String errorMsg = e.getLocalizedMessage();
            // getLocalizedMessage may return null, and "-" keeps the formatted message readable.
            if (errorMsg == null) {
                errorMsg = "-";
            }
            updateStatus(String.format(Locale.getDefault(), getString(R.string.opml_parsing_failed), errorMsg));
        }
    }

    /**
     * Reports progress, lets the podcast fill itself from the feed text, subscribes it, then
     * reports success. The name is read again after updateFromFeed, so a name taken from the feed
     * is shown, and the feed URL stands in when there is still none.
     */
    private void processRSS(Podcast podcast, String data) {
        if (podcast.name != null) {
            updateStatus(String.format(Locale.getDefault(), getString(R.string.importing_feed_podcast), podcast.name));
        } else {
            updateStatus(getString(R.string.importing_feed));
        }
        podcast.updateFromFeed(data, true);
        DataModel dataModel = DataModel.getDataModel();
        dataModel.subscribeToPodcast(podcast);
        String name = podcast.name;
        if (name == null) {
            name = podcast.feedUrl;
        }
        updateStatus(String.format(Locale.getDefault(), getString(R.string.import_feed_status_success), name));
    }

    /**
     * Chooses the parser by content, not by URL or file type, using a case-insensitive search for
     * "<opml" anywhere in the text. So "<?xml version="1.0"?><OPML version="2.0">" goes to
     * processOPML and an RSS document goes to processRSS. Only the RSS branch counts an import; an
     * OPML's feeds are counted one by one as their downloads come back through here.
     */
    private void processData(Podcast podcast, String data) {
        if (Pattern.compile(Pattern.quote("<opml"), Pattern.CASE_INSENSITIVE).matcher(data).find()) {
            processOPML(data);
        } else {
            processRSS(podcast, data);
            importCount++;
        }
    }

    /**
     * Builds a request whose callbacks parse the downloaded text and, on success or failure, drop
     * the URL from the pending list.
     */
    private void downloadAndProcessPodcastFeed(Podcast podcast) {
        FeedDownloadRequest req = new FeedDownloadRequest(podcast, new IFeedLoadedListener() {
            @Override
            public void onFeedLoaded(FeedDownloadRequest req) {
                // The HTTP status code fills the failure message; the status line keeps only the
                // latest failure.
                if (!req.success) {
                    // TODO: need to warn user
                    updateStatus(String.format(Locale.getDefault(), getString(R.string.status_download_failure), req.HTTPStatusCode));
                } else {
                    // An empty body is ignored, but the URL is still removed below so the pending
                    // list can reach empty.
                    if ((req.feedData != null) && (req.feedData.length() > 0)) {
                        processData(req.podcast, req.feedData);
                        // This runs after processData, so the id is checked once the podcast
                        // has been subscribed. Auth info is saved only if an id exists.
                        if ((req.authInfo != null) && (req.podcast.getId() != null)) {
                            req.authInfo.setPodcastId(req.podcast.getId());
                            req.authInfo.save();
                        }
                    }
                }
                removeFeedImport(req.podcast.feedUrl);
            }

            @Override
            public void onFailed(FeedDownloadRequest req) {
                // Only logs; this path does not change the status line.
                Log.e(TAG, "Failed to import feed: " + req.podcast.feedUrl);
                Log.e(TAG, "error code: " + req.errorCode);
                removeFeedImport(req.podcast.feedUrl);
            }
        });
        // The URL is recorded before the task starts, so a callback always finds an entry to
        // remove. This block locks the same monitor as the synchronized removeFeedImport.
        synchronized (this) {
            pendingFeedImports.add(req.podcast.feedUrl);
        }

        FeedDownloadTask task = new FeedDownloadTask(this);
        task.execute(req);
    }

    /**
     * Removes one entry for the finished URL. When none remain, it hides the indicator and, for an
     * OPML import, reports the count. Example: an OPML with three new feeds, two parsed and one
     * failed, ends with importCount 2 and the plural summary. If every download fails, importCount
     * stays 0 and no summary replaces the last status.
     */
    private synchronized void removeFeedImport(String importId) {
        pendingFeedImports.remove(importId);
        if (pendingFeedImports.size() == 0) {
            updateBusyIndicator(View.INVISIBLE);
            if (isOPML) {
                if (importCount != 0) {
                    if (importCount == 1) {
                        Log.i(TAG, "Done reading one feed");
                        updateStatus(getString(R.string.import_summary_one));
                    } else {
                        Log.i(TAG, "Done reading feeds");
                        updateStatus(String.format(Locale.getDefault(), getString(R.string.import_summary), importCount));
                    }
                }
            }
        }
    }

    /**
     * The binding must exist before initViews, because the worker thread started there posts
     * updates into its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFeedImporterBinding.inflate(getLayoutInflater());
        initViews();
        setContentView(binding.getRoot());
    }

    protected void readAndProcess() {
        // All reading, parsing and download setup runs off the UI thread; only the view updates
        // are posted back.
        AsyncTask.execute(() -> { // Executed in separate thread
            updateStatus(getString(R.string.import_progress_reading));

            Podcast podcast = new Podcast();

            Intent intent = getIntent();
            if (intent == null) return;

            String scheme = intent.getScheme();
            // Content and file URIs are read in full as UTF-8 and handed to processData.
            if (scheme != null && (scheme.equals(ContentResolver.SCHEME_CONTENT) || scheme.equals(ContentResolver.SCHEME_FILE))) {
                InputStream in = null;
                try {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        in = getContentResolver().openInputStream(uri);
                        if (in != null) {
                            // Reads in 10240-character chunks until read returns -1, appending
                            // each chunk to the writer.
                            char[] buffer = new char[10240];
                            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                            StringWriter writer = new StringWriter();
                            for (;;) {
                                int chars = reader.read(buffer);
                                if (-1 == chars) {
                                    break;
                                }
                                writer.write(buffer, 0, chars);
                            }
                            String fileContent = writer.toString();
                            if (fileContent.length() > 0) {
                                processData(podcast, fileContent);
                            }
                        }
                    }
                } catch (IOException | OutOfMemoryError e) {
                    // Also reached on OutOfMemoryError. A file too large to hold as one string
                    // then ends with a failure message instead of ending the thread.
                    e.printStackTrace();
                    String errorMsg = e.getLocalizedMessage();
                    if (errorMsg == null) {
                        errorMsg = "-";
                    }
                    updateStatus(String.format(Locale.getDefault(), getString(R.string.import_status_failure), errorMsg));
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A single RSS feed, an empty file or a read error starts no download, so
                    // removeFeedImport never hides the indicator.
                    if (pendingFeedImports.isEmpty()) {
                        updateBusyIndicator(View.INVISIBLE);
                    }
                }
            } else if (scheme != null && (scheme.equals("http") || scheme.equals("https") || scheme.equals("pcast"))) {
                podcast.feedUrl = intent.getDataString();
                if (podcast.feedUrl != null) {
                    String lowerCaseUrl = podcast.feedUrl.toLowerCase();
                    if (lowerCaseUrl.startsWith("pcast://")) {
                        podcast.feedUrl = podcast.feedUrl.substring(8);
                    } else if (lowerCaseUrl.startsWith("pcast:")) {
                        podcast.feedUrl = podcast.feedUrl.substring(6);
                    }
                    if (!podcast.feedUrl.startsWith("http")) {
                        podcast.feedUrl = "http://" + podcast.feedUrl;
                    }
                    downloadAndProcessPodcastFeed(podcast);
                }
            } else {
                // Reached for a missing scheme as well as for any other scheme.
                updateStatus(getString(R.string.import_error_unknown_scheme));
            }
        });
    }

    /**
     * Both view updaters post to the UI thread, so the worker thread and the download callbacks
     * may call them.
     */
    protected void updateBusyIndicator(final int visibility) {
        runOnUiThread(() -> binding.progressBarBusy.setVisibility(visibility));
    }

    protected void updateStatus(final String msg) {
        Log.i(TAG, "updateStatus: " + msg);
        runOnUiThread(() -> binding.textViewImportProgressMsg.setText(msg));
    }

}
