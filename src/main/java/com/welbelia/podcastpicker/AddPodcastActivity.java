/*
 * Hosts three add-podcast tabs in a pager and serves as the IImportFeed endpoint the tab fragments
 * call back into. onAddFeed downloads a feed URL with FeedDownloadTask, reports progress to the
 * caller's IAddFeedListener, and on success parses the feed into a Podcast, subscribes through
 * DataModel and closes; on failure it shows an error dialog. onImportOPMLFile opens the system
 * document picker, and onActivityResult hands the chosen Uri to the attached ImportOPMLFragment.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.ActivityAddPodcastBinding;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedDownloadRequest;
import com.welbelia.podcastpicker.model.FeedDownloadTask;
import com.welbelia.podcastpicker.model.IAddFeedListener;
import com.welbelia.podcastpicker.model.IFeedLoadedListener;
import com.welbelia.podcastpicker.model.Podcast;

import java.net.HttpURLConnection;
import java.util.List;

public class AddPodcastActivity extends MemoryFriendlyActivity implements IImportFeed {

	private static final String TAG = "AddPodcastActivity";

	private ActivityAddPodcastBinding binding;

	/**
	 * Links the picker started in onImportOPMLFile to its result in onActivityResult.
	 */
	private static final int IMPORT_OPML_FILE_CODE = 3;

	private void importUri(final Uri uri) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// Matches the exact class, so subclasses are skipped and only the first match gets the
		// file; if no ImportOPMLFragment is attached, the Uri is dropped with no message.
		for(Fragment fragment: fragments) {
			if (fragment.getClass() == ImportOPMLFragment.class) {
				((ImportOPMLFragment)fragment).importOPMLFile(uri);
				break;
			 }
		}
	}

	private void showErrorDialog(String errorMsg) {
		// Posted with runOnUiThread so the download callbacks can call it whatever thread they run
		// on.
		runOnUiThread(() -> new AlertDialog.Builder(AddPodcastActivity.this)
				.setTitle(getString(R.string.error_reading_feed_title))
				.setMessage(errorMsg)
				.setPositiveButton(getString(R.string.dlg_continue), (dialog, which) -> {})
				.show());
	}

	protected void initViews()
    {
        AddPodcastFragmentPagerAdapter pagerAdapter = new AddPodcastFragmentPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        binding.pager.setAdapter(pagerAdapter);
        binding.indicator.setViewPager(binding.pager);

		// The launching intent may pick the opening tab through "tab_idx"; with no extras or no
		// such key the value is 0, the search tab.
		int tabIdx = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tabIdx = extras.getInt("tab_idx");
		}

		// Passing false skips the scroll animation, so the chosen tab shows at once.
		binding.pager.setCurrentItem(tabIdx, false);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri = null;
		// this happens when the user selects a file
		if (requestCode == IMPORT_OPML_FILE_CODE) {
			if (resultCode == Activity.RESULT_OK && data!=null) {
				uri = data.getData();
			}
		}
		else {
	        super.onActivityResult(requestCode, resultCode, data);
		}

		if (uri != null) {
			importUri(uri);
		}
    }

	@Override
	public void onAddFeed(String feedUrl, final IAddFeedListener addFeedListener) {
		if (PodcastPickerApp.DO_LOG)
			Log.d(TAG, "onAddFeedClicked: " + feedUrl);

		// A null or empty URL returns before any listener callback, so the caller's progress UI is
		// never started.
		if (feedUrl == null || feedUrl.length() <= 0)
			return;

		Podcast podcast = new Podcast();
		podcast.feedUrl = feedUrl;

		FeedDownloadRequest request = new FeedDownloadRequest(podcast, new IFeedLoadedListener() {
			@Override
			public void onFeedLoaded(FeedDownloadRequest request) {
				// A successful download with an empty body only reaches onDone below; nothing is
				// subscribed and the activity stays open.
				if (request.success) {
					if (request.feedData != null && request.feedData.length() > 0) {
						if (addFeedListener != null)
							addFeedListener.onProcessingFeed();
						request.podcast.updateFromFeed(request.feedData, true);
						// The auth info can only be linked once updateFromFeed has given the
						// podcast an id.
						if (request.authInfo != null && request.podcast.getId() != null) {
							request.authInfo.setPodcastId(request.podcast.getId());
							request.authInfo.save();
						}
						DataModel dataModel = DataModel.getDataModel();
						dataModel.subscribeToPodcast(request.podcast);

						finish();
					}
				} else {
					// HTTP 401 is checked first, then certificate errors; a cancelled request
					// falls through every branch and shows no dialog.
					if(request.HTTPStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						showErrorDialog(getString(R.string.password_protected_podcast));
					} else if (request.errorCode == FeedDownloadRequest.ERROR_CERT) {
						// certificate error
						showErrorDialog(getString(R.string.errorCert));
					} else if (request.errorCode != FeedDownloadRequest.ERROR_CANCELLED) {
						String errorMessage = String.format(getString(R.string.error_reading_feed), request.podcast.feedUrl);
						showErrorDialog(errorMessage);
					}
				}

				// Runs after every onFeedLoaded outcome so the caller can clear its progress
				// display.
				if (addFeedListener != null)
					addFeedListener.onDone();
			}

			@Override
			public void onFailed(FeedDownloadRequest request) {
				if (addFeedListener != null)
					addFeedListener.onDone();
				Log.e(TAG, "Failed to add feed: " + request.podcast.feedUrl);
				Log.e(TAG, "error code: " + request.errorCode);

				finish();
			}
		});

		// Sent before the task starts so the downloading message appears ahead of any later
		// callback.
		if (addFeedListener != null)
			addFeedListener.onDownloadingFeed();

		FeedDownloadTask task = new FeedDownloadTask(AddPodcastActivity.this);
		task.execute(request);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The binding has to exist before initViews, which reads binding.pager and
		// binding.indicator.
		binding = ActivityAddPodcastBinding.inflate(getLayoutInflater());
        initViews();
		setContentView(binding.getRoot());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_podcast, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onImportOPMLFile()
	{
		// Let the user pick the OPML file to import
		Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		importIntent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any MIME type can be picked; the file is then interpreted by ImportOPMLFragment.
		importIntent.setType("*/*");
		startActivityForResult(importIntent, IMPORT_OPML_FILE_CODE);
	}
}
