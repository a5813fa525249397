package com.veltanex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norsatix.veltanex_stream_flutter.VeltanexStreamFlutterPlugin;
import com.veltanex.frdp.FrdpPlugin;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Flutter engine's part, which can't be had here: an Activity that shows a FlutterView, the
 * engine side from stubs/, both plugins attached as the engine's plugin registrant attaches them,
 * then a few calls as the Dart side makes them, each reply and event printed. A loopback listening
 * socket takes the RDP server's place. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
  private final BinaryMessenger messenger = new BinaryMessenger();

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    activity.setContentView(new FlutterView(activity));
    var engine = new FlutterPlugin.FlutterPluginBinding(
        activity.getApplicationContext(), messenger, new TextureRegistry());
    var binding = new ActivityPluginBinding(activity);
    List<Object> plugins = List.of(new FrdpPlugin(), new VeltanexStreamFlutterPlugin());
    for (Object plugin : plugins) {
      ((FlutterPlugin) plugin).onAttachedToEngine(engine);
      ((ActivityAware) plugin).onAttachedToActivity(binding);
    }
    List<Object> events = messenger.listen("frdp/session/events", null);

    try (var server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      call("frdp", "getPlatformVersion", null);
      var configuration = Map.<String, Object>of(
          "sessionId", "example", "host", server.getInetAddress().getHostAddress(),
          "port", server.getLocalPort(), "desktopWidth", 1280, "desktopHeight", 720);
      call("frdp", "validateConfiguration", configuration);
      call("frdp", "connect", configuration);
      call("frdp", "getSession", Map.of("sessionId", "example"));
      call("frdp", "sendKeyEvent", Map.of("sessionId", "example", "keyCode", 30, "isDown", true));
      call("frdp", "disconnect", Map.of("sessionId", "example"));
    }
    System.out.println("frdp/session/events: " + events);

    call("veltanex_stream_flutter/mobile_texture", "initializeMediaBridge", null);
    var texture = (Map<?, ?>) call("veltanex_stream_flutter/mobile_texture",
        "createHardwareTexture", Map.of("width", 1280, "height", 720)).value;
    call("veltanex_stream_flutter/mobile_texture", "disposeHardwareTexture", texture);

    for (Object plugin : plugins) {
      ((ActivityAware) plugin).onDetachedFromActivity();
      ((FlutterPlugin) plugin).onDetachedFromEngine(engine);
    }
  }

  /** One call as Dart makes it; the main looper runs until the plugin answers. */
  private BinaryMessenger.Reply call(String channel, String method, Object arguments)
      throws InterruptedException {
    var reply = messenger.call(channel, method, arguments);
    for (int wait = 0; !reply.done && wait < 500; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!reply.done) Thread.sleep(10);
    }
    System.out.println(channel + " " + method + " " + arguments + " -> " + reply);
    return reply;
  }
}
