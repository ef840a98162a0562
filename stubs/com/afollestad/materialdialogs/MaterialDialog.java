// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs): a title, a message or a single-choice
// list, and positive/negative buttons, shown as an android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.Collection;

public class MaterialDialog {

    public interface ListCallbackSingleChoice {
        /** Returns true to accept the choice; with auto-dismiss the dialog then closes. */
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final Builder builder;
    private final AlertDialog dialog;
    private int selectedIndex;

    private MaterialDialog(Builder builder) {
        this.builder = builder;
        selectedIndex = builder.selectedIndex;
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context);
        if (builder.title != 0) {
            alert.setTitle(builder.title);
        }
        if (builder.content != 0) {
            alert.setMessage(builder.content);
        }
        if (builder.items != null) {
            alert.setSingleChoiceItems(builder.items, selectedIndex, (d, which) -> {
                selectedIndex = which;
                // Without a positive button, choosing an item is the answer.
                if (builder.positiveText == 0 && builder.singleChoiceCallback != null) {
                    ListView list = ((AlertDialog) d).getListView();
                    View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                    // The dismissal waits for the callback to return true; with auto-dismiss and
                    // no positive button, the library closes the dialog first and then calls back,
                    // whatever the callback returns.
                    if (notifySelection(itemView) && builder.autoDismiss) {
                        d.dismiss();
                    }
                }
            });
        }
        // The button handlers are set once shown, so that auto-dismiss decides whether a press closes the dialog.
        if (builder.positiveText != 0) {
            alert.setPositiveButton(builder.positiveText, null);
        }
        if (builder.negativeText != 0) {
            alert.setNegativeButton(builder.negativeText, null);
        }
        dialog = alert.create();
        dialog.setOnShowListener(d -> {
            if (builder.positiveText != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    boolean accepted = builder.singleChoiceCallback == null || notifySelection(null);
                    // The library closes on a positive press with auto-dismiss whatever the
                    // callback returns; here a false answer or no choice keeps the dialog open.
                    if (accepted && builder.autoDismiss) {
                        dialog.dismiss();
                    }
                });
            }
            if (builder.negativeText != 0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    if (builder.autoDismiss) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /** Hands the chosen item to the callback; false when nothing is chosen or the callback refuses the choice. */
    private boolean notifySelection(View itemView) {
        // With nothing chosen the callback is skipped here; the library still calls it, with index
        // -1 and null text.
        return selectedIndex >= 0
                && builder.singleChoiceCallback.onSelection(this, itemView, selectedIndex, builder.items[selectedIndex]);
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        private int title;
        private int content;
        private CharSequence[] items;
        private int selectedIndex = -1;
        private ListCallbackSingleChoice singleChoiceCallback;
        private int positiveText;
        private int negativeText;
        private boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder content(int contentRes) {
            content = contentRes;
            return this;
        }

        public Builder items(Collection<? extends CharSequence> collection) {
            items = collection.toArray(new CharSequence[0]);
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            singleChoiceCallback = callback;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            positiveText = positiveRes;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            negativeText = negativeRes;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
