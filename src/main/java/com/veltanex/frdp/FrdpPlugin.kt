/*
 * Bridges a Flutter method channel and event channel to native sessions that each render into a
 * Flutter texture. onMethodCall dispatches by method name. Calls that need no session go through a
 * fresh, discarded NativeSession. Connect validates the configuration, may wait for a microphone
 * permission result, then registers a Session and runs the blocking native connect on a thread
 * pool, posting the result back to the main thread. Closing stops the session and detaches its
 * surface on the caller's thread, destroys it on the pool under the session's lock, then releases
 * the texture on the main thread. The canceled flag and that lock coordinate these threads.
 */
package com.veltanex.frdp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Recursively turns org.json values into Kotlin maps and lists that the channel codec can send,
 * with JSONObject.NULL becoming null; for example {"a":[1,null]} decodes to mapOf("a" to listOf(1,
 * null)).
 */
@Throws(JSONException::class)
private fun decode(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith {
        decode(value.get(it))
    }
    is JSONArray -> (0 until value.length()).map {
        decode(value.get(it))
    }
    else -> value
}

class FrdpPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, PluginRegistry.RequestPermissionsResultListener {
  /**
   * Cleared on engine detach, so queued event posts and late permission results stop acting after
   * that point.
   */
  private var attached = false
  private lateinit var channel: MethodChannel
  private lateinit var events: EventChannel
  private lateinit var context: Context
  private lateinit var textures: TextureRegistry
  private lateinit var sharedDirectory: File
  private val main = Handler(Looper.getMainLooper())
  private val executor = Executors.newCachedThreadPool()
  /**
   * Request code that identifies this plugin's own permission result; results with other codes are
   * left to other listeners.
   */
  private val microphoneRequest = 49231
  private var activityBinding: ActivityPluginBinding? = null
  private var systemCursor: SystemCursorBridge? = null
  /**
   * Arguments and pending result of the one connect call that is waiting for microphone
   * permission.
   */
  private var pendingPermission: Pair<Map<String, Any?>, MethodChannel.Result>? = null
  private var sink: EventChannel.EventSink? = null
  /**
   * mutableMapOf keeps insertion order, so sessions.values.lastOrNull() is the most recently
   * connected session.
   */
  private val sessions = mutableMapOf<String, Session>()

  /**
   * The native handle is created as soon as a Session is constructed, so every Session in the map
   * has a handle to stop and destroy.
   */
  private class Session(
    val id: String,
    val producer: TextureRegistry.SurfaceProducer,
  ) {
    val native = NativeSession()
    val handle = native.create(id)
    val canceled = AtomicBoolean(false)
    val released = AtomicBoolean(false)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    attached = true
    textures = binding.textureRegistry
    context = binding.applicationContext
    // Only the path is built here; the directory itself is created on the first getSharedDirectory
    // call.
    sharedDirectory = File(binding.applicationContext.filesDir, "FrdpShared")
    systemCursor = SystemCursorBridge(binding.getBinaryMessenger())
    // Storage and logging are set up through throwaway NativeSession instances; level 2 is the
    // same default that configureLogging and writeLog use.
    NativeSession().configureStorage(binding.applicationContext.filesDir.absolutePath)
    NativeSession().configureLogging(File(context.filesDir, "logs").absolutePath, 2)
    channel = MethodChannel(binding.binaryMessenger, "frdp")
    events = EventChannel(binding.binaryMessenger, "frdp/session/events")
    channel.setMethodCallHandler(this)
    events.setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
    sink = eventSink
  }

