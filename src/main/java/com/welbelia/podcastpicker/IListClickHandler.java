package com.welbelia.podcastpicker;

/**
 * Receives list clicks as positions; implementers map the index to an entry.
 */
public interface IListClickHandler {
    /**
     * Handles a click on one of the list entries.
     *
     * @param position The index of the entry in the list
     */
    void handleClick(int position);
}
