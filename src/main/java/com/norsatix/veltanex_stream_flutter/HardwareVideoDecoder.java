/*
 * Decodes a stream of compressed AVC or HEVC access units onto a Surface with an asynchronous
 * Android MediaCodec. Callers call submit, which waits for one of four input slots and posts
 * parsing to a dedicated handler thread. There, pumpInputs pairs the pending queue with free codec
 * input buffers. It recreates the codec when parameter sets change and queues end-of-stream at
 * sequence boundaries. Decoded buffers pass through a presentation gate that holds them until the
 * host confirms the new geometry, and any failure or close posts releaseOnThread, which frees the
 * codec, returns held slots and runs close callbacks.
 */
package com.norsatix.veltanex_stream_flutter;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class HardwareVideoDecoder {
  /**
   * Host-side sink for decoder events; geometry hands over a completion that must be called before
   * frames held by the presentation gate are released for rendering.
   */
  interface Output {
    void geometry(VideoGeometry geometry, GeometryCompletion completion);

    void frame(int width, int height, long presentationTimeUs);

    void configured(String summary);

    void needsKeyframe();

    void error(String message);
  }

  interface GeometryCompletion {
    void complete(String error);
  }

  /**
   * Bit 1 marks an AVC decoder and bit 2 an HEVC decoder, so a device with both returns 3. Below
   * Android Q the hardware flag cannot be read, so software decoders count too.
   */
  static int supportedCodecs() {
    var flags = 0;
    var codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    for (var codec : codecs) {
      if (codec.isEncoder()
          || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !codec.isHardwareAccelerated())) {
        continue;
      }
      for (var type : codec.getSupportedTypes()) {
        if (type.equals("video/avc")) {
          flags |= 1;
        }
        if (type.equals("video/hevc")) {
          flags |= 2;
        }
      }
    }
    return flags;
  }

  /**
   * Coded size comes from the SPS. When a VPS is present, the VPS, SPS and PPS are joined into one
   * csd-0 buffer, flipped so it reads from position 0. Otherwise the SPS goes in csd-0 and the PPS
   * in csd-1.
   */
  static MediaFormat formatForSample(
      String mime, VideoAccessUnits.Sample sample, VideoColorMode colorMode) {
    var geometry = VideoGeometry.fromSps(mime, sample.sps);
    var format = MediaFormat.createVideoFormat(mime, geometry.codedWidth, geometry.codedHeight);
    if (sample.vps != null) {
      var csd =
          ByteBuffer.allocate(
              sample.vps.length + sample.sps.length + sample.pps.length);
      csd.put(sample.vps).put(sample.sps).put(sample.pps).flip();
      format.setByteBuffer("csd-0", csd);
    } else {
      format.setByteBuffer("csd-0", ByteBuffer.wrap(sample.sps));
      format.setByteBuffer("csd-1", ByteBuffer.wrap(sample.pps));
    }
    colorMode.configure(format);
    return format;
  }

  private final HandlerThread thread = new HandlerThread("veltanex-stream-video");
  private final Handler handler;
  private final VideoAccessUnits parameters;
  private final Surface surface;
  private final Output output;
  /**
   * Caps at four the access units accepted by submit but not yet queued to the codec or dropped;
   * every path that removes a unit from pending releases its slot.
   */
  private final Semaphore inputSlots = new Semaphore(4);
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Counted down once releaseOnThread has finished, which is what close waits for.
   */
  private final CountDownLatch terminated = new CountDownLatch(1);
  /**
   * Guards releaseCompleted and closeCallbacks, which closeAsync touches from caller threads while
   * releaseOnThread touches them on the handler thread.
   */
  private final Object completionLock = new Object();
  private final List<Runnable> closeCallbacks = new ArrayList<>();
  private final ArrayDeque<AccessUnit> pending = new ArrayDeque<>();
  private final ArrayDeque<Integer> availableInputs = new ArrayDeque<>();
  private final HevcRandomAccess randomAccess = new HevcRandomAccess();
  private final VideoPresentationGate presentation;
  private final VideoColorMode colorMode;
  private MediaCodec codec;
  /**
   * Parameter sets that configured the current codec; pumpInputs compares them byte by byte with
   * each unit to decide whether to reconfigure.
   */
  private byte[] activeVps;
  private byte[] activeSps;
  private byte[] activePps;
  /**
   * Keeps needsKeyframe to one call per recovery; configure clears it once a keyframe has started
   * a codec.
   */
  private boolean recoveryRequested;
  /**
   * endRequested means end-of-stream is wanted but not yet queued; draining means it is queued and
   * the matching output has not arrived, which pauses pumpInputs.
   */
  private boolean endRequested;
  private boolean draining;
  private boolean releaseCompleted;
  private int width;
  private int height;
  /**
   * Frames with timestamps below the last rendered one are released without rendering.
   */
  private long latestPts = Long.MIN_VALUE;
  /**
   * Bumped on each output format change so that geometry completions belonging to an older change
   * are ignored.
   */
  private long geometryRevision;

  HardwareVideoDecoder(
      Surface surface,
      int width,
      int height,
      Output output,
      VideoAccessUnits parameters,
      VideoColorMode colorMode) {
    if (colorMode == null) {
      throw new IllegalArgumentException("Server video color mode is required");
    }
    // The gate calls releaseVideoOutput for each frame it lets go, with render saying whether to
    // draw it.
    presentation = new VideoPresentationGate(this::releaseVideoOutput);
    this.colorMode = colorMode;
    this.width = width;
    this.height = height;
    this.output = output;
    this.surface = surface;
    this.parameters = parameters;
    thread.start();
    handler = new Handler(thread.getLooper());
    // No codec exists until a keyframe arrives, so the first task on the handler thread asks the
    // host for one.
    handler.post(() -> { if (!closed.get()) requestRandomAccess(); });
  }

  HardwareVideoDecoder(
      Surface surface, int width, int height, Output output, VideoColorMode colorMode) {
    this(surface, width, height, output, new AvcAccessUnits(), colorMode);
  }

  private void requestRandomAccess() {
    if (!recoveryRequested) {
      recoveryRequested = true;
      output.needsKeyframe();
    }
  }

  /**
   * Replaces any existing codec with one configured from the sample's parameter sets. The first
   * non-encoder decoder for the mime type is picked, and on Q or later it must also be hardware
   * accelerated. Each callback ignores events whose decoder is no longer the current codec, so
   * late buffers from a released codec are dropped.
   */
  private void configure(VideoAccessUnits.Sample sample) throws Exception {
    if (codec != null) {
      var old = codec;
      codec = null;
      old.release();
    }
    availableInputs.clear();
    presentation.reset();
    presentation.begin();
    latestPts = Long.MIN_VALUE;
    var format = formatForSample(parameters.mime(), sample, colorMode);
    MediaCodecInfo match = null;
    for (var info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (info.isEncoder()
          || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              && !info.isHardwareAccelerated())) {
        continue;
      }
      for (var type : info.getSupportedTypes()) {
        if (type.equals(parameters.mime())) {
          match = info;
          break;
        }
      }
      if (match != null) break;
    }
    if (match == null) {
      throw new IllegalStateException(
          "No eligible platform " + parameters.mime() + " decoder is available");
    }
    // Below Q the platform chooses the decoder by type, so it may differ from the match found
    // above.
    codec =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaCodec.createByCodecName(match.getName())
            : MediaCodec.createDecoderByType(parameters.mime());
    codec.setCallback(
        new MediaCodec.Callback() {
          @Override
          public void onInputBufferAvailable(MediaCodec decoder, int index) {
            if (closed.get() || decoder != codec) return;
            availableInputs.addLast(index);
            pumpInputs();
          }

          @Override
          public void onOutputBufferAvailable(
              MediaCodec decoder, int index, MediaCodec.BufferInfo info) {
            if (closed.get() || decoder != codec) return;
            try {
              // Empty buffers and codec-config buffers are not pictures, but they still go through
              // the gate so their index is returned to the codec.
              var picture = info.size > 0
                  && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
              presentation.offer(
                  new VideoPresentationGate.Frame(
                      index,
                      info.presentationTimeUs,
                      picture,
                      (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0));
            } catch (Exception e) {
              fail("output", e);
            }
          }

          @Override
          public void onOutputFormatChanged(MediaCodec decoder, MediaFormat changed) {
            if (closed.get() || decoder != codec) return;
            try {
              output.configured(
                  "output color mode=" + colorMode + ", format=" + changed);
              // Missing crop keys default to the full raw size; for example, 1920x1088 without
              // crop keys gives right 1919 and bottom 1087.
              var rawWidth = changed.getInteger(MediaFormat.KEY_WIDTH);
              var rawHeight = changed.getInteger(MediaFormat.KEY_HEIGHT);
              var geometry = VideoGeometry.fromOutput(
                  rawWidth,
                  rawHeight,
                  changed.containsKey(MediaFormat.KEY_CROP_LEFT)
                      ? changed.getInteger(MediaFormat.KEY_CROP_LEFT) : 0,
                  changed.containsKey(MediaFormat.KEY_CROP_TOP)
                      ? changed.getInteger(MediaFormat.KEY_CROP_TOP) : 0,
                  changed.containsKey(MediaFormat.KEY_CROP_RIGHT)
                      ? changed.getInteger(MediaFormat.KEY_CROP_RIGHT) : rawWidth - 1,
                  changed.containsKey(MediaFormat.KEY_CROP_BOTTOM)
                      ? changed.getInteger(MediaFormat.KEY_CROP_BOTTOM) : rawHeight - 1);
              width = geometry.width;
              height = geometry.height;
              // Holds later frames in the gate until the host acknowledges the new geometry.
              presentation.begin();
              var revision = ++geometryRevision;
              // The completion may arrive on any thread, so it is posted back to the handler
              // thread. The captured revision drops it when a newer format change has happened or
              // the codec was replaced.
              output.geometry(geometry, error -> handler.post(() -> {
                if (closed.get() || decoder != codec || revision != geometryRevision) return;
                if (error != null) {
                  fail("Flutter geometry", new IllegalStateException(error));
                } else {
                  try {
                    presentation.ready();
                  } catch (Exception e) {
                    fail("presentation", e);
                  }
                }
              }));
            } catch (Exception e) {
              fail("output format", e);
            }
          }

          @Override
          public void onError(MediaCodec decoder, MediaCodec.CodecException e) {
            if (decoder == codec) fail("codec callback", e);
          }
        });
    codec.configure(format, surface, null, 0);
    codec.start();
    // State for the new codec is recorded only after start succeeds; an exception before this
    // reaches pumpInputs' catch and closes the decoder.
    randomAccess.reset();
    activeVps = sample.vps;
    activeSps = sample.sps;
    activePps = sample.pps;
    recoveryRequested = false;
    output.configured(
        codec.getName()
            + ", requested color mode="
            + colorMode
            + ", input format="
            + format
            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? " (hardware verified)"
                : " (platform-selected; hardware classification unavailable)"));
  }

  /**
   * A frame is rendered only if the gate asks for it, it holds a picture, and it is not older than
   * the last rendered frame. For example, with latestPts 5000, a frame at 4000 is released
   * undrawn. An end-of-stream output is valid only while draining; it tears the codec down, asks
   * for a keyframe and resumes the queue so the next keyframe reconfigures.
   */
  private void releaseVideoOutput(VideoPresentationGate.Frame frame, boolean render) {
    var useful = render && frame.picture && frame.ptsUs >= latestPts;
    codec.releaseOutputBuffer(frame.index, useful);
    if (useful) {
      latestPts = frame.ptsUs;
      output.frame(width, height, frame.ptsUs);
    }
    if (frame.eos) {
      if (!draining) {
        throw new IllegalStateException("Unexpected decoder end of stream");
      }
      var old = codec;
      codec = null;
      old.release();
      presentation.reset();
      availableInputs.clear();
      draining = false;
      randomAccess.reset();
      requestRandomAccess();
      pumpInputs();
    }
  }

  /**
   * Blocks the caller for up to one second waiting for a slot. A true result only means the unit
   * was posted; it may still be dropped on the handler thread. A null parse result is dropped, and
   * MissingParameters becomes a placeholder unit with no sample.
   */
  boolean submit(byte[] data, long timestampUs) {
    if (closed.get()) {
      return false;
    }
    try {
      if (!inputSlots.tryAcquire(1, TimeUnit.SECONDS)) {
        fail("input progress", new IllegalStateException("No decoder input progress for one second"));
        return false;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      fail("input wait", e);
      return false;
    }
    // The decoder may have closed while this thread waited for a slot.
    if (closed.get()) {
      inputSlots.release();
      return false;
    }
    var posted =
        handler.post(
            () -> {
              if (closed.get()) {
                inputSlots.release();
                return;
              }
              try {
                var sample = parameters.parse(data);
                if (sample == null) {
                  inputSlots.release();
                  return;
                }
                pending.addLast(new AccessUnit(sample, timestampUs));
              } catch (VideoAccessUnits.MissingParameters e) {
                pending.addLast(
                    new AccessUnit(null, timestampUs, e.endsSequence));
              } catch (Exception e) {
                inputSlots.release();
                fail("video access unit", e);
                return;
              }
              pumpInputs();
            });
    // Posting fails once the looper has quit, so the slot is handed back here.
    if (!posted) {
      inputSlots.release();
      return false;
    }
    return true;
  }

  /**
   * Marks that end-of-stream should be queued, then arms a one-second watchdog. If the same codec
   * is still waiting to queue it or drain it by then, the decoder fails.
   */
  private void requestSequenceEnd() {
    if (endRequested || draining) return;
    endRequested = true;
    var current = codec;
    if (current != null) {
      handler.postDelayed(
          () -> {
            if (!closed.get()
                && (endRequested || draining)
                && codec == current) {
              fail("sequence progress", new IllegalStateException(
                  "No end-of-stream progress for one second"));
            }
          },
          1_000);
    }
  }

  /**
   * Works through the head of pending until the queue is empty, no input buffer is free, or a
   * drain is in progress. A unit stays at the head until it is queued or dropped, which is why the
   * boundary flags prevent repeated drain requests.
   */
  private void pumpInputs() {
    try {
      while (!closed.get() && !draining) {
        // With a codec, one input buffer carries end-of-stream and pumping stops until that output
        // appears. Without a codec there is nothing to drain, so only a keyframe is requested.
        if (endRequested) {
          if (codec != null) {
            if (availableInputs.isEmpty()) return;
            var input = availableInputs.removeFirst();
            codec.queueInputBuffer(
                input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endRequested = false;
            draining = true;
            return;
          }
          endRequested = false;
          randomAccess.reset();
          requestRandomAccess();
        }
        if (pending.isEmpty()) {
          return;
        }
        var unit = pending.peekFirst();
        // A unit without a sample stands for missing parameter sets: the current sequence is
        // drained first when required, then the codec is discarded and decoding waits for a
        // keyframe.
        if (unit.sample == null) {
          if (unit.recoveryEndsSequence && !unit.boundaryBeforeHandled) {
            unit.boundaryBeforeHandled = true;
            requestSequenceEnd();
            continue;
          }
          if (codec != null) {
            var old = codec;
            codec = null;
            old.release();
          }
          presentation.reset();
          availableInputs.clear();
          randomAccess.reset();
          pending.removeFirst();
          inputSlots.release();
          requestRandomAccess();
          continue;
        }
        if (unit.sample.boundaryBefore && !unit.boundaryBeforeHandled) {
          unit.boundaryBeforeHandled = true;
          requestSequenceEnd();
          continue;
        }
        // Units without a picture need no input buffer and are consumed here.
        if (!unit.sample.hasPicture) {
          pending.removeFirst();
          inputSlots.release();
          continue;
        }
        var configured =
            codec != null
                && Arrays.equals(activeVps, unit.sample.vps)
                && Arrays.equals(activeSps, unit.sample.sps)
                && Arrays.equals(activePps, unit.sample.pps);
        if (!configured) {
          // A non-keyframe cannot start a codec with new parameters, so it is dropped and recovery
          // is requested.
          if (!unit.sample.keyframe) {
            pending.removeFirst();
            inputSlots.release();
            if (unit.sample.boundaryAfter) requestSequenceEnd();
            requestRandomAccess();
            continue;
          }
          configure(unit.sample);
        }
        if (randomAccess.shouldDiscard(unit.sample.hevcNalType)) {
          pending.removeFirst();
          inputSlots.release();
          if (unit.sample.boundaryAfter) requestSequenceEnd();
          continue;
        }
        // The unit stays queued; onInputBufferAvailable calls this method again when a buffer
        // frees up.
        if (availableInputs.isEmpty()) {
          return;
        }
        var index = availableInputs.removeFirst();
        var input = codec.getInputBuffer(index);
        if (input == null || input.capacity() < unit.sample.data.length) {
          throw new IllegalStateException(
              "Codec input capacity is smaller than AU of "
                  + unit.sample.data.length
                  + " bytes");
        }
        input.clear();
        input.put(unit.sample.data);
        codec.queueInputBuffer(
            index, 0, unit.sample.data.length, unit.ptsUs, 0);
        // Tells randomAccess which HEVC NAL type was queued, for its later shouldDiscard
        // decisions.
        randomAccess.submitted(unit.sample.hevcNalType);
        if (unit.sample.boundaryAfter) requestSequenceEnd();
        pending.removeFirst();
        inputSlots.release();
      }
    } catch (Exception e) {
      fail("queue input", e);
    }
  }

  /**
   * Only the first of fail, close or closeAsync sets closed, so the error is reported at most once
   * and release is posted once.
   */
  private void fail(String stage, Exception error) {
    if (closed.compareAndSet(false, true)) {
      output.error("Android MediaCodec " + stage + ": " + Log.getStackTraceString(error));
      handler.post(this::releaseOnThread);
    }
  }

  /**
   * Returns the slots held by queued units so blocked submit calls can finish. Tasks still posted
   * see closed and return early. Callbacks are copied under the lock and run after the latch,
   * outside it.
   */
  private void releaseOnThread() {
    try {
      if (codec != null) {
        codec.release();
        codec = null;
      }
    } catch (Exception e) {
      output.error("Android MediaCodec release: " + Log.getStackTraceString(e));
    } finally {
      presentation.reset();
      inputSlots.release(pending.size());
      pending.clear();
      availableInputs.clear();
      thread.quitSafely();
      List<Runnable> callbacks;
      synchronized (completionLock) {
        releaseCompleted = true;
        callbacks = new ArrayList<>(closeCallbacks);
        closeCallbacks.clear();
      }
      terminated.countDown();
      for (var callback : callbacks) {
        callback.run();
      }
    }
  }

  /**
   * The callback runs after release completes, on the handler thread, or right away on the calling
   * thread if release has already finished.
   */
  void closeAsync(Runnable callback) {
    boolean alreadyReleased;
    synchronized (completionLock) {
      alreadyReleased = releaseCompleted;
      if (!alreadyReleased) {
        closeCallbacks.add(callback);
      }
    }
    if (closed.compareAndSet(false, true)) {
      handler.post(this::releaseOnThread);
    }
    if (alreadyReleased) {
      callback.run();
    }
  }

  /**
   * Blocks until release finishes and keeps the interrupt status. Calling it on the handler thread
   * would wait forever, since the release task runs on that thread.
   */
  void close() {
    if (closed.compareAndSet(false, true)) {
      handler.post(this::releaseOnThread);
    }
    var interrupted = false;
    while (true) {
      try {
        terminated.await();
        break;
      } catch (InterruptedException ignored) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Entry in pending; a null sample marks missing parameter sets, and boundaryBeforeHandled
   * records that the drain for this unit was already requested.
   */
  private static final class AccessUnit {
    final VideoAccessUnits.Sample sample;
    final long ptsUs;
    final boolean recoveryEndsSequence;
    boolean boundaryBeforeHandled;

    AccessUnit(VideoAccessUnits.Sample sample, long ptsUs) {
      this(sample, ptsUs, false);
    }

    AccessUnit(
        VideoAccessUnits.Sample sample,
        long ptsUs,
        boolean recoveryEndsSequence) {
      this.sample = sample;
      this.ptsUs = ptsUs;
      this.recoveryEndsSequence = recoveryEndsSequence;
    }
  }
}
