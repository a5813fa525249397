package com.norsatix.veltanex_stream_flutter;

// While waiting, holds back decoder output: only the picture with the newest presentation
// timestamp is rendered on ready(), every other buffer is released without rendering.
final class VideoPresentationGate {
  interface Release {
    /**
     * render true presents the buffer; false drops it.
     */
    void release(Frame frame, boolean render);
  }

  static final class Frame {
    final int index;
    final long ptsUs;
    final boolean picture;
    final boolean eos;

    Frame(int index, long ptsUs, boolean picture, boolean eos) {
      this.index = index;
      this.ptsUs = ptsUs;
      this.picture = picture;
      this.eos = eos;
    }
  }

  private final Release release;
  private boolean waiting;
  private Frame latest;
  private Frame end;

  VideoPresentationGate(Release release) {
    this.release = release;
  }

  /**
   * Drops the pending picture. Starting a new wait after end of stream is an error because nothing
   * may follow.
   */
  void begin() {
    if (end != null || (latest != null && latest.eos))
      throw new IllegalStateException("Format changed after output EOS");
    if (latest != null) release.release(latest, false);
    latest = null;
    waiting = true;
  }

  void offer(Frame frame) {
    if (!waiting) {
      // Passthrough when not waiting: pictures are rendered, other buffers only released.
      release.release(frame, frame.picture);
      return;
    }
    // No output may follow an end-of-stream buffer.
    if (end != null || (latest != null && latest.eos))
      throw new IllegalStateException("Output received after EOS");
    if (frame.picture) {
      // A picture older than the pending one is not presented.
      if (latest != null && frame.ptsUs < latest.ptsUs) {
        // A stale picture that carries end of stream is still kept as the end marker.
        if (frame.eos) end = frame;
        else release.release(frame, false);
        return;
      }
      if (latest != null) release.release(latest, false);
      latest = frame;
    } else if (frame.eos) {
      // The end-of-stream buffer is kept until ready().
      end = frame;
    } else {
      release.release(frame, false);
    }
  }

  /**
   * The newest picture is released before the end-of-stream buffer so EOS stays last.
   */
  void ready() {
    if (!waiting) return;
    waiting = false;
    final var renderFrame = latest;
    final var terminal = end;
    latest = null;
    end = null;
    if (renderFrame != null) release.release(renderFrame, true);
    if (terminal != null) release.release(terminal, false);
  }

  /**
   * Forgets held frames without passing them to release.
   */
  void reset() {
    waiting = false;
    latest = null;
    end = null;
  }
}
