/*
 * Downloads one image in the background and writes it to the CachedImage's local path. A redirect
 * or a 401 leaves the attempt unfinished. onPostExecute then raises retryCount and runs a new task
 * on the same request object, which carries the redirect target and the updated AuthenticationInfo
 * forward. Any other outcome, or the fifth attempt, finishes the request: it leaves ImageCache's
 * queue and the listener is called. After a 200 the row is saved and three resized copies are
 * written beside the original.
 */
package com.welbelia.podcastpicker.model;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDownloadTask extends AsyncTask<ImageDownloadRequest, Integer, ImageDownloadRequest> {

    private static final String TAG = "ImageDownloadTask";

    protected ImageDownloadRequest doInBackground(ImageDownloadRequest... requests) {

        Helpers helpers = Helpers.getInstance();
        ImageDownloadRequest request = requests[0];
        boolean finished = true;
        try {
            int count = 0;
            if (PodcastPickerApp.DO_LOG)
                FileLog.d(TAG, "reading image from url: " + request.image.url);

            // Set on the first attempt only; later attempts reuse the redirect target stored
            // below.
            if( request.url == null ) {
                request.url = request.image.url;
            }

            URL url = new URL(request.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", helpers.getUserAgent());
            urlConnection.setInstanceFollowRedirects(true);

            if( request.authInfo == null ) {
                // Looked up once per request by podcastId. When there is none, an empty
                // AuthenticationInfo is created so the 401 branch can update it.
                request.authInfo = DataModel.getDataModel().getPodcastAuthenticationInfo(request.podcastId);
                if( request.authInfo == null ) {
                    request.authInfo = new AuthenticationInfo();
                }
            }

            final String username = request.authInfo.getUsername();
            final String password = request.authInfo.getPassword();

            // An Authorization header is added only when both username and password are non-empty
            // and the scheme is BASIC or DIGEST.
            if( username != null && username.length() > 0 &&
                password != null && password.length() > 0 ) {

                AuthenticationInfo.AuthenticationScheme scheme = request.authInfo.getAuthScheme();

                if( scheme == AuthenticationInfo.AuthenticationScheme.BASIC ||
                    scheme == AuthenticationInfo.AuthenticationScheme.DIGEST ) {
                    // Built for the current url on each attempt and sent on this connection
                    // only; an empty header sends no Authorization.
                    String header = request.authInfo.createAuthHeader(new URL(request.url));
                    if( header.length() > 0 ) {
                        urlConnection.setRequestProperty("Authorization", header);
                    }
                }
            }

            urlConnection.connect();
            int code = urlConnection.getResponseCode();

            switch( code ) {
                case HttpURLConnection.HTTP_OK:
                    try (InputStream inputStream = urlConnection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(request.image.localPath)) {
                        // Copies the body in 10240-byte chunks until read returns -1;
                        // try-with-resources closes both streams even if writing fails.
                        byte[] buf = new byte[10240];
                        count = inputStream.read(buf, 0, 10240);
                        while (count != -1) {
                            outputStream.write(buf, 0, count);
                            count = inputStream.read(buf, 0, 10240);
                        }
                        outputStream.flush();
                    }

                    // The row is saved only on this path, so every other outcome leaves no saved
                    // row.
                    request.image.imageAvailable = true;
                    request.image.save();
                    finished = true;
                    break;

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                // 307 and 308 are numeric because HttpURLConnection has no named constants for
                // them.
                case 307:
                case 308:
                    String location = urlConnection.getHeaderField("Location");
                    if( location != null ) {
                        if( PodcastPickerApp.DO_LOG ) FileLog.d(TAG, "image download redirected to: " + location );
                        request.image.imageAvailable = false;
                        // a relative location is resolved against the requested url
                        request.url = new URL(urlConnection.getURL(), location).toString();
                        // Retries only while retryCount is below 4; a missing Location header or
                        // the fifth redirect ends the request with finished still true.
                        if (request.retryCount < 4) {
                            finished = false;
                        }
                    }

                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED: {
                    String wwwAuthenticate = urlConnection.getHeaderField("WWW-Authenticate");

                    // The challenge updates authInfo so the next attempt builds its header from
                    // it.
                    request.authInfo.update(wwwAuthenticate);
                    request.authenticationRequired = true;

                    if (request.retryCount < 4) {
                        finished = false;
                    }
                    break;
                }
            }

        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("Error: ", message != null ? message : "Failed to download image");
            // finished stays true here, so an exception ends the request without a retry.
            request.image.imageAvailable = false;
        } finally {
            if( request.image.imageAvailable ) {
                if (PodcastPickerApp.DO_LOG) FileLog.i(TAG, "image download completed");

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the dimensions into options, which resizeImage
                // receives for each size; the suffixes must match ImageCache.getSizeMarker.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(request.image.localPath, options);

                final String[] parts = helpers.splitPath(request.image.localPath);
                final String extension = parts[0];
                final String pathWithoutExtension = parts[1];

                helpers.resizeImage(request.image.localPath, options, ImageCache.IMAGE_SIZE_SMALL, pathWithoutExtension + "_s" + extension);
                helpers.resizeImage(request.image.localPath, options, ImageCache.IMAGE_SIZE_MEDIUM, pathWithoutExtension + "_m" + extension);
                helpers.resizeImage(request.image.localPath, options, ImageCache.IMAGE_SIZE_BIG, pathWithoutExtension + "_b" + extension);
            }
            if( finished ) {
                //prevent further retries
                request.retryCount = 5;
                DataModel.getDataModel().getImageCache().removeDownloadRequest(request);
                if( PodcastPickerApp.DO_LOG ) FileLog.i(TAG, "calling imageLoadedListener...");
                // The flag passed here is always false, even after a successful download; the
                // image's imageAvailable carries the outcome.
                request.imageLoadedListener.onImageLoaded(request.image, false);
            }
        }
        return request;
    }

    /**
     * Retries whenever the image is not available and retryCount is below 4. For example, a
     * redirect at count 2 raises the count to 3 and starts a new task with the same request.
     */
    protected void onPostExecute(ImageDownloadRequest request) {
        if (!request.image.imageAvailable) {
            //image was not available, retry (e.g. after a redirect or with authentication info)
            if( request.retryCount < 4 ) {
                request.retryCount++;
                new ImageDownloadTask().execute(request);
            }
        }
    }
}
