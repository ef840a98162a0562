/*
 * Shows the imprint page by handing PrivacyManager's imprint title and the imprint text to the
 * layout builder shared with AboutPrivacyFragment.
 */
package com.welbelia.privacymanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.R;

/**
 * The imprint page of the About screen: its title and the imprint text.
 */
public class AboutImprintFragment extends Fragment {
    /**
     * The framework needs an empty public constructor to create the fragment again.
     */
    public AboutImprintFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context carries the host's theme, which the built views use.
        Context context = inflater.getContext();
        return AboutPrivacyFragment.textPage(context, PrivacyManager.getInstance().getImprintTitle(context), context.getString(R.string.imprint_text));
    }
}
