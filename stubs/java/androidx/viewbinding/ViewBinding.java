/*
 * Stand-in for androidx.viewbinding:viewbinding (not served by the build's registry): the interface generated
 * view-binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
