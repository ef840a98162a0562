/*
 * Hosts the episode player full screen with no title bar and pauses playback before a back press
 * closes it.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.ActivityFullScreenVideoPlayerBinding;

import java.util.List;

public class FullScreenVideoPlayerActivity extends MemoryFriendlyActivity {
   private ActivityFullScreenVideoPlayerBinding binding;

   @Override
   public void onBackPressed() {
      final List<Fragment> fragments = getSupportFragmentManager().getFragments();
      // Expects the player to be the first fragment in the manager's list.
      EpisodePlayerFragment playerFragment = (EpisodePlayerFragment)fragments.get(0);
      if (playerFragment != null) {
         playerFragment.pausePlayback();
      }
      super.onBackPressed();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      binding = ActivityFullScreenVideoPlayerBinding.inflate(getLayoutInflater());

      // Both window changes come before setContentView, because Android requires requestFeature to
      // be called before content is added.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);

      setContentView(binding.getRoot());
   }

}
