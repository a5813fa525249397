/*
 * Provides static clipboard read, write and change-revision calls for Android activities, and
 * reaches the clipboard only through an attached activity that has window focus. attach and detach
 * keep a list of weak activity references. One primary-clip listener sits on the application
 * clipboard while at least one activity is attached, and every change bumps a shared revision
 * counter. Each public call runs its work on the main looper and blocks the calling thread until
 * it finishes. Failures are passed to the plugin's error hook and turned into -1, null or false.
 */
package com.norsatix.veltanex_stream_flutter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

final class MobileClipboardBridge {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();
    private static ClipboardManager observedClipboard;
    private static int changeRevision;
    /**
     * Masking with MAX_VALUE keeps the revision non-negative when it wraps: MAX_VALUE + 1
     * overflows to MIN_VALUE and masks to 0, so -1 keeps meaning "no focused activity".
     */
    private static final ClipboardManager.OnPrimaryClipChangedListener changed =
            () -> changeRevision = changeRevision + 1 & Integer.MAX_VALUE;

    static void attach(Activity activity) {
        // Removes any earlier entry for this activity, so attaching twice leaves a single
        // reference.
        detach(activity);
        activities.add(new WeakReference<>(activity));
        // Only the first attach registers the listener, on the application-context clipboard.
        if (observedClipboard == null) {
            observedClipboard = (ClipboardManager) activity.getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            observedClipboard.addPrimaryClipChangedListener(changed);
        }
        // Bumps the revision so callers comparing against an old value see a change after an
        // activity attaches.
        changed.onPrimaryClipChanged();
    }

    static void detach(Activity activity) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity candidate = it.next().get();
            // Cleared references are pruned here as well.
            if (candidate == null || candidate == activity) it.remove();
        }
        // The listener is removed only when no activities remain.
        if (activities.isEmpty() && observedClipboard != null) {
            observedClipboard.removePrimaryClipChangedListener(changed);
            observedClipboard = null;
        }
    }

    static int revision() {
        try {
            // Returns -1 when no attached activity has focus, otherwise the current counter.
            return onMain(() -> focusedClipboard() == null ? -1 : changeRevision);
        } catch (Exception e) {
            VeltanexStreamFlutterPlugin.nativeClipboardError(Log.getStackTraceString(e));
            return -1;
        }
    }

    private static ClipboardManager focusedClipboard() {
        for (WeakReference<Activity> reference : activities) {
            Activity activity = reference.get();
            // The first focused activity in attach order wins.
            if (activity != null && activity.hasWindowFocus()) {
                return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        }
        return null;
    }

    private static <T> T onMain(Callable<T> call) throws Exception {
        // Already on the main thread, the call runs inline; posting and then waiting there would
        // block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) return call.call();
        FutureTask<T> task = new FutureTask<>(call);
        // post returns false when the main looper cannot take the task; that case is thrown and
        // then reported by the caller's catch.
        if (!main.post(task)) throw new IllegalStateException("Clipboard main thread unavailable");
        return task.get();
    }

    static String read() {
        try {
            return onMain(() -> {
                ClipboardManager manager = focusedClipboard();
                if (manager == null) return null;
                ClipData clip = manager.getPrimaryClip();
                // Only the first item's text is read; a clip with no items or non-text content
                // gives null.
                if (clip == null || clip.getItemCount() == 0) return null;
                CharSequence text = clip.getItemAt(0).getText();
                return text == null ? null : text.toString();
            });
        } catch (Exception e) {
            VeltanexStreamFlutterPlugin.nativeClipboardError(Log.getStackTraceString(e));
            return null;
        }
    }

    static boolean write(String text) {
        try {
            return onMain(() -> {
                ClipboardManager manager = focusedClipboard();
                if (manager == null) return false;
                // The clip is stored as plain text with an empty label.
                manager.setPrimaryClip(ClipData.newPlainText("", text));
                return true;
            });
        } catch (Exception e) {
            VeltanexStreamFlutterPlugin.nativeClipboardError(Log.getStackTraceString(e));
            return false;
        }
    }
}
