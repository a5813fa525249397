// Stand-in for the Flutter engine's ActivityPluginBinding, which no registry serves. It is also
// the engine's side: it holds one Activity and the plugins' listeners, and the host delivers
// permission and activity results through it, as the engine's activity does.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners =
      new ArrayList<>();
  private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) { this.activity = activity; }

  public Activity getActivity() { return activity; }

  public void addRequestPermissionsResultListener(
      PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(
      PluginRegistry.RequestPermissionsResultListener listener) {
    permissionListeners.remove(listener);
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    resultListeners.add(listener);
  }

  public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    resultListeners.remove(listener);
  }

  /** Engine side: hands a permission result to the listeners until one takes it. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
    for (var listener : new ArrayList<>(permissionListeners)) {
      if (listener.onRequestPermissionsResult(requestCode, permissions, grants)) return true;
    }
    return false;
  }

  /** Engine side: hands an activity result to the listeners until one takes it. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    for (var listener : new ArrayList<>(resultListeners)) {
      if (listener.onActivityResult(requestCode, resultCode, data)) return true;
    }
    return false;
  }

  public boolean hasListeners() {
    return !permissionListeners.isEmpty() || !resultListeners.isEmpty();
  }
}