  override fun onCancel(arguments: Any?) { sink = null }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Runs before sink is cleared, so the cancellation error event for a waiting connect can still
    // reach Dart.
    cancelPermission()
    attached = false
    sink = null
    channel.setMethodCallHandler(null)
    events.setStreamHandler(null)
    sessions.values.toList().forEach { close(it) }
    sessions.clear()
    systemCursor?.dispose()
    systemCursor = null
    // shutdown lets already queued destroy and connect tasks finish but rejects new ones.
    executor.shutdown()
  }

  /**
   * The first call cancels the session; a repeated call only runs done at once, possibly before
   * the first close has finished destroying. Native callbacks are cleared first so no further
   * events or resizes get posted.
   */
  private fun close(session: Session, done: (() -> Unit)? = null) {
    if (session.canceled.getAndSet(true)) {
      done?.invoke()
      return
    }
    session.native.event = null
    session.native.size = null
    session.native.stop(session.handle)
    session.native.setSurface(session.handle, null)
    // destroy runs on the executor, off the main thread, and waits for a connect in progress to
    // return. The producer is then released back on the main thread, and `released` ensures it is
    // released at most once.
    executor.execute {
      synchronized(session) { session.native.destroy(session.handle) }
      main.post {
        if (!session.released.getAndSet(true)) session.producer.release()
        done?.invoke()
      }
    }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Arguments that are not a map are treated as an empty map.
    val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
    if (call.method == "configureLogging") {
      val directory = arguments["logDirectory"] as? String
        ?: File(context.filesDir, "logs").absolutePath
      val response = JSONObject(NativeSession()
        .configureLogging(directory, (arguments["logLevel"] as? Number)?.toInt() ?: 2))
      if (response.has("error")) {
        result.error("logging", response.getString("error"), null)
      } else {
        result.success(response.getString("path"))
      }
      return
    }
    if (call.method == "writeLog") {
      NativeSession().writeLog(
        (arguments["logLevel"] as? Number)?.toInt() ?: 2,
        arguments["logModule"] as? String ?: "frdp",
        arguments["message"] as? String ?: "")
      result.success(null)
      return
    }
    if (call.method == "setFullscreen") {
      val window = activityBinding?.activity?.window
      if (window == null) {
        result.error("noActivity", "No foreground activity", null)
        return
      }
      // Only a Boolean true enables fullscreen; a missing value or any other type disables it.
      val enabled = arguments["enabled"] == true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above a null insetsController leaves the bars unchanged, but success is
        // still returned.
        window.insetsController?.let { controller ->
          controller.systemBarsBehavior = if (enabled)
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          else WindowInsetsController.BEHAVIOR_DEFAULT
          if (enabled) {
            controller.hide(WindowInsets.Type.systemBars())
          } else {
            controller.show(WindowInsets.Type.systemBars())
          }
        }
      } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (enabled)
          (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        else View.SYSTEM_UI_FLAG_VISIBLE
      }
      result.success(null)
      return
    }
    if (call.method == "getSharedDirectory") {
      // An existing directory skips mkdirs; the error is reported only when the path is not a
      // directory and cannot be created.
      if (!sharedDirectory.isDirectory && !sharedDirectory.mkdirs()) {
        result.error("storage", "Unable to create shared directory", null)
      } else {
        result.success(sharedDirectory.absolutePath)
      }
      return
    }
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
      return
    }
    if (call.method == "getDiagnostics") {
      result.success(decode(JSONObject(NativeSession().diagnostics())))
      return
    }
    if (call.method == "validateConfiguration") {
      val summary = JSONObject(NativeSession().configurationSummary(JSONObject(arguments).toString()))
      result.success(decode(summary))
      return
    }
    if (call.method == "getSettingsCatalog") {
      result.success(decode(JSONArray(NativeSession().settingsCatalog())))
      return
    }
    // The native summary decides validity. A failure is reported both as an error result and as an
    // error event through fail.
    if (call.method == "connect") {
      val summary = JSONObject(
        NativeSession().configurationSummary(JSONObject(arguments).toString()))
      if (!summary.optBoolean("valid")) {
        fail(result, "invalidConfiguration", summary.optString("message"), "configuration")
        return
      }
      // Permission is requested only when the validated configuration enables the microphone and
      // RECORD_AUDIO is not yet granted; the result is answered later in
      // onRequestPermissionsResult.
      if (summary.optBoolean("enableMicrophone") &&
          context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
          PackageManager.PERMISSION_GRANTED) {
        val activity = activityBinding?.activity
        if (activity == null) {
          fail(result, "activityUnavailable",
            "A foreground activity is required for microphone permission", "permission")
          return
        }
        // A second request while one is waiting is rejected rather than queued.
        if (pendingPermission != null) {
          fail(result, "permissionPending",
            "A microphone permission request is already pending", "permission")
          return
        }
        pendingPermission = arguments to result
        activity.requestPermissions(
          arrayOf(Manifest.permission.RECORD_AUDIO), microphoneRequest)
        return
      }
      connect(arguments, result)
      return
    }
    val identifier = arguments["sessionId"] as? String
    // Without a sessionId the latest session is used; an unknown sessionId yields null.
    val session = if (identifier == null) sessions.values.lastOrNull() else sessions[identifier]
    if (call.method == "getConnectionState") {
      // With no session the state is "disconnected", and that is also the fallback when the
      // metadata has no state key.
      val state = if (session == null) "disconnected" else JSONObject(
        session.native.metadata(session.handle, session.producer.id())).optString("state", "disconnected")
      result.success(state)
      return
    }
    if (call.method == "disconnect") {
      // Disconnecting without an id also cancels a connect that is waiting for permission.
      if (identifier == null) cancelPermission()
      val targets = (if (identifier == null) sessions.values.toList()
        else listOfNotNull(session))
      if (targets.isEmpty()) {
        result.success(null)
        return
      }
      // The result is answered once, after every close has called back. With two targets, pending
      // goes 2, 1, 0 and success is sent at 0; done always runs on the main thread, so the counter
      // is not shared across threads.
      var pending = targets.size
      targets.forEach {
          // Removing the session before closing it lets a new connect reuse the id right away.
          target -> sessions.remove(target.id)
          close(target) {
            pending -= 1
            if (pending == 0) result.success(null)
          }
        }
      return
    }
    if (session == null) {
      result.error("sessionNotFound", "No active session", null)
      return
    }
    if (call.method == "getSession") {
      result.success(decode(JSONObject(session.native.metadata(session.handle, session.producer.id()))))
    } else {
      // Any other method name is passed to native as a command; null means success, otherwise it
      // is the error message.
      val failure = session.native.command(session.handle, call.method, JSONObject(arguments).toString())
      if (failure == null) result.success(null) else result.error("invalidCommand", failure, null)
    }
  }

  private fun connect(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    // A missing sessionId gets a random UUID, and an id that is already active is rejected.
    val identifier = arguments["sessionId"] as? String ?: UUID.randomUUID().toString()
    if (sessions.containsKey(identifier)) {
      result.error("duplicateSession", "Session identifier is already active", null)
      return
    }
    val session = Session(identifier, textures.createSurfaceProducer())
    // The session is registered before the native connect starts, so a disconnect can cancel a
    // connect that is still in flight.
    sessions[identifier] = session
    // The texture stays 1x1 until native reports a real size through the size callback.
    session.producer.setSize(1, 1)
    session.producer.setCallback(object : TextureRegistry.SurfaceProducer.Callback {
      override fun onSurfaceAvailable() {
        if (!session.canceled.get()) session.native.setSurface(session.handle, session.producer.surface)
      }

      // Input is released before the surface is detached, so nothing is left pressed while
      // rendering is suspended. A canceled session's handle may already be destroyed.
      override fun onSurfaceCleanup() {
        if (session.canceled.get()) return
        session.native.command(session.handle, "releaseInput", "{}")
        session.native.setSurface(session.handle, null)
      }
    })
    session.native.setSurface(session.handle, session.producer.surface)
    // Native events are posted to the main thread and dropped once the engine is detached or the
    // session is canceled.
    session.native.event = { json -> main.post {
      if (attached && !session.canceled.get()) sink?.success(decode(JSONObject(json)))
    } }
    session.native.size = { width, height -> main.post {
      if (!session.canceled.get()) {
        // After resizing, the surface is fetched again and handed back to native.
        session.producer.setSize(width, height)
        session.native.setSurface(session.handle, session.producer.surface)
      }
    } }
    val configuration = JSONObject(arguments).toString()
    executor.execute {
      // If the session was canceled before this task ran, native connect is skipped and the
      // failure path runs. Holding the session keeps close's destroy off the handle meanwhile.
      val failure = synchronized(session) {
        if (session.canceled.get()) "Connection canceled" else session.native.connect(session.handle, configuration)
      }
      main.post {
        // A disconnect during connect sets canceled, so even a null failure goes down the error
        // path, reported as connectionCanceled with the message "Connection canceled".
        if (failure == null && !session.canceled.get()) {
          result.success(decode(JSONObject(session.native.metadata(session.handle, session.producer.id()))))
        } else {
          val canceled = session.canceled.get()
          // A canceled session's close has already queued destroy on the handle, so its last error
          // is not read. Otherwise it is read before close queues destroy.
          val error = if (canceled) null else decode(JSONObject(session.native.lastError(session.handle)))
          // For a plain connection failure this close does the real cleanup; for a canceled
          // session it returns at once.
          close(session)
          // A newer session may have taken the id since this one was canceled.
          sessions.remove(session.id, session)
          result.error(if (canceled) "connectionCanceled" else "connectionFailed", failure ?: "Connection canceled", error)
        }
      }
    }
  }

  /**
   * The error goes both to the event stream, if one is listening, and to the pending result;
   * category is also sent as phase.
   */
  private fun fail(result: MethodChannel.Result, code: String, message: String, category: String) {
    val event = mapOf("type" to "error", "code" to code, "message" to message,
      "category" to category, "phase" to category)
    sink?.success(event)
    result.error(code, message, event)
  }

  private fun cancelPermission() {
    val pending = pendingPermission ?: return
    // Cleared before failing, so the stored result is answered exactly once.
    pendingPermission = null
    fail(pending.second, "connectionCanceled", "Connection canceled", "canceled")
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    systemCursor?.attach(binding.activity)
    // The listener is added on every attach and reattach and removed on every detach, so only one
    // registration is active at a time.
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change keeps pendingPermission, so a waiting connect survives the activity
    // being recreated.
    activityBinding?.removeRequestPermissionsResultListener(this)
    systemCursor?.detach()
    activityBinding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // A final activity detach fails any waiting connect before the shared cleanup runs.
    cancelPermission()
    onDetachedFromActivityForConfigChanges()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ): Boolean {
    // The plugin's own request code is consumed (true) even when nothing is pending or the engine
    // is detached.
    if (requestCode != microphoneRequest) return false
    val pending = pendingPermission ?: return true
    pendingPermission = null
    if (!attached) return true
    // The permission is checked again through checkSelfPermission instead of being read from
    // grantResults.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED) {
      connect(pending.first, pending.second)
    } else {
      fail(pending.second, "microphonePermissionDenied",
        "Microphone access was denied", "permission")
    }
    return true
  }
}
