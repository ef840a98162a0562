/*
 * Probes a download URL with a plain GET to learn whether it needs HTTP authentication, records
 * the outcome on the PodcastDownload, and starts the real download through PodcastDownloadManager
 * when the probe succeeds. A 200 reply marks it NOT_NEEDED, and a 401 passes the WWW-Authenticate
 * challenge to the download's authInfo and marks it DONE. Any other code marks it FAILED. On
 * IOException, digestPreAuthResult keeps whatever value it had before. The same download object is
 * returned.
 */
package com.welbelia.podcastpicker.model;

import android.os.AsyncTask;

import com.welbelia.podcastpicker.logging.FileLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class PreAuthTask extends AsyncTask<PodcastDownload, Integer, PodcastDownload> {
    private final static String TAG = "PreAuthTask";

    @Override
    protected PodcastDownload doInBackground(PodcastDownload... params) {
        PodcastDownload download = null;
        // With no params, download stays null and null is returned.
        if (params.length > 0) {
            download = params[0];
            // an empty GET request will serve the pre-auth here
            try {
                HttpURLConnection urlConnection = (HttpURLConnection)(new URL(download.url).openConnection());
                if (urlConnection != null) {
                    // Each limit is 20 seconds, applying separately to connecting and to every
                    // read.
                    urlConnection.setConnectTimeout(20000);
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setRequestProperty("User-Agent", Helpers.getInstance().getUserAgent());
                    // With redirects followed, the status checked is that of the final target, not
                    // of the first URL.
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setUseCaches(false);
                    // try to connect
                    urlConnection.connect();
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // no auth needed -> good
                        download.digestPreAuthResult = PodcastDownload.PreAuthResult.NOT_NEEDED;
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // get the challenge
                        String authHeader = urlConnection.getHeaderField("WWW-Authenticate");
                        // store in authInfo of the download
                        if (download.authInfo != null) {
                            // The challenge is handed to authInfo and saved; without authInfo it
                            // is only logged, yet the result is still DONE.
                            download.authInfo.update(authHeader);
                            download.authInfo.save();
                        }
                        FileLog.i(TAG, "challenge authHeader: " + authHeader);
                        download.digestPreAuthResult = PodcastDownload.PreAuthResult.DONE;
                    } else {
                        FileLog.e(TAG, "Unexpected status code while doing pre-auth: " + statusCode);
                        download.digestPreAuthResult = PodcastDownload.PreAuthResult.FAILED;
                    }
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                FileLog.e(TAG, "Failed to do pre-auth: " + e.getMessage());
                e.printStackTrace();
            }
            // Only NOT_NEEDED or DONE lead on; FAILED, or an earlier value kept after an
            // IOException, stops here. The full download is started from this background thread.
            if ((download.digestPreAuthResult == PodcastDownload.PreAuthResult.NOT_NEEDED) ||
                    (download.digestPreAuthResult == PodcastDownload.PreAuthResult.DONE)) {
                // start the full download if possible
                PodcastDownloadManager.getInstance().download(download);
            }
        }
        return download;
    }
}
