/*
 * Calls the plugin's JNI entry points by name through invoke, with Robolectric's shadow codec list
 * and shadow codecs taking the platform decoders' place. Covered here are video start, submit and
 * stop per texture handle, decoder format and colour setup for AVC and HEVC, the geometry the
 * plugin reports to Dart, audio track handles and the clipboard. The constructor registers three
 * decoders, installs a Dart handler on the texture channel that records each call and answers with
 * geometryAnswer, initialises the media bridge, and then clears the log. Outcomes that show up in
 * the log are waited for through PluginHost.await rather than checked once.
 */
package com.norsatix.veltanex_stream_flutter;

import static com.norsatix.veltanex_stream_flutter.VeltanexStreamFlutterPluginTest.TEXTURE;
import static com.norsatix.veltanex_stream_flutter.VeltanexStreamFlutterPluginTest.invoke;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.veltanex.testing.PluginHost;

import io.flutter.plugin.common.MethodCall;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The services the native library calls through JNI, called by name as JNI does. */
@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {
  /**
   * One plugin attached to the host's engine and activity, shared by the whole test instance.
   */
  private final PluginHost host = new PluginHost(new VeltanexStreamFlutterPlugin());
  /** The formats the platform decoders were configured with. */
  private final List<MediaFormat> configured = new ArrayList<>();
  /**
   * Every call the plugin made to Dart on the texture channel, in order.
   */
  private final List<MethodCall> geometries = new ArrayList<>();
  /**
   * The Dart handler's answer to those calls; setting it to false makes the plugin log a geometry
   * error.
   */
  private Object geometryAnswer = true;

  public MediaServicesTest() {
    // Hardware AVC and HEVC decoders plus a software-only VP9 decoder; with this set,
    // nativeVideoCodecSupport answers 3.
    decoder("c2.hw.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
    decoder("c2.hw.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true);
    decoder("c2.android.vp9.decoder", MediaFormat.MIMETYPE_VIDEO_VP9, false);
    host.messenger.setDartHandler(TEXTURE, (call, result) -> {
      geometries.add(call);
      result.success(geometryAnswer);
    });
    // The log is cleared after setup so that lines from initialisation can't satisfy a later
    // logged() check.
    host.call(TEXTURE, "initializeMediaBridge", null);
    ShadowLog.clear();
  }

  private void decoder(String name, String mime, boolean hardware) {
    // The codec list entry is what decoder selection sees: a name, a hardware or software flag,
    // and surface output at 1920x1088.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
        .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1088))
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
        .build());
    // Each shadow codec gets 65536-byte input and output buffers, enough for any unit these tests
    // submit.
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
        new ShadowMediaCodec.CodecConfig.Codec() {
          // Copying input to output unchanged gives the decoder one output buffer for each queued
          // input.
          public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
          public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            // Records each format the plugin configured, so tests can count configurations and
            // inspect their keys.
            configured.add(format);
          }
        }));
  }

  @After
  public void tearDown() {
    // Detaches the plugin and releases what the host created, so the next test starts from
    // scratch.
    host.close();
  }

  private long texture() {
    // A 1920x1080 texture; its surfaceHandle is the key that every video entry point takes.
    var reply = (Map<?, ?>) host.call(TEXTURE, "createHardwareTexture", Map.of("width", 1920, "height", 1080)).value;
    return (Long) reply.get("surfaceHandle");
  }

  private static void logged(String fragment) {
    // Polls until a line containing the fragment appears under the plugin's log tag.
    PluginHost.await(() -> ShadowLog.getLogsForTag("veltanex_stream_flutter").stream()
        .anyMatch(item -> item.msg.contains(fragment)));
  }

  private static boolean submit(long handle, byte[] unit, long timestampUs) throws ReflectiveOperationException {
    return (Boolean) invoke("nativeSubmitVideo", handle, unit, timestampUs);
  }

  private static byte[] csd(MediaFormat format) {
    // duplicate() lets the read leave the format's own buffer position untouched.
    var buffer = format.getByteBuffer("csd-0").duplicate();
    var bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return bytes;
  }

  @Test
  public void hardwareVerificationAndCodecSupport() throws ReflectiveOperationException {
    // The results fit AVC counting 1 and HEVC counting 2, with a software-only decoder counting
    // for nothing: both hardware decoders give 3, and only hardware AVC gives 1.
    assertEquals(1, invoke("nativeHardwareVerificationSupported"));
    assertEquals(3, invoke("nativeVideoCodecSupport"));
    ShadowMediaCodecList.reset();
    decoder("c2.android.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, false);
    decoder("c2.hw.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
    assertEquals(1, invoke("nativeVideoCodecSupport"));
  }

  @Test
  public void avcVideoIsDecodedOntoTheTextureOnceDartTakesItsGeometry() throws ReflectiveOperationException {
    long handle = texture();
    // Arguments are handle, token, codec and colour mode. Token 0 and codec 3 are refused.
    assertEquals(false, invoke("nativeStartVideo", handle, 0L, 1, 1));
    assertEquals(false, invoke("nativeStartVideo", handle, 7L, 3, 1));
    assertEquals(true, invoke("nativeStartVideo", handle, 7L, 1, 1));
    // A second start with another token is refused while token 7 is running.
    assertEquals(false, invoke("nativeStartVideo", handle, 8L, 1, 1));
    logged("video keyframe needed token=7");

    // A non-IDR slice arriving before any keyframe is accepted but never decoded, as the pts=1000
    // check below shows.
    assertTrue(submit(handle, Streams.avcSlice(false), 1000));
    // The keyframe with its SPS and PPS is what makes the plugin choose and configure the hardware
    // AVC decoder.
    assertTrue(submit(handle, Streams.join(Streams.avcSps(), Streams.avcPps(), Streams.avcSlice(true)), 2000));
    logged("video decoder token=7: c2.hw.avc.decoder");
    PluginHost.await(() -> !geometries.isEmpty());
    assertEquals(1, configured.size());
    var format = configured.get(0);
    assertEquals(1920, format.getInteger(MediaFormat.KEY_WIDTH));
    // The decoder is configured with the coded height of 1088, not the cropped 1080; colour mode 1
    // gives the BT601 NTSC standard.
    assertEquals(1088, format.getInteger(MediaFormat.KEY_HEIGHT));
    assertEquals(MediaFormat.COLOR_STANDARD_BT601_NTSC, format.getInteger(MediaFormat.KEY_COLOR_STANDARD));
    // The plugin sends Dart the geometry before video output is logged.
    assertEquals("textureGeometry", geometries.get(0).method);
    assertEquals(1920, (int) geometries.get(0).argument("width"));

    // Three more non-IDR slices at 3000 to 5000 microseconds give the decoder output to log.
    for (long time = 3000; time < 6000; time += 1000) assertTrue(submit(handle, Streams.avcSlice(false), time));
    logged("video output token=7 1920x1088");
    assertTrue(ShadowLog.getLogsForTag("veltanex_stream_flutter").stream()
        .noneMatch(item -> item.msg.contains("pts=1000")));

    invoke("nativeStopVideo", handle);
    // After stop, submissions on the same handle are refused.
    assertEquals(false, submit(handle, Streams.avcSlice(false), 7000));
  }

  @Test
  public void hevcKeyframeConfiguresTheDecoderInTheColourModeAsked() throws ReflectiveOperationException {
    long handle = texture();
    // Codec 2 is HEVC, and colour mode 2 is expected to give BT709 at full range.
    assertEquals(true, invoke("nativeStartVideo", handle, 9L, 2, 2));
    var parameters = Streams.join(Streams.hevcVps(), Streams.hevcSps(), Streams.hevcPps());
    assertTrue(submit(handle, Streams.join(parameters, Streams.hevcSlice(true)), 1000));
    logged("video decoder token=9: c2.hw.hevc.decoder");
    var format = configured.get(0);
    assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, format.getString(MediaFormat.KEY_MIME));
    assertEquals(MediaFormat.COLOR_STANDARD_BT709, format.getInteger(MediaFormat.KEY_COLOR_STANDARD));
    assertEquals(MediaFormat.COLOR_RANGE_FULL, format.getInteger(MediaFormat.KEY_COLOR_RANGE));
    // Robolectric's codec keeps no csd buffer whole, so the format is built again as the decoder builds it.
    var sample = new HevcAccessUnits().parse(Streams.join(parameters, Streams.hevcSlice(true)));
    // The HEVC csd-0 must be VPS, SPS and PPS in that order, each with its start code, which is
    // exactly the joined parameter bytes.
    var built = HardwareVideoDecoder.formatForSample(MediaFormat.MIMETYPE_VIDEO_HEVC, sample, VideoColorMode.BT709_FULL);
    assertArrayEquals(parameters, csd(built));
  }

  @Test
  public void geometryRejectedByDartIsReportedAsAnError() throws ReflectiveOperationException {
    // Dart rejects the geometry, so decoding must stop with an error logged for token 5.
    geometryAnswer = false;
    long handle = texture();
    invoke("nativeStartVideo", handle, 5L, 1, 1);
    submit(handle, Streams.join(Streams.avcSps(), Streams.avcPps(), Streams.avcSlice(true)), 1000);
    logged("video error token=5: Android MediaCodec Flutter geometry");
  }

  @Test
  public void parametersAreRememberedWhileTheSurfaceIsCleanedUp() throws ReflectiveOperationException {
    long handle = texture();
    var producer = host.textures.producers.get(0);
    invoke("nativeStartVideo", handle, 4L, 1, 1);
    logged("video keyframe needed token=4");
    // The surface goes away after the start but before any keyframe.
    producer.cleanup();
    // Parameter sets sent while the surface is gone are accepted and kept.
    assertTrue(submit(handle, Streams.join(Streams.avcSps(), Streams.avcPps()), 1000));
    ShadowLog.clear();
    // When the surface returns, the plugin asks for a keyframe again.
    producer.available();
    logged("video keyframe needed token=4");
    // A bare IDR slice is now enough, because the parameter sets from before the cleanup are still
    // remembered.
    assertTrue(submit(handle, Streams.avcSlice(true), 2000));
    logged("video decoder token=4: c2.hw.avc.decoder");
    // Exactly one configuration means nothing was configured while the surface was gone.
    assertEquals(1, configured.size());
  }

  @Test
  public void disposingTheTextureRetiresItsDecoder() throws ReflectiveOperationException {
    var texture = (Map<?, ?>) host.call(TEXTURE, "createHardwareTexture", Map.of("width", 64, "height", 64)).value;
    long handle = (Long) texture.get("surfaceHandle");
    invoke("nativeStartVideo", handle, 3L, 1, 1);
    submit(handle, Streams.join(Streams.avcSps(), Streams.avcPps(), Streams.avcSlice(true)), 1000);
    logged("video decoder token=3");
    // A null error code means the dispose succeeded.
    assertNull(host.call(TEXTURE, "disposeHardwareTexture", texture).code);
    assertTrue(host.textures.producers.get(0).released());
    // Once the texture is disposed, both submit and a new start on its handle are refused.
    assertEquals(false, submit(handle, Streams.avcSlice(false), 2000));
    assertEquals(false, invoke("nativeStartVideo", handle, 3L, 1, 1));
  }

  @Test
  public void audioTracksPlayWhatIsWritten() throws ReflectiveOperationException {
    // Arguments are sample rate and channel count. Three channels or a rate of 0 give the null
    // handle 0.
    assertEquals(0L, invoke("nativeStartAudio", 48000, 3));
    assertEquals(0L, invoke("nativeStartAudio", 0, 2));
    long handle = (Long) invoke("nativeStartAudio", 48000, 2);
    assertTrue(handle > 0);
    // 960 interleaved stereo floats are 480 frames, and queued plus played frames must add up to
    // 480.
    assertEquals(960, invoke("nativeWriteAudio", handle, new float[1000], 960));
    int queued = (Integer) invoke("nativeAudioQueuedFrames", handle);
    int head = (Integer) invoke("nativeAudioHeadPosition", handle);
    assertEquals(480, queued + head);
    assertTrue((Integer) invoke("nativeAudioBufferFrames", handle) > 0);
    // A count of 11 against a 10-float array gives -1; a handle that was never issued gives -2.
    assertEquals(-1, invoke("nativeWriteAudio", handle, new float[10], 11));
    assertEquals(-2, invoke("nativeWriteAudio", handle + 100, new float[10], 10));

    invoke("nativeStopAudio", handle);
    assertEquals(-2, invoke("nativeWriteAudio", handle, new float[10], 10));
    // After stop the write reports an unknown handle (-2), and the position queries report -1.
    assertEquals(-1, invoke("nativeAudioQueuedFrames", handle));
    assertEquals(-1, invoke("nativeAudioHeadPosition", handle));
    assertEquals(-1, invoke("nativeAudioBufferFrames", handle));
  }

  @Test
  public void clipboardGoesThroughTheFocusedActivity() throws ReflectiveOperationException {
    // Without window focus the clipboard can't be reached: the revision is -1, a read gives null
    // and a write fails.
    host.controller.windowFocusChanged(false);
    assertEquals(-1, invoke("nativeClipboardRevision"));
    assertNull(invoke("nativeReadClipboard"));
    assertEquals(false, invoke("nativeWriteClipboard", "lost"));

    host.controller.windowFocusChanged(true);
    assertEquals(true, invoke("nativeWriteClipboard", "hello"));
    assertEquals("hello", invoke("nativeReadClipboard"));
    int revision = (Integer) invoke("nativeClipboardRevision");
    var clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // A change made outside the plugin must still raise the revision and be readable.
    clipboard.setPrimaryClip(ClipData.newPlainText("", "changed"));
    assertTrue((Integer) invoke("nativeClipboardRevision") > revision);
    assertEquals("changed", invoke("nativeReadClipboard"));
  }
}
