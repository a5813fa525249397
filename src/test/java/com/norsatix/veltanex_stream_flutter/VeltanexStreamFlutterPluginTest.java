/*
 * Calls each method channel of the streaming plugin through PluginHost's messenger as Dart would:
 * textures, USB session binding, saving a download through the create-document picker, immersive
 * mode with back-key forwarding, window geometry, the system cursor, configuration changes, and
 * clean-up on detach. A Dart handler on the interaction channel records the backEvent calls the
 * plugin makes. The static invoke helper is shared with MediaServicesTest and reaches the plugin's
 * static native entry points by name.
 */
package com.norsatix.veltanex_stream_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.veltanex.testing.CursorChecks;
import com.veltanex.testing.PluginHost;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each channel job of the streaming plugin as Dart calls it, through the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class VeltanexStreamFlutterPluginTest {
  /**
   * Package-visible so MediaServicesTest can use the same channel name.
   */
  static final String TEXTURE = "veltanex_stream_flutter/mobile_texture";
  private static final String FILES = "veltanex_stream_flutter/file_dialogs";
  private static final String INTERACTION = "veltanex_stream_flutter/mobile_interaction";
  /**
   * Kept as a field so a test can call the plugin's activity lifecycle methods directly.
   */
  private final VeltanexStreamFlutterPlugin plugin = new VeltanexStreamFlutterPlugin();
  private final PluginHost host;
  private final List<MethodCall> backEvents = new ArrayList<>();

  public VeltanexStreamFlutterPluginTest() {
    host = new PluginHost(plugin);
    // Records each call the plugin makes to Dart on the interaction channel and answers with null.
    host.messenger.setDartHandler(INTERACTION, (call, result) -> {
      backEvents.add(call);
      result.success(null);
    });
  }

  @After
  public void tearDown() {
    host.close();
  }

  static Object invoke(String name, Object... arguments) throws ReflectiveOperationException {
    // The first declared method with that name is invoked, whatever its parameter types, on a null
    // receiver, so only static methods can be reached this way.
    for (Method method : VeltanexStreamFlutterPlugin.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(null, arguments);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void texturesAreCreatedRegisteredAndDisposed() {
    assertNull(host.call(TEXTURE, "initializeMediaBridge", null).code);
    var texture = (Map<?, ?>) host.call(TEXTURE, "createHardwareTexture", Map.of("width", 640, "height", 360)).value;
    var producer = host.textures.producers.get(0);
    // The reply's textureId is the producer's id, and surfaceHandle is the separate nonzero key
    // that native code uses.
    assertEquals(producer.id(), texture.get("textureId"));
    assertNotEquals(0L, texture.get("surfaceHandle"));
    assertEquals(640, producer.getWidth());
    assertEquals(360, producer.getHeight());
    assertNotNull(producer.getCallback());

    // A missing height gives BAD_ARGS, and a zero width gives BAD_SIZE.
    assertEquals("BAD_ARGS", host.call(TEXTURE, "createHardwareTexture", Map.of("width", 640)).code);
    assertEquals("BAD_SIZE", host.call(TEXTURE, "createHardwareTexture", Map.of("width", 0, "height", 360)).code);

    // A wrong surfaceHandle for a real textureId, and an unknown textureId, both still get a reply
    // but must leave the producer alive.
    var mismatched = Map.of("textureId", texture.get("textureId"), "surfaceHandle", -1L);
    assertTrue(host.call(TEXTURE, "disposeHardwareTexture", mismatched).done);
    assertTrue(host.call(TEXTURE, "disposeHardwareTexture", Map.of("textureId", 99L, "surfaceHandle", 1L)).done);
    assertFalse(producer.released());
    // Only the matching id and handle pair releases the producer.
    var reply = host.call(TEXTURE, "disposeHardwareTexture", texture);
    assertNull(reply.code);
    assertTrue(producer.released());
  }

  @Test
  public void usbSessionsBindForTheNativeLibrary() throws ReflectiveOperationException {
    assertNull(host.call(TEXTURE, "bindUsbSession", Map.of("sessionId", "usb")).code);
    // The native lookup finds the bound session and its USB manager by id.
    var session = (AndroidUsbBridge.Session) invoke("nativeUsbHost", "usb");
    assertEquals("usb", session.sessionId);
    assertNotNull(session.manager);
    assertNull(host.call(TEXTURE, "unbindUsbSession", Map.of("sessionId", "usb")).code);
    assertNull(invoke("nativeUsbHost", "usb"));
    // With no sessionId the bind reaches the concurrent map with a null key, which throws, and
    // Dart sees USB_HOST_BIND.
    assertEquals("USB_HOST_BIND", host.call(TEXTURE, "bindUsbSession", Map.of()).code);
  }

  private File download() throws IOException {
    // The name report.bin is what pick expects as the picker's title.
    var file = new File(host.activity.getFilesDir(), "report.bin");
    Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
    return file;
  }

  /** The picker that saveDownload opened, answered through the activity binding. */
  private boolean pick(int resultCode, Uri document) {
    var started = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    assertEquals("report.bin", started.intent.getStringExtra(Intent.EXTRA_TITLE));
    // Delivers the picker's result through the activity binding; the boolean says whether the
    // plugin handled it.
    return host.binding.onActivityResult(started.requestCode, resultCode, new Intent().setData(document));
  }

  /** A provider's documents, files in the app's directory, as the picker hands them out. */
  public static class Documents extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      var file = new File(getContext().getFilesDir(), uri.getLastPathSegment());
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
      return 0;
    }
  }

  @Test
  public void saveDownloadCopiesTheFileToThePickedDocument() throws IOException {
    var path = Map.of("path", download().getPath());
    Robolectric.setupContentProvider(Documents.class, "documents");
    var saved = new File(host.activity.getFilesDir(), "saved.bin");
    // Six 9s are longer than the four bytes copied, so the exact 1, 2, 3, 4 result below shows the
    // old content was replaced, not just overwritten at the start.
    Files.write(saved.toPath(), new byte[] {9, 9, 9, 9, 9, 9});
    var document = Uri.parse("content://documents/saved.bin");
    // The first save waits on the picker, so a second save meanwhile is refused with
    // FILE_DIALOG_BUSY.
    var reply = host.messenger.call(FILES, "saveDownload", path);
    assertEquals("FILE_DIALOG_BUSY", host.call(FILES, "saveDownload", path).code);
    assertTrue(pick(Activity.RESULT_OK, document));
    // The copy finishes after the picker result is handled, so the reply is awaited.
    PluginHost.await(() -> reply.done);
    assertEquals(reply.toString(), true, reply.value);
    assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void saveDownloadFailures() throws IOException {
    var path = Map.of("path", download().getPath());
    var canceled = host.messenger.call(FILES, "saveDownload", path);
    pick(Activity.RESULT_CANCELED, null);
    // Cancelling answers false straight away, without waiting.
    assertEquals(false, canceled.value);

    var failing = host.messenger.call(FILES, "saveDownload", path);
    // No provider serves this authority, so opening the document fails and the reply is
    // FILE_SAVE_FAILED.
    pick(Activity.RESULT_OK, Uri.parse("content://nowhere/report.bin"));
    PluginHost.await(() -> failing.done);
    assertEquals("FILE_SAVE_FAILED", failing.code);

    // A missing source file is rejected before any picker opens.
    assertEquals("FILE_UNAVAILABLE", host.call(FILES, "saveDownload", Map.of("path", "/missing")).code);
    host.detachActivity();
    assertEquals("NO_ACTIVITY", host.call(FILES, "saveDownload", path).code);
  }

  private boolean dispatch(Object event) {
    // Events go through the window callback, which the plugin has wrapped.
    var callback = host.activity.getWindow().getCallback();
    return event instanceof KeyEvent
        ? callback.dispatchKeyEvent((KeyEvent) event)
        : callback.dispatchGenericMotionEvent((MotionEvent) event);
  }

  private static KeyEvent back(long downTime, int action, int source) {
    // Repeat count 0, meta state 0, device 5, scan code 0 and flags 0, with the source given by
    // the caller.
    return new KeyEvent(downTime, downTime, action, KeyEvent.KEYCODE_BACK, 0, 0, 5, 0, 0, source);
  }

  @Test
  public void immersiveModeHidesTheBarsAndSendsBackToDart() {
    WindowInsetsController controller = host.activity.getWindow().getInsetsController();
    int bars = WindowInsets.Type.systemBars();
    int behavior = controller.getSystemBarsBehavior();
    int shown = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    // Before immersive mode, the status and navigation bars are requested visible.
    assertEquals(shown, controller.getRequestedVisibleTypes() & shown);
    assertNull(host.call(INTERACTION, "setEnabled", true).code);
    // Enabling immersive mode hides the system bars and lets a swipe show them for a moment.
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
    assertEquals(0, controller.getRequestedVisibleTypes() & bars);

    long downTime = SystemClock.uptimeMillis();
    // In immersive mode the back key is consumed and sent to Dart instead of the activity.
    assertTrue(dispatch(back(downTime, KeyEvent.ACTION_DOWN, InputDevice.SOURCE_KEYBOARD)));
    assertEquals("backEvent", backEvents.get(0).method);
    assertEquals(false, backEvents.get(0).argument("duplicateSecondary"));
    // A mouse secondary-button press, followed by a back key from the mouse source, is flagged as
    // a duplicate of that press.
    var press = MotionEvent.obtain(downTime + 1, downTime + 1, MotionEvent.ACTION_BUTTON_PRESS, 1, 1, 1, 1, 0, 1, 1, 5, 0);
    press.setSource(InputDevice.SOURCE_MOUSE);
    press.setButtonState(MotionEvent.BUTTON_SECONDARY);
    dispatch(press);
    assertTrue(dispatch(back(downTime + 1, KeyEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE)));
    assertEquals(true, backEvents.get(1).argument("duplicateSecondary"));
    // Neither back reached the activity, so it is still running.
    assertFalse(host.activity.isFinishing());

    assertNull(host.call(INTERACTION, "setEnabled", false).code);
    // Disabling immersive mode restores the bars and the swipe behaviour that was in place before.
    assertEquals(shown, controller.getRequestedVisibleTypes() & bars);
    assertEquals(behavior, controller.getSystemBarsBehavior());
    dispatch(back(downTime + 2, KeyEvent.ACTION_DOWN, InputDevice.SOURCE_KEYBOARD));
    dispatch(back(downTime + 2, KeyEvent.ACTION_UP, InputDevice.SOURCE_KEYBOARD));
    // With immersive mode off, back goes to the activity and finishes it; Dart gets no third
    // event.
    assertEquals(2, backEvents.size());
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void geometryAnswersCornersAndCaptionInsets() {
    var geometry = (Map<?, ?>) host.call(INTERACTION, "geometry", null).value;
    assertEquals(true, geometry.get("roundedCornersAvailable"));
    for (String key : List.of("left", "top", "right", "bottom", "captionLeft", "captionTop", "captionRight", "captionBottom")) {
      // Every inset and caption inset is reported as an Integer.
      assertTrue(key, geometry.get(key) instanceof Integer);
    }
    host.detachActivity();
    // Without an activity there is no window to measure, so the reply is NO_WINDOW.
    assertEquals("NO_WINDOW", host.call(INTERACTION, "geometry", null).code);
  }

  @Test
  public void systemCursor() throws IOException {
    // The same open, shape, state, viewport and close checks that other plugins' cursors run, here
    // on this plugin's cursor channel.
    CursorChecks.openShapeStateViewportClose(host, "veltanex_stream_flutter/android_system_cursor");
  }

  @Test
  public void configurationChangeKeepsAWaitingSaveAndTheCursor() throws IOException {
    var document = Uri.parse("content://documents/report.bin");
    // Makes the document URI writable, so the save can finish once the picker answers.
    shadowOf(host.activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
    var save = host.messenger.call(FILES, "saveDownload", Map.of("path", download().getPath()));
    host.call("veltanex_stream_flutter/android_system_cursor", "open", Map.of("owner", 1));
    // Detaching for a configuration change removes the cursor view but leaves the pending save
    // waiting.
    plugin.onDetachedFromActivityForConfigChanges();
    assertNull(CursorChecks.cursorView(host));
    assertFalse(save.done);
    host.binding = new ActivityPluginBinding(host.activity);
    // A new binding is attached; once the looper idles, the cursor view is back, and the picker
    // result reaches the plugin through the new binding.
    plugin.onReattachedToActivityForConfigChanges(host.binding);
    PluginHost.idle();
    assertNotNull(CursorChecks.cursorView(host));
    assertTrue(pick(Activity.RESULT_OK, document));
    PluginHost.await(() -> save.done);
    assertEquals(true, save.value);
  }

  @Test
  public void detachesLeaveNoListenerCallbackOrTexture() throws IOException {
    var window = host.activity.getWindow();
    var callback = window.getCallback();
    // The plugin has put its own callback in front of the activity.
    assertTrue(callback != host.activity);
    host.call(TEXTURE, "createHardwareTexture", Map.of("width", 64, "height", 64));
    var save = host.messenger.call(FILES, "saveDownload", Map.of("path", download().getPath()));
    var binding = host.binding;
    host.detachActivity();
    // A full detach removes the plugin's listeners from the binding, gives the window its original
    // callback back, and fails the pending save.
    assertFalse(binding.hasListeners());
    assertSame(host.activity, window.getCallback());
    assertEquals("FILE_SAVE_FAILED", save.code);
    // Closing the host detaches the plugin from the engine, which must release the texture and
    // remove all four channel handlers.
    host.close();
    assertTrue(host.textures.producers.get(0).released());
    for (String channel : List.of(TEXTURE, FILES, INTERACTION, "veltanex_stream_flutter/android_system_cursor")) {
      assertFalse(channel, host.messenger.hasHandler(channel));
    }
  }
}
