/*
 * Builds Annex-B units with Streams and feeds them to VideoGeometry and to the AVC and HEVC
 * access-unit parsers. It checks four things: the cropped size from an SPS that contains an
 * emulation-prevention byte, parameter sets remembered from one buffer and applied to a slice in a
 * later one, MissingParameters for a slice whose sets are unknown, and IllegalArgumentException
 * for malformed input. Every test builds new parsers, so no parser state carries over between
 * tests.
 */
package com.norsatix.veltanex_stream_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Annex-B rules the video job rests on, through the parsers that use AnnexB. */
@RunWith(RobolectricTestRunner.class)
public class AccessUnitsTest {
  @Test
  public void spsWithEmulationPreventionGivesItsCroppedSize() {
    // Both codecs expect the same numbers. For AVC, 68 macroblock rows of 16 lines give a coded
    // height of 1088, and a bottom crop of 4 units of 2 lines removes 8, leaving 1080.
    for (var entry : new Object[][] {
        {MediaFormat.MIMETYPE_VIDEO_AVC, Streams.avcSps()},
        {MediaFormat.MIMETYPE_VIDEO_HEVC, Streams.hevcSps()}}) {
      byte[] sps = (byte[]) entry[1];
      // This guard makes sure the fixture really forces the bit reader to skip an 03 byte; without
      // it the size checks could pass without exercising that path.
      assertTrue(Streams.hasEmulationPrevention(sps));
      var geometry = VideoGeometry.fromSps((String) entry[0], sps);
      assertEquals(1920, geometry.codedWidth);
      assertEquals(1088, geometry.codedHeight);
      assertEquals(1920, geometry.width);
      assertEquals(1080, geometry.height);
    }
  }

  @Test
  public void parameterSetsFromOneBufferResolveASliceInALaterOne() {
    var avc = new AvcAccessUnits();
    // The first buffer holds only SPS and PPS, so there is no picture to return yet.
    assertNull(avc.parse(Streams.join(Streams.avcSps(), Streams.avcPps())));
    var sample = avc.parse(Streams.avcSlice(true));
    assertTrue(sample.keyframe && sample.hasPicture);
    assertArrayEquals(Streams.avcSps(), sample.sps);
    assertArrayEquals(Streams.avcPps(), sample.pps);
    // The sample's data is only the slice; the remembered parameter sets travel in their own
    // fields, not in front of the data.
    assertArrayEquals(Streams.avcSlice(true), sample.data);

    var hevc = new HevcAccessUnits();
    hevc.rememberParameters(Streams.join(Streams.hevcVps(), Streams.hevcSps(), Streams.hevcPps()));
    sample = hevc.parse(Streams.hevcSlice(true));
    assertTrue(sample.keyframe && sample.hasPicture);
    // The header byte 0x26 shifted right by one gives 19, which is IDR_W_RADL.
    assertEquals(19, sample.hevcNalType);
    assertArrayEquals(Streams.join(Streams.hevcVps(), Streams.hevcSps(), Streams.hevcPps()),
        Streams.join(sample.vps, sample.sps, sample.pps));
  }

  @Test
  public void sliceWithUnknownParametersThrowsMissingParameters() {
    assertThrows(VideoAccessUnits.MissingParameters.class,
        () -> new AvcAccessUnits().parse(Streams.avcSlice(true)));
    var hevc = new HevcAccessUnits();
    // SPS and PPS arrive but no VPS, so the slice below still has incomplete parameters.
    hevc.parse(Streams.join(Streams.hevcSps(), Streams.hevcPps()));
    assertThrows(VideoAccessUnits.MissingParameters.class, () -> hevc.parse(Streams.hevcSlice(true)));
  }

  @Test
  public void malformedUnitsThrowIllegalArgument() {
    byte[] sps = Streams.avcSps();
    byte[] truncated = Arrays.copyOf(sps, 12);
    assertThrows(IllegalArgumentException.class,
        () -> VideoGeometry.fromSps(MediaFormat.MIMETYPE_VIDEO_AVC, truncated));
    assertThrows(IllegalArgumentException.class,
        () -> new AvcAccessUnits().parse(new byte[] {0, 0, 0, 1, 0x67, 0x42}));
    // Without its start code the buffer holds no NAL unit that the parser can find.
    assertThrows(IllegalArgumentException.class,
        () -> new HevcAccessUnits().parse(Arrays.copyOfRange(sps, 4, sps.length)));
    // The slice header ends in 30 zero bits and then the stop bit, which is too short for what
    // follows. It must fail as IllegalArgumentException, not MissingParameters, even though no
    // parameter sets are known.
    assertThrows(IllegalArgumentException.class,
        () -> new AvcAccessUnits().parse(new Streams().ue(0).ue(7).u(1, 1).u(30, 0).nal(0x65)));
  }
}
