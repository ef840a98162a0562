/*
 * Lets the user pick a storage directory from Helpers.getStorageDirectories in a single-choice
 * dialog. The directory holding the current storage path is preselected, and the full path of the
 * chosen directory is passed to the caller's RunnableWithString. If no directories exist, an error
 * dialog is shown instead.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.os.Build;
import android.text.Html;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welbelia.podcastpicker.model.Helpers;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SameParameterValue")
class SelectStorageDialog {
    private static CharSequence fromHtmlVersioned(String html) {
        // The two-argument fromHtml exists only from API N onward; older devices use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            return Html.fromHtml(html);
        } else {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    // Prevent object creation.
    private SelectStorageDialog() {
    }

    /**
     * Callers implement run(String); the plain run() throws, because a path is always required.
     */
    public abstract static class RunnableWithString implements Runnable {
        RunnableWithString() {
        }

        public abstract void run(String path);

        @Override
        public void run() {
            throw new IllegalArgumentException("String parameter expected");
        }
    }

    static void showDialog(final Context context, RunnableWithString onSelect) {
        final String inUsePath = PodcastPickerApp.globalSettings.getStoragePath();

        final String[] storageDirs = Helpers.getInstance().getStorageDirectories();
        final List<String> dirPaths = new ArrayList<>(storageDirs.length);
        final List<CharSequence> storageNames = new ArrayList<>(storageDirs.length);
        // Stays at -1, meaning no preselected item, when the current path lies under none of the
        // directories.
        int selectedPos = -1;
        int pos = 0;

        for (String dirPath : storageDirs) {
            dirPaths.add(dirPath);

            // This is a prefix match, so when several directories match, the last one wins; for
            // example, with "/a" and then "/a/b", the path "/a/b/c" selects "/a/b".
            if (inUsePath.startsWith(dirPath)) {
                selectedPos = pos;
            }

            // Only the label is trimmed before "Android", so "/storage/sdcard1/Android/data/x" is
            // shown as "/storage/sdcard1/". An index of 0 keeps the full path.
            int androidPos = dirPath.indexOf("Android");

            if (androidPos > 0) {
                dirPath = dirPath.substring(0, androidPos);
            }

            // dirPaths keeps the untrimmed paths in the same order as these labels.
            final CharSequence item = fromHtmlVersioned(String.format("<small>%1$s</small>", dirPath));
            storageNames.add(item);

            pos++;
        }

        if (storageNames.isEmpty()) {
            new MaterialDialog.Builder(context)
                    .title(R.string.error_label)
                    .content(R.string.external_storage_error_msg)
                    .positiveText(android.R.string.ok)
                    .show();

        } else {
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_storage_folder)
                    .items(storageNames)
                    .itemsCallbackSingleChoice(selectedPos, (dialog, itemView, which, text) -> {
                        // which indexes both lists, so the callback receives the full path rather
                        // than the trimmed label.
                        onSelect.run(dirPaths.get(which));

                        return true;
                    })
                    .negativeText(R.string.cancel)

                    .autoDismiss(true)
                    .build()
                    .show();
        }
    }
}
