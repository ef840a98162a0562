package com.welbelia.podcastpicker.adapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.p_2;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a touch event into item details for a row of either episode adapter's ViewHolder type.
 */
public class EpisodeListItemLookup<K> extends p_2 {
    private final RecyclerView recyclerView;

    public EpisodeListItemLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public p_2.a_2 getItemDetails(MotionEvent e) {
        View view = recyclerView.X(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.e0_2 viewHolder = recyclerView.m0(view);
            if (viewHolder instanceof EpisodeListItemSelectorAdapter.ViewHolder) {
                return ((EpisodeListItemSelectorAdapter.ViewHolder)viewHolder).getItemDetails();
            }
            else if (viewHolder instanceof PlaylistEpisodeListItemSelectorAdapter.ViewHolder) {
                return ((PlaylistEpisodeListItemSelectorAdapter.ViewHolder)viewHolder).getItemDetails();
            }
        }
        // Null when X gives no view, or when the holder from m0 belongs to neither adapter type.
        return null;
    }
}
