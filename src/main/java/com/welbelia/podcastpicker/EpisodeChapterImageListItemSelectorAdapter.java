/*
 * Binds the chapters of an episode that have an image into rows showing the picture and the title,
 * and colours the title of the row whose image URL matches the current chapter's. Pictures come
 * through the data model's image reader, and the callback hands each result back to the UI thread.
 * Row clicks go through the ViewHolder's listener to the images fragment's handleClick, and only
 * in the pro version. The episode can be swapped with setPodcastEpisode, after which the caller
 * must notify the adapter so rows rebind.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;

public class EpisodeChapterImageListItemSelectorAdapter
        extends RecyclerView.Adapter<EpisodeChapterImageListItemSelectorAdapter.ViewHolder> implements Filterable {

    @Override
    public int getItemCount() {
        // Without an episode the list is empty.
        return podcastEpisode != null ? podcastEpisode.getChaptersWithImage().size() : 0;
    }

    /**
     * Only swaps the reference; rows already bound keep their old content until the caller sends a
     * notify, as the fragment's onResume does with notifyDataSetChanged.
     */
    void setPodcastEpisode(PodcastEpisode podcastEpisode) {
        this.podcastEpisode = podcastEpisode;
    }

    /**
     * Owner of the list; its handleClick becomes the click listener of every row created here.
     */
    private final EpisodeChapterImagesFragment chaptersFragment;
    private PodcastEpisode podcastEpisode;
    /**
     * Used to post image callbacks onto the UI thread.
     */
    private final Activity activity;

    /**
     * Initialize the dataset of the Adapter.
     *
     */
    EpisodeChapterImageListItemSelectorAdapter(EpisodeChapterImagesFragment chaptersFragment, PodcastEpisode episode,
                                               Activity activity) {

        this.chaptersFragment = chaptersFragment;
        this.podcastEpisode = episode;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // getItemCount reports zero rows without an episode, so a bind only happens while
        // podcastEpisode is set; the position indexes the image-only chapter list, not the full
        // chapter list.
        final Chapter chapter = podcastEpisode.getChaptersWithImage().get(position);

        if (chapter != null) {
            String imageUrl = chapter.imageUrl;
            // A chapter with a null or empty URL leaves the recycled row exactly as it was last
            // bound.
            if (imageUrl != null && imageUrl.length() > 0) {

                DataModel dataModel = DataModel.getDataModel();

                // A recycled row drops the previous chapter's picture first. The image is read
                // from the cache, or fetched on demand when it is not cached yet.
                holder.imageChapter.setImageDrawable(null);
                // The image callback may arrive on another thread; the Thread object is only the
                // Runnable that runOnUiThread runs, and it is never started.
                dataModel.readImage(chapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, holder.imageChapter,
                                    podcastEpisode.podcastID,
                                    (image, fromCache) -> activity.runOnUiThread(new Thread(() ->
                                            UIHelpers.setImage(activity, holder.imageChapter,
                                                               chapter.imageUrl, ImageCache.IMAGE_SIZE_ORIGINAL, image, fromCache)
                                    )));

                // Highlighting compares image URLs, not chapter objects, so if chapters A and B
                // share URL X and A is current, both rows are coloured.
                int color = Color.WHITE;
                Chapter currentChapter = podcastEpisode.getCurrentChapter();
                if (currentChapter != null && currentChapter.imageUrl != null) {
                    if (currentChapter.imageUrl.equals(chapter.imageUrl)) {
                        color = Color.parseColor("#736AFF");
                    }
                }
                holder.textChapterName.setText(chapter.title);
                holder.textChapterName.setTextColor(color);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create new view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.chapter_images_list_item, viewGroup, false);

        // The method reference adapts the fragment's handleClick(int) to IViewHolderClicks.
        return new ViewHolder(view,chaptersFragment::handleClick);
    }

    @Override
    public void onViewRecycled(@NonNull EpisodeChapterImageListItemSelectorAdapter.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public Filter getFilter()  {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        interface IViewHolderClicks {
            void onItemClicked(int pos);
        }

        private final IViewHolderClicks listener;
        final ImageView imageChapter;
        final TextView textChapterName;

        ViewHolder(View view, IViewHolderClicks listener) {
            super(view);
            // Define click listener for the ViewHolder's View
            view.setOnClickListener(this);

            this.listener = listener;

            imageChapter = view.findViewById(R.id.image_chapter);
            textChapterName = view.findViewById(R.id.text_chapter_name);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or before a
            // pending layout; the check keeps that value out of the list lookup in handleClick.
            if (PodcastPickerApp.globalSettings.isProVersion()) {
                // clicks are only handled in the pro version
                int position = getAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClicked(position);
                }
            }
        }
    }
}
