/*
 * Shows the subscribed podcasts with add and refresh buttons, the main options menu and
 * per-podcast context actions. A feed update listener set up in the constructor reacts to update
 * service events: it spins the refresh button while updates run, names the feed being processed,
 * redraws the changed row, and shows the last update time once all feeds finish. onCreateView
 * inflates the binding and runs initViews, which creates the adapter that the listener, the menus
 * and onResume rely on. onResume starts a full update when the data model asks for one and
 * registers the activity as the context for download alerts, which onPause clears.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.welbelia.podcastpicker.databinding.FragmentPodcastsBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateService;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.IFeedUpdateListener;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.privacymanager.PrivacyManager;

import java.util.Collection;

public class PodcastsFragment extends FeedUpdateAwareFragment {
  private static final String TAG = "PodcastsFragment";

  /**
   * Compared against item ids in onOptionsItemSelected, next to the ids of the inflated menu
   * resource.
   */
  private static final int MENU_SEND_LOG = 0x01;
  private static final int MENU_RESET = 0x02;

  /**
   * Stops each feed that starts updating from restarting the spin; onAllFeedsUpdated resets it, so
   * the next update run starts the animation again.
   */
  private boolean refreshAnimationActive = false;

  // Supply layout via data binding.
  private FragmentPodcastsBinding binding;

  /**
   * Created in initViews, and only when the fragment has an activity at that point.
   */
  private PodcastListItemSelectorAdapter adapter;

  public PodcastsFragment() {
    super();

    // Attach an update listener to refresh the
    // list as it comes in.
    feedUpdateListener = new IFeedUpdateListener() {
      @Override
      public void onFeedUpdateStarted(long podcastId) {
        final Activity activity = getActivity();

        if (activity != null) {
          // The animation touches views, so it is posted to the UI thread.
          activity.runOnUiThread(() -> {
            if (!refreshAnimationActive) {
              Animation rotateRefresh = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_refresh);
              // The button spins until onAllFeedsUpdated clears it.
              rotateRefresh.setRepeatCount(Animation.INFINITE);

              binding.refreshButton.startAnimation(rotateRefresh);
              refreshAnimationActive = true;
            }
          });
        }
      }

      @Override
      public void onFeedUpdateProcessing(long podcastId) {
        // Show the name of the feed being processed.
        final Activity activity = getActivity();

        if (activity != null) {
          activity.runOnUiThread(() -> {
            Podcast podcast = DataModel.getDataModel().getPodcast(podcastId);

            if (podcast != null) {
              // Produces text such as "<processing label>: 'Daily News'", using the resource
              // string followed by the podcast name in quotes.
              binding.textLastUpdate.setText(String.format("%s: '%s'", getActivity().getString(R.string.processingFeed), podcast.name) );
            }
          });
        }
      }

      @Override
      public void onAllFeedsUpdated() {
        // Stops the spin and resets the flag, then shows the time of the finished update.
        binding.refreshButton.clearAnimation();
        refreshAnimationActive = false;

        // Show the date and time of the last update.
        updateLastUpdate();
      }

      @Override
      public void onFeedUpdated(long podcastId) {
        final DataModel dm = DataModel.getDataModel();
        // The index within getSubscribedPodcasts is used as the adapter position, so the third
        // subscribed podcast refreshes row 2; an id that matches no podcast refreshes nothing.
        dm.invalidate();
        int index = 0;

        final Collection<Podcast> podcasts = dm.getSubscribedPodcasts();
        for (Podcast podcast : podcasts) {
          if (podcastId == podcast.getId()) {
            adapter.notifyItemChanged(index);
            break;
          }

          index++;
        }
      }
    };
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call, the fragment's options menu callbacks below are not invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_main, menu);
  }

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {
    // Remove the "upgrade" menu item if the pro version
    // of the app is installed.
    final MenuItem menuItemUpgrade = menu.findItem(R.id.action_upgrade);

    // The upgrade entry is removed only for the pro version, and only if the menu contains it.
    if (menuItemUpgrade != null && PodcastPickerApp.globalSettings.isProVersion()) {
      menu.removeItem(R.id.action_upgrade);
    }

    final MenuItem menuItemPrivacy = menu.findItem(R.id.action_privacy);

    if (menuItemPrivacy != null) {
      final FragmentActivity activity = getActivity();

      if (activity != null) {
        // The privacy item's title comes from PrivacyManager, which needs an activity context.
        menuItemPrivacy.setTitle(PrivacyManager.getInstance().getPrivacyPolicyTitle(activity));
      }
    }

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      int itemId = item.getItemId();
      if (itemId == R.id.action_about) {
        startActivity(new Intent(activity.getApplicationContext(), AboutActivity.class));
        return true;
      } else if (itemId == R.id.action_privacy) {
        Intent intent = new Intent(activity, AboutActivity.class);
        // Opens the same AboutActivity as the About item, passing tab_idx 1.
        intent.putExtra("tab_idx", 1);
        startActivity(intent);
        return true;
      } else if (itemId == R.id.action_settings) {
        startActivity(new Intent(activity.getApplicationContext(), SettingsGlobalActivity.class));
        return true;
      } else if (itemId == R.id.action_import) {
        Intent intent = new Intent(activity.getApplicationContext(), AddPodcastActivity.class);
        // Opens AddPodcastActivity with tab_idx 2.
        intent.putExtra("tab_idx", 2);
        startActivity(intent);
        return true;
      } else if (itemId == R.id.action_export) {
        ((MainActivity) activity).exportOPML();
        return true;
      } else if (itemId == R.id.action_upgrade) {
        startActivity(new Intent(activity.getApplicationContext(), UpgradeActivity.class));
        return true;
      } else if (itemId == R.id.action_faq) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))));
        return true;
      } else if (itemId == MENU_RESET) {
        ((PodcastPickerApp) activity.getApplication()).reset();
        // After the app reset, every row is redrawn.
        adapter.notifyDataSetChanged();
        return true;
      } else if (itemId == MENU_SEND_LOG) {
        Helpers.getInstance().sendLogFile(getActivity());
        return true;
      }
    }

    // Items not matched above, and any selection made without an activity, fall through to the
    // base class.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context menu selections are sent to every fragment, so only the fragment visible to the user
    // handles them.
    if (getUserVisibleHint()) {
      // Figure out which podcast was selected.
      final int position = adapter.getPosition();
      // The adapter's stored position is used directly as an index into the subscribed podcasts,
      // which assumes both share the same order.
      final DataModel dm = DataModel.getDataModel();
      final Podcast selectedPodcast = dm.getSubscribedPodcasts().get(position);

      if (selectedPodcast != null) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
          // Update the feed for the given ID.
          FeedUpdateService.startActionUpdateFeed(getActivity(), selectedPodcast.getId());
          return true;
        } else if (itemId == R.id.action_unsubscribe) {
          // Unsubscribing clears the flag, removes the episodes, deletes the podcast, refreshes
          // the special playlists and invalidates the model, and only then removes the row.
          selectedPodcast.subscribed = false;
          selectedPodcast.removeAllEpisodes();
          selectedPodcast.delete();
          PlaylistManager.getInstance().updateAllSpecialPlaylists();
          dm.invalidate();
          adapter.notifyItemRemoved(position);

          return true;
        }

        return super.onContextItemSelected(item);
      }
    }

    // Returning false lets other fragments handle a selection made while this one is not visible
    // or when no podcast was found.
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The binding must exist before initViews, which configures views through it.
    binding = FragmentPodcastsBinding.inflate(inflater, container, false);

    this.initViews();

    return binding.getRoot();
  }

  private void updateLastUpdate() {
    if (PodcastPickerApp.DO_LOG) {
      FileLog.d(TAG, "updateLastUpdate( )");
    }

    final DataModel dm = DataModel.getDataModel();
    final long lastUpdate = dm.getState().lastFeedsUpdate;

    // A time is shown only if an update has ever run (a nonzero timestamp) and at least one
    // podcast is subscribed; otherwise the label is blanked.
    if (lastUpdate != 0 && dm.getSubscribedPodcasts().size() > 0) {
      binding.textLastUpdate.setText(String.format(getString(R.string.last_update), Helpers.getInstance().formatDateTime(lastUpdate)));
    } else {
      binding.textLastUpdate.setText("");
    }
  }

  protected void initViews() {
    final Activity activity = getActivity();
    if (activity != null) {
      // Create button handlers.
      // Attach the adapter to the recycler view.
      binding.podcastRecyclerView.setHasFixedSize(true);
      // Rows are laid out vertically and use the activity as context.
      binding.podcastRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
      adapter = new PodcastListItemSelectorAdapter(activity);
      binding.podcastRecyclerView.setAdapter(adapter);
      binding.podcastRecyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST));

      // Get rid of the pulse when an item of the list changes.
      final RecyclerView.ItemAnimator newItemAnimator = binding.podcastRecyclerView.getItemAnimator();
      // Turning off change animations stops notifyItemChanged from making the updated row blink.
      if (newItemAnimator instanceof SimpleItemAnimator) {
        ((SimpleItemAnimator) newItemAnimator).setSupportsChangeAnimations(false);
      }

      // Add button.
      binding.addButton.setImageResource(R.drawable.ic_add_white_24dp);
      binding.addButton.setOnClickListener(v -> {
        final Intent intent = new Intent(activity, AddPodcastActivity.class);
        startActivity(intent);
      });

      // Refresh button.
      binding.refreshButton.setImageResource(R.drawable.ic_refresh_black_24dp);
      binding.refreshButton.setOnClickListener(v -> {
        final Helpers helpers = Helpers.getInstance();
        // A refresh is refused with a dialog when offline, or when the wifi-only setting is on and
        // the device is not on wifi; otherwise every feed is updated.
        if (!helpers.isOnline()) {
          helpers.showMessageDialog(getActivity(), R.string.offline, R.string.offline_msg);
        } else if (PodcastPickerApp.globalSettings.getUpdateViaWifiOnly() && !helpers.isOnWifi()) {
          helpers.showMessageDialog(getActivity(), R.string.not_on_wifi, R.string.not_on_wifi_msg);
        } else {
          // Start updating all feeds.
          FeedUpdateService.startActionUpdateAllFeeds(activity);
        }
      });

      // Show the date and time of the last update.
      updateLastUpdate();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // A pending count of 0 means no update is running, so any spin left on the button is removed;
    // refreshAnimationActive is not reset here.
    if (FeedUpdateService.pendingFeedUpdates == 0) {
      binding.refreshButton.clearAnimation();
    }

    // Use this activity as context for download alerts.
    PodcastDownloadManager.getInstance().setAlertContext(getActivity());

    final DataModel dm = DataModel.getDataModel();
    // The flag is cleared right after the update starts, so the next resume does not start another
    // one.
    if (dm.isMustUpdateFeeds()) {
      FeedUpdateService.startActionUpdateAllFeeds(getActivity());
      dm.setMustUpdateFeeds(false);
    }

    // Refresh the "last update" label.
    updateLastUpdate();

    // Refresh podcast list.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Forget about the context.
    PodcastDownloadManager.getInstance().setAlertContext(null);
  }
}
