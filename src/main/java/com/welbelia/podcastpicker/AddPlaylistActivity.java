/*
 * Screen that hosts an AddPlaylistFragment in its container and gives it a new, empty Playlist to
 * edit.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;

import com.welbelia.podcastpicker.model.Playlist;

public class AddPlaylistActivity extends MemoryFriendlyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_playlist);

        // Only on first creation. After a recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            AddPlaylistFragment addPlaylistFragment = new AddPlaylistFragment();

            // hand a new, empty playlist to the fragment
            addPlaylistFragment.setPlaylist(new Playlist());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, addPlaylistFragment)
                    .commit();
        }
    }
}
