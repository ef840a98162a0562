package com.welbelia.podcastpicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.CachedImage;
import com.welbelia.podcastpicker.model.DataModel;

/**
 * Helper functions for the UI
 */
public class UIHelpers {
    private static final String TAG = "Helpers";

    /**
     * Notify the passed adapter when the image has been downloaded.
     * @param activity The activity (for running UI code on UI thread)
     * @param adapter the adapter to be notified
     * @param holder holder for the view with the image to be redrawn
     * @param imageUrl the url of the image (for making sure the image passed in
     *                 is still needed by the view)
     * @param targetSize target size of the image on screen
     * @param img image itself
     * @param loadedSizesContains true, when image size matches target size
     */
    public static void notifyAdapter(final Activity activity,
                                      final RecyclerView.Adapter adapter,
                                      final RecyclerView.ViewHolder holder,
                                      final String imageUrl,
                                      final int targetSize,
                                      final CachedImage img,
                                      final boolean loadedSizesContains) {
        // Returns when the target size is already loaded, so no second redraw is posted.
        if (loadedSizesContains) {
            return;
        }
        // A null image posts nothing to the UI thread.
        if (img != null) {
            // Adapter notifications touch views, so they must run on the UI thread.
            activity.runOnUiThread(
                    () -> {
                        // Exceptions are caught and logged here so a failed redraw cannot crash
                        // the UI thread.
                        try {
                            // Only redraw when a bitmap of this size is available.
                            if (DataModel.getDataModel().hasBitmap(imageUrl, targetSize)) {
                                // The bitmap check runs when the task executes, not when it is
                                // posted.
                                adapter.notifyItemChanged(holder.getAdapterPosition());
                            }
                        } catch (final Exception e) {
                            Log.e(TAG, "notifyAdapter: " + e.getMessage());
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }
            );
        }
    }

    /**
     * Set passed imageView to the passed image
     * @param activity The activity (for running UI code on UI thread)
     * @param imageView The image view to set
     * @param imageUrl The image Url (for storing and retrieving the image)
     * @param targetSize Target size of the image on screen (for scaling)
     * @param img The downloaded image itself
     * @param loadedSizesContains True, when image size matches target size
     */
    static void setImage(final Activity activity,
                          final ImageView imageView,
                          final String imageUrl,
                          final int targetSize,
                          final CachedImage img,
                          final boolean loadedSizesContains) {
        if (loadedSizesContains) {
            return;
        }
        // A null image leaves the view untouched.
        if (img != null) {
            activity.runOnUiThread(() -> {
                try {
                    // The bitmap comes from the data model by URL and size, not from img; a null
                    // result keeps the current picture.
                    final Bitmap bm = DataModel.getDataModel().getBitmap(imageUrl, targetSize);
                    if (bm != null) {
                        imageView.setImageBitmap(bm);
                    }
                } catch (final Exception e) {
                    FileLog.e(TAG, "setImage: " + e.getMessage());
                    FileLog.e(TAG, Log.getStackTraceString(e));
                }
            });
        }
    }

}
