// Stand-in for androidx.viewbinding.ViewBinding (view binding runtime): a generated binding that hands out its root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
