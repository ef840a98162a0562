/*
 * Shows an upgrade button labelled with the price from the app's billing helper. The button is
 * enabled only when billing is set up, and a tap starts the purchase with finish as the completion
 * callback. Up in the action bar closes the screen.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.welbelia.podcastpicker.databinding.ActivityUpgradeBinding;
import com.welbelia.podcastpicker.logging.FileLog;

/**
 * Offers the in-app upgrade purchase.
 */

public class UpgradeActivity extends MemoryFriendlyActivity {
    private ActivityUpgradeBinding binding;

    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Billing setup is checked again at click time; if billing is not ready, the tap does nothing.
     */
    void doUpgrade() {
        if (PodcastPickerApp.getIAB().isBillingSetup()) {
            PodcastPickerApp.getIAB().startPurchase(this, this::finish);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        // The binding must be inflated before the button is configured below; setContentView
        // attaches it afterwards.
        binding = ActivityUpgradeBinding.inflate(getLayoutInflater());

        if (PodcastPickerApp.getIAB().isBillingSetup()) {
            this.binding.upgradeButton.setText(String.format(getString(R.string.upgradeNowPrice), PodcastPickerApp.getIAB().getUpgradePrice()));
            this.binding.upgradeButton.setEnabled(true);
        } else {
            this.binding.upgradeButton.setEnabled(false);
        }

        this.binding.upgradeButton.setOnClickListener(v -> doUpgrade());
        setContentView(binding.getRoot());
        FileLog.i("PodcastPickerApp", "OnCreate done");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
