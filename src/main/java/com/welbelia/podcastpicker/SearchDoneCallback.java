/*
 * Callback for a podcast search: a list of results on success, or a status code on failure.
 */
package com.welbelia.podcastpicker;

import com.welbelia.podcastpicker.model.PodcastSearchResult;

import java.util.List;

// Search done callback interface.
public interface SearchDoneCallback {
    void onSuccess(List<PodcastSearchResult> searchResults);
    void onFailure(int status);
}
