// Stand-in for androidx.core.view.ViewCompat, which the registries here don't serve: the one
// member MobileInteractionBridge calls, through the platform's WindowInsets.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
  private ViewCompat() {}

  public static WindowInsetsCompat getRootWindowInsets(View view) {
    var insets = view.getRootWindowInsets();
    return insets == null ? null : new WindowInsetsCompat(insets);
  }
}
