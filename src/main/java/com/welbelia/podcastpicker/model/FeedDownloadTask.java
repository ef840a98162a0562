/*
 * Downloads a podcast feed over HTTP on a background thread and hands the text to the request's
 * listener, retrying through fresh task instances. doInBackground picks the URL, preferring a
 * temporary redirect. It attaches stored credentials, reads a 200 body in the response charset,
 * and records redirects or 401 challenges on the shared FeedDownloadRequest. onPostExecute then
 * either starts another FeedDownloadTask with that same request or, after a 401, shows a
 * credentials dialog whose login button does so. retryCount steers the end: below 4 retries,
 * exactly 4 reports onFailed, and 5 (set once onFeedLoaded ran) stops both.
 */
package com.welbelia.podcastpicker.model;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

public class FeedDownloadTask extends AsyncTask<FeedDownloadRequest, Integer, FeedDownloadRequest> {

    private static final String TAG = "FeedDownloadTask";

    /**
     * Builds the credentials dialog and is handed to every follow-up task, so it must be a context
     * able to host a Dialog.
     */
    private final Context mContext;

    public FeedDownloadTask(Context context) {
        this.mContext = context;
    }

    /**
     * Runs on the UI thread from onPostExecute after a 401; request.authInfo is already set by
     * doInBackground, so the fields are prefilled with whatever it holds.
     */
    private void enterUsernamePasswordDialog(final FeedDownloadRequest request) {
        try {
            final Dialog dialog = new Dialog(mContext);
            dialog.setTitle(R.string.credentials_required);
            dialog.setContentView(R.layout.dialog_username_password);
            dialog.setCancelable(false);

            TextView requestUsernamePassword = dialog.findViewById(R.id.request_username_password);
            requestUsernamePassword.setText(
                    String.format(
                            Locale.getDefault(),
                            mContext.getString(R.string.request_username_password),
                            request.podcast.feedUrl));

            final EditText passwordEditText = dialog.findViewById(R.id.passwordEditText);
            final EditText usernameEditText = dialog.findViewById(R.id.usernameEditText);

            usernameEditText.setText(request.authInfo.getUsername());
            passwordEditText.setText(request.authInfo.getPassword());

            Button loginButton = dialog.findViewById(R.id.loginButton);
            Button cancelButton = dialog.findViewById(R.id.cancelButton);

            // Stores the typed values on the same authInfo, so the next doInBackground skips
            // reloading it and sends them with the scheme taken from the challenge.
            loginButton.setOnClickListener(v -> {
                request.authInfo.setUsername(usernameEditText.getText().toString());
                request.authInfo.setPassword(passwordEditText.getText().toString());
                // Credentials are persisted only when they are tied to a podcast id; otherwise
                // they live on this request alone.
                if (request.authInfo.getPodcastId() != null) {
                    request.authInfo.save();
                }
                // An AsyncTask instance can execute only once, so each attempt needs a new task.
                FeedDownloadTask task = new FeedDownloadTask(mContext);
                task.execute(request);
                dialog.dismiss();
            });

            // Cancelling ends the request here: onFailed is reported with ERROR_CANCELLED and no
            // further task is started.
            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
                request.success = false;
                request.HTTPStatusCode = HttpURLConnection.HTTP_OK;
                request.errorCode = FeedDownloadRequest.ERROR_CANCELLED;
                request.feedLoadedListener.onFailed(request);
            });

            //set up dimensions
            int width = mContext.getResources().getDisplayMetrics().widthPixels;
            // Integer math truncates, e.g. 1080 px wide gives 6480 / 7 = 925 px.
            int dialogWidth = width * 6 / 7;
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

