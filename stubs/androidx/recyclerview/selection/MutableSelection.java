// Stand-in for androidx.recyclerview.selection.MutableSelection (recyclerview-selection): a Selection the caller owns, filled by SelectionTracker.copySelection.
package androidx.recyclerview.selection;

public final class MutableSelection<K> extends Selection<K> {
    public MutableSelection() {
    }
}
