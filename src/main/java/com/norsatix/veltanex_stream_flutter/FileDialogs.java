/*
 * Exposes a single "saveDownload" method-channel call that asks the user for a document location
 * and copies an existing local file to it. Only one request can be pending at a time, with its
 * Result and source file kept in fields. The call starts ACTION_CREATE_DOCUMENT. The activity
 * result then runs the copy on a single background thread and posts the reply back to the main
 * looper. finish clears the shared state before replying, so each Result is answered once.
 */
package com.norsatix.veltanex_stream_flutter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FileDialogs implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Request code used to recognise this class's own document-creation result among the
     * activity's results.
     */
    private static final int SAVE_DOCUMENT = 0xBFF1;
    private final MethodChannel channel;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ActivityPluginBinding binding;
    private MethodChannel.Result pending;
    private File source;

    FileDialogs(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "veltanex_stream_flutter/file_dialogs");
        channel.setMethodCallHandler(this);
    }

    void attach(ActivityPluginBinding value) { binding = value; value.addActivityResultListener(this); }

    void detach(boolean configurationChange) {
        if (binding != null) binding.removeActivityResultListener(this);
        binding = null;
        // During a configuration change the pending request stays open, so the result can still
        // arrive after the activity reattaches.
        if (!configurationChange) finish(null, "Document picker activity was detached");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"saveDownload".equals(call.method)) { result.notImplemented(); return; }
        // A second call while a picker is open is rejected; without this it would overwrite the
        // stored Result.
        if (pending != null) { result.error("FILE_DIALOG_BUSY", "A document picker is already open", null); return; }
        if (binding == null) { result.error("NO_ACTIVITY", "Document picker has no active window", null); return; }
        String path = call.argument("path");
        if (path == null || !new File(path).isFile()) { result.error("FILE_UNAVAILABLE", "Completed download is unavailable", null); return; }
        // These fields are set before the activity launch, so a launch failure can report through
        // finish.
        source = new File(path); pending = result;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_TITLE, source.getName());
        try { binding.getActivity().startActivityForResult(intent, SAVE_DOCUMENT); }
        catch (RuntimeException failure) { finish(null, failure.toString()); }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_DOCUMENT || pending == null) return false;
        // Cancelling the picker or getting no URI completes the call with false and no error.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) { finish(false, null); return true; }
        // The source file and Result are taken into locals because finish may clear the fields
        // before the background copy runs.
        Uri destination = data.getData(); File input = source; MethodChannel.Result output = pending;
        ContentResolver resolver = binding.getActivity().getContentResolver();
        io.execute(() -> {
            String error = null;
            // Mode "wt" truncates the chosen document, so an existing longer file does not keep
            // stale trailing bytes.
            try (InputStream in = new FileInputStream(input); OutputStream out = resolver.openOutputStream(destination, "wt")) {
                if (out == null) throw new IOException("Selected document is not writable");
                byte[] buffer = new byte[65536]; int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                out.flush();
            } catch (Exception failure) { error = failure.toString(); }
            String finalError = error;
            // The reply is sent only if this request is still the pending one; if detach or
            // dispose already failed it, the copy result is dropped.
            main.post(() -> { if (pending == output) finish(finalError == null, finalError); });
        });
        return true;
    }

    private void finish(Boolean success, String error) {
        MethodChannel.Result result = pending; pending = null; source = null;
        if (result == null) return;
        if (error != null) result.error("FILE_SAVE_FAILED", error, null);
        else result.success(Boolean.TRUE.equals(success));
    }

    /**
     * Fails any pending request, stops receiving calls and shuts down the executor; a copy already
     * running still finishes, but its reply is discarded.
     */
    void dispose() { detach(false); channel.setMethodCallHandler(null); io.shutdown(); }
}
