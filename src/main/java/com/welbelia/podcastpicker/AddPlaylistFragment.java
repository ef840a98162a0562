/*
 * Collects a name for a playlist and saves it, either creating a new playlist or renaming one
 * passed to setPlaylist before the view is built. onCreateView inflates the binding and calls
 * initViews, which picks the button label and handlers by whether the playlist already has a name.
 * The keyboard Done/Enter action and the button both end in doSetPlaylistName, which stores the
 * typed text, saves, registers with PlaylistManager and finishes the host activity. The soft
 * keyboard is forced open on creation and hidden on pause.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.FragmentAddPlaylistBinding;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;

public class AddPlaylistFragment extends Fragment {

	/**
	 * Must be set through setPlaylist before onCreateView to edit an existing playlist; otherwise
	 * initViews creates a fresh Playlist.
	 */
	private Playlist playlist;
	private FragmentAddPlaylistBinding binding;


	/**
	 * Takes the text exactly as typed, empty included. The playlist is saved first, then handed to
	 * PlaylistManager, then the host activity is finished so the screen closes after one submit.
	 */
	private void doSetPlaylistName() {
		playlist.name = binding.playlistNameString.getText().toString();
		playlist.save();
		PlaylistManager.getInstance().add(playlist);
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	protected void initViews() {
		if (playlist == null) {
			playlist = new Playlist();
		}
		// An empty name marks a new playlist; the value is captured once here, so typing in the
		// field never switches the handlers between add and edit mode.
		boolean alreadyHasName = !playlist.name.isEmpty();
		binding.playlistNameString.setOnEditorActionListener((v, actionId, event) -> {
			// Either a hardware Enter key event or the IME Done action submits; returning false
			// leaves the editor's default handling in place.
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
					actionId == EditorInfo.IME_ACTION_DONE) {
				// Only adding a new playlist invalidates the DataModel before saving; a rename
				// skips it, as does the edit-mode button below.
				if (!alreadyHasName) {
					DataModel.getDataModel().invalidate();
				}
				doSetPlaylistName();
			}
			return false;
		});

		if (!alreadyHasName) {
			binding.saveButton.setText(R.string.add);
			binding.saveButton.setOnClickListener(v -> {
				DataModel.getDataModel().invalidate();
				doSetPlaylistName();
			});
		} else {
			binding.playlistNameString.setText(playlist.name);
			binding.saveButton.setText(R.string.save);

			binding.saveButton.setOnClickListener(v -> {
				doSetPlaylistName();
			});
		}

		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// Opens the keyboard straight away so the user can type the name without tapping
				// the field.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		binding = FragmentAddPlaylistBinding.inflate(inflater, container, false);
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
				// Uses the edit field's window token so the keyboard does not stay up after the
				// fragment leaves the screen.
				imm.hideSoftInputFromWindow(binding.playlistNameString.getWindowToken(), 0);
			}
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
}
