// Stand-in for androidx.recyclerview.selection.SelectionTracker (recyclerview-selection): keeps the selected keys of a
// RecyclerView and saves them in a Bundle. While it holds a selection, a long press on a row selects the row and a tap
// toggles it; without one the touches pass to the rows (a tracker the app has dropped holds none, so it stays inert).
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    private final String id;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();

    SelectionTracker(String id, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
            ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
        this.id = id;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;
        recyclerView.addOnItemTouchListener(new TouchHandler());
    }

    public boolean isSelected(K key) {
        return key != null && selection.contains(key);
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public void copySelection(MutableSelection<K> dest) {
        dest.keys.clear();
        dest.keys.addAll(selection.keys);
    }

    /**
     * Any key is accepted; the library first asks its selection predicate.
     */
    public boolean select(K key) {
        if (!selection.keys.add(key)) {
            return false;
        }
        notifyRow(key);
        return true;
    }

    private boolean deselect(K key) {
        if (!selection.keys.remove(key)) {
            return false;
        }
        notifyRow(key);
        return true;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) {
            return false;
        }
        List<K> old = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : old) {
            notifyRow(key);
        }
        return true;
    }

    /**
     * Writes even an empty selection, where the library's tracker saves nothing.
     */
    public void onSaveInstanceState(Bundle state) {
        storage.write(state, bundleKey(), selection);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null || !state.containsKey(bundleKey())) {
            return;
        }
        selection.keys.clear();
        storage.read(state, bundleKey(), selection);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private String bundleKey() {
        return "androidx.recyclerview.selection:" + id;
    }

    /** Lets the adapter bind the row of this key again, so it shows its selected state. */
    private void notifyRow(K key) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int position = keyProvider.getPosition(key);
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            // The library notifies with a SELECTION_CHANGED_MARKER payload, so adapters there can
            // do a partial bind; here the row is always fully rebound.
            adapter.notifyItemChanged(position);
        }
    }

    private K keyAt(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        return details != null ? details.getSelectionKey() : null;
    }

    /** Watches the touches on the list; consumes the end of a gesture that changed the selection, so the row's click does not run. */
    private final class TouchHandler implements RecyclerView.OnItemTouchListener, GestureDetector.OnGestureListener {
        private final GestureDetector detector = new GestureDetector(recyclerView.getContext(), this);
        private boolean consume;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                consume = false;
            }
            detector.onTouchEvent(e);
            return consume && e.getActionMasked() == MotionEvent.ACTION_UP;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            if (disallow) {
                // A child takes over the gesture: stop a pending long press.
                long now = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                detector.onTouchEvent(cancel);
                cancel.recycle();
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            K key = keyAt(e);
            // With no selection a long press does nothing here, while the library's long press
            // selects the row and starts a selection.
            if (!selection.isEmpty() && key != null) {
                select(key);
                consume = true;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            K key = keyAt(e);
            if (selection.isEmpty() || key == null) {
                return false;
            }
            if (!deselect(key)) {
                select(key);
            }
            consume = true;
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    public static final class Builder<K> {
        private final String id;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;

        /**
         * No argument checks here; the library's Builder rejects a blank id or a RecyclerView that
         * has no adapter yet.
         */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storageStrategy) {
            this.id = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storageStrategy;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(id, recyclerView, keyProvider, detailsLookup, storage);
        }
    }
}
