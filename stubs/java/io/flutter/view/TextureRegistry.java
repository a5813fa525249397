// Stand-in for the Flutter engine's TextureRegistry, which no registry serves. It is also the
// engine's side: each SurfaceProducer has a counting id and a real Surface over a SurfaceTexture,
// and the host can run the callback's surface cleanup and availability, as the engine does when
// the app goes to the background and comes back.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public final class TextureRegistry {
  private long nextId;
  public final List<SurfaceProducer> producers = new ArrayList<>();

  public SurfaceProducer createSurfaceProducer() {
    var producer = new SurfaceProducer(++nextId);
    producers.add(producer);
    return producer;
  }

  public static final class SurfaceProducer {
    public interface Callback {
      void onSurfaceAvailable();

      void onSurfaceCleanup();
    }

    private final long id;
    private SurfaceTexture texture;
    private Surface surface;
    private int width;
    private int height;
    private Callback callback;
    public int releaseCount;

    SurfaceProducer(long id) {
      this.id = id;
      createSurface();
    }

    private void createSurface() {
      texture = new SurfaceTexture(false);
      if (width > 0 && height > 0) texture.setDefaultBufferSize(width, height);
      surface = new Surface(texture);
    }

    public long id() { return id; }

    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      texture.setDefaultBufferSize(width, height);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Surface getSurface() { return surface; }

    public void setCallback(Callback callback) { this.callback = callback; }

    public Callback getCallback() { return callback; }

    /** A SurfaceTexture takes the decoder's crop and transform itself. */
    public boolean handlesCropAndRotation() { return true; }

    public void release() {
      releaseCount++;
      releaseSurface();
    }

    public boolean released() { return releaseCount > 0; }

    private void releaseSurface() {
      surface.release();
      texture.release();
    }

    /** Engine side: the app went to the background; the Surface is gone. */
    public void cleanup() {
      if (callback != null) callback.onSurfaceCleanup();
      releaseSurface();
    }

    /** Engine side: the app is back; a new Surface is there. */
    public void available() {
      createSurface();
      if (callback != null) callback.onSurfaceAvailable();
    }
  }
}
