/*
 * Lets the user type a feed URL and submit it with the button or the keyboard Done/Enter action.
 * doAdd hides the keyboard and passes the text to the host AddPodcastActivity's onAddFeed along
 * with a listener. The listener's three callbacks drive the progress text and spinner through
 * updateProgressMsg. The host must be an AddPodcastActivity, because doAdd casts to it.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.FragmentAddPodcastFeedUrlBinding;
import com.welbelia.podcastpicker.model.IAddFeedListener;

public class AddPodcastFeedUrlFragment extends Fragment {

	private FragmentAddPodcastFeedUrlBinding binding;

	private void doAdd() {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(binding.feedUrlText.getWindowToken(), 0);
			}
		}
		// Each callback checks getActivity first because the download can finish after the
		// fragment is detached, and getString needs an attached context.
		IAddFeedListener addFeedListener = new IAddFeedListener() {

			@Override
			public void onDownloadingFeed() {
				if (getActivity() != null) {
					updateProgressMsg(getString(R.string.add_feed_downloading), View.VISIBLE);
				}
			}

			@Override
			public void onProcessingFeed() {
				if (getActivity() != null) {
					updateProgressMsg(getString(R.string.add_feed_processing), View.VISIBLE);
				}
			}

			@Override
			public void onDone() {
				if (getActivity() != null) {
					// INVISIBLE rather than GONE hides the spinner while keeping its space in the
					// layout.
					updateProgressMsg("", View.INVISIBLE);
				}

			}
		};
		((AddPodcastActivity)getActivity()).onAddFeed(binding.feedUrlText.getText().toString(), addFeedListener);
	}

	private void updateProgressMsg(String text, int visibility) {
		Activity activity = getActivity();
		if (activity != null) {
			// Posted to the UI thread because the listener callbacks can arrive from the
			// download's thread.
			activity.runOnUiThread(() -> {
				binding.addFeedProgress.setText(text);
				binding.addFeedProgressBar.setVisibility(visibility);
			});
		}
	}

	@SuppressLint("SetTextI18n")
	protected void initViews() {
		binding.addFeedProgressBar.setVisibility(View.INVISIBLE);

		// Set the underline color of the edit text field
		binding.feedUrlText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		binding.feedUrlText.setOnEditorActionListener((v, actionId, event) -> {
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
					actionId == EditorInfo.IME_ACTION_DONE) {
				doAdd();
			}
			// Returning false keeps the editor's default action handling after doAdd.
			return false;
		});


		binding.addButton.setOnClickListener(v -> {
			doAdd();
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		binding = FragmentAddPodcastFeedUrlBinding.inflate(inflater, container, false);
		initViews();
		return binding.getRoot();
	}

	@Override
	public void onPause() {
		super.onPause();

			Activity activity = getActivity();
			if (activity != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Hides the keyboard whenever the fragment pauses, using the URL field's
					// window token.
					imm.hideSoftInputFromWindow(binding.feedUrlText.getWindowToken(), 0);
				}
			}
	}
}
