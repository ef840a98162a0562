/*
 * Binds a list of podcast episodes to rows that show name, date, duration, status glyphs, download
 * progress and a logo, and works with the selection library through parallel episode and key
 * lists. Callers assign episodes and episodeKeys, attach a SelectionTracker and toggle selection
 * mode. Each bind sets the row's activated state from the tracker, records long-pressed positions
 * for context menu handling, and asks the data model for the logo image. Row clicks are forwarded
 * to the click handler by adapter position, and the context menu built by each holder reflects the
 * bound episode's state.
 */
package com.welbelia.podcastpicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.IListClickHandler;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.UIHelpers;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class EpisodeListItemSelectorAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Callback from a row view with the clicked adapter position; the constructor wires it to
     * clickHandler.handleClick.
     */
    interface IViewHolderClicks {
        void onItemClicked(int position);
    }

    private final IListClickHandler clickHandler;

    private final Context context;
    private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Layout position of the row most recently long-pressed, written by the listener installed in
     * onBindViewHolder and exposed through getPosition().
     */
    private int position;
    /**
     * While true, rows build no context menu; callers switch it with setSelectionModeActive.
     */
    private boolean selectionModeActive = false;

    /**
     * Assigned directly by callers: episodes must be non-null before the list is laid out, and
     * episodeKeys must hold one key per episode at the same index, since binding and item details
     * read both by the same position.
     */
    public List<PodcastEpisode> episodes;
    public List<Long> episodeKeys;
    private SelectionTracker selectionTracker;

    /**
     * Caches the row's child views and keeps the bound episode, so the context menu can reflect
     * that episode's state.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        PodcastEpisode podcastEpisode;

        final TextView textEpisodeName;
        final TextView textPublishDate;
        final TextView textDuration;
        final TextView textFlags;
        final RelativeLayout progressLayout;
        final TextView textProgress;
        final ProgressBar progressBar;
        final ImageView imageEpisodeLogo;

        private final IViewHolderClicks listener;

        ViewHolder(View view, boolean selected, IViewHolderClicks listener) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            this.listener = listener;
            textEpisodeName = view.findViewById(R.id.text_episode_name);
            textPublishDate = view.findViewById(R.id.text_publish_date);
            textDuration = view.findViewById(R.id.text_duration);
            textFlags = view.findViewById(R.id.text_flags);
            progressLayout = view.findViewById(R.id.progress_layout);
            textProgress = view.findViewById(R.id.progress_text);
            progressBar = view.findViewById(R.id.progress_bar);
            imageEpisodeLogo = view.findViewById(R.id.image_episode_logo);
            // Starts the row in the given activated (highlighted) state; binding later sets the
            // state for the actual row.
            itemView.setActivated(selected);
        }

        /**
         * Shows or hides the item instead of greying it out, so unavailable actions vanish from
         * the menu; the id must exist in the inflated menu.
         */
        private void enableMenuItem(ContextMenu contextMenu, int menuItem, boolean enabled)
        {
            MenuItem item = contextMenu.findItem(menuItem);
            item.setVisible(enabled);
        }

        /**
         * Pairs the current adapter position with the key at the same index of episodeKeys, which
         * the selection library uses to identify the touched row.
         */
        ItemDetailsLookup.ItemDetails getItemDetails() {
            return new EpisodeListItemDetails<Long>(getAdapterPosition(), episodeKeys.get(getAdapterPosition()));
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is no longer tied to a row, for example while a data
            // change is pending, so the click is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            // With selection mode active no items are added, so a long press does not produce a
            // menu alongside the selection.
            if (!isSelectionModeActive()) {
                MenuInflater inflater = new MenuInflater(view.getContext());
                inflater.inflate(R.menu.menu_episode_ctx, contextMenu);

                // Exactly one of the two played actions is visible, chosen by the episode's played
                // flag.
                enableMenuItem(contextMenu, R.id.action_mark_as_played, !podcastEpisode.played);
                enableMenuItem(contextMenu, R.id.action_mark_as_unplayed, podcastEpisode.played);

                final int minimumPlaylistSize = 3;
                // Add is offered only for an episode outside the playlist whose media file is
                // available, and only when PlaylistManager.getAll() returns more than three
                // entries: with 3 it stays hidden, with 4 it appears.
                boolean canAddToPlaylist = !podcastEpisode.inPlaylist && podcastEpisode.mediaFileAvailable && PlaylistManager.getInstance().getAll().size() > minimumPlaylistSize;
                boolean canRemoveFromPlaylist = podcastEpisode.inPlaylist;
                enableMenuItem(contextMenu, R.id.action_add_to_playlist, canAddToPlaylist);
                enableMenuItem(contextMenu, R.id.action_remove_from_playlist, canRemoveFromPlaylist);
                enableMenuItem(contextMenu, R.id.action_remove_media_file, podcastEpisode.mediaFileAvailable);
            }
        }
    }

    public EpisodeListItemSelectorAdapter(Context context, IListClickHandler clickHandler) {
        super();
        this.context = context;
        this.clickHandler = clickHandler;
    }

    private void setPosition(int pos) {
        position = pos;
    }

    /**
     * Reads episodes directly, so the list must be assigned before the RecyclerView asks for
     * items.
     */
    @Override
    public int getItemCount() {
        return episodes.size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    public int getPosition() {
        return position;
    }

    public SelectionTracker getSelectionTracker() {
        return selectionTracker;
    }

    public boolean isSelectionModeActive() {
        return selectionModeActive;
    }

    public void setSelectionModeActive(boolean active) {
        selectionModeActive = active;
    }

    public void setSelectionTracker(SelectionTracker selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    /**
     * Linear search by episode id that returns the first matching index, or -1 when episodes is
     * null or no episode has that id; for ids 7, 9, 12 and a query of 9 the result is 1.
     */
    public int getPosition(long episodeId) {
        int index = 0;
        if (episodes != null) {
            for (PodcastEpisode podcastEpisode : episodes) {
                if (podcastEpisode.getId() == episodeId) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Bridges the raw adapter signature to the typed overload below; every holder arriving here
     * was made by onCreateViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        int textColor;

        // A recycled holder may still be activated from its previous row, so the state is cleared
        // first and then set from the tracker when one is attached.
        holder.itemView.setActivated(false);
        // Records which row was long-pressed; returning false leaves the long click unconsumed, so
        // the view goes on to open its context menu.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getLayoutPosition());
            return false;
        });

        if (selectionTracker != null) {
            holder.itemView.setActivated(selectionTracker.isSelected(episodeKeys.get(position)));
        }

        holder.podcastEpisode = episodes.get(position);
        // Played episodes are drawn in light grey (192, 192, 192) and others in white, and the
        // same colour is used for every text in the row.
        if (holder.podcastEpisode.played) {
            textColor = Color.rgb(192, 192, 192);
        }
        else {
            textColor = Color.WHITE;
        }
        holder.textEpisodeName.setTextColor(textColor);
        holder.textEpisodeName.setText(holder.podcastEpisode.name);

        String pubDate;
        // A publish time of 0 is treated as unknown and shown as a dash.
        if (holder.podcastEpisode.pubDateMilliseconds != 0) {
            pubDate = mDateFormat.format(new Date(holder.podcastEpisode.pubDateMilliseconds));
        }
        else {
            pubDate = "-";
        }
        holder.textPublishDate.setTextColor(textColor);
        holder.textPublishDate.setText(pubDate);

        String duration;
        // A zero or negative duration is treated as unknown and shown as a dash.
        if (holder.podcastEpisode.duration > 0) {
            duration = Helpers.getInstance().formatTimePeriod(holder.podcastEpisode.duration);
        }
        else  {
            duration = "-";
        }
        holder.textDuration.setTextColor(textColor);
        holder.textDuration.setText(duration);

        holder.textFlags.setTextColor(textColor);
        holder.textFlags.setTypeface(DataModel.getDataModel().getSymbolFont());
        // Three symbol-font glyphs separated by spaces mark playlist membership, a downloaded file
        // and video versus audio; an absent flag uses the empty string resource, and any media
        // type other than MEDIA_TYPE_VIDEO shows the audio glyph.
        holder.textFlags.setText(String.format("%s %s %s",
                context.getString(holder.podcastEpisode.inPlaylist ? R.string.icon_playlist : R.string.empty),
                context.getString(holder.podcastEpisode.mediaFileAvailable ? R.string.icon_downloaded : R.string.empty),
                context.getString((holder.podcastEpisode.mediaType == PodcastEpisode.MEDIA_TYPE_VIDEO) ? R.string.icon_video : R.string.icon_audio)));

        if (holder.podcastEpisode.isDownloading) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            // Adding 0.5 before truncating rounds to the nearest whole percent for non-negative
            // values: 42.4 gives 42 and 42.5 gives 43.
            int progress = (int)(holder.podcastEpisode.downloadProgress + 0.5);
            holder.textProgress.setTextColor(textColor);
            holder.textProgress.setText(String.format(Locale.getDefault(),"%d%%", progress));
            holder.progressBar.setProgress(progress);
        }
        else {
            holder.progressLayout.setVisibility(View.GONE);
        }

        // The episode's own logo wins, and a null or empty one falls back to the podcast's logo;
        // when neither exists, no image is requested and the image view is not touched here.
        String url = null;
        if (holder.podcastEpisode.logoUrl != null && holder.podcastEpisode.logoUrl.length() > 0) {
            url = holder.podcastEpisode.logoUrl;
        }
        else {
            Podcast podcast = DataModel.getDataModel().getPodcast(holder.podcastEpisode.podcastID);
            if (podcast != null) {
                if (podcast.logoUrl != null && podcast.logoUrl.length() > 0) {
                    url = podcast.logoUrl;
                }
            }
        }
        final int width = ImageCache.IMAGE_SIZE_SMALL;
        ImageView imageView = holder.imageEpisodeLogo;
        if (url != null) {
            final String finalUrl = url;
            // The context passed to the constructor must be an Activity, or this cast throws.
            final Activity activity = (Activity)this.context;
            // When readImage reports an image, the callback hands it together with the activity,
            // this adapter, the holder, the url and the width to UIHelpers.notifyAdapter.
            DataModel.getDataModel().readImage(finalUrl, width, imageView, holder.podcastEpisode.podcastID, (image, fromCache) -> UIHelpers.notifyAdapter(activity, EpisodeListItemSelectorAdapter.this, holder, finalUrl, width, image, fromCache));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item, parent, false);

        // The initial activated state is looked up with the last long-pressed position rather than
        // the row this holder will show; onBindViewHolder overwrites it for the real row.
        boolean selected = selectionTracker != null && selectionTracker.isSelected(episodeKeys.get(position));
        return new ViewHolder(view, selected, this.clickHandler::handleClick);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ViewHolder) holder);
    }

    /**
     * Drops the long-click listener while the view is unused; the next bind installs a new one.
     */
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
