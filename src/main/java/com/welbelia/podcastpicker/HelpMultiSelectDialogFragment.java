/*
 * Shows the multi-select help as a full-screen dialog with no title. It closes on a tap on its
 * close button, on its root layout, or outside it.
 */
package com.welbelia.podcastpicker;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

public class HelpMultiSelectDialogFragment extends DialogFragment {

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Dialog dialog = super.onCreateDialog(savedInstanceState);

// request a window without the title
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCanceledOnTouchOutside(true);

      return dialog;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_help_multselect, container);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstance) {
      super.onViewCreated(view, savedInstance);

      ImageButton closeButton = view.findViewById(R.id.closeButton);
      closeButton.setOnClickListener((v) -> {
         dismiss();
      });

      // Taps that reach the root layout also dismiss the dialog, as the close button does.
      RelativeLayout layout = view.findViewById(R.id.HelpMultiSelectLayout);
      layout.setOnClickListener((v) -> {
         dismiss();
      });

   }

   /**
    * Supplies the FullScreenDialog style, which DialogFragment applies when it creates the dialog
    * above.
    */
   @Override
   public int getTheme() {
      return R.style.FullScreenDialog;
   }

}
