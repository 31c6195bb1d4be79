// Stand-in for androidx.viewbinding:viewbinding, which the Android Gradle plugin brings and no
// registry here serves: the one interface that generated bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
