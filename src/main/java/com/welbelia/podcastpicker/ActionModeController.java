/*
 * ActionMode callback tied to a SelectionTracker. Its only effect is clearing the tracker's
 * selection when the action mode ends.
 */
package com.welbelia.podcastpicker;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.selection.SelectionTracker;

public class ActionModeController implements androidx.appcompat.view.ActionMode.Callback {
    private final SelectionTracker selectionTracker;

    ActionModeController(SelectionTracker tracker) {
        selectionTracker = tracker;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the framework not to start the mode, and no menu items are added.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Ending the mode empties the whole selection in the shared tracker, which the list using
        // that tracker then reflects.
        selectionTracker.clearSelection();
    }
}
