/*
 * Searches the iTunes search API for podcasts matching a term on a background thread and hands the
 * parsed results to a callback. doInBackground builds the query URL, reads the JSON reply and maps
 * each entry of its "results" array into a PodcastSearchResult. Along the way it sets success and
 * statusCode, which onPostExecute then reads to choose between onSuccess and onFailure. The
 * callback must be set before the task completes, as onPostExecute calls it directly. Negative
 * status codes stand for local failures (encoding, IO, JSON), while positive ones are HTTP codes.
 */
package com.welbelia.podcastpicker.model;

import android.os.AsyncTask;

import com.welbelia.podcastpicker.SearchDoneCallback;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSearchTask extends AsyncTask<String, Integer, List<PodcastSearchResult>> {
    private final static String TAG = "PodcastSearchTask";

    /**
     * Negative values keep local failures apart from real HTTP status codes in the value passed to
     * onFailure.
     */
    private final static int ERROR_UNSUPPORTEDENCODING = -100;
    private final static int ERROR_CLIENTPROTOCOL = -200;
    private final static int ERROR_IO = -300;
    private final static int ERROR_JSON = -400;

    /**
     * Written in doInBackground and read in onPostExecute; both are reset at the start of every
     * run.
     */
    private boolean success;
    private int statusCode;

    private SearchDoneCallback doneCallbacks;

    /**
     * Returns the key's string value, or "" when the key is absent or getString throws, so one
     * missing field leaves that field empty instead of aborting the whole parse.
     */
    private String getRow(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getString(key);
            } catch (JSONException e) {
                FileLog.e(TAG, "Key not found in JSON result: " + key);
            }
        }
        return "";
    }
    public void setSearchDoneCallbacks(SearchDoneCallback callbacks) {
        doneCallbacks = callbacks;
    }

    @Override
    protected List<PodcastSearchResult> doInBackground(String... params) {
        List<PodcastSearchResult> rcList = new ArrayList<PodcastSearchResult>();
        success = false;
        statusCode = 0;
        // With no term the list stays empty and success stays false, so onFailure receives
        // statusCode 0.
        if (params != null && params.length > 0) {
            String url = "https://itunes.apple.com/search?media=podcast&term=";
            try {
                // Encoding keeps spaces and '&' from breaking the query, e.g. "this american life"
                // becomes "this+american+life".
                url += URLEncoder.encode(params[0], "utf-8");

                HttpURLConnection urlConnection = null;
                try
                {
                    urlConnection = (HttpURLConnection)new URL(url).openConnection();

                    // getResponseCode sends the request, so connection failures surface here as
                    // IOException.
                    statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK)
                    {
                        StringBuilder responseStringBuilder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        // readLine drops line breaks, which valid JSON only ever has between
                        // tokens, so joining the lines keeps it parseable.
                        while ((line = reader.readLine()) != null) {
                            responseStringBuilder.append(line);
                        }
                        // parse json and return podcast results
                        JSONObject jResponse = new JSONObject(responseStringBuilder.toString());
                        JSONArray jResults = jResponse.getJSONArray("results");
                        if (jResults.length() > 0) {
                            for (int num = 0; num < jResults.length(); ++num) {
                                PodcastSearchResult result = new PodcastSearchResult();
                                JSONObject jRow = jResults.getJSONObject(num);
                                result.track = getRow(jRow, "trackName");
                                result.author = getRow(jRow, "artistName");
                                result.feedUrl = getRow(jRow, "feedUrl");
                                result.iconUrl = getRow(jRow, "artworkUrl100");
                                rcList.add(result);
                            }
                        }
                        // Set even when results is empty, so an empty list still goes to
                        // onSuccess.
                        success = true;
                    } else {
                        FileLog.e(TAG, "podcast search failed with HTTP status code: " + statusCode);
                    }
                } catch (IOException ioe) {
                    // A failure partway leaves success false, so only onFailure is called and any
                    // partly filled list is ignored.
                    ioe.printStackTrace();
                    statusCode = ERROR_IO;
                } catch (JSONException e) {
                    e.printStackTrace();
                    statusCode = ERROR_JSON;
                } finally {
                    // Runs whether the request and parse succeeded or threw.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
                statusCode = ERROR_UNSUPPORTEDENCODING;
            }
        }
        return rcList;
    }

    @Override
    protected void onPostExecute(List<PodcastSearchResult> list) {
        // Runs on the UI thread, so the callbacks can touch views.
        if (success) {
            doneCallbacks.onSuccess(list);
        } else {
            doneCallbacks.onFailure(statusCode);
        }
    }
}
