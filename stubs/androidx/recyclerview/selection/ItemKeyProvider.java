// Stand-in for androidx.recyclerview.selection.ItemKeyProvider (recyclerview-selection): maps adapter positions to selection keys and back.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;
    public static final int SCOPE_CACHED = 1;

    // The scope does not change anything here: the tracker only asks for keys of rows that are on screen.
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
