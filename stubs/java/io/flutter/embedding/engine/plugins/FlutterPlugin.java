// Stand-in for the Flutter engine's plugin interface (io.flutter.embedding.engine.plugins),
// which no registry serves: only the members the plugins use, and the binding the engine hands in.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plugin: the application, its messenger and its texture registry. */
  final class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    private final TextureRegistry textureRegistry;

    public FlutterPluginBinding(
        Context applicationContext, BinaryMessenger binaryMessenger, TextureRegistry textureRegistry) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
      this.textureRegistry = textureRegistry;
    }

    public Context getApplicationContext() { return applicationContext; }

    public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }

    public TextureRegistry getTextureRegistry() { return textureRegistry; }
  }
}
