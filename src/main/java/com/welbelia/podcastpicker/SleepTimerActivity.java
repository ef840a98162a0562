/*
 * Lets the user start or stop the SleepTimer singleton. initViews shows the minutes saved in
 * globalSettings; when a timer is already running, it labels the button as stop and hides the
 * minutes input. A click either stops the running timer or parses the entered minutes, saves them
 * and starts the timer on the PodcastPlayer, and both paths close the activity. Input that cannot
 * be parsed resets the field to the saved value and keeps the activity open.
 */
package com.welbelia.podcastpicker;

import android.os.Bundle;
import android.view.View;

import com.welbelia.podcastpicker.databinding.ActivitySleepTimerBinding;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.SleepTimer;

import java.util.Locale;

public class SleepTimerActivity extends MemoryFriendlyActivity {

    private ActivitySleepTimerBinding binding;

    protected void initViews() {
        binding.editTimerValue.setText(String.format(Locale.getDefault(),
                "%d", PodcastPickerApp.globalSettings.getSleepTimerMinutes()));

        if (SleepTimer.getInstance().isActive()) {
            binding.startStopSleepTimer.setText(R.string.stop_sleep_timer);
            binding.textViewLabel.setVisibility(View.INVISIBLE);
            binding.layoutMinutes.setVisibility(View.INVISIBLE);
        } else {
            binding.startStopSleepTimer.setText(R.string.start_sleep_timer);
            binding.textViewLabel.setVisibility(View.VISIBLE);
            binding.layoutMinutes.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding must exist before initViews, which writes into its views.
        binding = ActivitySleepTimerBinding.inflate(getLayoutInflater());

        initViews();
        setContentView(binding.getRoot());

        binding.startStopSleepTimer.setOnClickListener(view -> startStopButtonClicked());
    }

    void startStopButtonClicked() {
        SleepTimer sleepTimer = SleepTimer.getInstance();
        boolean callFinish = true;
        if (sleepTimer.isActive()) {
            sleepTimer.stop();
        }
        else {
            try {
                // Text such as "15" is saved as 15 minutes before the timer starts, so the next
                // visit shows 15. Empty or non-numeric text throws and is handled below.
                int minutes = Integer.parseInt(binding.editTimerValue.getText().toString());
                PodcastPickerApp.globalSettings.setSleepTimerMinutes(minutes);
                PodcastPickerApp.globalSettings.save();
                sleepTimer.start(PodcastPlayer.getInstance(getApplicationContext()), minutes);
            } catch (NumberFormatException e) {
                // User error, editTimerValue contains invalid number, so revert to the saved value.
                binding.editTimerValue.setText(String.format(Locale.getDefault(),
                        "%d", PodcastPickerApp.globalSettings.getSleepTimerMinutes()));
                // Keep the activity open.
                callFinish = false;
            }
        }
        // The activity closes after a stop or a successful start, but not after a parse failure.
        if (callFinish) {
            finish();
        }
    }
}
