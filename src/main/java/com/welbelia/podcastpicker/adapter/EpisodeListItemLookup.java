/*
 * Resolves a touch to the selection details of the row under it, so the selection library can ask
 * either episode adapter which item a gesture hit. It finds the child view at the touch
 * coordinates, takes that view's holder and delegates to the holder's own getItemDetails, which
 * reads the key from its adapter's key list.
 */
package com.welbelia.podcastpicker.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

public class EpisodeListItemLookup<K> extends ItemDetailsLookup<K> {
    private final RecyclerView recyclerView;

    public EpisodeListItemLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetailsLookup.ItemDetails<K> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
            if (viewHolder instanceof EpisodeListItemSelectorAdapter.ViewHolder) {
                return ((EpisodeListItemSelectorAdapter.ViewHolder)viewHolder).getItemDetails();
            }
            else if (viewHolder instanceof PlaylistEpisodeListItemSelectorAdapter.ViewHolder) {
                return ((PlaylistEpisodeListItemSelectorAdapter.ViewHolder)viewHolder).getItemDetails();
            }
        }
        // Null when no view is under the touch, or when its holder belongs to neither adapter type.
        return null;
    }
}
