// Stand-in for androidx.recyclerview.selection.StorageStrategy (recyclerview-selection): writes selected keys to a Bundle and reads them back.
package androidx.recyclerview.selection;

import android.os.Bundle;

public abstract class StorageStrategy<K> {
    StorageStrategy() {
    }

    abstract void write(Bundle state, String bundleKey, Selection<K> selection);

    abstract void read(Bundle state, String bundleKey, Selection<K> into);

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override
            void write(Bundle state, String bundleKey, Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (Long key : selection) {
                    keys[i++] = key;
                }
                // Stores the long array directly under bundleKey; the library wraps it, with the
                // key type, in a nested Bundle.
                state.putLongArray(bundleKey, keys);
            }

            @Override
            void read(Bundle state, String bundleKey, Selection<Long> into) {
                long[] keys = state.getLongArray(bundleKey);
                if (keys != null) {
                    for (long key : keys) {
                        into.keys.add(key);
                    }
                }
            }
        };
    }
}
