/*
 * Shows a chapter image full screen with its title. onCreate loads the first image and title from
 * the intent extras. Tapping the image toggles between immersive mode and a visible action bar
 * with controls, each change done in two steps spaced UI_ANIMATION_DELAY apart on mHideHandler.
 * When the "mustUpdateProgress" extra is set, the activity is the player's progress handler
 * between onResume and onPause, and each progressChanged switches to the current chapter's image
 * and title.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;

public class ChapterImageActivity extends MemoryFriendlyActivity implements IPlayProgress {

    @SuppressWarnings("unused")
    private static final String TAG = "ChapterImageActivity";

    private View mControlsView;
	/**
	 * Delay in milliseconds between the first and second steps of hide and show.
	 */
	private static final int UI_ANIMATION_DELAY = 300;
	private final Handler mHideHandler = new Handler();
	/**
	 * Second step of hide: switches the image view to immersive sticky full screen with the status
	 * and navigation bars hidden.
	 */
	private final Runnable mHidePart2Runnable = new Runnable() {
		@SuppressLint("InlinedApi")
		@Override
		public void run() {
			// Delayed removal of status and navigation bar
			chapterImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};
	/**
	 * Second step of show: brings the action bar and the controls back after the system bars.
	 */
	private final Runnable mShowPart2Runnable = new Runnable() {
		@Override
		public void run() {
			// Delayed display of UI elements
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
			mControlsView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * True if the status and navigation bar is visible.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private boolean mVisible;
	private final Runnable mHideRunnable = () -> hide();

	private TouchImageView chapterImageView;
	@SuppressWarnings("FieldCanBeLocal")
	private TextView chapterTitleView;
	/**
	 * Holds the id of the chapter on screen, so updateChapterImage skips repeated progress ticks
	 * within the same chapter.
	 */
	private Long lastChapterId = 0L;
	/**
	 * Read from the intent in onCreate; decides whether onResume and onPause register with the
	 * player.
	 */
	private boolean mustUpdateProgress = false;

	/**
	 * Schedules a call to hide() in delay milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		// Clearing first leaves at most one pending hide, so the latest call sets the timing.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	private void hide() {
		// Hide UI first
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		mControlsView.setVisibility(View.GONE);
		mVisible = false;

		// Schedule a runnable to remove the status and navigation bar after a delay
		mHideHandler.removeCallbacks(mShowPart2Runnable);
		mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@SuppressLint("InlinedApi")
	private void show() {
		// Show the system bar
		chapterImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		mVisible = true;


		// Schedule a runnable to display UI elements after a delay
		mHideHandler.removeCallbacks(mHidePart2Runnable);
		mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
	}

	private void toggle() {
		if (mVisible) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Returns early when the episode has no chapters or the chapter is unchanged. The image is
	 * read only when DataModel already holds an original-size copy; otherwise the previous image
	 * stays up while the title still changes.
	 */
	private void updateChapterImage(PodcastEpisode episode, Long podcastId) {
		if (episode.hasChapters()) {
			Chapter currentChapter = episode.getCurrentChapter();

			if (currentChapter.getId().equals(this.lastChapterId))
				return;

			this.lastChapterId = currentChapter.getId();

			if (currentChapter.imageUrl != null && currentChapter.imageUrl.length() > 0) {
				DataModel dataModel = DataModel.getDataModel();

				if (dataModel.hasBitmap(currentChapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL)) {
					dataModel.readImage(currentChapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, chapterImageView, podcastId, (image, fromCache) -> {
						UIHelpers.setImage(this, chapterImageView, currentChapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, image, fromCache);
					});
				}
			}

			if (currentChapter.title != null) {
				setTitle(currentChapter.title);
				chapterTitleView.setText(currentChapter.title);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chapter_image);
		
		setupActionBar();

		setTitle(R.string.chapter_image);

		mVisible = true;
		mControlsView = findViewById(R.id.fullscreen_content_controls);
		
		// Set up the user interaction to manually show or hide the system UI.
		chapterImageView = findViewById(R.id.chapter_image);
		chapterImageView.setOnClickListener(view -> toggle());

		chapterTitleView = findViewById(R.id.chapter_title);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getLong yields 0 when the key is missing.
				Long podcastId = extras.getLong("podcastId");
				String imageUrl = extras.getString("imageUrl");
				if (imageUrl != null && imageUrl.length() > 0) {
					if (chapterImageView != null) {
						DataModel.getDataModel().readImage(imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, chapterImageView, podcastId, (image, fromCache) -> {
							UIHelpers.setImage(this, chapterImageView, imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, image, fromCache);
						});
					}
				}
				String chapterTitle = extras.getString("title");
				if (chapterTitle != null) {
					setTitle(chapterTitle);
					chapterTitleView.setText(chapterTitle);
					// The coloured background is set only for the title passed in the intent, not
					// in updateChapterImage.
					chapterTitleView.setBackgroundColor(Color.parseColor("#736AFF"));
				}
				// Defaults to false when absent, leaving the image fixed at the one passed in.
				this.mustUpdateProgress = extras.getBoolean("mustUpdateProgress");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (PodcastPickerApp.DO_LOG)
			FileLog.d(TAG, "onResume");

		if (this.mustUpdateProgress) {
			// Registering in onResume and clearing in onPause limits progress callbacks to while
			// the activity is in the foreground.
			PodcastPlayer.getInstance(getApplicationContext()).setPlayProgressHandler(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.mustUpdateProgress) {
			PodcastPlayer.getInstance(getApplicationContext()).setPlayProgressHandler(null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created.
		delayedHide(100);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void progressChanged() {
		// Reads the current episode and podcast id from the player on every tick;
		// updateChapterImage skips the work unless the chapter has changed.
		updateChapterImage(PodcastPlayer.getInstance(getApplicationContext()).getCurrentEpisode(), PodcastPlayer.getInstance(getApplicationContext()).getCurrentPodcast().getId());
	}

	/**
	 * Playback start and chapter change events need no action here; chapter changes are picked up
	 * through progressChanged.
	 */
	@Override
	public void playBackStarted() {}

	@Override
	public void chapterChanged(Chapter chapter) {}
}
