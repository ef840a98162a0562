/*
 * Binds a list of Playlist objects to RecyclerView rows that show each playlist's name and episode
 * count. It also remembers which row was last long-pressed, so the owning PlaylistsFragment can
 * act on context menu choices. The fragment hands in the list through setPlaylists before the
 * RecyclerView asks for rows. Taps travel from each ViewHolder through the IViewHolderClicks
 * callback to the fragment's handleClick. A long press stores the row's layout position and is
 * left unconsumed, so the ViewHolder's context menu opens next and the fragment reads getPosition
 * to find the target playlist.
 */
package com.welbelia.podcastpicker;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Playlist;

import java.util.List;
import java.util.Locale;

/**
 * A RecyclerView Adapter implementation that displays all the playlists.
 */
public class PlaylistListItemSelectorAdapter extends RecyclerView.Adapter implements Filterable {

    private static final String TAG = "PlLItemSelectorAdapter";
    private final PlaylistsFragment playlistsFragment;
    /**
     * Filled only by setPlaylists; getItemCount and binding call size and get on it, so it must be
     * set before the RecyclerView queries the adapter.
     */
    private List<Playlist> playlists;

    /**
     * Layout position of the most recently long-pressed row; starts at 0 and keeps its old value
     * until another long press replaces it.
     */
    private int position;

    PlaylistListItemSelectorAdapter(PlaylistsFragment playlistsFragment) {
        this.playlistsFragment = playlistsFragment;
    }

    private void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getItemCount() {
        if (PodcastPickerApp.DO_LOG) FileLog.d(TAG, "getItemCount");
        return playlists.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Maps a row index to its playlist GUID; an index equal to or beyond the list size yields an
     * empty string instead of throwing, e.g. position 3 with 3 playlists returns "".
     */
    String getSelectedPlaylistGUID(int position) {
        if (position < playlists.size()) {
            return playlists.get(position).guid;
        } else {
            return "";
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The framework calls this generic signature; holders always come from onCreateViewHolder,
        // so the cast to ViewHolder holds and the work goes to the typed overload below.
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        onViewRecycled((ViewHolder) holder);
    }

    void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    /**
     * This method binds the Playlist object to the view, so that the values
     * are loaded from the Playlist descriptor to the UI.
     */
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the holder's layout position at press time rather than the bound position, so the
        // value stays correct after rows shift. Returning false leaves the long press unconsumed,
        // so the view goes on to build its context menu.
        holder.itemView.setOnLongClickListener(view -> {
            setPosition(holder.getLayoutPosition());
            return false;
        });

        Playlist playlist = playlists.get(position);

        holder.textPlaylistName.setText(playlist.name);
        // The episode count is formatted with the default locale's digits.
        holder.textEpisodeCount.setText(String.format(Locale.getDefault(), "%d", playlist.size()));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.playlist_list_item, parent, false);
        // Each holder receives the fragment's handleClick as its click callback.
        return new ViewHolder(view, playlistsFragment::handleClick);
    }

    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Removes the long-press lambda from a recycled view; the next bind installs a fresh one.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    public static class ViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        private final IViewHolderClicks listener;
        final TextView textPlaylistName;
        final TextView textEpisodeCount;

        ViewHolder(View view, IViewHolderClicks listener) {
            super(view);

            // Handle item clicks
            view.setOnClickListener(this);

            // Handle context menu clicks
            view.setOnCreateContextMenuListener(this);

            // Store listener for callback
            this.listener = listener;

            // Store subviews
            textPlaylistName = view.findViewById(R.id.text_playlist_name);
            textEpisodeCount = view.findViewById(R.id.text_playlist_item_count);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is NO_POSITION while the holder is being removed or the data is
            // being changed; clicks in that window are dropped.
            int position = getAdapterPosition();

            // Forward click events via callback interface
            if (position != RecyclerView.NO_POSITION)
                listener.onItemClicked(position);
        }

        /**
         * used to fill context menu with menu extensions
         *
         * @param contextMenu the context menus
         * @param view        the actual view
         * @param info        the context menu info
         */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo info) {
            // The menu is inflated anew each time a context menu is created for this row.
            MenuInflater inflater = new MenuInflater(view.getContext());
            inflater.inflate(R.menu.menu_playlists_ctx, contextMenu);
        }

        /**
         * Called on list item click
         */
        interface IViewHolderClicks {
            void onItemClicked(int position);
        }
    }
}
