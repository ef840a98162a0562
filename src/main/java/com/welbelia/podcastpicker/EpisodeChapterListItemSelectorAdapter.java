/*
 * Binds every chapter of an episode into a row with its number, title and start time, and colours
 * the row whose index is the episode's current chapter index. The episode can be swapped with
 * setPodcastEpisode, and the caller must then notify. Row clicks go through the ViewHolder's
 * listener to the chapters fragment's handleClick, and only in the pro version.
 */
package com.welbelia.podcastpicker;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import java.util.Locale;

public class EpisodeChapterListItemSelectorAdapter
        extends RecyclerView.Adapter<EpisodeChapterListItemSelectorAdapter.ViewHolder> implements Filterable {

    @Override
    public int getItemCount() {
        // No null check here, so an episode must be set before the list lays out.
        return podcastEpisode.getChapters().size();
    }

    /**
     * Replaces only the data source; rows already shown change after the caller notifies the
     * adapter.
     */
    void setPodcastEpisode(PodcastEpisode episode) {
        this.podcastEpisode = episode;
    }

    private final EpisodeChaptersFragment chaptersFragment;
    private PodcastEpisode podcastEpisode;

    /**
     * Initialize the dataset of the Adapter.
     *
     */
    EpisodeChapterListItemSelectorAdapter(EpisodeChaptersFragment chaptersFragment, PodcastEpisode episode) {

        this.chaptersFragment = chaptersFragment;
        this.podcastEpisode = episode;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Chapter chapter = podcastEpisode.getChapters().get(position);

        int color = Color.WHITE;
        // The highlight comes from the index in the full chapter list: with current index 2, the
        // third row gets the highlight colour and all others are white.
        if (position == podcastEpisode.getCurrentChapterIdx()) {
            color = Color.parseColor("#736AFF");
        }
        // Formats the chapter's own number with a trailing period, for example 3 becomes "3.",
        // using the default locale's digits.
        holder.textChapterCount.setText(String.format(Locale.getDefault(), "%d.", chapter.number));
        holder.textChapterCount.setTextColor(color);

        holder.textChapterName.setText(chapter.title);
        holder.textChapterName.setTextColor(color);

        Helpers helpers = Helpers.getInstance();
        // Every text view gets the same colour, so a recycled row loses an old highlight on
        // rebind.
        holder.textChapterStart.setText(helpers.formatTimePeriod(chapter.start));
        holder.textChapterStart.setTextColor(color);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create new view.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.chapters_list_item, viewGroup, false);

        // The method reference adapts the chapters fragment's handleClick(int) to
        // IViewHolderClicks.
        return new ViewHolder(view,chaptersFragment::handleClick);
    }

    @Override
    public void onViewRecycled(@NonNull EpisodeChapterListItemSelectorAdapter.ViewHolder holder) {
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
        final TextView textChapterCount;
        final TextView textChapterName;
        final TextView textChapterStart;

        /**
         * The holder is its own click listener and forwards the adapter position to the injected
         * listener.
         */
        ViewHolder(View view, IViewHolderClicks listener) {
            super(view);
            // Define click listener for the ViewHolder's View
            view.setOnClickListener(this);

            this.listener = listener;

            textChapterCount = view.findViewById(R.id.text_chapter_count);
            textChapterName = view.findViewById(R.id.text_chapter_name);
            textChapterStart = view.findViewById(R.id.text_chapter_offset);
        }

        @Override
        public void onClick(View v) {
            if (PodcastPickerApp.globalSettings.isProVersion()) {
                // clicks are only handled in the pro version
                int position = getAdapterPosition();
                // Skips clicks on a row that has no adapter position, such as one being removed.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClicked(position);
                }
            }
        }
    }
}
