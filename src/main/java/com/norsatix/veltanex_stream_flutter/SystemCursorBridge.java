/*
 * Lets Dart code control the Android mouse pointer icon over a rectangle of the FlutterView,
 * through a method channel. An "open" call records an owner id and adds a full-window
 * NativeCursorView to the Activity's decor view. Calls with any other owner are acknowledged but
 * ignored, and "shape", "state" and "viewport" change that view's icon, flags and region, each
 * followed by refresh(). attach and detach follow the Activity: detach only takes the view off
 * screen, so the next install copies its state, and attach reinstalls it while an owner is open.
 */
package com.norsatix.veltanex_stream_flutter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

final class SystemCursorBridge {
  private final MethodChannel channel;
  /**
   * -1 means no session is open, and it is compared against the owner number that Dart sends with
   * every call.
   */
  private long owner = -1;
  private Activity activity;
  private NativeCursorView cursorView;

  SystemCursorBridge(BinaryMessenger messenger) {
    channel =
        new MethodChannel(
            messenger, "veltanex_stream_flutter/android_system_cursor");
    channel.setMethodCallHandler(this::handle);
  }

  private void handle(MethodCall call, MethodChannel.Result result) {
    // "supported" needs no owner and succeeds even while nothing is open.
    if (call.method.equals("supported")) {
      result.success(true);
      return;
    }
    try {
      // Any numeric type from the codec is accepted. A non-number argument throws
      // ClassCastException, which the catch below reports as a channel error.
      final var callOwner = (Number) call.argument("owner");
      if (callOwner == null) throw new IllegalArgumentException("Missing cursor owner");
      if (call.method.equals("open")) {
        // removeView clears cursorView, so a new open starts with an empty region, the default
        // shape and inactive flags, and replaces whoever held the cursor before.
        removeView();
        owner = callOwner.longValue();
        // The owner is already stored if this throws for lack of an Activity, so a later attach
        // still installs the view.
        installView();
      } else if (callOwner.longValue() != owner) {
        // Calls from a stale owner are acknowledged without effect.
      } else if (call.method.equals("close")) {
        removeView();
        owner = -1;
      } else {
        // Null when open could not install a view; the call fails rather than being dropped.
        if (cursorView == null) throw new IllegalStateException("Cursor Activity is detached");
        switch (call.method) {
          case "shape" -> cursorView.setShape(call);
          case "state" -> {
            // Missing flags read as false.
            cursorView.active = Boolean.TRUE.equals(call.argument("active"));
            cursorView.hidden = Boolean.TRUE.equals(call.argument("hidden"));
            // Dropping the custom bitmap makes resolvedIcon fall back to the arrow.
            if (Boolean.TRUE.equals(call.argument("default"))) cursorView.shape = null;
            cursorView.refresh();
          }
          case "viewport" -> {
            // Every argument is evaluated before set, so one bad value leaves the old region
            // unchanged. Coordinates are in FlutterView pixels.
            cursorView.region.set(
                number(call, "left"),
                number(call, "top"),
                number(call, "right"),
                number(call, "bottom"));
            cursorView.refresh();
          }
          default -> {
            // Returns here so that success is not also sent after notImplemented.
            result.notImplemented();
            return;
          }
        }
      }
      // Also reached for stale-owner calls, which therefore look successful to Dart.
      result.success(null);
    } catch (final RuntimeException error) {
      // The stack trace goes in the error details so Dart can see where the native side failed.
      result.error("SYSTEM_CURSOR", error.toString(), Log.getStackTraceString(error));
    }
  }

  /**
   * Narrowing to float turns huge doubles into infinity, so they are rejected together with null
   * and NaN.
   */
  private static float number(MethodCall call, String key) {
    final var number = (Number) call.argument(key);
    if (number == null || !Float.isFinite(number.floatValue()))
      throw new IllegalArgumentException("Invalid cursor " + key);
    return number.floatValue();
  }

  void attach(Activity activity) {
    this.activity = activity;
    if (owner != -1) {
      // Installation waits for the decor view's message loop. The guard skips it if another
      // attach, a detach or a close happened in the meantime.
      activity.getWindow().getDecorView().post(() -> {
        if (this.activity != activity || owner == -1) return;
        installView();
      });
    }
  }

