/*
 * Lets Dart code drive the Android mouse pointer icon over a rectangle of the Flutter view, using
 * a method channel. Each call carries an owner id. "open" claims ownership and puts a transparent
 * overlay on the window's decor view; other calls from a non-matching owner are acknowledged
 * without effect. The overlay hit-tests pointer events against the viewport rectangle in
 * FlutterView coordinates and returns a custom bitmap icon, an invisible icon or the system
 * default. attach and detach follow the Activity; the owner and the last cursor state outlive a
 * detach so the overlay can be rebuilt on the next attach.
 */
package com.veltanex.frdp;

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
  private Activity activity;
  private NativeCursorView cursorView;
  /**
   * -1 means no Dart side currently owns the cursor.
   */
  private long owner = -1;

  SystemCursorBridge(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "frdp/android_system_cursor");
    channel.setMethodCallHandler(this::handle);
  }

  /**
   * "supported" is answered before the owner check, and "open" always replaces the current owner.
   * Any RuntimeException, including validation failures, is reported as a "SYSTEM_CURSOR" error
   * rather than thrown.
   */
  private void handle(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("supported")) {
      result.success(true);
      return;
    }
    try {
      final Number callOwner = call.argument("owner");
      if (callOwner == null) throw new IllegalArgumentException("Missing cursor owner");
      if (call.method.equals("open")) {
        // The old overlay's icon is cleared before the new owner is recorded. If installView then
        // throws, owner stays set, so a later attach installs the overlay.
        removeView();
        owner = callOwner.longValue();
        installView();
        result.success(null);
        return;
      }
      if (callOwner.longValue() != owner) {
        result.success(null);
        return;
      }
      if (call.method.equals("close")) {
        removeView();
        owner = -1;
        result.success(null);
        return;
      }
      if (cursorView == null) throw new IllegalStateException("Cursor Activity is detached");
      switch (call.method) {
        case "shape":
          cursorView.setShape(call);
          break;
        case "state":
          cursorView.active = Boolean.TRUE.equals(call.argument("active"));
          cursorView.hidden = Boolean.TRUE.equals(call.argument("hidden"));
          // Dropping the custom shape makes resolvedIcon fall back to the system default arrow.
          if (Boolean.TRUE.equals(call.argument("default"))) cursorView.shape = null;
          cursorView.refresh();
          break;
        case "viewport":
          // The rectangle is in FlutterView coordinates, matching the translation in
          // onResolvePointerIcon.
          cursorView.region.set(
              number(call, "left"), number(call, "top"), number(call, "right"), number(call, "bottom"));
          cursorView.refresh();
          break;
        default:
          result.notImplemented();
          return;
      }
      result.success(null);
    } catch (RuntimeException exception) {
      result.error("SYSTEM_CURSOR", exception.toString(), Log.getStackTraceString(exception));
    }
  }

  /**
   * Missing, NaN and infinite values are rejected; the Number is narrowed to float.
   */
  private static float number(MethodCall call, String key) {
    Number value = call.argument(key);
    if (value == null || !Float.isFinite(value.floatValue()))
      throw new IllegalArgumentException("Invalid cursor " + key);
    return value.floatValue();
  }

  void attach(Activity activity) {
    this.activity = activity;
    // Installation is posted to the decor view's queue. Activity identity and owner are rechecked
    // because a detach, close or another attach may run before it.
    if (owner != -1) activity.getWindow().getDecorView().post(() -> {
      if (this.activity == activity && owner != -1) installView();
    });
  }

  /**
   * Depth-first search in child order; the first FlutterView found wins.
   */
  private static FlutterView findFlutterView(View root) {
    if (root instanceof FlutterView) return (FlutterView) root;
    if (!(root instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) root;
    for (int index = 0; index < group.getChildCount(); index++) {
      FlutterView view = findFlutterView(group.getChildAt(index));
      if (view != null) return view;
    }
    return null;
  }

  private void installView() {
    if (activity == null) throw new IllegalStateException("Cursor Activity is detached");
    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    FlutterView flutterView = findFlutterView(decor);
    if (flutterView == null) throw new IllegalStateException("FlutterView is not attached");
    NativeCursorView previous = cursorView;
    cursorView = new NativeCursorView(activity, flutterView);
    // After a detach, cursorView still refers to the unparented overlay, so its region, shape and
    // flags carry over to the new one.
    if (previous != null) {
      cursorView.region.set(previous.region);
      cursorView.shape = previous.shape;
      cursorView.active = previous.active;
      cursorView.hidden = previous.hidden;
      if (previous.getParent() instanceof ViewGroup) ((ViewGroup) previous.getParent()).removeView(previous);
    }
    // Added last, so it lies above the decor's other children and covers the whole window.
    decor.addView(cursorView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void removeView() {
    if (cursorView != null) {
      // The pointer icon is reset before the overlay leaves the hierarchy.
      cursorView.active = false;
      cursorView.refresh();
    }
    if (cursorView != null && cursorView.getParent() instanceof ViewGroup) ((ViewGroup) cursorView.getParent()).removeView(cursorView);
    cursorView = null;
  }

  /**
   * owner and cursorView are kept so that attach can restore the same cursor state.
   */
  void detach() {
    if (cursorView != null && cursorView.getParent() instanceof ViewGroup) ((ViewGroup) cursorView.getParent()).removeView(cursorView);
    activity = null;
  }

  void dispose() {
    removeView();
    activity = null;
    owner = -1;
    channel.setMethodCallHandler(null);
  }

  /**
   * Never draws and takes no focus, clicks or accessibility; its only job is answering pointer
   * icon queries. The location arrays are reused on every query.
   */
  static final class NativeCursorView extends View {
    FlutterView flutterView;
    final RectF region = new RectF();
    final int[] location = new int[2];
    final int[] flutterLocation = new int[2];
    PointerIcon shape;
    boolean active;
    boolean hidden;

    NativeCursorView(Context context, FlutterView flutterView) {
      super(context);
      this.flutterView = flutterView;
      setWillNotDraw(true);
      setFocusable(false);
      setClickable(false);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The hotspot must lie inside the logical size. Example: a 32x32 image with scale 2 becomes
     * 64x64 and hotX 31 becomes 62, clamped to at most 63.
     */
    void setShape(MethodCall call) {
      int width = (int) number(call, "width");
      int height = (int) number(call, "height");
      float devicePixelRatio = number(call, "scale");
      float hotX = number(call, "hotX");
      float hotY = number(call, "hotY");
      byte[] bytes = call.argument("bytes");
      if (width <= 0 || height <= 0 || devicePixelRatio <= 0 || bytes == null ||
          hotX < 0 || hotX >= width || hotY < 0 || hotY >= height) {
        throw new IllegalArgumentException("Invalid remote cursor dimensions or hotspot");
      }
      final Bitmap bitmap;
      if (Boolean.TRUE.equals(call.argument("rgba"))) {
        // The product is computed in long so large dimensions cannot overflow int.
        if ((long) width * height * 4L != bytes.length) {
          throw new IllegalArgumentException("Invalid RGBA cursor buffer");
        }
        int[] pixels = new int[bytes.length / 4];
        for (int index = 0; index < pixels.length; index++) {
          int offset = index * 4;
          // Repacks RGBA bytes into ARGB ints: bytes 0x10,0x20,0x30,0xFF give 0xFF102030.
          pixels[index] =
              ((bytes[offset + 3] & 0xff) << 24) |
              ((bytes[offset] & 0xff) << 16) |
              ((bytes[offset + 1] & 0xff) << 8) |
              (bytes[offset + 2] & 0xff);
        }
        bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
      } else {
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Encoded images must decode to exactly the declared logical size.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
          throw new IllegalArgumentException("Invalid PNG cursor buffer");
        }
      }
      int scaledWidth = Math.max(1, Math.round(width * devicePixelRatio));
      int scaledHeight = Math.max(1, Math.round(height * devicePixelRatio));
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
      // createScaledBitmap may return its input unchanged, so the original is recycled only when a
      // new bitmap came back.
      if (scaled != bitmap) bitmap.recycle();
      // DENSITY_NONE keeps the already-scaled bitmap from being scaled again for screen density.
      scaled.setDensity(Bitmap.DENSITY_NONE);
      shape = PointerIcon.create(
          scaled,
          Math.min(scaledWidth - 1, hotX * devicePixelRatio),
          Math.min(scaledHeight - 1, hotY * devicePixelRatio));
      hidden = false;
      refresh();
    }

    void refresh() {
      // A null icon when inactive lets the views underneath choose the pointer.
      setPointerIcon(active ? resolvedIcon() : null);
    }

    private PointerIcon resolvedIcon() {
      if (hidden) return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
      return shape != null ? shape : PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_DEFAULT);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
      if (!active) return null;
      getLocationOnScreen(location);
      flutterView.getLocationOnScreen(flutterLocation);
      // Translates from this view's coordinates to FlutterView's using the screen offsets. With
      // the overlay at (0,0) and FlutterView at (0,80), an event at y 200 becomes y 120.
      float x = event.getX(pointerIndex) + location[0] - flutterLocation[0];
      float y = event.getY(pointerIndex) + location[1] - flutterLocation[1];
      return region.contains(x, y) ? resolvedIcon() : null;
    }
  }
}
