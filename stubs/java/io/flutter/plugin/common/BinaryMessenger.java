// Stand-in for the Flutter engine's BinaryMessenger, which no registry serves. It is also the
// engine's side of the channels: it routes plain Java values by channel name between the
// plugins' handlers and the host, which plays Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) streams.remove(channel); else streams.put(channel, handler);
  }

  void toDart(String channel, MethodCall call, MethodChannel.Result callback) {
    var handler = dartHandlers.get(channel);
    var result = callback != null ? callback : new Reply();
    if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
  }

  /** Host side: Dart's handler for the plugin's calls on channel. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dartHandlers.put(channel, handler);
  }

  /** Host side: a call from Dart; a channel with no handler answers not implemented. */
  public Reply call(String channel, String method, Object arguments) {
    var reply = new Reply();
    var handler = handlers.get(channel);
    if (handler == null) reply.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), reply);
    return reply;
  }

  /** Host side: listens to an event channel; the list collects its events until cancel. */
  public List<Object> listen(String channel, Object arguments) {
    var events = new ArrayList<Object>();
    streams.get(channel).onListen(arguments, new EventChannel.EventSink() {
      public void success(Object event) { events.add(event); }
      public void error(String code, String message, Object details) {
        var reply = new Reply();
        reply.error(code, message, details);
        events.add(reply);
      }
      public void endOfStream() { events.add("endOfStream"); }
    });
    return events;
  }

  public void cancel(String channel, Object arguments) {
    streams.get(channel).onCancel(arguments);
  }

  public boolean hasHandler(String channel) { return handlers.containsKey(channel); }

  /** What Dart gets back from one call: a value, an error or not implemented, once set. */
  public static final class Reply implements MethodChannel.Result {
    public boolean done;
    public boolean notImplemented;
    public Object value;
    public String code;
    public String message;
    public Object details;

    public void success(Object result) {
      done = true;
      value = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
      done = true;
      code = errorCode;
      message = errorMessage;
      details = errorDetails;
    }

    public void notImplemented() {
      done = true;
      notImplemented = true;
    }

    @Override
    public String toString() {
      if (!done) return "(pending)";
      if (notImplemented) return "notImplemented";
      return code != null ? "error " + code + ": " + message + " " + details : "success " + value;
    }
  }
}
