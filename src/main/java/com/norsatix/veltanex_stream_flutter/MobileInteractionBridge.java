/*
 * Connects a Flutter method channel to the activity window. It toggles immersive mode, reports
 * rounded-corner and caption-bar geometry, and intercepts BACK keys. attach wraps the window's
 * callback in a dynamic proxy. While enabled, the proxy feeds mouse motion events to
 * MouseBackPolicy and sends every BACK key event to Dart as "backEvent" instead of passing it on.
 * Before the bars are first hidden, the system-bar state is captured once, and restoreSystemBars
 * puts it back when the bridge is disabled or detached. dispose must come last, because it
 * detaches and also drops the channel handler.
 */
package com.norsatix.veltanex_stream_flutter;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

final class MobileInteractionBridge {
    private final MethodChannel channel;
    private final MouseBackPolicy mouseBack = new MouseBackPolicy();
    private Window window;
    /**
     * The window callback that was in place before attach; detach puts it back.
     */
    private Window.Callback original;
    private Window.Callback installed;
    private boolean enabled;
    /**
     * True between capturing the bar state and restoring it, so a second enterImmersive does not
     * record the bars that immersive mode has already hidden.
     */
    private boolean barsCaptured;
    /**
     * Bar behavior captured before immersive mode took over.
     */
    private int barsBehavior;
    /**
     * Bitmask of the status, navigation and caption bar types that were visible when captured.
     */
    private int visibleBars;

