// Stand-in for androidx.viewbinding (ViewBinding), which no registry here serves.
package androidx.viewbinding;

import android.view.View;

/** A binding's root view. */
public interface ViewBinding {
    View getRoot();
}
