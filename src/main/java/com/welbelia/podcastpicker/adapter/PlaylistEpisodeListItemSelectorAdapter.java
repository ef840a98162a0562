/*
 * Binds the episodes of the fragment's current playlist to numbered rows and switches all rows
 * between normal, sorting and selecting modes. The playlist is read from the fragment on every
 * count and bind, while the selection keys are supplied separately through setEpisodeKeys and must
 * line up with the playlist order. Changing the cell action state rebinds every row, which shows
 * or hides drag handles; Sorting or Selecting also stops context menus. Clicks are forwarded to
 * the fragment by adapter position, and long presses record the row position for later menu
 * handling.
 */
package com.welbelia.podcastpicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.welbelia.podcastpicker.PlaylistFragment;
import com.welbelia.podcastpicker.R;
import com.welbelia.podcastpicker.UIHelpers;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastEpisode;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlaylistEpisodeListItemSelectorAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Callback from a row view with the clicked adapter position; the constructor wires it to
     * playlistFragment.handleClick.
     */
    interface IViewHolderClicks {
        void onItemClicked(int position);
    }

    public enum CellActionState {
        None,                   // No special action is active for the cell
        ShowingContextMenu,     // The context menu is currently being shown for the cell
        Sorting,                // A drag & drop handle is shown for reordering the episodes in the list
        Selecting,              // Episodes are currently being selected
    }

    /**
     * Supplies the playlist for every count and bind and receives row clicks; its activity becomes
     * the adapter's context.
     */
    private final PlaylistFragment playlistFragment;

    private final Context context;
    private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Layout position of the row most recently long-pressed, set by the listener installed during
     * binding and exposed through getPosition().
     */
    private int position;
    /**
     * Mode shared by all rows: Sorting shows drag handles, and Sorting or Selecting suppresses the
     * context menu.
     */
    private CellActionState cellActionState = CellActionState.None;

    private SelectionTracker selectionTracker;
    /**
     * Must hold one key per playlist entry in playlist order, since binding and item details index
     * it by row position.
     */
    private List<Long> episodeKeys;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Back reference the context menu uses to read the current cell action state.
         */
        final PlaylistEpisodeListItemSelectorAdapter adapter;
        /**
         * Copied from the bound episode so the context menu can decide whether to offer Download;
         * it stays false until the first bind.
         */
        boolean mediaFileAvailable;

        final TextView textEntryNumber;
        final TextView textEpisodeName;
        final TextView textPublishDate;
        final TextView textDuration;
        final TextView textDragDropHandle;
        final TextView textFlags;
        final RelativeLayout progressLayout;
        final TextView textProgress;
        final ProgressBar progressBar;
        final ImageView imageEpisodeLogo;

        private final IViewHolderClicks listener;

        ViewHolder(PlaylistEpisodeListItemSelectorAdapter adapter, View view, boolean selected, IViewHolderClicks listener) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            this.adapter = adapter;
            mediaFileAvailable = false;
            this.listener = listener;
            textEntryNumber = view.findViewById(R.id.entry_number);
            textEpisodeName = view.findViewById(R.id.text_episode_name);
            textPublishDate = view.findViewById(R.id.text_publish_date);
            textDuration = view.findViewById(R.id.text_duration);
            textDragDropHandle = view.findViewById(R.id.text_drag_drop);
            textFlags = view.findViewById(R.id.text_flags);
            progressLayout = view.findViewById(R.id.progress_layout);
            textProgress = view.findViewById(R.id.progress_text);
            progressBar = view.findViewById(R.id.progress_bar);
            imageEpisodeLogo = view.findViewById(R.id.image_episode_logo);
            // The drag handle is a glyph from the symbol font, so it needs that typeface to
            // render.
            textDragDropHandle.setTypeface(DataModel.getDataModel().getSymbolFont());
            itemView.setActivated(selected);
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
            // The menu is built only outside Sorting and Selecting, so long presses in those modes
            // produce no menu.
            if (adapter.getCellActionState() != CellActionState.Sorting &&
                adapter.getCellActionState() != CellActionState.Selecting) {
                MenuInflater inflater = new MenuInflater(view.getContext());
                inflater.inflate(R.menu.menu_playlist_episodes_ctx, contextMenu);
                // Download is appended at runtime, and only when the bound episode's media file is
                // missing.
                if (!mediaFileAvailable) {
                    contextMenu.add(Menu.NONE, R.id.action_download, Menu.NONE, R.string.download);
                }
            }
        }
    }

    public PlaylistEpisodeListItemSelectorAdapter(PlaylistFragment playlistFragment) {
        super();
        this.playlistFragment = playlistFragment;
        // getActivity() is read once here, so the fragment must be attached when the adapter is
        // built; this context is later cast to Activity for image loading.
        this.context = playlistFragment.getActivity();
    }

    private void setPosition(int pos) {
        position = pos;
    }

    @Override
    public int getItemCount() {
        // The count comes from the fragment's current playlist on each call; no copy of the
        // episodes is kept.
        return playlistFragment.getPlaylist().getEpisodes().size();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    public CellActionState getCellActionState() {
        return cellActionState;
    }

    public int getPosition() {
        return position;
    }

    public SelectionTracker getSelectionTracker() {
        return selectionTracker;
    }

    /**
     * notifyDataSetChanged rebinds every row, so drag handle visibility follows the new state at
     * once.
     */
    public void setCellActionState(CellActionState state) {
        cellActionState = state;
        notifyDataSetChanged();
    }

    /**
     * Must be called before a selection tracker is attached, because binding and item details read
     * these keys by position.
     */
    public void setEpisodeKeys(List<Long> episodeKeys) {
        this.episodeKeys = episodeKeys;
    }

    public void setSelectionTracker(SelectionTracker selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Records which row was long-pressed; returning false leaves the long click unconsumed, so
        // the view goes on to open its context menu.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getLayoutPosition());
            return false;
        });

        // Without a tracker, the activated state left by the constructor or an earlier bind stays
        // as it was.
        if (selectionTracker != null) {
            holder.itemView.setActivated(selectionTracker.isSelected(episodeKeys.get(position)));
        }

        Playlist playlist = playlistFragment.getPlaylist();
        PodcastEpisode episode = playlist.getEpisode(position);
        // When getEpisode returns null, none of the row's views are updated by this bind.
        if (episode != null) {
            holder.mediaFileAvailable = episode.mediaFileAvailable;
            // No played-state colouring is applied here; text colours are never set by this
            // adapter.
            holder.textEpisodeName.setText(episode.name);

            String pubDate;
            if (episode.pubDateMilliseconds != 0) {
                pubDate = mDateFormat.format(new Date(episode.pubDateMilliseconds));
            }
            else {
                pubDate = "-";
            }
            // Entries count down from the playlist size: with 5 entries, position 0 shows 5 and
            // position 4 shows 1.
            holder.textEntryNumber.setText(String.valueOf(playlist.size() - position));
            holder.textEntryNumber.setVisibility(View.VISIBLE);
            holder.textPublishDate.setText(pubDate);

            String duration;
            if (episode.duration > 0) {
                duration = Helpers.getInstance().formatTimePeriod(episode.duration);
            }
            else  {
                duration = "-";
            }
            holder.textDuration.setText(duration);

            holder.textFlags.setTypeface(DataModel.getDataModel().getSymbolFont());
            // Three symbol-font glyphs separated by spaces mark playlist membership, a downloaded
            // file and the media type; here any type other than MEDIA_TYPE_AUDIO shows the video
            // glyph.
            holder.textFlags.setText(String.format("%s %s %s",
                    context.getString(episode.inPlaylist ? R.string.icon_playlist : R.string.empty),
                    context.getString(episode.mediaFileAvailable ? R.string.icon_downloaded : R.string.empty),
                    context.getString((episode.mediaType == PodcastEpisode.MEDIA_TYPE_AUDIO) ? R.string.icon_audio : R.string.icon_video)));

            if (episode.isDownloading) {
                holder.progressLayout.setVisibility(View.VISIBLE);
                // Adding 0.5 before truncating rounds to the nearest whole percent for
                // non-negative values: 42.4 gives 42 and 42.5 gives 43.
                int progress = (int)(episode.downloadProgress + 0.5);
                holder.textProgress.setText(String.format(Locale.getDefault(),"%d%%", progress));
                holder.progressBar.setProgress(progress);
            }
            else {
                holder.progressLayout.setVisibility(View.GONE);
            }

            // The episode's own logo wins, and a null or empty one falls back to the podcast's
            // logo; without either, only the placeholder below is shown.
            String url = null;
            if (episode.logoUrl != null && episode.logoUrl.length() > 0) {
                url = episode.logoUrl;
            }
            else {
                Podcast podcast = DataModel.getDataModel().getPodcast(episode.podcastID);
                if (podcast != null) {
                    if (podcast.logoUrl != null && podcast.logoUrl.length() > 0) {
                        url = podcast.logoUrl;
                    }
                }
            }
            final int width = ImageCache.IMAGE_SIZE_SMALL;
            ImageView imageView = holder.imageEpisodeLogo;
 			imageView.setImageBitmap(Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)); // Init with a transparent bitmap as an empty placeholder in the view.
            if (url != null) {
                final String finalUrl = url;
                // The fragment's activity, stored as context, must be an Activity, or this cast
                // throws.
                final Activity activity = (Activity)this.context;
                // When readImage reports an image, the callback hands it together with the
                // activity, this adapter, the holder, the url and the width to
                // UIHelpers.notifyAdapter.
                DataModel.getDataModel().readImage(finalUrl, width, imageView, episode.podcastID, (image, fromCache) -> UIHelpers.notifyAdapter(activity, PlaylistEpisodeListItemSelectorAdapter.this, holder, finalUrl, width, image, fromCache));
            }

            // The handle is visible only in Sorting; every other state hides it and frees its
            // space.
            if (cellActionState == CellActionState.Sorting) {
                holder.textDragDropHandle.setVisibility(View.VISIBLE);
            }
            else {
                holder.textDragDropHandle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_list_item, parent, false);

        // A new holder has no row yet; onBindViewHolder sets its selected state.
        return new ViewHolder(this, view, false, this.playlistFragment::handleClick);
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
