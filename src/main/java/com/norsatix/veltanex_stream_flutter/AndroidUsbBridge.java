package com.norsatix.veltanex_stream_flutter;

import android.content.Context;
import android.hardware.usb.UsbManager;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds streaming sessions to the USB host, so the native library can find a session's
 * UsbManager through nativeUsbHost. Read from native threads, hence a concurrent map.
 */
final class AndroidUsbBridge {
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Context context;
    private ActivityPluginBinding binding;

    AndroidUsbBridge(Context context) { this.context = context; }

    void attach(ActivityPluginBinding value) { binding = value; }

    void detach(boolean configurationChange) { binding = null; }

    /**
     * A null id throws, as the concurrent map does for a null key.
     */
    void bind(String sessionId) {
        sessions.put(sessionId, new Session(sessionId, (UsbManager) context.getSystemService(Context.USB_SERVICE)));
    }

    void unbind(String sessionId) { if (sessionId != null) sessions.remove(sessionId); }

    void dispose() { sessions.clear(); }

    static Session host(String sessionId) { return sessionId == null ? null : sessions.get(sessionId); }

    /**
     * What the native library reads for one bound session.
     */
    static final class Session {
        final String sessionId;
        final UsbManager manager;

        Session(String sessionId, UsbManager manager) {
            this.sessionId = sessionId;
            this.manager = manager;
        }
    }
}
