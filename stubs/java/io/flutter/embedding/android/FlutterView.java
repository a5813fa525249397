// Stand-in for the Flutter engine's FlutterView, which no registry serves: a plain view that an
// Activity shows, where the engine would render.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
  public FlutterView(Context context) { super(context); }
}
