/*
 * Shows the current episode's chapters as a list, highlights the playing chapter, and on a tap
 * seeks the player to that chapter's start and switches to the first tab. While the episode plays,
 * a Handler task runs once per second to refresh play progress and scroll to a newly reached
 * chapter. The task is started from onResume, from becoming visible in the pager and from player
 * notifications. It is stopped on pause, when the tab is hidden or when playback stops. The
 * fragment observes PodcastPlayer only between onResume and onPause, and the highlighted chapter
 * index survives recreation through the saved instance state.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.welbelia.podcastpicker.databinding.FragmentEpisodeChaptersBinding;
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

public class EpisodeChaptersFragment extends EpisodeBaseFragment implements Observer {
    private final static String TAG = "EpisodeChaptersFragment";
    private final static String STATE_KEY_LAST_CHAPTER_IDX = "lastChapterIdx";
    private FragmentEpisodeChaptersBinding binding;
    private IGotoTab gotoTab;
    private EpisodeChapterListItemSelectorAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Set while a tick is scheduled, so a repeated start call does not post a second chain of
     * ticks.
     */
    private boolean updateTimerActive = false;
    /**
     * Row currently drawn as the playing chapter; compared with the episode's current index to
     * decide which two rows must be redrawn.
     */
    private int lastChapterIdx = 0;

    private final Handler updateHandler = new Handler();
    private final Runnable updatePlayProgressTask = new Runnable() {
        @Override
        public void run() {
            updateCurrentChapter();
            // The task reschedules itself, so it keeps running every second until stopUpdateTimer
            // removes it.
            updateHandler.postDelayed(this, 1000);
        }
    };

    private void startUpdateTimer() {
        // Only starts while the episode is playing, because a paused episode has no progress to
        // follow.
        if (!updateTimerActive && podcastEpisode != null && podcastEpisode.isPlaying) {
            if (PodcastPickerApp.DO_LOG)
                FileLog.d(TAG, "startUpdateTimer");
            Calendar now = Calendar.getInstance();
            // Removing any pending copy first keeps exactly one chain of ticks alive.
            updateHandler.removeCallbacks(updatePlayProgressTask);
            // The first tick is aligned to the next whole wall-clock second: at 12:00:00.350 the
            // delay is 1000 - 350 = 650 ms, and later ticks follow every 1000 ms.
            updateHandler.postDelayed(updatePlayProgressTask, 1000 - now.get(Calendar.MILLISECOND));
            updateTimerActive = true;
        }
    }

    private void stopUpdateTimer() {
        if (updateTimerActive) {
            if (PodcastPickerApp.DO_LOG)
                FileLog.d(TAG, "stopUpdateTimer");
            updateHandler.removeCallbacks(updatePlayProgressTask);
            updateTimerActive = false;
        }
    }

    private void updateCurrentChapter() {
        // The player's position is copied into the episode first, so the chapter index is
        // recomputed from the current position.
        PodcastPlayer.getInstance(getContext()).updatePlayProgress(podcastEpisode);
        podcastEpisode.updateCurrentChapterIdx();
        int currentChapterIdx = podcastEpisode.getCurrentChapterIdx();
        // Only a chapter change redraws the old and new rows and scrolls the list, placing the
        // current chapter 20 px below the top.
        if (lastChapterIdx != currentChapterIdx) {
            adapter.notifyItemChanged(lastChapterIdx);
            adapter.notifyItemChanged(currentChapterIdx);
            lastChapterIdx = currentChapterIdx;
            linearLayoutManager.scrollToPositionWithOffset(currentChapterIdx, 20);
        }
    }

    private void updateFreeVersionOverlay() {
        // The overlay is hidden only for the pro version; it is rechecked in onResume, so a change
        // in pro status shows on return.
        binding.freeVersionOverlay.setVisibility(PodcastPickerApp.globalSettings.isProVersion() ? View.GONE : View.VISIBLE);
    }

    /**
     * Called by the adapter with a row index. It seeks to the chapter start (truncated to int),
     * stores that position on the episode, persists the episode and then switches to tab 0.
     */
    void handleClick(int index) {
        if (PodcastPickerApp.DO_LOG)
            FileLog.d(TAG, "clicked on row: " + index);
        Chapter chapter = podcastEpisode.getChapters().get(index);
        podcastEpisode.currentPosition = (int)chapter.start;
        PodcastPlayer.getInstance(getContext()).gotoOffset(podcastEpisode, (int)chapter.start);
        podcastEpisode.save();
        if (gotoTab != null)
            gotoTab.onGotoTab(0);
    }

    /**
     * Resolves the episode from the last viewed podcast and episode IDs in the shared State, then
     * wires the list and the buttons. Without an activity, the adapter and layout manager stay
     * unset.
     */
    protected void initViews() {
        DataModel dataModel = DataModel.getDataModel();
        State state = dataModel.getState();
        if (state.lastViewedPodcastID != -1) {
            // Obtain the last viewed podcast episode from the model.
            Podcast podcast = dataModel.getPodcast(state.lastViewedPodcastID);
            if (podcast != null) {
                podcastEpisode = podcast.getPodcastEpisode(state.lastViewedPodcastEpisodeID);
            }
        }
        final Activity activity = getActivity();
        if (activity != null) {
            linearLayoutManager = new LinearLayoutManager(activity);
            binding.chaptersRecyclerView.setLayoutManager(linearLayoutManager);
            adapter = new EpisodeChapterListItemSelectorAdapter(this, podcastEpisode);
            binding.chaptersRecyclerView.setAdapter(adapter);
            updateFreeVersionOverlay();
            binding.upgradeButton.setOnClickListener(view -> {
                Intent intent = new Intent(activity.getApplicationContext(), UpgradeActivity.class);
                startActivity(intent);
            });
            binding.restoreButton.setOnClickListener(view -> {
                restorePurchase();
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the highlighted row, so the first update after recreation redraws the right
            // rows.
            lastChapterIdx = savedInstanceState.getInt(STATE_KEY_LAST_CHAPTER_IDX, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement IGotoTab; otherwise the cast throws.
        gotoTab = (IGotoTab)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //noinspection DataFlowIssue
        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentEpisodeChaptersBinding.inflate(inflater, container, false);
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
        stopUpdateTimer();
        PodcastPlayer.getInstance(this.getContext()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFreeVersionOverlay();
        // updatePodcastEpisode runs before the chapter is computed and before the adapter receives
        // podcastEpisode, so both use the episode it leaves in place. The timer starts last.
        updatePodcastEpisode();
        updateCurrentChapter();
        PodcastPlayer.getInstance(this.getContext()).addObserver(this);
        adapter.setPodcastEpisode(podcastEpisode);
        adapter.notifyDataSetChanged();
        startUpdateTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_LAST_CHAPTER_IDX, lastChapterIdx);
    }

    /**
     * Does nothing until billing is set up. Otherwise it tries a restore, reports the outcome in a
     * long toast and closes the activity when a purchase was found.
     */
    void restorePurchase() {
        if (PodcastPickerApp.getIAB().isBillingSetup()) {
            boolean purchaseFound = PodcastPickerApp.getIAB().restorePurchase();
            String toastString = getString(purchaseFound ? R.string.purchaseRestored : R.string.purchaseNotFound);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, toastString, Toast.LENGTH_LONG).show();
                if (purchaseFound)
                    activity.finish();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pager visibility also drives the timer, so hidden tabs do not tick.
        // Before the view is created there is no adapter to update yet; onResume does it then.
        if (isVisibleToUser && adapter != null) {
            updateCurrentChapter();
            startUpdateTimer();
        } else {
            stopUpdateTimer();
        }
    }

    /**
     * The observed variable from the player has changed.
     */
    @Override
    public void update(Observable o, Object arg) {
        final Activity activity = getActivity();
        // Without an activity the notification is dropped; otherwise the timer follows the
        // episode's isPlaying flag on the UI thread.
        if (activity != null)
            activity.runOnUiThread(() -> {
                if (podcastEpisode.isPlaying)
                    startUpdateTimer();
                else
                    stopUpdateTimer();
            });
    }
}
