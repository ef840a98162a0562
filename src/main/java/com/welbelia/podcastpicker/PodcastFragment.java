/*
 * Shows a podcast's overview page: author, description in a web view, logo, and a subscribe button
 * that is hidden once subscribed. initViews runs from onCreateView and takes the podcast from the
 * hosting PodcastActivity. The subscribe button subscribes through DataModel, links any pending
 * authentication info to the podcast's ID and closes the activity. The podcast ID is stored in
 * instance state and read back in onActivityCreated if the field is still unset.
 */
package com.welbelia.podcastpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.FragmentPodcastBinding;
import com.welbelia.podcastpicker.model.AuthenticationInfo;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;

public class PodcastFragment extends Fragment {
    private static final String STATE_KEY_PODCAST_ID = "PodcastId";
    private FragmentPodcastBinding binding;
    private Podcast podcast;

    protected void initViews() {
        // The host must be PodcastActivity, since the podcast is read through its
        // getCurrentPodcast.
        PodcastActivity parent = (PodcastActivity) getActivity();

        if (parent != null) {
            podcast = parent.getCurrentPodcast();

            if (podcast.author != null) {
                binding.textPodcastAuthor.setText(podcast.author);
            }

            final Activity context = getActivity();
            if (context != null) {
                Helpers.getInstance().loadWebView(context, binding.textPodcastDescription, podcast.getDescription());
            }

            binding.buttonSubscribe.setOnClickListener(view -> {
                DataModel.getDataModel().subscribeToPodcast(podcast);

                final AuthenticationInfo authInfo = PodcastActivity.authInfo;
                // The auth info is linked only once the podcast has an ID; until then it is left
                // unsaved.
                if (authInfo != null && podcast.getId() != null) {
                    authInfo.setPodcastId(podcast.getId());
                    authInfo.save();
                }

                getActivity().finish();

            });
            // The button shows only for podcasts not yet subscribed.
            binding.buttonSubscribe.setVisibility(podcast.subscribed ? View.GONE : View.VISIBLE);

            // The logo is loaded only for a non-empty URL. readImage gets a callback that hands
            // its result to UIHelpers.setImage with the same view, URL and big size.
            if (podcast.logoUrl != null && podcast.logoUrl.length() > 0) {
                // A final local copy lets the callback use the URL even if the field later
                // changes.
                final String logoUrl = podcast.logoUrl;
                DataModel dataModel = DataModel.getDataModel();
                dataModel.readImage(podcast.logoUrl, ImageCache.IMAGE_SIZE_BIG, binding.imagePodcastLogo, podcast.getId(),
                        (imageView, errorToast) -> UIHelpers.setImage(
                                context,
                                binding.imagePodcastLogo,
                                logoUrl,
                                ImageCache.IMAGE_SIZE_BIG,
                                imageView, errorToast));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores only when initViews left no podcast set; a missing key reads as -1 and skips
        // the lookup.
        if (savedInstanceState != null && podcast == null) {
            long podcastId = savedInstanceState.getLong(STATE_KEY_PODCAST_ID, -1);
            if (podcastId != -1) {
                podcast = PodcastCache.findById(podcastId);
            }
        }
    }

    @Override
    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        binding = FragmentPodcastBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (podcast != null) {
            outState.putLong(STATE_KEY_PODCAST_ID, podcast.getId());
        }
    }
}
