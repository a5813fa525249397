// Stand-in for androidx.core.view.WindowInsetsCompat, which the registries here don't serve: the
// members MobileInteractionBridge calls, through the platform's WindowInsets and its types.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
  private final WindowInsets insets;

  WindowInsetsCompat(WindowInsets insets) { this.insets = insets; }

  public boolean isVisible(int typeMask) { return insets.isVisible(typeMask); }

  public static final class Type {
    private Type() {}

    public static int statusBars() { return WindowInsets.Type.statusBars(); }

    public static int navigationBars() { return WindowInsets.Type.navigationBars(); }

    public static int captionBar() { return WindowInsets.Type.captionBar(); }

    public static int systemBars() { return WindowInsets.Type.systemBars(); }
  }
}
