/*
 * Hosts an episode picker for one playlist. It reads the playlist guid from the intent extras,
 * puts that playlist's name in the screen title, and on a fresh start adds a fragment bound to
 * that guid. The Up button acts as Back.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.MenuItem;

import com.welbelia.podcastpicker.databinding.ActivityUnplayedEpisodesBinding;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;

/**
 * Shows the unplayed episodes that can be added to a playlist.
 */

public class UnplayedEpisodesActivity extends MemoryFriendlyActivity {
    private ActivityUnplayedEpisodesBinding binding;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityUnplayedEpisodesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Falls back to the "unplayed" guid when the intent has no extras, and in that case the
        // title is left unchanged.
        String playlistGuid = "unplayed";
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            playlistGuid = b.getString("playlist_guid");
            Playlist playlist = PlaylistManager.getInstance().get(playlistGuid);
            setTitle(String.format(getString(R.string.title_activity_unplayed_episodes),
                    playlist.name));
        }

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            final UnplayedEpisodesFragment fragment = new UnplayedEpisodesFragment();
            fragment.setPlaylist(playlistGuid);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
