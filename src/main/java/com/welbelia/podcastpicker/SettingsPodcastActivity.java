/*
 * Shows settings for the last viewed podcast, using the global settings layout and toolbar around
 * a SettingsPodcastFragment. The title names that podcast when it is found and falls back to the
 * generic settings title otherwise. The setContentView override assigns the toolbar, so it runs
 * before the title is set.
 */
package com.welbelia.podcastpicker;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;

public class SettingsPodcastActivity extends FragmentActivity {

    private Toolbar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_global);

        this.getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new SettingsPodcastFragment()).commit();
        String title = getString(R.string.action_settings);
        DataModel dataModel = DataModel.getDataModel();
        // The podcast is looked up through the ID stored in the data model's state; a null result
        // keeps the generic title.
        Podcast podcast = dataModel.getPodcast(dataModel.getState().lastViewedPodcastID);
        if (podcast != null) {
            title = String.format(getString(R.string.title_activity_settings_podcast), podcast.name);
        }
        // mActionBar was assigned by the setContentView override called first in onCreate.
        this.mActionBar.setTitle(title);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.BLACK);

    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated against a detached LinearLayout for layout parameters, then set on the window
        // directly.
        ViewGroup wrapper = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, new LinearLayout(SettingsPodcastActivity.this), false);
        mActionBar = wrapper.findViewById(R.id.action_bar);
        mActionBar.setNavigationOnClickListener(v -> finish());
        getWindow().setContentView(wrapper);
    }
}
