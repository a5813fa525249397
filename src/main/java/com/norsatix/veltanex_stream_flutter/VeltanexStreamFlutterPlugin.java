/*
 * Creates Flutter textures backed by surface producers, registers each surface with the native
 * library under a surface handle, and drives a hardware video decoder into that surface once a
 * stream is bound to it. Static methods such as nativeStartVideo, nativeSubmitVideo and the audio
 * methods find their texture or audio track by handle in static maps. Geometry changes are posted
 * to the main thread and sent to Dart as "textureGeometry", and the decoder is told the outcome
 * once Dart replies. Releasing a texture has two steps: it is unregistered at once, and the
 * producer is released only after any decoder has finished closing. The plugin also forwards
 * activity lifecycle events to the clipboard, cursor, interaction, file dialog and USB bridges.
 */
package com.norsatix.veltanex_stream_flutter;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Flutter plugin bridging the native media library to Android: hardware-decoded
 * video textures backed by {@link io.flutter.view.TextureRegistry.SurfaceProducer},
 * PCM float audio output, clipboard, file dialogs, cursor and USB bridges.
 *
 * <p>Geometry changes are committed through Flutter's platform-channel
 * acknowledgement.
 */
public class VeltanexStreamFlutterPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private TextureRegistry textureRegistry;
    private MethodChannel channel;
    private Activity activity;
    private FileDialogs fileDialogs;
    private SystemCursorBridge systemCursor;
    private MobileInteractionBridge mobileInteraction;
    private AndroidUsbBridge usbBridge;
    /**
     * Keyed by Flutter texture id and changed only from channel calls and engine detach; each
     * entry is removed before its texture is released.
     */
    private final Map<Long, MobileTexture> textures = new HashMap<>();
    /**
     * Keyed by the native surface handle; static and concurrent because the static entry points
     * look textures up here. An entry is added only after native registration succeeds and is
     * removed at the start of release.
     */
    private static final Map<Long, MobileTexture> nativeTextures = new ConcurrentHashMap<>();
    /**
     * Main-thread handler used to move decoder callbacks and release completion off the threads
     * that raise them.
     */
    private static final Handler platformHandler = new Handler(Looper.getMainLooper());

    /**
     * Uses the bridges built in onAttachedToEngine, so that method must run first or these calls
     * fail with a NullPointerException.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        mobileInteraction.attach(activity);
        systemCursor.attach(activity);
        MobileClipboardBridge.attach(activity);
        fileDialogs.attach(binding);
        usbBridge.attach(binding);
    }

    /**
     * Passes true to the file dialog and USB bridges, where onDetachedFromActivity passes false.
     * The clipboard bridge is detached before activity is cleared, because it is given the old
     * activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        fileDialogs.detach(true);
        mobileInteraction.detach();
        systemCursor.detach();
        MobileClipboardBridge.detach(activity);
        usbBridge.detach(true);
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        mobileInteraction.attach(activity);
        systemCursor.attach(activity);
        MobileClipboardBridge.attach(activity);
        fileDialogs.attach(binding);
        usbBridge.attach(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        fileDialogs.detach(false);
        mobileInteraction.detach();
        systemCursor.detach();
        MobileClipboardBridge.detach(activity);
        usbBridge.detach(false);
        activity = null;
    }

    /**
     * Returns an int flag rather than a boolean: 1 on API 29 and above, 0 otherwise.
     */
    private static int nativeHardwareVerificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 1 : 0;
    }

    private static int nativeClipboardRevision() {
        return MobileClipboardBridge.revision();
    }

    private static String nativeReadClipboard() {
        return MobileClipboardBridge.read();
    }

    private static boolean nativeWriteClipboard(String text) {
        return MobileClipboardBridge.write(text);
    }

    /**
     * All bridges are built before the channel handler is set, so no method call can arrive while
     * a bridge is still null.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        usbBridge = new AndroidUsbBridge(binding.getApplicationContext());
        fileDialogs = new FileDialogs(binding.getBinaryMessenger());
        mobileInteraction = new MobileInteractionBridge(binding.getBinaryMessenger());
        systemCursor = new SystemCursorBridge(binding.getBinaryMessenger());
        textureRegistry = binding.getTextureRegistry();
        channel = new MethodChannel(
                binding.getBinaryMessenger(),
                "veltanex_stream_flutter/mobile_texture");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "createHardwareTexture":
                createHardwareTexture(call, result);
                break;
            case "disposeHardwareTexture":
                disposeHardwareTexture(call, result);
                break;
            case "initializeMediaBridge":
                try {
                    // LinkageError covers a library that cannot be loaded or linked. Either
                    // failure is sent back with its stack trace as the error details.
                    System.loadLibrary("veltanex_stream_flutter");
                    nativeInitBridge();
                    result.success(null);
                } catch (LinkageError | RuntimeException error) {
                    result.error(
                            "MEDIA_BRIDGE_INIT",
                            "Android media bridge initialization failed",
                            Log.getStackTraceString(error));
                }
                break;
            case "bindUsbSession":
                try {
                    String sessionId = call.argument("sessionId");
                    usbBridge.bind(sessionId);
                    result.success(null);
                } catch (RuntimeException error) {
                    // The cause is not included: the details field is null.
                    result.error("USB_HOST_BIND", "Android USB session binding failed", null);
                }
                break;
            case "unbindUsbSession":
                {
                    String sessionId = call.argument("sessionId");
                    usbBridge.unbind(sessionId);
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Detaches the activity-bound parts as well, since the engine may detach without a prior
     * activity detach.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        usbBridge.dispose();
        fileDialogs.dispose();
        MobileClipboardBridge.detach(activity);
        activity = null;
        mobileInteraction.dispose();
        systemCursor.dispose();
        // Each texture is released with a no-op callback; its producer may be released later on
        // the main thread, after its decoder closes.
        for (MobileTexture texture : textures.values()) {
            texture.release();
        }
        textures.clear();
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        textureRegistry = null;
    }

    /**
     * Dart numbers may arrive as Integer or Long, so both are read as Number and truncated with
     * intValue.
     */
    private void createHardwareTexture(MethodCall call, MethodChannel.Result result) {
        if (textureRegistry == null) {
            result.error(
                    "NO_TEXTURE_REGISTRY",
                    "Flutter TextureRegistry is not attached",
                    null);
            return;
        }
        Number widthValue = call.argument("width");
        Number heightValue = call.argument("height");
        if (widthValue == null || heightValue == null) {
            result.error("BAD_ARGS", "width and height are required", null);
            return;
        }
        int width = widthValue.intValue();
        int height = heightValue.intValue();
        if (width <= 0 || height <= 0) {
            result.error("BAD_SIZE", "invalid texture size: " + width + "x" + height, null);
            return;
        }
        TextureRegistry.SurfaceProducer producer = textureRegistry.createSurfaceProducer();
        producer.setSize(width, height);
        Surface surface = producer.getSurface();
        long textureId = producer.id();
        // Captured so geometry dispatch keeps using this channel, even after the field is nulled
        // on engine detach.
        MethodChannel localChannel = channel;
        MobileTexture texture = new MobileTexture(
                producer,
                width,
                height,
                (arguments, geometryResult) ->
                        localChannel.invokeMethod("textureGeometry", arguments, geometryResult));
        // Stored before native registration and removed again if registration returns 0, so a
        // failed create leaves no entry behind.
        textures.put(textureId, texture);
        // Make sure the native bridge is initialized before registering the surface.
        nativeInitBridge();
        // A handle of 0 means registration failed; any other value identifies the surface to the
        // native side.
        long handle = nativeRegisterAndroidSurface(textureId, surface, width, height);
        if (handle == 0) {
            textures.remove(textureId);
            texture.release();
            result.error(
                    "SURFACE_REGISTER_FAILED",
                    "native Android surface registration failed",
                    null);
            return;
        }
        texture.surfaceHandle = handle;
        // Published only after surfaceHandle is set, and the producer callback is installed last,
        // so surface events only reach a fully registered texture.
        nativeTextures.put(handle, texture);
        producer.setCallback(texture);
        Map<String, Object> payload = new HashMap<>();
        payload.put("textureId", textureId);
        payload.put("surfaceHandle", handle);
        // Both ids are returned because disposal requires the texture id and the surface handle to
        // match.
        result.success(payload);
    }

    /**
     * Disposal is idempotent: a missing id, an unknown texture or a mismatched handle all answer
     * success without doing anything.
     */
    private void disposeHardwareTexture(MethodCall call, MethodChannel.Result result) {
        Number textureValue = call.argument("textureId");
        Number handleValue = call.argument("surfaceHandle");
        if (textureValue == null) {
            result.success(null);
            return;
        }
        MobileTexture texture = textures.get(textureValue.longValue());
        if (texture == null || handleValue == null || texture.surfaceHandle != handleValue.longValue()) {
            result.success(null);
            return;
        }
        textures.remove(textureValue.longValue());
        // The reply is sent only when release finishes, which can be after an asynchronous decoder
        // close.
        texture.release(() -> result.success(null));
    }

    private static native void nativeInitBridge();

    private static native long nativeRegisterAndroidSurface(
            long textureId, Surface surface, int width, int height);

    private static native void nativeUnregisterAndroidSurface(long surfaceHandle);

    /**
     * Decoder callbacks reported to native code, keyed by the output token
     * that was bound through {@code nativeStartVideo}.
     */
    private native static void nativeVideoOutput(
            long outputToken, int width, int height, long timestampUs, String error);
    private native static void nativeVideoNeedsKeyframe(long outputToken);
    private native static void nativeVideoDecoderInfo(long outputToken, String info);

    /**
     * Lets a texture send geometry without holding the channel; createHardwareTexture backs it
     * with invokeMethod on "textureGeometry".
     */
    interface GeometryDispatcher {
        void present(Map<String, Object> arguments, MethodChannel.Result result);
    }

    /**
     * Shared state is guarded by the texture's own monitor, because the producer, decoder, channel
     * replies and static entry points all reach it.
     */
    static class MobileTexture implements TextureRegistry.SurfaceProducer.Callback {
        final TextureRegistry.SurfaceProducer producer;
        final GeometryDispatcher geometryDispatcher;
        Surface surface;
        int decoderWidth;
        int decoderHeight;
        /**
         * Increased for each geometry sent to Dart; a reply counts only if no newer geometry has
         * been sent since.
         */
        long geometryRevision;
        /**
         * Increased on every decoder start and on every surface cleanup, so callbacks captured by
         * an older decoder are recognised as stale.
         */
        long decoderGeneration;
        VideoColorMode colorMode;
        /**
         * Starts as AVC and is replaced in bind according to the codec; parameter sets kept here
         * are passed to each new decoder.
         */
        VideoAccessUnits parameters = new AvcAccessUnits();
        long surfaceHandle;
        /**
         * 0 means no stream is bound; the decoder is started and packets are accepted only while
         * it is non-zero.
         */
        long outputToken;
        boolean released;
        /**
         * released is set when release starts; retirementCompleted is set only once the producer
         * has actually been released.
         */
        boolean retirementCompleted;
        final List<Runnable> releaseCallbacks = new ArrayList<>();
        HardwareVideoDecoder decoder;
        /**
         * True at first because the producer already supplied a surface in the constructor.
         */
        boolean surfaceAvailable = true;

        MobileTexture(
                TextureRegistry.SurfaceProducer producer,
                int initialWidth,
                int initialHeight,
                GeometryDispatcher geometryDispatcher) {
            this.geometryDispatcher = geometryDispatcher;
            this.producer = producer;
            decoderWidth = initialWidth;
            decoderHeight = initialHeight;
            surface = producer.getSurface();
        }

        /**
         * Fetches the surface again because the old one is gone after cleanup. A decoder is
         * restarted only if a stream is still bound and none is running.
         */
        @Override
        public synchronized void onSurfaceAvailable() {
            if (released) return;
            // Recreate the decoder for the fresh Surface if a stream is bound.
            surface = producer.getSurface();
            surfaceAvailable = true;
            if (outputToken != 0 && decoder == null) startDecoder();
        }

        /**
         * Raising the generation makes any geometry already posted for the old decoder complete as
         * retired. The decoder is closed while the monitor is held.
         */
        @Override
        public synchronized void onSurfaceCleanup() {
            surfaceAvailable = false;
            decoderGeneration++;
            // Never submit buffers to a Surface whose producer disconnected.
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }
            surface = null;
        }

        /**
         * Callers hold the monitor (bind and onSurfaceAvailable are synchronized). The generation
         * and token are captured so every callback is tagged with the decoder that raised it.
         */
        void startDecoder() {
            long generation = ++decoderGeneration;
            long token = outputToken;
            decoder = new HardwareVideoDecoder(surface, decoderWidth, decoderHeight, new HardwareVideoDecoder.Output() {
                public void configured(String name) { nativeVideoDecoderInfo(token, name); }
                public void needsKeyframe() { nativeVideoNeedsKeyframe(token); }
                public void geometry(
                        VideoGeometry next,
                        HardwareVideoDecoder.GeometryCompletion completion) {
                    // The decoder callback must not block on Flutter; present
                    // the geometry on the platform thread instead.
                    platformHandler.post(() -> {
                        // Any exception still completes the geometry request, so the decoder
                        // always receives an outcome.
                        try {
                            presentGeometry(generation, token, next, completion);
                        } catch (Exception error) {
                            completion.complete(
                                    "Android texture geometry: "
                                            + Log.getStackTraceString(error));
                        }
                    });
                }
                // Frames report a null error; errors report zero size and time along with the
                // message.
                public void frame(int width, int height, long timestampUs) { nativeVideoOutput(token, width, height, timestampUs, null); }
                public void error(String message) { nativeVideoOutput(token, 0, 0, 0, message); }
            }, parameters, colorMode);
        }

        /**
         * Refuses geometry for a released texture, a missing surface, a replaced decoder or an
         * unbound stream. Otherwise it stores the size for the next decoder start and sends a new
         * revision to Dart.
         */
        synchronized void presentGeometry(
                long generation, long token, VideoGeometry next,
                HardwareVideoDecoder.GeometryCompletion completion) {
            if (released || !surfaceAvailable
                    || generation != decoderGeneration
                    || token != outputToken) {
                completion.complete("Texture generation retired");
                return;
            }
            decoderWidth = next.width;
            decoderHeight = next.height;
            final long revision = ++geometryRevision;
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("textureId", producer.id());
            arguments.put("surfaceHandle", surfaceHandle);
            arguments.put("revision", revision);
            arguments.put("codedWidth", next.codedWidth);
            arguments.put("codedHeight", next.codedHeight);
            arguments.put("left", next.left);
            arguments.put("top", next.top);
            arguments.put("width", next.width);
            arguments.put("height", next.height);
            // Tells Dart whether the producer applies crop and rotation itself.
            arguments.put(
                    "cropHandled",
                    producer.handlesCropAndRotation());
            // The reply may come later, so the state is checked again under the monitor. For
            // example, if revision 3 is sent, then revision 4, and then the reply to 3 arrives, 3
            // no longer equals geometryRevision and is reported as superseded. Only Boolean.TRUE
            // counts as accepted.
            geometryDispatcher.present(arguments, new MethodChannel.Result() {
                public void success(Object value) {
                    synchronized (MobileTexture.this) {
                        if (released || !surfaceAvailable
                                || generation != decoderGeneration
                                || revision != geometryRevision
                                || token != outputToken) {
                            completion.complete("Texture geometry superseded");
                        } else if (Boolean.TRUE.equals(value)) {
                            completion.complete(null);
                        } else {
                            completion.complete("Flutter rejected texture geometry");
                        }
                    }
                }
                // Errors and a missing handler complete at once, without checking whether the
                // request is still current.
                public void error(String code, String message, Object details) {
                    completion.complete(
                            "Flutter geometry " + code + ": " + message + ": " + details);
                }
                public void notImplemented() {
                    completion.complete("Flutter texture geometry handler is missing");
                }
            });
        }

        /**
         * Accepts only a fresh binding with a non-zero token: codec 1 selects AVC and 2 selects
         * HEVC, and anything else returns false. If no surface is present, the decoder starts
         * later in onSurfaceAvailable.
         */
        synchronized boolean bind(long token, int codec, int mode) {
            if (released || outputToken != 0 || decoder != null || token == 0) return false;
            if (codec != 1 && codec != 2) return false;
            colorMode = VideoColorMode.fromId(mode);
            outputToken = token;
            parameters = codec == 1
                    ? new AvcAccessUnits() : new HevcAccessUnits();
            if (surfaceAvailable) startDecoder();
            return true;
        }

        /**
         * The token is cleared first so that onSurfaceAvailable cannot start a decoder and
         * submissions are refused. The field is cleared afterwards only if no other decoder
         * replaced current during close. Codec and color mode stay set until the next bind.
         */
        void stopDecoder() {
            final HardwareVideoDecoder current;
            synchronized (this) {
                outputToken = 0;
                current = decoder;
            }
            // close() may block; the texture monitor is not held while it runs.
            if (current != null) current.close();
            synchronized (this) {
                if (decoder == current) decoder = null;
            }
        }

        void release() { release(() -> {}); }

        /**
         * Once retirement is complete the callback runs at once. Otherwise it is queued, and a
         * repeated call during a pending release only queues. The handle is dropped from
         * nativeTextures before native unregistration so static lookups stop finding it.
         */
        synchronized void release(Runnable onReleased) {
            if (retirementCompleted) {
                onReleased.run();
                return;
            }
            releaseCallbacks.add(onReleased);
            if (released) return;
            released = true;
            nativeTextures.remove(surfaceHandle);
            outputToken = 0;
            HardwareVideoDecoder current = decoder;
            decoder = null;
            nativeUnregisterAndroidSurface(surfaceHandle);
            // Detach the producer callback before the decoder is closed.
            producer.setCallback(null);
            if (current == null) {
                finishRelease();
            } else {
                // The producer must outlive the decoder writing to its surface, so finishRelease
                // runs on the main thread only after the close completes.
                current.closeAsync(() -> platformHandler.post(this::finishRelease));
            }
        }

        /**
         * The callbacks are copied and the list cleared before they run, so callbacks run here are
         * not run again later.
         */
        private synchronized void finishRelease() {
            producer.release();
            retirementCompleted = true;
            List<Runnable> callbacks = new ArrayList<>(releaseCallbacks);
            releaseCallbacks.clear();
            for (Runnable callback : callbacks) callback.run();
        }
    }

    /**
     * framesWritten counts frames handed to the track and is compared with the playback head to
     * estimate what is still queued.
     */
    private static final class AudioOutput {
        final AudioTrack track;
        final int channels;
        final int bufferFrames;
        final AtomicLong framesWritten = new AtomicLong();

        AudioOutput(AudioTrack track, int channels, int bufferFrames) {
            this.track = track;
            this.channels = channels;
            this.bufferFrames = bufferFrames;
        }
    }

    private static final Map<Long, AudioOutput> audioTracks = new ConcurrentHashMap<>();
    /**
     * Handles come from incrementAndGet and start at 1, which leaves 0 to signal failure in
     * nativeStartAudio.
     */
    private static final AtomicLong nextAudioHandle = new AtomicLong();

    private static int nativeVideoCodecSupport() {
        return HardwareVideoDecoder.supportedCodecs();
    }

    /**
     * Returns false for an unknown handle (never registered or already released) or when bind
     * refuses.
     */
    private static boolean nativeStartVideo(
            long surfaceHandle, long outputToken, int codec, int colorMode) {
        MobileTexture texture = nativeTextures.get(surfaceHandle);
        return texture != null && texture.bind(outputToken, codec, colorMode);
    }

    /**
     * Returns true when a packet is accepted or deliberately dropped, and false on failure. While
     * the surface is absent, packets only update the stored parameter sets.
     */
    private static boolean nativeSubmitVideo(
            long surfaceHandle, byte[] nalPacket, long timestampUs) {
        MobileTexture texture = nativeTextures.get(surfaceHandle);
        if (texture == null) return false;
        HardwareVideoDecoder current;
        synchronized (texture) {
            if (texture.released || texture.outputToken == 0) return false;
            if (!texture.surfaceAvailable) {
                // No Surface to decode into: keep the parameter sets so the
                // next decoder can start from them.
                try {
                    texture.parameters.rememberParameters(nalPacket);
                    return true;
                } catch (IllegalArgumentException error) {
                    nativeVideoOutput(
                            texture.outputToken, 0, 0, 0,
                            "AVC while Surface unavailable: "
                                    + Log.getStackTraceString(error));
                    return false;
                }
            }
            current = texture.decoder;
        }
        // The decoder is fed without holding the texture monitor.
        if (current != null && current.submit(nalPacket, timestampUs)) return true;
        synchronized (texture) {
            // A packet rejected by a decoder that has since been replaced
            // counts as dropped, not as a failure.
            return !texture.released && texture.outputToken != 0 && texture.decoder != current;
        }
    }

    private static void nativeStopVideo(long surfaceHandle) {
        MobileTexture texture = nativeTextures.get(surfaceHandle);
        if (texture != null) texture.stopDecoder();
    }

    private static AndroidUsbBridge.Session nativeUsbHost(String sessionId) {
        return AndroidUsbBridge.host(sessionId);
    }

    /**
     * Only mono or stereo float PCM is accepted; returns 0 on any failure. Example: a stereo
     * minimum of 7680 bytes gives 8 bytes per frame and 960 frames, a buffer of max(7680, 960*8*4)
     * = 30720 bytes, and bufferFrames of 3840.
     */
    private static long nativeStartAudio(int sampleRate, int channels) {
        if (sampleRate <= 0 || (channels != 1 && channels != 2)) {
            return 0;
        }
        int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(sampleRate)
                .setChannelMask(mask)
                .build();
        int minimumBytes = AudioTrack.getMinBufferSize(
                sampleRate, mask, AudioFormat.ENCODING_PCM_FLOAT);
        if (minimumBytes <= 0) return 0;
        int bytesPerFrame = channels * Float.BYTES;
        int minimumFrames = Math.max(
                1, minimumBytes / bytesPerFrame);
        int bufferBytes = Math.max(
                minimumBytes, minimumFrames * bytesPerFrame * 4);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        AudioTrack track = new AudioTrack(
                attributes,
                format,
                bufferBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
        // A track that failed to initialise is released here and reported as 0, so no handle is
        // created for it.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return 0;
        }
        // Playback starts before any data is written; in stream mode it begins as writes arrive.
        track.play();
        long handle = nextAudioHandle.incrementAndGet();
        audioTracks.put(handle, new AudioOutput(track, channels, bufferBytes / bytesPerFrame));
        return handle;
    }

    /**
     * Returns -1 for bad arguments and -2 for an unknown handle; otherwise returns the track's
     * write result. validSamples counts floats, so 1024 floats in stereo add 512 frames. The write
     * blocks until all of them are queued.
     */
    private static int nativeWriteAudio(long handle, float[] samples, int validSamples) {
        if (samples == null
                || validSamples < 0
                || validSamples > samples.length) {
            return -1;
        }
        AudioOutput output = audioTracks.get(handle);
        if (output == null) return -2;
        int written = output.track.write(samples, 0, validSamples, AudioTrack.WRITE_BLOCKING);
        if (written > 0) {
            output.framesWritten.addAndGet(written / output.channels);
        }
        return written;
    }

    private static int nativeAudioQueuedFrames(long handle) {
        AudioOutput output = audioTracks.get(handle);
        if (output == null) return -1;
        // The playback head is a 32-bit counter that wraps, so both values are taken modulo 2^32.
        // Example: written 10 after a wrap and head 4294967290 give (10 - 4294967290) & 0xffffffff
        // = 16 frames. A result above Integer.MAX_VALUE means the head is ahead of what was
        // written, and 0 is returned.
        long head = output.track.getPlaybackHeadPosition() & 0xffffffffL;
        long written = output.framesWritten.get() & 0xffffffffL;
        long queued = (written - head) & 0xffffffffL;
        return queued > Integer.MAX_VALUE ? 0 : (int) queued;
    }

    private static int nativeAudioHeadPosition(long handle) {
        AudioOutput output = audioTracks.get(handle);
        // The raw int head is returned without masking, so it can turn negative after it passes
        // Integer.MAX_VALUE.
        return output == null ? -1 : output.track.getPlaybackHeadPosition();
    }

    private static int nativeAudioBufferFrames(long handle) {
        AudioOutput output = audioTracks.get(handle);
        return output == null ? -1 : output.bufferFrames;
    }

    private static void nativeStopAudio(long handle) {
        // The handle is removed first, so other calls on it return -1 or -2 while the track is
        // stopped and released.
        AudioOutput output = audioTracks.remove(handle);
        if (output == null) return;
        try {
            output.track.stop();
        } catch (IllegalStateException ignored) {
            // Releasing an uninitialized track is still valid.
        }
        output.track.release();
    }

    /**
     * Implemented in the native library and used to report clipboard errors and USB events back to
     * it.
     */
    static native void nativeClipboardError(String message);
    static native void nativeUsbDiagnostic(String category, String event, String detail);
    static native void nativeUsbPermission(long handle, String deviceName);
}
