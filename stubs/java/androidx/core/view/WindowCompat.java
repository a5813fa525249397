// Stand-in for androidx.core.view.WindowCompat, which the registries here don't serve: the one
// member MobileInteractionBridge calls, through the platform's WindowInsetsController.
package androidx.core.view;

import android.view.View;
import android.view.Window;

public final class WindowCompat {
  private WindowCompat() {}

  public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
    return new WindowInsetsControllerCompat(window.getInsetsController());
  }
}
