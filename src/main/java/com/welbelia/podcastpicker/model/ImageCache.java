/*
 * Serves podcast images at one of four sizes. It looks first in an in-memory LRU of decoded
 * bitmaps, then in files on disk found through CachedImage rows looked up by url. Otherwise it
 * queues an ImageDownloadRequest and runs an ImageDownloadTask, which writes the files and the
 * row. Only loadImage downloads; getImage, getImageLocalPath and hasImage just look up. The
 * download queue is shared with ImageDownloadTask, which removes its request through
 * removeDownloadRequest when it stops retrying.
 */
package com.welbelia.podcastpicker.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.orm.SugarRecord;
import com.orm.annotation.Ignore;
import com.welbelia.podcastpicker.PodcastPickerApp;
import com.welbelia.podcastpicker.logging.FileLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Two-level image cache: decoded bitmaps in an LRU keyed by url plus size marker, and files on
 * disk tracked by CachedImage records. A download keeps the original beside three resized files
 * per image.
 */
public class ImageCache {

    /**
     * Size -1 has no marker, so it addresses the downloaded file itself and its memory key is the
     * bare url. The other three values are also passed to Helpers.resizeImage when the resized
     * copies are written.
     */
    public static final int IMAGE_SIZE_ORIGINAL = -1;
    public static final int IMAGE_SIZE_SMALL = 100;
    public static final int IMAGE_SIZE_MEDIUM = 200;
    public static final int IMAGE_SIZE_BIG = 400;


    private final String cachePath;
    private final LruCache<String, Bitmap> bitmapMemoryCache;
    /**
     * Requests whose task has not finished; loadImage checks it by original url so it does not
     * start a second download for the same image.
     */
    private final ArrayList<ImageDownloadRequest> downloadQueue;

