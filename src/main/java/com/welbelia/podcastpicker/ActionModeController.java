package com.welbelia.podcastpicker;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.b_2;
import androidx.recyclerview.selection.j0_2;

/**
 * All three menu callbacks return false and leave the menu untouched. The tracker is used only
 * when the mode is destroyed.
 */
public class ActionModeController implements androidx.appcompat.view.b_2.a_2 {
    private final j0_2 selectionTracker;

    ActionModeController(j0_2 tracker) {
        selectionTracker = tracker;
    }

    @Override
    public boolean onCreateActionMode(b_2 mode, Menu menu)
    {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(b_2 mode, Menu menu)
    {
        return false;
    }

    @Override
    public boolean onActionItemClicked(b_2 mode, MenuItem item)
    {
        return false;
    }

    @Override
    public void onDestroyActionMode(b_2 mode)
    {
        selectionTracker.e();
    }
}
