/*
 * Exercises a system-cursor channel against a PluginHost in one fixed order. open puts a cursor
 * view on top of the decor view, shape and state set that view's pointer icon, viewport limits
 * where the icon resolves, and close removes the view. Every call after open names owner 7. Calls
 * from owner 6 are answered but leave the cursor as it was, and bad input is answered with the
 * code SYSTEM_CURSOR.
 */
package com.veltanex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The system cursor job, which both plugins serve on a channel of their own. */
public final class CursorChecks {
  private CursorChecks() {}

  /** The cursor view that open put over the FlutterView, or null. */
  public static View cursorView(PluginHost host) {
    // Only direct children of the decor view are searched, matched by the simple class name
    // NativeCursorView.
    var decor = (ViewGroup) host.activity.getWindow().getDecorView();
    for (int index = 0; index < decor.getChildCount(); index++) {
      View child = decor.getChildAt(index);
      if (child.getClass().getSimpleName().equals("NativeCursorView")) return child;
    }
    return null;
  }

  public static void openShapeStateViewportClose(PluginHost host, String channel) throws IOException {
    assertEquals(true, host.call(channel, "supported", null).value);
    // Before open there is no cursor, so state is refused.
    assertEquals("SYSTEM_CURSOR", host.call(channel, "state", Map.of("active", true)).code);
    assertNull(host.call(channel, "open", Map.of("owner", 7)).code);
    View view = cursorView(host);
    assertNotNull(view);
    var decor = (ViewGroup) host.activity.getWindow().getDecorView();
    // The cursor view is added as the decor view's last child, so it lies above the FlutterView.
    assertSame(view, decor.getChildAt(decor.getChildCount() - 1));

    // With rgba true, the bytes are raw pixels: 2 by 2 pixels at 4 bytes each gives 16 bytes. With
    // rgba false, they are an encoded image such as the PNG below.
    assertNull(host.call(channel, "shape", shape(new byte[2 * 2 * 4], true)).code);
    assertNull(host.call(channel, "state", Map.of("owner", 7, "active", true)).code);
    assertEquals(PointerIcon.TYPE_CUSTOM, view.getPointerIcon().getType());
    var image = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", image);
    assertNull(host.call(channel, "shape", shape(image.toByteArray(), false)).code);
    assertEquals(PointerIcon.TYPE_CUSTOM, view.getPointerIcon().getType());
    // Three bytes are neither 16 raw bytes nor a decodable image, so both forms are refused.
    assertEquals("SYSTEM_CURSOR", host.call(channel, "shape", shape(new byte[3], true)).code);
    assertEquals("SYSTEM_CURSOR", host.call(channel, "shape", shape(new byte[3], false)).code);

    assertNull(host.call(channel, "state", Map.of("owner", 7, "active", true, "hidden", true)).code);
    // hidden resolves to TYPE_NULL and default to TYPE_DEFAULT.
    assertEquals(PointerIcon.TYPE_NULL, view.getPointerIcon().getType());
    assertNull(host.call(channel, "state", Map.of("owner", 7, "active", true, "default", true)).code);
    assertEquals(PointerIcon.TYPE_DEFAULT, view.getPointerIcon().getType());

    assertNull(host.call(channel, "viewport",
        Map.of("owner", 7, "left", 10.0, "top", 10.0, "right", 50.0, "bottom", 50.0)).code);
    // The viewport is in FlutterView coordinates; the event in the cursor view's.
    int[] flutter = new int[2], cursor = new int[2];
    host.flutterView.getLocationOnScreen(flutter);
    view.getLocationOnScreen(cursor);
    // x and y are the FlutterView's origin in the cursor view's coordinates. (20,20) lies inside
    // the 10 to 50 viewport. At (60,20) the point is right of 50, so no icon is resolved.
    float x = flutter[0] - cursor[0], y = flutter[1] - cursor[1];
    var inside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, x + 20, y + 20, 0);
    var outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, x + 60, y + 20, 0);
    assertEquals(PointerIcon.TYPE_DEFAULT, view.onResolvePointerIcon(inside, 0).getType());
    assertNull(view.onResolvePointerIcon(outside, 0));
    // A NaN edge makes the viewport invalid.
    assertEquals("SYSTEM_CURSOR", host.call(channel, "viewport",
        Map.of("owner", 7, "left", Double.NaN, "top", 0.0, "right", 1.0, "bottom", 1.0)).code);

    // A stale owner is answered and changes nothing.
    assertNull(host.call(channel, "state", Map.of("owner", 6, "active", false)).code);
    assertNull(host.call(channel, "close", Map.of("owner", 6)).code);
    assertEquals(PointerIcon.TYPE_DEFAULT, view.getPointerIcon().getType());
    assertSame(view, cursorView(host));

    assertNull(host.call(channel, "close", Map.of("owner", 7)).code);
    assertNull(cursorView(host));
    assertFalse(view.isAttachedToWindow());
  }

  /**
   * Arguments for a 2x2 shape from owner 7 at scale 1.5 with its hotspot at (1,1).
   */
  private static Map<String, Object> shape(byte[] bytes, boolean rgba) {
    var arguments = new HashMap<String, Object>();
    arguments.put("owner", 7);
    arguments.put("width", 2);
    arguments.put("height", 2);
    arguments.put("scale", 1.5);
    arguments.put("hotX", 1.0);
    arguments.put("hotY", 1.0);
    arguments.put("bytes", bytes);
    arguments.put("rgba", rgba);
    return arguments;
  }
}
