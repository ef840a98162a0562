/*
 * Lists podcast search results in a RecyclerView, each row showing title, author, a subscribed
 * marker and an icon that loads asynchronously. Tapping a row downloads that feed and, on success,
 * passes the feed data to PodcastActivity through its static fields and starts it. Results arrive
 * through setResults, which keeps the caller's list reference, and clearResults, which empties
 * that same list in place. handleClick writes to the progress views directly, so
 * setProgressUIElements must be called before any row can be clicked.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedDownloadRequest;
import com.welbelia.podcastpicker.model.FeedDownloadTask;
import com.welbelia.podcastpicker.model.IFeedLoadedListener;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;
import com.welbelia.podcastpicker.model.PodcastSearchResult;

import java.util.ArrayList;
import java.util.List;

public class PodcastSearchResultsItemSelectorAdapter extends RecyclerView.Adapter<PodcastSearchResultsItemSelectorAdapter.ViewHolder> implements Filterable {
    private final static String TAG = "SearchResultsISAdapter";

    /**
     * Used to run code on the UI thread, to read strings, as the context for the download task and
     * to start PodcastActivity.
     */
    private final Activity activity;

    /**
     * Supplied from outside; handleClick shows this layout while a feed downloads and hides it
     * again when the load is unsuccessful or fails.
     */
    private LinearLayout progressLayout;
    private TextView progressTextView;

    /**
     * Starts empty, so getItemCount returns 0 until results arrive.
     */
    private List<PodcastSearchResult> results = new ArrayList<>();

    PodcastSearchResultsItemSelectorAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
        // The method reference routes each holder's clicks to handleClick with the row's adapter
        // position.
        return new ViewHolder(view, this::handleClick);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // The layout manager only binds positions from 0 to getItemCount() - 1.
        final PodcastSearchResult podcastSearchResult = results.get(position);

        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.textPodcastName.setText(podcastSearchResult.track);
        viewHolder.textPodcastAuthor.setText(podcastSearchResult.author);
        // Subscription is checked by feed URL at every bind, so a rebound row always shows current
        // subscriptions.
        final boolean isSubscribed = DataModel.getDataModel().hasSubscribedPodcast(podcastSearchResult.feedUrl);
        viewHolder.textPodcastSubscribed.setText(isSubscribed ? R.string.subscribed : R.string.empty);
        // The unplayed area is hidden for subscribed podcasts and shown for all others.
        viewHolder.layoutUnplayed.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);

        final ImageView imagePodcastLogo = viewHolder.imagePodcastLogo;
        // A fresh 1x1 blank bitmap replaces the icon left over from the recycled row, so another
        // podcast's logo is not shown while the new one loads.
        imagePodcastLogo.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        final String imageUrl = podcastSearchResult.iconUrl;
        // A null or empty icon URL skips loading, and the row keeps the blank placeholder.
        if (imageUrl != null && imageUrl.length() > 0) {
            final int cachedImageSize = ImageCache.IMAGE_SIZE_SMALL;
            // The callback passes the loaded bitmap and whether it came from the cache to
            // UIHelpers.notifyAdapter, together with the holder, the URL and the size, so the
            // result can be matched to the row.
            DataModel.getDataModel().readImage(podcastSearchResult.iconUrl, cachedImageSize, imagePodcastLogo,
                    null, (bitmap, inCache) -> UIHelpers.notifyAdapter(activity, this, viewHolder, imageUrl, cachedImageSize, bitmap, inCache));
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    void setProgressUIElements(LinearLayout progressLayout, TextView progressTextView) {
        this.progressLayout = progressLayout;
        this.progressTextView = progressTextView;
    }

    /**
     * Stores the given list itself rather than a copy, then redraws every row.
     */
    void setResults(List<PodcastSearchResult> results) {
        this.results = results;
        notifyDataSetChanged();
    }

    /**
     * Clears the list last given to setResults in place, so that list must be modifiable.
     */
    void clearResults() {
        results.clear();
        notifyDataSetChanged();
    }

    /**
     * Provide a reference to the type of views that you are using (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Gets the position of the clicked row; the holder has no reference to the adapter.
         */
        private final IViewHolderClicks listener;
        public final TextView textPodcastName;
        final TextView textPodcastAuthor;
        final TextView textPodcastSubscribed;
        final LinearLayout layoutUnplayed;
        final ImageView imagePodcastLogo;

        ViewHolder(View v, IViewHolderClicks listener) {
            super(v);
            // Define click listener for the ViewHolder's View
            v.setOnClickListener(this);

            this.listener = listener;

            textPodcastName = v.findViewById(R.id.text_podcast_name);
            textPodcastAuthor = v.findViewById(R.id.text_podcast_author);
            textPodcastSubscribed = v.findViewById(R.id.text_podcast_subscribed);
            layoutUnplayed = v.findViewById(R.id.unplayed_layout);
            imagePodcastLogo = v.findViewById(R.id.image_podcast_logo);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();

            // enforce a valid position here as getAdapterPosition can return a number less than zero
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClicked(position);
            }
        }

        /**
         * Lets the holder report clicks as plain positions; the adapter supplies handleClick as
         * the implementation.
         */
        interface IViewHolderClicks {
            void onItemClicked(int position);
        }
    }

    /**
     * Runs on a row click: it shows progress, builds a download request for the row's feed, and
     * continues in the listener once the task reports back.
     */
    private void handleClick(final int position) {
        if (PodcastPickerApp.DO_LOG) {
            android.util.Log.d(TAG, "clicked on row: " + position);
        }

        // Download the feed in question.
        // If the feed could be loaded, switch to
        // the Podcast Activity and give the feed XML
        // to it.
        if (results != null && results.size() > position) {
            // The size check above drops a click whose position lies past the end of a list that
            // has since been replaced or cleared.
            progressTextView.setText(activity.getString(R.string.downloadingFeed));
            progressLayout.setVisibility(View.VISIBLE);

            // A cached Podcast for this feed URL is reused when found; otherwise a new Podcast
            // with only feedUrl set is used for the download.
            Podcast podcast = PodcastCache.findByFeedUrl(results.get(position).feedUrl);
            if (podcast == null)
            {
                podcast = new Podcast();
                podcast.feedUrl = results.get(position).feedUrl;
            }

            final FeedDownloadRequest feedDownloadRequest = new FeedDownloadRequest(podcast, new IFeedLoadedListener() {
                @Override
                public void onFeedLoaded(FeedDownloadRequest feedDownloadRequest) {
                    // The success path changes views and starts an activity, so it runs on the UI
                    // thread.
                    activity.runOnUiThread(() -> {
                        if (feedDownloadRequest.success) {
                            progressTextView.setText(R.string.add_feed_processing);

                            // The feed URL, XML and auth info are passed through static fields of
                            // PodcastActivity; the intent carries only the use_feed_xml flag and
                            // the podcast id.
                            PodcastActivity.feedUrl = feedDownloadRequest.podcast.feedUrl;
                            PodcastActivity.feedXml = feedDownloadRequest.feedData;
                            PodcastActivity.authInfo = feedDownloadRequest.authInfo;

                            final Intent intent = new Intent(activity, PodcastActivity.class);
                            intent.putExtra("use_feed_xml", true);
                            intent.putExtra("podcast_id", feedDownloadRequest.podcast.getId());
                            activity.startActivity(intent);
                        } else {
                            // An unsuccessful load hides the progress area and leaves the user on
                            // the results list.
                            progressLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                @Override
                public void onFailed(FeedDownloadRequest feedDownloadRequest) {
                    // On failure the progress area is hidden, and the feed URL and error code are
                    // logged.
                    progressLayout.setVisibility(View.INVISIBLE);

                    android.util.Log.e(TAG, "Failed to download feed: " + feedDownloadRequest.podcast.feedUrl);
                    android.util.Log.e(TAG, "error code: " + feedDownloadRequest.errorCode);
                }
            });

            // Each click starts its own task, and results come back only through the listener
            // above.
            new FeedDownloadTask(activity).execute(feedDownloadRequest);
        }
    }
}