  /**
   * Depth-first search that returns the first FlutterView found.
   */
  private static FlutterView findFlutterView(View root) {
    if (root instanceof FlutterView) return (FlutterView) root;
    if (!(root instanceof ViewGroup)) return null;
    final var group = (ViewGroup) root;
    for (var index = 0; index < group.getChildCount(); index += 1) {
      final var found = findFlutterView(group.getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Region, shape and visibility flags carry over to the new view, so re-attaching to a new
   * Activity keeps the cursor as it was. The view fills the whole decor view.
   */
  private void installView() {
    if (activity == null) throw new IllegalStateException("Cursor Activity is detached");
    final var root = (ViewGroup) activity.getWindow().getDecorView();
    final var flutterView = findFlutterView(root);
    if (flutterView == null) throw new IllegalStateException("FlutterView is not attached");
    final var old = cursorView;
    // The new view keeps a reference to this FlutterView, which onResolvePointerIcon uses to
    // translate coordinates.
    cursorView = new NativeCursorView(activity, flutterView);
    if (old != null) {
      cursorView.region.set(old.region);
      cursorView.shape = old.shape;
      cursorView.active = old.active;
      cursorView.hidden = old.hidden;
      if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
    }
    root.addView(cursorView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Deactivating and refreshing clears the view's pointer icon before the view is removed.
   */
  private void removeView() {
    if (cursorView != null) {
      cursorView.active = false;
      cursorView.refresh();
    }
    if (cursorView != null && cursorView.getParent() instanceof ViewGroup) {
      ((ViewGroup) cursorView.getParent()).removeView(cursorView);
    }
    cursorView = null;
  }

  /**
   * Keeps cursorView and owner so that attach can rebuild the view with the same region, shape and
   * flags.
   */
  void detach() {
    if (cursorView != null && cursorView.getParent() instanceof ViewGroup) {
      ((ViewGroup) cursorView.getParent()).removeView(cursorView);
    }
    activity = null;
  }

  void dispose() {
    removeView();
    activity = null;
    owner = -1;
    // After dispose, no further calls reach handle.
    channel.setMethodCallHandler(null);
  }

  static final class NativeCursorView extends View {
    FlutterView flutterView;
    final RectF region = new RectF();
    PointerIcon shape;
    boolean active;
    boolean hidden;
    /**
     * Reused for every pointer query, so resolving an icon allocates no arrays.
     */
    final int[] location = new int[2];
    final int[] flutterLocation = new int[2];

    NativeCursorView(Context context, FlutterView flutterView) {
      super(context);
      this.flutterView = flutterView;
      setWillNotDraw(true);
      setFocusable(false);
      setClickable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setShape(MethodCall call) {
      // Width and height are truncated to ints. The hotspot must lie inside the unscaled image.
      final var width = (int) number(call, "width");
      final var height = (int) number(call, "height");
      final var scale = number(call, "scale");
      final var hotX = number(call, "hotX");
      final var hotY = number(call, "hotY");
      final var bytes = (byte[]) call.argument("bytes");
      if (width <= 0
          || height <= 0
          || scale <= 0
          || bytes == null
          || hotX < 0
          || hotX >= width
          || hotY < 0
          || hotY >= height) {
        throw new IllegalArgumentException("Invalid remote cursor dimensions or hotspot");
      }
      final Bitmap bitmap;
      if (Boolean.TRUE.equals(call.argument("rgba"))) {
        // long arithmetic avoids int overflow. For example, a 32x32 cursor must be exactly 4096
        // bytes.
        if (((long) width) * height * 4 != bytes.length)
          throw new IllegalArgumentException("Invalid RGBA cursor buffer");
        final var pixels = new int[bytes.length / 4];
        for (var index = 0; index < pixels.length; index += 1) {
          final var offset = index * 4;
          // Repacks RGBA bytes into an ARGB int: bytes 10 20 30 FF (hex) become 0xFF102030.
          pixels[index] = (bytes[offset + 3] & 255) << 24
              | (bytes[offset] & 255) << 16
              | (bytes[offset + 1] & 255) << 8
              | bytes[offset + 2] & 255;
        }
        bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      } else {
        // Any other buffer is decoded as an image file, whose size must equal the declared width
        // and height.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
          throw new IllegalArgumentException("Invalid PNG cursor buffer");
      }
      // Example: a 32-pixel cursor at scale 1.5 becomes 48 pixels, and hotX 10 becomes 15. The
      // min() below keeps the hotspot inside the scaled bitmap despite rounding.
      final var deviceWidth = Math.max(1, Math.round(width * scale));
      final var deviceHeight = Math.max(1, Math.round(height * scale));
      final var scaled = Bitmap.createScaledBitmap(bitmap, deviceWidth, deviceHeight, true);
      scaled.setDensity(Bitmap.DENSITY_NONE);
      shape = PointerIcon.create(
          scaled,
          Math.min(deviceWidth - 1, hotX * scale),
          Math.min(deviceHeight - 1, hotY * scale));
      // Setting a new shape unhides the pointer.
      hidden = false;
      refresh();
    }

    void refresh() {
      // Inactive sets null, leaving the pointer to the views underneath.
      setPointerIcon(active ? resolvedIcon() : null);
    }

    private PointerIcon resolvedIcon() {
      // hidden takes priority over a custom shape, and TYPE_NULL shows no pointer at all.
      if (hidden) return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
      if (shape != null) return shape;
      return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_ARROW);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
      if (!active) return null;
      getLocationOnScreen(location);
      flutterView.getLocationOnScreen(flutterLocation);
      // Moves from this view's coordinates into the FlutterView's. With this view at screen y 0
      // and Flutter at y 80, event y 200 becomes 120.
      final var x = event.getX(pointerIndex) + location[0] - flutterLocation[0];
      final var y = event.getY(pointerIndex) + location[1] - flutterLocation[1];
      // Returning null outside the region leaves the pointer to normal resolution.
      return region.contains(x, y) ? resolvedIcon() : null;
    }
  }
}
