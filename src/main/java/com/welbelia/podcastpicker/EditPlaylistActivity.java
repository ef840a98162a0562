/*
 * Hosts the playlist editing fragment, handing it an existing playlist when the launching intent
 * carries a "playlist_guid" extra. Without extras, the fragment is added with no playlist set.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;

import com.welbelia.podcastpicker.databinding.ActivityAddPlaylistBinding;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;

public class EditPlaylistActivity extends MemoryFriendlyActivity {

    private ActivityAddPlaylistBinding binding;


    protected void initViews(){
        AddPlaylistFragment fragment = new AddPlaylistFragment();

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            String playlistGuid = extras.getString("playlist_guid");
            // The GUID is looked up through the shared PlaylistManager, and the result is passed
            // on as returned.
            Playlist playlist = PlaylistManager.getInstance().get(playlistGuid);
            fragment.setPlaylist(playlist);
        }
        // The fragment goes into R.id.container, which lives in the inflated binding. Content is
        // set right after this in onCreate.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityAddPlaylistBinding.inflate(getLayoutInflater());
        initViews();
        // The content view is set after the fragment transaction. The commit is asynchronous, so
        // the container exists by the time the fragment attaches.
        setContentView(binding.getRoot());
    }

}