    public ImageCache(String cachePath) {
        downloadQueue = new ArrayList<>();
        this.cachePath = cachePath;
        try {
            File file = new File(cachePath);
            // mkdir creates only the last path element, and a failure is just logged, so
            // construction continues without the directory.
            if( !file.exists() ) {
                if( !file.mkdir() ) {
                    Log.e(TAG, "och menno");
                }
            }
        } catch( Exception e) {
            String message = e.getMessage();
            Log.e(TAG, message != null ? message : "Failed to create image cache");
        }

        // Budget is an eighth of the maximum heap, in kilobytes: a 256 MB heap gives 262144 KB and
        // a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        if( PodcastPickerApp.DO_LOG ) FileLog.i(TAG, "Memory cache size: " + cacheSize + " kb");

        bitmapMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match cacheSize: a 400 by 400 ARGB_8888 bitmap
                // is 640000 bytes, counted as 625, and anything under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Deletes the files directly inside the cache directory but leaves CachedImage rows and the
     * memory cache alone. Afterwards, lookups that test the file return null, and loadImage starts
     * a fresh download because the file is missing.
     */
    public void clear() {
        File file = new File(cachePath);
        if (file.isDirectory())
        {
            String[] children = file.list();
            if( children != null ) {
                for (String child : children) {
                    new File(file, child).delete();
                }
            }
        }
    }

    private void addBitmapToBitmapMemoryCache(String key, Bitmap bitmap) {
        // Stores only when the key is absent, so the first bitmap under a key stays until the LRU
        // evicts it.
        if (getBitmapFromBitmapMemoryCache(key) == null) {
            bitmapMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromBitmapMemoryCache(String key) {
        return bitmapMemoryCache.get(key);
    }

    @Ignore
    private static final String TAG = "ImageCache";

    private String getPathForSize(final String path, final int size) {

        // The marker is put in front of the extension, e.g. size 200 gives pathWithoutExtension +
        // "_m" + extension. Any size other than 100, 200 or 400 leaves the path unchanged.
        final String[] parts = Helpers.getInstance().splitPath(path);
        // splitPath returns the extension at index 0 and everything before it at index 1.
        final String extension = parts[0];
        final String pathWithoutExtension = parts[1];
        String result = extension;
        switch(size) {
            case IMAGE_SIZE_SMALL:
                result = "_s" + result;
                break;
            case IMAGE_SIZE_MEDIUM:
                result = "_m" + result;
                break;
            case IMAGE_SIZE_BIG:
                result = "_b" + result;
        }

        return pathWithoutExtension + result;
    }

    // check if there is currently an image download queued for the given url
    private boolean hasDownloadRequestForUrl(String url) {
        for( ImageDownloadRequest request : downloadQueue ) {
            if( request.image.url.equals(url) ) {
                if( PodcastPickerApp.DO_LOG ) FileLog.i(TAG, "found download request for image");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the same path as getPathForSize through getSizeMarker and evicts the matching memory
     * key. IMAGE_SIZE_ORIGINAL gives an empty marker and so targets the original file. A missing
     * file is only logged.
     */
    private void removeImageFile(CachedImage image, int size) {
        //remove the bitmap from the bitmap cache memory
        String sizeMarker = getSizeMarker(size);
        bitmapMemoryCache.remove(image.url + sizeMarker);

        final String[] parts = Helpers.getInstance().splitPath(image.localPath);
        final String extension = parts[0];
        final String pathWithoutExtension = parts[1];
        String result = extension;
        result = pathWithoutExtension + sizeMarker + result;

        File file = new File(result);
        if( file.exists() ) {
            if( !file.delete() ) {
                //ERROR: failed to remove image file
                FileLog.e(TAG, "Failed to remove image file: " + result);
            }
        } else {
            if( PodcastPickerApp.DO_LOG ) FileLog.i(TAG, "image file not found");
        }
    }

    /**
     * Must map sizes to the same _s, _m and _b suffixes as getPathForSize and the resized files
     * ImageDownloadTask writes, or lookups miss the files.
     */
    private String getSizeMarker(int size) {
        String sizeMarker = "";
        switch(size) {
            case IMAGE_SIZE_SMALL:
                sizeMarker = "_s";
                break;
            case IMAGE_SIZE_MEDIUM:
                sizeMarker = "_m";
                break;
            case IMAGE_SIZE_BIG:
                sizeMarker = "_b";
                break;
        }
        return sizeMarker;
    }


    // return a bitmap from the local cache or null if it does not existing in cache
    Bitmap getImage(String url, int size) {
        Bitmap bitmap = null;

        //first check the bitmap memory cache
        String sizeMarker = getSizeMarker(size);
        // Never downloads. A memory miss falls back to the first CachedImage row for the url, and
        // a decoded file is cached under url plus marker.
        bitmap = bitmapMemoryCache.get(url + sizeMarker);
        if( bitmap == null ) {
            //if the image is not in the bitmap memory, then check the file cache
            String[] whereArgs = new String[]{url};
            List<CachedImage> images = SugarRecord.find(CachedImage.class, "URL = ?", whereArgs);
            if (images.size() > 0) {
                CachedImage image = images.get(0);
                if (image.imageAvailable) {
                    String localPath = getPathForSize(image.localPath, size);
                    File file = new File(localPath);
                    if (file.exists()) {
                        if (PodcastPickerApp.DO_LOG) FileLog.i(TAG, "found image in cache");
                        bitmap = BitmapFactory.decodeFile(localPath);
                        if( bitmap != null ) {
                            //add bitmap to bitmap memory cache
                            addBitmapToBitmapMemoryCache(image.url + sizeMarker, bitmap);
                        }

                    }
                }
            }
        }
        try {
            // The caller gets an immutable copy instead of the instance held in the LRU; if
            // copying throws, the result is null.
            if (bitmap != null) {
                bitmap = bitmap.copy(bitmap.getConfig(), false);
            }
        }  catch (Exception ignored) {
            return null;
        }
        return bitmap;
    }


    /**
     * Null when there is no URL, no record, the record is not marked available, or the sized
     * file is missing.
     */
    public String getImageLocalPath(String url, int size) {
        if (url == null) return null;
        String[] whereArgs = new String[]{url};
        // Unlike getImage this skips the memory cache, so an image held only in memory, e.g. after
        // clear, yields null.
        List<CachedImage> images = SugarRecord.find(CachedImage.class, "URL = ?", whereArgs);
        if (images.size() > 0) {
            CachedImage image = images.get(0);
            if (image.imageAvailable) {
                String localPath = getPathForSize(image.localPath, size);
                File file = new File(localPath);
                if (file.exists()) {
                    return localPath;
                }
            }
        }
        return null;
    }


    // check if an image is already in the local cache
    boolean hasImage(String url, int size) {
        boolean result = false;
        String sizeMarker = getSizeMarker(size);
        Bitmap bitmap = bitmapMemoryCache.get(url + sizeMarker);
        if( bitmap != null ) {
            result = true;
        }
        if( !result ) {
            String[] whereArgs = new String[]{url};
            List<CachedImage> images = SugarRecord.find(CachedImage.class, "URL = ?", whereArgs);
            if (images.size() > 0) {
                CachedImage image = images.get(0);
                result = image.imageAvailable;
            }
        }
        return result;
    }


    // load an image from the local cache or download it from the given url
    void loadImage(String url, int size, ImageView imageView, Long podcastId, IImageLoadedListener imageLoadedListener) {
        try {
            boolean found = false;

            //first check the bitmap memory cache
            String sizeMarker = getSizeMarker(size);
            Bitmap bitmap = bitmapMemoryCache.get(url + sizeMarker);

            if( bitmap != null ) {
                imageView.setImageBitmap(bitmap);
                found = true;
                imageLoadedListener.onImageLoaded(null, found);
            } else {

                //if the image is not in the bitmap memory, then check the file cache
                String[] whereArgs = new String[]{url};
                List<CachedImage> images = SugarRecord.find(CachedImage.class, "URL = ?", whereArgs);
                if (images.size() > 0) {
                    CachedImage image = images.get(0);
                    if (image.imageAvailable) {
                        String path = getPathForSize(image.localPath, size);
                        File file = new File(path);
                        if( file.exists() ) {
                            if (PodcastPickerApp.DO_LOG)
                                FileLog.i(TAG, "found image in cache");
                            Bitmap decodedBitmap = BitmapFactory.decodeFile(path);
                            if( decodedBitmap != null ) {
                                //add bitmap to bitmap memory cache
                                addBitmapToBitmapMemoryCache(image.url + sizeMarker, decodedBitmap);
                                found = true;
                                imageView.setImageBitmap(decodedBitmap.copy(decodedBitmap.getConfig(), false));
                            }
                            else {
                                //the bitmap could not be added to the process heap, probably the file is corrupt
                                //so delete the file, so it can be downloaded again
                                FileLog.e(TAG, "Failed to decode image file, not added to bitmap memory cache");
                                FileLog.e(TAG, "path: " + path);
                                file = new File(path);
                                if( file.delete() ) {
                                    FileLog.e(TAG, "deleted image file");
                                }
                            }
                            // Called whenever the sized file existed, with false after a decode
                            // failure. In that case a download follows below, so ImageDownloadTask
                            // can call the listener again.
                            imageLoadedListener.onImageLoaded(null, found);
                        }
                    }
                }
                if( !found ) {
                    // A queued request for the url means a download is running or about to retry,
                    // so nothing more is done.
                    if( !hasDownloadRequestForUrl(url) ) {

                        if (PodcastPickerApp.DO_LOG)
                            FileLog.i(TAG, "image not found: starting download: " + url);

                        // Urls rejected by URLUtil are dropped without a listener call.
                        if( URLUtil.isValidUrl(url) ) {

                            // The extension comes from the last '.' anywhere in the url and is
                            // normalised by findExtension. A url with no '.' makes substring
                            // throw, which the catch below logs.
                            String extension = url.substring(url.lastIndexOf("."));
                            extension = Helpers.getInstance().findExtension(extension);
                            String uniqueFilename = Helpers.getInstance().createUniqueFilename(url, extension);
                            String localPath = cachePath + "/" + uniqueFilename;
                            long timeInMillis = Calendar.getInstance().getTimeInMillis();
                            // The row is not saved here; ImageDownloadTask saves it only after an
                            // HTTP 200.
                            CachedImage cachedImage = new CachedImage(url, localPath, timeInMillis);

                            ImageDownloadRequest request = new ImageDownloadRequest(cachedImage, podcastId, imageLoadedListener);
                            // Queued before execute so a repeated loadImage for this url during
                            // the download finds the request.
                            downloadQueue.add(request);

                            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                            imageDownloadTask.execute(request);
                        }
                    }
                }
            }
        } catch( Exception e ) {
            FileLog.e(TAG, "Failed to load image: " + e.getMessage());
        } catch( OutOfMemoryError oom ) {
        }
    }

    /**
     * Called by ImageDownloadTask once it stops retrying. ArrayList.remove matches by equals,
     * which for ImageDownloadRequest as shown is identity.
     */
    void removeDownloadRequest(ImageDownloadRequest request) {
        downloadQueue.remove(request);
    }

    void removeImage(String url) {
        // Removes the original and all three resized files with their memory entries, then deletes
        // the first row for the url. A url with no row is left alone, and exceptions are only
        // logged.
        try {
            String[] whereArgs = new String[]{url};

            List<CachedImage> images = SugarRecord.find(CachedImage.class, "URL = ?", whereArgs);
            if (images.size() > 0) {
                CachedImage image = images.get(0);
                removeImageFile(image, ImageCache.IMAGE_SIZE_ORIGINAL);
                removeImageFile(image, ImageCache.IMAGE_SIZE_BIG);
                removeImageFile(image, ImageCache.IMAGE_SIZE_MEDIUM);
                removeImageFile(image, ImageCache.IMAGE_SIZE_SMALL);

                image.delete();
            }
        } catch( Exception e ) {
            FileLog.e(TAG, "Failed to remove image:" + e.getMessage());
        }
    }

    public void trimMemory() {
        if( PodcastPickerApp.DO_LOG ) FileLog.i(TAG, "trimMemory( )");
    }
}
