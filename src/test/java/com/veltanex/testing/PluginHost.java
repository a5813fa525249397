/*
 * Hosts one plugin the way the engine does. It builds a set-up Activity showing a FlutterView,
 * attaches the plugin to an engine binding that carries the messenger and the texture registry,
 * and then attaches it to the activity. Tests talk through call or messenger and drive the main
 * looper with idle and await, because replies and texture work may complete only after the looper
 * runs. close tears everything down in the engine's order.
 */
package com.veltanex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The engine's part, as the example does it: one plugin on the stand-in engine and an activity. */
public final class PluginHost {
  /**
   * setup takes the activity through create, start and resume, so it has a window and a decor
   * view.
   */
  public final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
  public final Activity activity = controller.get();
  public final FlutterView flutterView = new FlutterView(activity);
  public final BinaryMessenger messenger = new BinaryMessenger();
  public final TextureRegistry textures = new TextureRegistry();
  public final FlutterPlugin.FlutterPluginBinding engine;
  public final FlutterPlugin plugin;
  public ActivityPluginBinding binding;

  public PluginHost(FlutterPlugin plugin) {
    this.plugin = plugin;
    // The FlutterView becomes the content before the plugin attaches, so it is already in the
    // activity's window when the plugin sees the activity.
    activity.setContentView(flutterView);
    engine = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger, textures);
    plugin.onAttachedToEngine(engine);
    attach();
  }

  /**
   * A new binding is made on each attach, so the plugin can be attached again after
   * detachActivity.
   */
  public void attach() {
    binding = new ActivityPluginBinding(activity);
    ((ActivityAware) plugin).onAttachedToActivity(binding);
  }

  public void detachActivity() {
    ((ActivityAware) plugin).onDetachedFromActivity();
    binding = null;
  }

  /** The engine's shutdown: the activity first, then the engine. */
  public void close() {
    // The activity is detached only if it is still attached. close then waits until every producer
    // is released.
    if (binding != null) detachActivity();
    plugin.onDetachedFromEngine(engine);
    await(() -> textures.producers.stream().allMatch(producer -> producer.released()));
  }

  /** A call as Dart makes it, answered before it returns. */
  public BinaryMessenger.Reply call(String channel, String method, Object arguments) {
    var reply = messenger.call(channel, method, arguments);
    // Blocks until the reply is done, or fails after five seconds.
    await(() -> reply.done);
    return reply;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, five seconds at most. */
  public static void await(BooleanSupplier condition) {
    // Up to 500 rounds of idling the looper and sleeping 10 ms gives about five seconds. The
    // condition is checked again after idling, so no sleep is spent once it holds.
    for (int wait = 0; !condition.getAsBoolean() && wait < 500; wait++) {
      idle();
      if (condition.getAsBoolean()) return;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue("timed out", condition.getAsBoolean());
  }
}