    MobileInteractionBridge(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "veltanex_stream_flutter/mobile_interaction");
        channel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("setEnabled")) {
                // Any argument other than Boolean TRUE, null included, disables.
                enabled = Boolean.TRUE.equals(call.arguments);
                // Clears the pairing state so a gesture seen under the old setting cannot match a
                // later BACK key.
                mouseBack.reset();
                if (enabled) enterImmersive(); else restoreSystemBars();
                result.success(null);
                return;
            }
            if (!call.method.equals("geometry")) { result.notImplemented(); return; }
            if (window == null) { result.error("NO_WINDOW", "Activity is detached", null); return; }
            Map<String, Object> geometry = new HashMap<>();
            // Corner radii need API 31; older devices report false here and zero for all four
            // edges.
            geometry.put("roundedCornersAvailable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
            int left = 0, top = 0, right = 0, bottom = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                WindowInsets insets = window.getDecorView().getRootWindowInsets();
                if (insets == null) { result.error("NO_INSETS", "Window insets not ready", null); return; }
                // Loops over the four corner positions; each radius feeds one horizontal and one
                // vertical edge. Example: top-left 40, bottom-left 32 and top-right 24 give left
                // 40, top 40, right 24 and bottom 32.
                for (int position = 0; position < 4; position++) {
                    RoundedCorner corner = insets.getRoundedCorner(position);
                    if (corner == null) continue;
                    int radius = corner.getRadius();
                    if (position == RoundedCorner.POSITION_TOP_LEFT || position == RoundedCorner.POSITION_BOTTOM_LEFT) left = Math.max(left, radius);
                    else right = Math.max(right, radius);
                    if (position == RoundedCorner.POSITION_TOP_LEFT || position == RoundedCorner.POSITION_TOP_RIGHT) top = Math.max(top, radius);
                    else bottom = Math.max(bottom, radius);
                }
            }
            geometry.put("left", left);
            geometry.put("top", top);
            geometry.put("right", right);
            geometry.put("bottom", bottom);
            // Caption insets need API 30; before that, or before insets exist, all four report 0.
            Insets caption = Insets.NONE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = window.getDecorView().getRootWindowInsets();
                if (insets != null) caption = insets.getInsets(WindowInsets.Type.captionBar());
            }
            geometry.put("captionLeft", caption.left);
            geometry.put("captionTop", caption.top);
            geometry.put("captionRight", caption.right);
            geometry.put("captionBottom", caption.bottom);
            result.success(geometry);
        });
    }

    void attach(Activity activity) {
        detach();
        window = activity.getWindow();
        // The delegate is held in a local, so the proxy keeps forwarding to the callback it
        // wrapped even after detach clears the fields.
        Window.Callback delegate = original = window.getCallback();
        installed = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (proxy, method, invocationArguments) -> {
                    // Only single-argument callback calls while enabled are inspected; every other
                    // call goes straight to the delegate.
                    if (enabled && invocationArguments != null && invocationArguments.length == 1) {
                        if (invocationArguments[0] instanceof MotionEvent) {
                            mouseBack.observe((MotionEvent) invocationArguments[0]);
                        }
                        if (invocationArguments[0] instanceof KeyEvent
                                && consumeSessionBack((KeyEvent) invocationArguments[0])) {
                            // Returning true marks the BACK event as handled, and the delegate
                            // never sees it.
                            return true;
                        }
                    }
                    try {
                        Object outcome = method.invoke(delegate, invocationArguments);
                        // After the window regains focus while enabled, immersive mode is posted
                        // again so it runs once the delegate's focus handling has finished.
                        if (method.getName().equals("onWindowFocusChanged") && enabled
                                && invocationArguments != null && Boolean.TRUE.equals(invocationArguments[0])) {
                            Window current = window;
                            if (current != null) current.getDecorView().post(this::enterImmersive);
                        }
                        return outcome;
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflective wrapper so callers see the delegate's own
                        // exception.
                        throw e.getCause();
                    }
                });
        window.setCallback(installed);
        // Posting waits until the decor view is in a state where insets may be available.
        if (enabled) window.getDecorView().post(this::enterImmersive);
    }

    private void enterImmersive() {
        if (!enabled || window == null) return;
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (!barsCaptured) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window.getDecorView());
            // Without insets nothing is captured or hidden; a later focus change or attach tries
            // again.
            if (insets == null) return;
            int visible = 0;
            for (int type : new int[]{WindowInsetsCompat.Type.statusBars(),
                    WindowInsetsCompat.Type.navigationBars(), WindowInsetsCompat.Type.captionBar()}) {
                if (insets.isVisible(type)) visible |= type;
            }
            visibleBars = visible;
            barsBehavior = controller.getSystemBarsBehavior();
            barsCaptured = true;
        }
        // Swiping shows the bars for a moment without leaving immersive mode.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void restoreSystemBars() {
        if (window == null || !barsCaptured) return;
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(barsBehavior);
        // Shows the bars that were visible before, then hides the rest of the system bars,
        // rebuilding the captured state.
        controller.show(visibleBars);
        controller.hide(WindowInsetsCompat.Type.systemBars() & ~visibleBars);
        barsCaptured = false;
    }

    /**
     * While enabled, every BACK key is consumed and forwarded. duplicateSecondary tells Dart
     * whether it belongs to the same mouse gesture as a secondary click, and consumed is always
     * true.
     */
    private boolean consumeSessionBack(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        boolean consumed = mouseBack.consume(event);
        Map<String, Object> payload = new HashMap<>();
        payload.put("source", event.getSource());
        payload.put("device", event.getDeviceId());
        payload.put("action", event.getAction());
        payload.put("duplicateSecondary", consumed);
        payload.put("consumed", true);
        payload.put("downTime", event.getDownTime());
        payload.put("eventTime", event.getEventTime());
        payload.put("repeat", event.getRepeatCount());
        channel.invokeMethod("backEvent", payload);
        return true;
    }

    void detach() {
        restoreSystemBars();
        // The original callback goes back only if the proxy is still installed, so a callback set
        // by other code afterwards is not overwritten.
        if (window != null && window.getCallback() == installed) window.setCallback(original);
        window = null;
        original = null;
        installed = null;
        mouseBack.reset();
    }

    void dispose() {
        detach();
        channel.setMethodCallHandler(null);
    }
}
