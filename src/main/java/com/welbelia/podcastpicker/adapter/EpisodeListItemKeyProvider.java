/*
 * Maps between row positions and selection keys by indexing into the caller's list, so keys follow
 * that list's order and an absent key yields -1.
 */
package com.welbelia.podcastpicker.adapter;

import androidx.recyclerview.selection.ItemKeyProvider;

import java.util.List;

public class EpisodeListItemKeyProvider<K> extends ItemKeyProvider<K> {

    private final List<K> itemKeyList;

    public EpisodeListItemKeyProvider(int scope, List<K> itemKeyList) {
        super(scope);
        this.itemKeyList = itemKeyList;
    }

    @Override
    public K getKey(int position) {
        return itemKeyList.get(position);
    }

    @Override
    public int getPosition(K key) {
        return itemKeyList.indexOf(key);
    }
}
