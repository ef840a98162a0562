/*
 * Shows one playlist in a PlaylistFragment, with its name as the title. The playlist GUID is
 * "unplayed" by default, then the last viewed one from state, then any "playlist_guid" extra,
 * which is saved back to state. The SHOW_NEW_LIST action marks a launch from a notification, which
 * changes how Up builds the back stack. Up and leaving via Home both record in global settings how
 * the user left.
 */
package com.welbelia.podcastpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.State;

public class PlaylistActivity extends MemoryFriendlyActivity {

	private boolean fromNotification = false;
	private String playlist_guid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playlist_guid = "unplayed";
		State state = DataModel.getDataModel().getState(); 
		String playlistGUID = state.lastViewedPlaylistGUID;
		// An empty stored GUID means none was saved, so "unplayed" stays.
		if (!playlistGUID.isEmpty()) {
			playlist_guid = playlistGUID;
		}
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				// Any extras bundle saves to state, even one without "playlist_guid", which then
				// saves the current choice again.
				playlist_guid = extras.getString("playlist_guid", playlist_guid);	// override
				state.lastViewedPlaylistGUID = playlist_guid;	// save to state
				state.save();
			}
			String action = intent.getAction();
			if (action != null)
				fromNotification = action.equals("com.welbelia.SHOW_NEW_LIST");
		}

		// After recreation the fragment manager restores the existing fragment, so adding here
		// again would stack a second one.
		if ( savedInstanceState == null ) {
			PlaylistFragment fragment = new PlaylistFragment();	// at startup
			fragment.setPlaylist(playlist_guid);
			getSupportFragmentManager().beginTransaction()
					.add( R.id.container, fragment)
					.commit();
		}

		// commit() only schedules the transaction, so the container from this layout exists by the
		// time the fragment is added.
		setContentView(R.layout.activity_playlist);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		final Bundle extras = intent.getExtras(); 
		if (extras != null) {
			// Updates the field used for the title in onResume and shows the playlist in a new
			// fragment. Unlike onCreate, it does not save the choice to state.
			playlist_guid = extras.getString("playlist_guid", playlist_guid);
			PlaylistFragment fragment = new PlaylistFragment();
			fragment.setPlaylist(playlist_guid);
			getSupportFragmentManager().beginTransaction()
					.replace( R.id.container, fragment)
					.commit();
		}
		// A new intent without this action resets fromNotification to false.
		String action = intent.getAction();
		if (action != null)
			fromNotification = action.equals("com.welbelia.SHOW_NEW_LIST");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Settings settings = PodcastPickerApp.globalSettings;
			// false marks that the user left through Up, not Home (onUserLeaveHint stores true).
			settings.setBackFromHome(false);
			settings.save();

			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if ( upIntent != null ) {
				// Started from a notification, the task has no parent activity below, so a fresh
				// back stack with the parent is built. The flag is cleared so a later Up uses
				// normal navigation.
				if (fromNotification) {
					fromNotification = false;
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				} else {
					NavUtils.navigateUpTo(this, upIntent);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		if ( PodcastPickerApp.DO_LOG ) {
			// The log tag is "MemoryFriendlyActivity", not this class's name.
			FileLog.i("MemoryFriendlyActivity", "onResume");
		}
		super.onResume();

		// set action bar title as name of this playlist
		setTitle(PlaylistManager.getInstance().get(playlist_guid).name);
	}

	@Override
	protected void onUserLeaveHint() {
		Settings settings = PodcastPickerApp.globalSettings;
		// Records that the user left via Home and which activity was showing, saved before the
		// base class runs.
		settings.setBackFromHome(true);
		settings.setLastActivity(getClass().getName());
		settings.save();
		super.onUserLeaveHint();
	}
}
