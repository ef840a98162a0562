/*
 * Offers two ways to import subscriptions: picking an OPML file through the hosting
 * AddPodcastActivity, or typing a web address. A typed address is parsed into a Uri and handed to
 * FeedImporterActivity as intent data, where its scheme decides whether it is read locally or
 * downloaded. Choosing the web route swaps both buttons for the URL field, and cancel swaps back.
 */
package com.welbelia.podcastpicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.FragmentImportOpmlBinding;
import com.welbelia.podcastpicker.logging.FileLog;

public class ImportOPMLFragment extends Fragment {
    private static final String TAG = "ImportOPMLFragment";
    private FragmentImportOpmlBinding binding;

    public void importOPMLFile(Uri uri) {
        if(uri == null)
            return;

        Intent intent = new Intent(getActivity(), FeedImporterActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    protected void initViews() {
        binding.textStatus.setText("");
        // The host must be an AddPodcastActivity, or the cast throws. With no activity attached,
        // no listeners are set.
        AddPodcastActivity activity = (AddPodcastActivity)getActivity();
        if (activity != null) {
            binding.buttonImportOpmlFile.setVisibility(View.VISIBLE);
            binding.buttonImportOpmlFile.setOnClickListener((v) -> {
                activity.onImportOPMLFile();
            });

            binding.buttonImportWebsite.setOnClickListener((v) -> {
                binding.buttonImportOpmlFile.setVisibility(View.GONE);
                binding.buttonImportWebsite.setVisibility(View.GONE);
                binding.layoutImportUrl.setVisibility(View.VISIBLE);
            });

            binding.cancelButton.setOnClickListener((v) -> {
                setUserVisibleHint(true);
                // Hides the URL field and shows both choices again.
                binding.buttonImportOpmlFile.setVisibility(View.VISIBLE);
                binding.buttonImportWebsite.setVisibility(View.VISIBLE);
                binding.layoutImportUrl.setVisibility(View.GONE);
            });

            binding.importUrlButton.setOnClickListener((v) -> {
                String url = binding.urlString.getText().toString();
                try {
                    url = url.trim();
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    Uri uri = Uri.parse(url);
                    importOPMLFile(uri);
                } catch (Exception e) {
                    FileLog.e(TAG, "Failed to import from URL: " + url);
                    FileLog.e(TAG, e.getMessage());
                    binding.textStatus.setText(R.string.downloadFailed);
                }
            });

        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view. initViews
        // needs the binding, so it runs after inflation.
        binding = FragmentImportOpmlBinding.inflate(inflater, container, false);
        initViews();
        return binding.getRoot();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

}
