// Stand-in for androidx.core.view.WindowInsetsControllerCompat, which the registries here don't
// serve: the members MobileInteractionBridge calls, through the platform's WindowInsetsController.
package androidx.core.view;

import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
  public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
      WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

  private final WindowInsetsController controller;

  WindowInsetsControllerCompat(WindowInsetsController controller) { this.controller = controller; }

  public int getSystemBarsBehavior() { return controller.getSystemBarsBehavior(); }

  public void setSystemBarsBehavior(int behavior) { controller.setSystemBarsBehavior(behavior); }

  public void hide(int types) { controller.hide(types); }

  public void show(int types) { controller.show(types); }
}
