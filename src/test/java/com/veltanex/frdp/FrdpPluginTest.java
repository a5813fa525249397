/*
 * Drives the frdp method channel the way Dart does, through a PluginHost that holds the plugin, an
 * activity, a messenger and a texture registry, and checks the replies, the events on
 * frdp/session/events, the texture producers and the native sessions. Each test gets a fresh host
 * and a loopback ServerSocket on a free port, which every configuration points connect at, and
 * tearDown closes both. A reply's code is null on success and an error name otherwise. Native
 * session state is read back through getDiagnostics. Producers are indexed in the order they were
 * created, so producer(0) usually belongs to the first successful connect of a test.
 */
package com.veltanex.frdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.veltanex.testing.CursorChecks;
import com.veltanex.testing.PluginHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each frdp job as Dart calls it, through the stand-in engine and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FrdpPluginTest {
  private static final String FRDP = "frdp";
  private final PluginHost host = new PluginHost(new FrdpPlugin());
  /**
   * The backlog of 50 lets the kernel complete many handshakes without the test ever calling
   * accept, so a native connect to this port succeeds.
   */
  private final ServerSocket server = listen();

  /**
   * A field initializer cannot throw a checked exception, so an IOException is rethrown as an
   * AssertionError, which fails the test.
   */
  private static ServerSocket listen() {
    try {
      return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @After
  public void tearDown() throws IOException {
    // The host goes first: its close detaches the plugin and waits until every producer is
    // released, so the sessions are gone before the listener they reached is closed.
    host.close();
    server.close();
  }

  /**
   * Connect arguments for a 1280x720 desktop on the loopback listener. A null sessionId leaves the
   * key out, and the plugin then picks an id itself.
   */
  private Map<String, Object> configuration(String sessionId) {
    var arguments = new HashMap<String, Object>();
    arguments.put("host", server.getInetAddress().getHostAddress());
    arguments.put("port", server.getLocalPort());
    arguments.put("desktopWidth", 1280);
    arguments.put("desktopHeight", 720);
    if (sessionId != null) arguments.put("sessionId", sessionId);
    return arguments;
  }

  /**
   * Waits for the answer and fails with the reply's text if it carries an error code. The value is
   * the session map.
   */
  private Map<?, ?> connect(String sessionId) {
    var reply = host.call(FRDP, "connect", configuration(sessionId));
    assertNull(reply.toString(), reply.code);
    return (Map<?, ?>) reply.value;
  }

  private TextureRegistry.SurfaceProducer producer(int index) {
    return host.textures.producers.get(index);
  }

  /**
   * Scans the sessions list from getDiagnostics for a matching sessionId. A null result means the
   * native side no longer holds that session.
   */
  private Map<?, ?> nativeSession(String sessionId) {
    var sessions = (List<?>) ((Map<?, ?>) host.call(FRDP, "getDiagnostics", null).value).get("sessions");
    for (Object session : sessions) {
      if (sessionId.equals(((Map<?, ?>) session).get("sessionId"))) return (Map<?, ?>) session;
    }
    return null;
  }

  @Test
  public void loggingAnswersItsFileAndWriteLogAppendsToIt() throws IOException {
    var files = host.activity.getFilesDir();
    // With no arguments, configureLogging answers the default path under filesDir/logs.
    assertEquals(new File(files, "logs/frdp.log").getPath(), host.call(FRDP, "configureLogging", null).value);
    var directory = new File(files, "custom");
    var path = (String) host.call(FRDP, "configureLogging",
        Map.of("logDirectory", directory.getPath(), "logLevel", 3)).value;
    assertEquals(directory, new File(path).getParentFile());
    assertNull(host.call(FRDP, "writeLog",
        Map.of("logLevel", 3, "logModule", "test", "message", "hello")).code);
    // The written line holds the module and the message separated by a space.
    assertTrue(Files.readString(new File(path).toPath()).contains("test hello"));

    // A plain file named blocker means nothing can be created beneath it, so asking for a log
    // directory inside it fails with the code logging.
    var blocker = new File(files, "blocker");
    assertTrue(blocker.createNewFile());
    assertEquals("logging", host.call(FRDP, "configureLogging",
        Map.of("logDirectory", new File(blocker, "logs").getPath())).code);
  }

  @Test
  public void setFullscreenHidesAndShowsTheSystemBars() {
    WindowInsetsController controller = host.activity.getWindow().getInsetsController();
    int bars = WindowInsets.Type.systemBars();
    assertNull(host.call(FRDP, "setFullscreen", Map.of("enabled", true)).code);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
    // Once the bars are hidden, none of the system-bar bits remain among the requested visible
    // types.
    assertEquals(0, controller.getRequestedVisibleTypes() & bars);
    assertNull(host.call(FRDP, "setFullscreen", Map.of("enabled", false)).code);
    assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, controller.getSystemBarsBehavior());
    assertEquals(bars, controller.getRequestedVisibleTypes() & bars);

    host.detachActivity();
    // After the activity is detached there is no window to change, so the call answers noActivity.
    assertEquals("noActivity", host.call(FRDP, "setFullscreen", Map.of("enabled", true)).code);
  }

  @Test
  public void sharedDirectoryAndPlatformVersion() {
    var shared = new File(host.activity.getFilesDir(), "FrdpShared");
    // Answering the path also creates the directory, which isDirectory then confirms.
    assertEquals(shared.getPath(), host.call(FRDP, "getSharedDirectory", null).value);
    assertTrue(shared.isDirectory());
    assertEquals("Android " + Build.VERSION.RELEASE, host.call(FRDP, "getPlatformVersion", null).value);
  }

  @Test
  public void nativeJsonIsDecodedIntoMapsAndLists() {
    var diagnostics = (Map<?, ?>) host.call(FRDP, "getDiagnostics", null).value;
    assertEquals(host.activity.getFilesDir().getPath(), diagnostics.get("storage"));
    assertTrue(diagnostics.get("sessions") instanceof List);

    // When only host is given, the summary fills in port 3389. An empty map is reported as invalid
    // in the value rather than as an error code.
    var summary = (Map<?, ?>) host.call(FRDP, "validateConfiguration", Map.of("host", "localhost")).value;
    assertEquals(true, summary.get("valid"));
    assertEquals(3389, summary.get("port"));
    summary = (Map<?, ?>) host.call(FRDP, "validateConfiguration", Map.of()).value;
    assertEquals(false, summary.get("valid"));

    var catalog = (List<?>) host.call(FRDP, "getSettingsCatalog", null).value;
    var first = (Map<?, ?>) catalog.get(0);
    assertEquals("host", first.get("key"));
    assertTrue(first.containsKey("default"));
    // containsKey tells an explicit null default apart from an absent key. The host entry carries
    // an explicit null.
    assertNull(first.get("default"));
  }

  @Test
  public void connectAnswersTheSessionOnItsTexture() {
    var events = host.messenger.listen("frdp/session/events", null);
    var session = connect("a");
    assertEquals("a", session.get("sessionId"));
    assertEquals("connected", session.get("state"));
    // The comparison goes through Number.longValue, so it holds whichever boxed type textureId
    // arrives as.
    assertEquals(producer(0).id(), ((Number) session.get("textureId")).longValue());
    assertEquals(1280, session.get("width"));
    assertEquals(720, session.get("height"));
    assertEquals(1280, producer(0).getWidth());
    assertEquals(720, producer(0).getHeight());
    // The first event is the connected state for session a.
    assertEquals(Map.of("type", "state", "state", "connected", "sessionId", "a"), events.get(0));
    assertNotNull(connect(null).get("sessionId"));
  }

  @Test
  public void connectFailures() throws IOException {
    var events = host.messenger.listen("frdp/session/events", null);
    // With only a port and no host, the configuration is rejected, and the same error details are
    // also sent as the first event. No producer is kept, so session b below gets producer(1).
    var reply = host.call(FRDP, "connect", Map.of("port", 1));
    assertEquals("invalidConfiguration", reply.code);
    assertEquals(reply.details, events.get(0));

    connect("a");
    assertEquals("duplicateSession", host.call(FRDP, "connect", configuration("a")).code);

    var closed = configuration("b");
    // Binding a socket and closing it leaves a port with nothing listening, so the connect is
    // refused. The producer made for b must then be released and the session forgotten.
    var unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.put("port", unused.getLocalPort());
    unused.close();
    reply = host.call(FRDP, "connect", closed);
    assertEquals("connectionFailed", reply.code);
    assertEquals("connectionFailed", ((Map<?, ?>) reply.details).get("code"));
    // The producer is released on a later looper turn, hence the await.
    PluginHost.await(() -> producer(1).released());
    assertEquals("sessionNotFound", host.call(FRDP, "getSession", Map.of("sessionId", "b")).code);
  }

  /**
   * Sends a connect that asks for the microphone without waiting for its reply. It runs the main
   * looper once so the plugin can request RECORD_AUDIO, and returns the reply while it is still
   * pending.
   */
  private BinaryMessenger.Reply startMicrophoneConnect(String sessionId) {
    var arguments = configuration(sessionId);
    arguments.put("enableMicrophone", true);
    var reply = host.messenger.call(FRDP, "connect", arguments);
    PluginHost.idle();
    return reply;
  }

  /**
   * Answers the activity's last permission request as the system would. Granting also updates the
   * application's permission state, so a later check sees it. The binding must report that it
   * handled the result.
   */
  private void deliverPermission(boolean granted) {
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    var request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    assertTrue(host.binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
  }

  @Test
  public void microphonePermissionIsAskedBeforeConnecting() {
    var waiting = startMicrophoneConnect("a");
    assertFalse(waiting.done);
    // A second microphone connect while the first request is outstanding is refused at once with
    // permissionPending.
    assertEquals("permissionPending", startMicrophoneConnect("b").code);
    deliverPermission(true);
    PluginHost.await(() -> waiting.done);
    assertEquals("connected", ((Map<?, ?>) waiting.value).get("state"));

    // Revoking the permission makes the next microphone connect ask again instead of going
    // straight through.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    var denied = startMicrophoneConnect("c");
    assertFalse(denied.done);
    deliverPermission(false);
    assertEquals("microphonePermissionDenied", denied.code);
  }

  @Test
  public void waitingConnectIsCanceledWithoutAnActivity() {
    var waiting = startMicrophoneConnect("a");
    // A disconnect without a sessionId also cancels the connect that is waiting for the
    // permission.
    assertNull(host.call(FRDP, "disconnect", null).code);
    assertEquals("connectionCanceled", waiting.code);

    var detached = startMicrophoneConnect("b");
    // Losing the activity cancels a connect that waits for a permission answer. With no activity,
    // a new microphone connect fails at once with activityUnavailable.
    host.detachActivity();
    assertEquals("connectionCanceled", detached.code);
    assertEquals("activityUnavailable", startMicrophoneConnect("c").code);
  }

  @Test
  public void connectionStateAndSessionOfTheLatestOrNamedSession() {
    // With no sessions, the state is disconnected and getSession answers sessionNotFound.
    assertEquals("disconnected", host.call(FRDP, "getConnectionState", null).value);
    assertEquals("sessionNotFound", host.call(FRDP, "getSession", null).code);
    connect("a");
    connect("b");
    // Without a sessionId, getSession answers the most recently connected session, here b.
    assertEquals("b", ((Map<?, ?>) host.call(FRDP, "getSession", null).value).get("sessionId"));
    assertEquals("a", ((Map<?, ?>) host.call(FRDP, "getSession", Map.of("sessionId", "a")).value).get("sessionId"));
    assertEquals("connected", host.call(FRDP, "getConnectionState", Map.of("sessionId", "a")).value);
    // An unknown id gives the state disconnected, not an error.
    assertEquals("disconnected", host.call(FRDP, "getConnectionState", Map.of("sessionId", "x")).value);
  }

  @Test
  public void sessionCommandsReachTheNativeSession() {
    connect("a");
    // Each command carrying only a sessionId must answer success with a null value.
    for (String method : List.of("sendPointerEvent", "sendKeyEvent", "sendText", "releaseInput",
        "sendScrollEvent", "sendTouchEvent", "updateCursor", "synchronizeLocks", "sendClipboardText",
        "activateCursor", "deactivateCursor")) {
      var reply = host.call(FRDP, method, Map.of("sessionId", "a"));
      assertTrue(method + " " + reply, reply.done && reply.code == null && reply.value == null);
    }
    // Of these commands, only releaseInput has added to the native release count so far.
    assertEquals(1, nativeSession("a").get("inputReleases"));
    assertNull(host.call(FRDP, "resize", Map.of("sessionId", "a", "width", 800, "height", 600)).code);
    // The resize reaches the producer asynchronously. A width of 0 with no height, and an unknown
    // method, both answer invalidCommand.
    PluginHost.await(() -> producer(0).getWidth() == 800 && producer(0).getHeight() == 600);
    assertEquals("invalidCommand", host.call(FRDP, "resize", Map.of("sessionId", "a", "width", 0)).code);
    assertEquals("invalidCommand", host.call(FRDP, "unknownCommand", Map.of("sessionId", "a")).code);

    // Cleaning up the producer takes the surface away: the native session drops it and releases
    // input a second time. available hands the surface back.
    producer(0).cleanup();
    assertEquals(false, nativeSession("a").get("surface"));
    assertEquals(2, nativeSession("a").get("inputReleases"));
    producer(0).available();
    assertEquals(true, nativeSession("a").get("surface"));
  }

  @Test
  public void disconnectReleasesEachProducerOnceAndEndsItsEvents() {
    var events = host.messenger.listen("frdp/session/events", null);
    connect("a");
    connect("b");
    connect("c");
    // Each connect sends one connected event.
    assertEquals(3, events.size());
    // Disconnecting a releases only its own producer.
    assertNull(host.call(FRDP, "disconnect", Map.of("sessionId", "a")).code);
    assertEquals(1, producer(0).releaseCount);
    assertFalse(producer(1).released());
    // Disconnecting every session answers on a later looper turn, so the reply starts out not
    // done.
    var all = host.messenger.call(FRDP, "disconnect", null);
    assertFalse(all.done);
    PluginHost.await(() -> all.done);
    // Every producer is released exactly once, including producer(0), which was released before.
    for (var producer : host.textures.producers) assertEquals(1, producer.releaseCount);
    assertNull(nativeSession("b"));
    assertEquals("disconnected", host.call(FRDP, "getConnectionState", null).value);
    // Disconnecting sends no further events, so the count stays at 3.
    assertEquals(3, events.size());
  }

  @Test
  public void aCanceledConnectLeavesTheSessionThatTookItsId() {
    // The three calls are sent without waiting, so they overlap. The disconnect cancels the first
    // connect, and the second connect, which reuses the id, must survive that cancel.
    var first = host.messenger.call(FRDP, "connect", configuration("kiosk"));
    var disconnect = host.messenger.call(FRDP, "disconnect", Map.of("sessionId", "kiosk"));
    var again = configuration("kiosk");
    again.put("desktopWidth", 1024);
    again.put("desktopHeight", 768);
    var second = host.messenger.call(FRDP, "connect", again);
    PluginHost.await(() -> first.done && disconnect.done && second.done);
    assertEquals("connectionCanceled", first.code);
    assertNull(first.details);
    assertNull(second.toString(), second.code);
    var session = host.call(FRDP, "getSession", Map.of("sessionId", "kiosk"));
    assertNull(session.toString(), session.code);
    // A width of 1024 shows that the surviving session is the one the second connect made.
    assertEquals(1024, ((Map<?, ?>) session.value).get("width"));
    assertNull(host.call(FRDP, "disconnect", null).code);
    // producer(1) belongs to the second connect and is released once, by the disconnect of every
    // session.
    assertEquals(1, producer(1).releaseCount);
    assertNull(nativeSession("kiosk"));
  }

  @Test
  public void disconnectDuringAConnectDestroysTheHandleOnlyAfterTheConnectReturns() throws Exception {
    // Connections fill the listener's queue until one times out; it then drops the native
    // connect's SYN too, so that connect stays in progress.
    var full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    var queued = new ArrayList<Socket>();
    try {
      // Each socket tries for 200 ms. The first one that times out shows that the backlog of 1 is
      // full.
      for (boolean filled = false; !filled; ) {
        var socket = new Socket();
        queued.add(socket);
        try {
          socket.connect(full.getLocalSocketAddress(), 200);
        } catch (SocketTimeoutException timedOut) {
          filled = true;
        }
      }
      var arguments = configuration("slow");
      arguments.put("port", full.getLocalPort());
      // The 2500 ms timeout keeps the native connect pending well past the 300 ms check below. It
      // still ends within await's five seconds.
      arguments.put("connectTimeoutMs", 2500);
      var first = host.messenger.call(FRDP, "connect", arguments);
      PluginHost.await(() -> "connecting".equals(nativeSession("slow").get("state")));
      var disconnect = host.messenger.call(FRDP, "disconnect", Map.of("sessionId", "slow"));
      // 300 ms after the disconnect, the native session must still exist, because its connect has
      // not yet returned.
      Thread.sleep(300);
      assertNotNull(nativeSession("slow"));
      PluginHost.await(() -> first.done && disconnect.done);
      assertEquals("connectionCanceled", first.code);
      assertNull(nativeSession("slow"));
      assertEquals(1, producer(0).releaseCount);
    } finally {
      // The queued client sockets and the full listener are closed even if an assertion failed.
      for (var socket : queued) socket.close();
      full.close();
    }
  }

  @Test
  public void systemCursor() throws IOException {
    // Runs the shared system-cursor checks on frdp's own cursor channel.
    CursorChecks.openShapeStateViewportClose(host, "frdp/android_system_cursor");
  }

  @Test
  public void engineDetachClosesEverySessionAndCancelsAWaitingConnect() {
    connect("a");
    var waiting = startMicrophoneConnect("b");
    // Closing the host detaches the activity and then the engine. This cancels the connect that
    // waits for a permission answer, releases a's producer and removes the channel's handler.
    host.close();
    assertEquals("connectionCanceled", waiting.code);
    PluginHost.await(() -> producer(0).released());
    assertFalse(host.messenger.hasHandler(FRDP));
  }
}