                // show keyboard on start
                window.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            dialog.show();
        } catch (Exception ex) {
            FileLog.e(TAG, "Failed to show username/password dialog: " + ex.getMessage());
            FileLog.e(TAG, Arrays.toString(ex.getStackTrace()));
        }
    }

    @Override
    protected FeedDownloadRequest doInBackground(FeedDownloadRequest... params) {
        // Stays null when no request was passed, and that null is what gets returned.
        FeedDownloadRequest feedDownloadRequest = null;
        String feedUrl = "";
        String message = "Failed to start feed update";
        if (params.length > 0) {
            feedDownloadRequest = params[0];
            // Starts true so every path that does not explicitly defer a retry (errors, other
            // status codes, a redirect without Location) reports through onFeedLoaded in the
            // finally block.
            boolean done = true;

            if (Helpers.getInstance().isOnline()) {
                try {
                    // A 302/303/307 target saved by an earlier attempt wins over the podcast's own
                    // feed URL.
                    feedUrl = feedDownloadRequest.tempRedirectURL == null ?
                            feedDownloadRequest.podcast.feedUrl :
                            feedDownloadRequest.tempRedirectURL;

                    if (PodcastPickerApp.DO_LOG) {
                        FileLog.d(TAG, "reading feed url: " + feedUrl);
                    }

                    URL url = new URL(feedUrl);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    if (connection == null) {
                        FileLog.e(TAG, "Failed to open connection");
                    } else {
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        connection.setRequestProperty("User-Agent", Helpers.getInstance().getUserAgent());
                        connection.setInstanceFollowRedirects(true);
                        connection.setUseCaches(false);
                        // Loaded from the data model by podcast id, or created empty with that id,
                        // so later code can rely on authInfo being non-null.
                        if (feedDownloadRequest.authInfo == null) {
                            // we may already have set the auth info if this request is part of an authentication challenge
                            feedDownloadRequest.authInfo = DataModel.getDataModel().getPodcastAuthenticationInfo(feedDownloadRequest.podcast.getId());
                            if (feedDownloadRequest.authInfo == null) {
                                feedDownloadRequest.authInfo = new AuthenticationInfo();
                                feedDownloadRequest.authInfo.setPodcastId(feedDownloadRequest.podcast.getId());
                            }
                        }
                        String username = feedDownloadRequest.authInfo.getUsername();
                        String password = feedDownloadRequest.authInfo.getPassword();
                        // Credentials go out only when both parts are non-empty and the scheme is
                        // BASIC or DIGEST; an empty header is not sent.
                        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                            AuthenticationInfo.AuthenticationScheme authScheme = feedDownloadRequest.authInfo.getAuthScheme();
                            if (authScheme == AuthenticationInfo.AuthenticationScheme.BASIC || authScheme == AuthenticationInfo.AuthenticationScheme.DIGEST) {
                                String authHeader = feedDownloadRequest.authInfo.createAuthHeader(new URL(feedUrl));
                                if (authHeader.length() > 0) {
                                    connection.setRequestProperty("Authorization", authHeader);
                                }
                            }
                        } else {
                            // With no credentials, the process-wide default Authenticator is
                            // cleared, which affects every connection in the app, not just this
                            // one.
                            Authenticator.setDefault(null);
                        }
                        // setRequestProperty replaces the value set above, so URLs containing this
                        // host string go out with a fixed desktop browser User-Agent.
                        if (feedUrl.contains("zdf.de")) {
                            connection.setRequestProperty(
                                    "User-Agent",
                                    "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
                        }
                        connection.connect();

                        int statusCode = connection.getResponseCode();
                        // Kept on the request so the listener can see the status whether or not
                        // the body was read.
                        feedDownloadRequest.HTTPStatusCode = statusCode;

                        // Redirects and 401 count as failures too, which is what lets
                        // onPostExecute start another attempt for them.
                        if (statusCode != HttpURLConnection.HTTP_OK) {
                            feedDownloadRequest.success = false;
                            feedDownloadRequest.errorCode = FeedDownloadRequest.ERROR_HTTP;
                        }

                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            // The charset is the Content-Type's charset parameter; Content-Encoding
                            // names a compression, not a charset.
                            String contentType = connection.getContentType();
                            String charset = null;
                            if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                                // For "text/xml; charset=\"utf-8\"" the text after "charset=" is
                                // "\"utf-8\"", cut at ";", stripped of quotes and trimmed to
                                // "utf-8", then upper-cased to "UTF-8".
                                charset = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8)
                                        .split(";")[0].replace("\"", "").trim();
                            }
                            if (charset == null) {
                                charset = "UTF-8";
                            } else {
                                charset = charset.toUpperCase();
                            }
                            StringBuilder sb = new StringBuilder();

                            InputStream stream = connection.getInputStream();
                            // An unsupported charset name throws here and ends in the generic
                            // catch as a failed download.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // readLine drops line terminators, so every line, CRLF ones
                                // included, is rejoined with a single "\n".
                                sb.append(line).append("\n");
                            }
                            stream.close();
                            reader.close();
                            feedDownloadRequest.feedData = sb.toString();
                            if (feedDownloadRequest.feedData.startsWith("\uFEFF")) { // BOM for Unicode UTF-8
                                feedDownloadRequest.feedData = feedDownloadRequest.feedData.substring(1);
                            }

                            feedDownloadRequest.success = true;
                        } else if (statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                                statusCode == 307 ||
                                statusCode == 308) {
                            // Only redirects the connection did not follow on its own reach this
                            // branch.
                            String location = connection.getHeaderField("Location");
                            if (location != null) {
                                // a relative location is resolved against the requested URL
                                location = new URL(connection.getURL(), location).toString();
                                if (PodcastPickerApp.DO_LOG) {
                                    FileLog.d(TAG, "feed download redirected to: " + location);
                                }
                                // 301 and 308 rewrite the podcast's feed URL held by the request,
                                // while 302, 303 and 307 only steer this request's retries.
                                if (statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                        statusCode == 308) {
                                    // update permanent redirect
                                    feedDownloadRequest.podcast.feedUrl = location;
                                }
                                if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                        statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                                        statusCode == 307) {
                                    // temporary redirect, stash it here but don't update feedUrl
                                    feedDownloadRequest.tempRedirectURL = location;
                                }
                                // E.g. retryCount 2 gives done false: no listener call now, and
                                // onPostExecute raises the count and retries against the new
                                // location; at 4 the failure is reported through onFeedLoaded
                                // instead.
                                done = feedDownloadRequest.retryCount >= 4;
                            }
                        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            String authHeader = connection.getHeaderField("WWW-Authenticate");
                            FileLog.i(TAG, "challenge authHeader: " + authHeader);
                            // The challenge header is handed to authInfo, and
                            // authenticationRequired makes onPostExecute open the credentials
                            // dialog instead of retrying directly.
                            feedDownloadRequest.authInfo.update(authHeader);
                            feedDownloadRequest.authenticationRequired = true;
                            done = feedDownloadRequest.retryCount >= 4;
                        }
                        connection.disconnect();
                    }
                } catch (SSLHandshakeException handShakeEx) {
                    final String excMsg = handShakeEx.getMessage();
                    FileLog.e(
                            TAG,
                            String.format(
                                    Locale.getDefault(),
                                    "SSLHandshakeException: Failed to update feed: %s",
                                    feedUrl));
                    FileLog.e(TAG, excMsg != null ? excMsg : message);
                    feedDownloadRequest.success = false;
                    feedDownloadRequest.errorCode = FeedDownloadRequest.ERROR_CERT;
                } catch (Exception ex) {
                    final String excMsg = ex.getMessage();
                    FileLog.e(
                            TAG,
                            String.format(
                                    Locale.getDefault(),
                                    "Failed to update feed: %s",
                                    feedUrl));
                    FileLog.e(TAG, excMsg != null ? excMsg : message);
                    feedDownloadRequest.success = false;
                } finally {
                    // onFeedLoaded runs here on the worker thread, not on the UI thread like
                    // onFailed.
                    if (done) {
                        // 5 is past both checks in onPostExecute, so a request already reported is
                        // neither retried nor reported again through onFailed.
                        feedDownloadRequest.retryCount = 5;
                        feedDownloadRequest.feedLoadedListener.onFeedLoaded(feedDownloadRequest);
                    }
                }
            } else {
                // The finally block is skipped offline, so onPostExecute keeps retrying until
                // retryCount reaches 4 and then calls onFailed.
                feedDownloadRequest.success = false;
                feedDownloadRequest.errorCode = FeedDownloadRequest.ERROR_OFFLINE;
            }
        } else {
            FileLog.e(TAG, String.format(Locale.getDefault(), "Failed to update feed: %s", feedUrl));
            FileLog.e(TAG, "no parameters found!?");
        }

        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "doInBackgound() - done");
        }
        return feedDownloadRequest;
    }

    @Override
    protected void onCancelled(FeedDownloadRequest feedDownloadRequest) {
        // Only logs; a cancelled download is neither retried nor reported to the listener.
        FileLog.e(
                TAG,
                "Feed download task was cancelled: " +
                        feedDownloadRequest.podcast.feedUrl);
    }

    @Override
    protected void onPostExecute(FeedDownloadRequest feedDownloadRequest) {

        // if we failed to get data, try again while the retry count is below 4
        if (!feedDownloadRequest.success) {
            // A successful request needs no action here because onFeedLoaded already ran in
            // doInBackground.
            if (feedDownloadRequest.retryCount < 4) {
                feedDownloadRequest.retryCount += 1;
                // The count is raised before the dialog, so each credentials prompt uses up one
                // attempt.
                if (feedDownloadRequest.authenticationRequired) {
                    enterUsernamePasswordDialog(feedDownloadRequest);
                } else {
                    FeedDownloadTask task = new FeedDownloadTask(mContext);
                    task.execute(feedDownloadRequest);
                }
            } else if (feedDownloadRequest.retryCount == 4) {
                feedDownloadRequest.feedLoadedListener.onFailed(feedDownloadRequest);
            }
        }
    }

}
