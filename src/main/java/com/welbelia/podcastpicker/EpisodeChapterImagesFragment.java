/*
 * Shows the chapter images of the last viewed episode in a vertical list and keeps the current
 * chapter's row highlighted while playback runs. initViews resolves the episode from the data
 * model's saved state and wires the adapter, divider and free-version overlay. While the fragment
 * is resumed and visible and the episode is playing, a main-thread Handler ticks about once a
 * second, refreshing play progress and moving the highlight. The fragment observes the
 * PodcastPlayer between onResume and onPause and starts or stops the ticks when it is notified. A
 * pro-version click on a row opens the chapter image full screen.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welbelia.podcastpicker.databinding.FragmentEpisodeChapterImagesBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.State;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class EpisodeChapterImagesFragment extends EpisodeBaseFragment implements Observer {

    private static final String TAG = "EpisodeChapterImagesFragment";
    private static final String STATE_KEY_LAST_CHAPTER_IDX = "lastChapterIdx";

    private FragmentEpisodeChapterImagesBinding binding;

    private EpisodeChapterImageListItemSelectorAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Guards against scheduling the tick twice; it is true exactly while the tick Runnable is
     * posted or running.
     */
    private boolean updateTimerActive = false;
    /**
     * Row in the image-only list that was last highlighted, or -1 when the current chapter has no
     * image; it is saved across recreation under STATE_KEY_LAST_CHAPTER_IDX.
     */
    private int lastChapterIdx = 0;

    private final Handler updateHandler = new Handler();
    /**
     * The task reposts itself after each run, so the loop ends only when stopUpdateTimer removes
     * it from the handler.
     */
    private final Runnable updatePlayProgressTask = new Runnable() {
        // call the scheduler task every second
        @Override
        public void run() {
            // get the current chapter info and update UI accordingly
            updateCurrentChapter(false);
            // run the update timer task again in 1s
            updateHandler.postDelayed(this, 1000);
        }
    };

    private void startUpdateTimer() {
        if (!updateTimerActive) {
            // check that the podcast episode exists and is playing
            if (podcastEpisode != null && podcastEpisode.isPlaying) {
                if (PodcastPickerApp.DO_LOG) {
                    FileLog.d(TAG, "startUpdateTimer");
                }

                // Aligns the first tick to the next whole wall-clock second: at 250 ms past the
                // second the delay is 750 ms, then later ticks follow every 1000 ms.
                Calendar cal = Calendar.getInstance();
                int ms = cal.get(Calendar.MILLISECOND);

                // Drops any post that is still queued, so only one tick chain can exist.
                updateHandler.removeCallbacks(updatePlayProgressTask);
                updateHandler.postDelayed(updatePlayProgressTask, (1000-ms));
                updateTimerActive = true;
            }
        }
    }

    private void stopUpdateTimer() {
        if (updateTimerActive) {
            if (PodcastPickerApp.DO_LOG) {
                FileLog.d(TAG, "stopUpdateTimer");
            }
            updateHandler.removeCallbacks(updatePlayProgressTask);
            updateTimerActive = false;
        }
    }

    /**
     * Progress is refreshed before the chapter index is recomputed so the index reflects the
     * player's current position; scrollToItem is true only from onResume.
     */
    private void updateCurrentChapter(boolean scrollToItem) {
        if (podcastEpisode != null) {
            PodcastPlayer.getInstance(getContext()).updatePlayProgress(podcastEpisode);
            // update active chapter index
            podcastEpisode.updateCurrentChapterIdx();
            // The row of the current chapter in the image list, which skips the chapters without
            // an image; -1 while the current chapter has no image.
            int newChapterIdx = podcastEpisode.getChaptersWithImage().indexOf(podcastEpisode.getCurrentChapter());
            // Only a change rebinds rows: going from row 2 to row 3 rebinds rows 2 and 3, and
            // going from -1 to 0 rebinds only row 0, because -1 is skipped.
            if (lastChapterIdx != newChapterIdx) {
                // deselect the previous chapter
                if (lastChapterIdx >= 0) adapter.notifyItemChanged(lastChapterIdx);
                // select the new chapter
                if (newChapterIdx >= 0) adapter.notifyItemChanged(newChapterIdx);

                lastChapterIdx = newChapterIdx;
                // scroll to the active chapter
                if (scrollToItem && newChapterIdx >= 0) {
                    // Puts the active row 20 pixels below the top of the list.
                    linearLayoutManager.scrollToPositionWithOffset(newChapterIdx, 20);
                }
            }
        }
    }

    private void updateFreeVersionOverlay() {
        binding.freeVersionOverlay.setVisibility(PodcastPickerApp.globalSettings.isProVersion() ? View.GONE : View.VISIBLE);
    }

    /**
     * pos comes from the adapter's click listener and indexes the same image-only chapter list the
     * adapter binds.
     */
    void handleClick(int pos) {
        if (PodcastPickerApp.DO_LOG) {
            FileLog.d(TAG, "clicked on row: " + pos);
        }
        Chapter chapter = podcastEpisode.getChaptersWithImage().get(pos);
        String imageUrl = chapter.imageUrl;
        if (imageUrl != null && imageUrl.length() > 0) {
            Intent intent = new Intent(getActivity(), ChapterImageActivity.class);
            intent.putExtra("imageUrl", chapter.imageUrl);
            intent.putExtra("title", chapter.title);
            intent.putExtra("podcastId", podcast.getId());
            // Tells the viewer not to advance play progress; the intent also carries the URL,
            // title and podcast id.
            intent.putExtra("mustUpdateProgress", false);
            startActivity(intent);
        }
    }

    /**
     * If no podcast was viewed (-1) or it is no longer found, podcastEpisode is left unchanged,
     * and a null episode gives an empty list.
     */
    protected void initViews() {

        // get the podcast state
        DataModel dataModel = DataModel.getDataModel();

        State state = dataModel.getState();
        long podcastID = state.lastViewedPodcastID;
        if (podcastID != -1) {

            Podcast podcast = dataModel.getPodcast(podcastID);
            if (podcast != null) {
                // get the podcast episode
                podcastEpisode = podcast.getPodcastEpisode(state.lastViewedPodcastEpisodeID);
            }
        }

        Activity activity = getActivity();
        // Without an attached activity no layout manager, adapter or listeners are created.
        if (activity != null) {
            // for efficient recycling and displaying the chapter images
            linearLayoutManager = new LinearLayoutManager(activity);
            binding.chapterImagesRecyclerView.setLayoutManager(linearLayoutManager);

            // specify an adapter
            adapter = new EpisodeChapterImageListItemSelectorAdapter(this, podcastEpisode, activity);
            binding.chapterImagesRecyclerView.setAdapter(adapter);
            // add a separator between the chapter images list items
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    binding.chapterImagesRecyclerView.getContext(),
                    LinearLayoutManager.VERTICAL);
            binding.chapterImagesRecyclerView.addItemDecoration(dividerItemDecoration);

            // Overlay the free version
            updateFreeVersionOverlay();
            binding.upgradeButton.setOnClickListener(v -> {
                Intent intent = new Intent(activity.getApplicationContext(), UpgradeActivity.class);
                startActivity(intent);
            });

            binding.restoreButton.setOnClickListener(v -> restorePurchase());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the highlighted row so the first tick after recreation rebinds the correct old
        // row.
        if (savedInstanceState != null) {
            lastChapterIdx = savedInstanceState.getInt(STATE_KEY_LAST_CHAPTER_IDX, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container.
        binding = FragmentEpisodeChapterImagesBinding.inflate(inflater, container, false);

        initViews();

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks and the observer so neither runs while the fragment is not resumed.
        stopUpdateTimer();
        PodcastPlayer.getInstance(getContext()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateFreeVersionOverlay();

        // update the episode
        updatePodcastEpisode();
        // The highlight and scroll run before the adapter gets the episode, but
        // notifyDataSetChanged below rebinds every row afterwards anyway.
        updateCurrentChapter(true);

        PodcastPlayer.getInstance(getContext()).addObserver(this);
        // update the data source of the adapter
        adapter.setPodcastEpisode(podcastEpisode);
        adapter.notifyDataSetChanged();
        startUpdateTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_LAST_CHAPTER_IDX, lastChapterIdx);
    }

    void restorePurchase() {
        // Nothing happens, and no message is shown, while billing is not set up.
        if (PodcastPickerApp.getIAB().isBillingSetup()) {
            boolean isRestored = PodcastPickerApp.getIAB().restorePurchase();
            String message = getString(isRestored ? R.string.purchaseRestored : R.string.purchaseNotFound);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                // After a successful restore the host activity is closed.
                if (isRestored) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Ticks run only while the page is visible to the user.
        // Before the view is created there is no adapter to update yet; onResume does it then.
        if (isVisibleToUser && adapter != null) {
            updateCurrentChapter(false);
            startUpdateTimer();
        } else {
            stopUpdateTimer();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Player notifications may come from any thread, so the timer state and handler are
        // touched only inside runOnUiThread.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (podcastEpisode != null && podcastEpisode.isPlaying) {
                    startUpdateTimer();
                } else {
                    stopUpdateTimer();
                }
            });
        }
    }
}
