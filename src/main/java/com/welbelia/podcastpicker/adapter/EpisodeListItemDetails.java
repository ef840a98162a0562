package com.welbelia.podcastpicker.adapter;

import androidx.recyclerview.selection.ItemDetailsLookup;

/**
 * Selection details of one episode row: its adapter position and its selection key.
 */
public class EpisodeListItemDetails<K> extends ItemDetailsLookup.ItemDetails<K> {
    private final int position;
    private final K selectionKey;

    public EpisodeListItemDetails(int position, K selectionKey) {
        this.position = position;
        this.selectionKey = selectionKey;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public K getSelectionKey() {
        return selectionKey;
    }
}
