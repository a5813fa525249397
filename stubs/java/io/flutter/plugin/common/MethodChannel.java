// Stand-in for the Flutter engine's MethodChannel, which no registry serves: plain Java values
// travel through the stand-in BinaryMessenger, with no byte codec.
package io.flutter.plugin.common;

public final class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  /** A call to Dart, answered by the handler that the host set for this channel. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.toDart(name, new MethodCall(method, arguments), callback);
  }
}
