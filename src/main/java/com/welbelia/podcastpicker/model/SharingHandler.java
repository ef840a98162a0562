/*
 * Turns a menu item click into an Android share chooser built from the text, subject and logo path
 * that a DataProvider supplies. When the logo path has a file extension, the image is attached
 * through a FileProvider URI whose authority is the package name plus ".provider", and the MIME
 * type becomes image/ followed by that extension. Otherwise the share is plain text.
 */
package com.welbelia.podcastpicker.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import androidx.core.content.FileProvider;

import com.welbelia.podcastpicker.R;

import java.io.File;

public class SharingHandler implements MenuItem.OnMenuItemClickListener {
    private DataProvider mDataProvider;
    private Activity mActivity;

    public SharingHandler(Activity activity, DataProvider dataProvider) {
        mActivity = activity;
        mDataProvider = dataProvider;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.removeExtra(Intent.EXTRA_TEXT);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mDataProvider.getMessage());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mDataProvider.getTitle());
        // Lets the receiving app read the content URI placed in EXTRA_STREAM below.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String logoUrl = mDataProvider.getLogoUrl();
        if (logoUrl != null && !logoUrl.isEmpty()) {
            Uri uri = Uri.parse("file://" + logoUrl);

            if (uri != null) {
                String path = uri.getPath();
                if (path != null) {
                    int lastSlash = path.lastIndexOf("/");
                    int lastDot = path.lastIndexOf(".");
                    // Attaches the logo only when the last dot comes after the last slash, meaning
                    // the file name has an extension. Otherwise the text is shared alone.
                    if (lastSlash < lastDot) {
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(mActivity,
                                        mActivity.getApplicationContext().getPackageName() + ".provider",
                                        new File(path)));
                        // Takes the MIME subtype from the extension, so "/covers/show.png" gives
                        // "image/png".
                        shareIntent.setType("image/" + path.substring(lastDot + 1));
                    } else shareIntent.setType("text/plain");
                }
            }
        } else shareIntent.setType("text/plain");

        // A SecurityException while launching the chooser is logged and swallowed. True is
        // returned either way, so the click counts as handled.
        try {
            mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.shareTitle)));
        }
        catch(SecurityException e) {
            Log.e("PodcastPickerApp", "Failed to share: " + e.getMessage());
        }

        return true;
    }

    /**
     * Supplies the shared text, the subject and a file path for the logo; a null or empty path
     * means the share is text only.
     */
    public interface DataProvider {
        String getMessage();
        String getTitle();
        String getLogoUrl();
    }
}
