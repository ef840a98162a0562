/*
 * Base fragment that listens for feed-update broadcasts while it is resumed. onResume registers a
 * FeedUpdateReceiver, built with feedUpdateListener, for the four update actions. onPause
 * unregisters it, so each registration is paired with one removal.
 */
package com.welbelia.podcastpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welbelia.podcastpicker.model.FeedUpdateReceiver;
import com.welbelia.podcastpicker.model.IFeedUpdateListener;

public class FeedUpdateAwareFragment extends Fragment {
    private FeedUpdateReceiver feedUpdateReceiver = null;
    /**
     * Must be set before the first onResume. The receiver is built once with the value held at
     * that moment, and later assignments do not reach it.
     */
    IFeedUpdateListener feedUpdateListener;

    @Override
    public void onPause() {
        super.onPause();
        Context activity = getActivity();
        if (activity != null) {
            activity.unregisterReceiver(feedUpdateReceiver);
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onResume() {
        super.onResume();
        if (feedUpdateReceiver == null) {
            feedUpdateReceiver = new FeedUpdateReceiver(feedUpdateListener);
        }
        IntentFilter filter = new IntentFilter("feedUpdateStarted");
        filter.addAction("feedUpdateParsing");
        filter.addAction("feedUpdateDone");
        filter.addAction("allFeedsUpdateDone");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android T onward the receiver's export flag has to be specified
                activity.registerReceiver(feedUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(feedUpdateReceiver, filter);
            }
        }
    }

}
