/*
 * Contract for a codec-specific parser that names its MIME type, keeps parameter sets and splits
 * incoming bytes into a Sample. A Sample carries the payload, any VPS, SPS and PPS, keyframe and
 * picture flags, an HEVC NAL type and access-unit boundary flags.
 */
package com.norsatix.veltanex_stream_flutter;

interface VideoAccessUnits {
  String mime();
  void rememberParameters(byte[] bytes);
  Sample parse(byte[] bytes);

  final class Sample {
    final byte[] data;
    final byte[] vps;
    final byte[] sps;
    final byte[] pps;
    final boolean keyframe;
    final int hevcNalType;
    final boolean hasPicture;
    final boolean boundaryBefore;
    final boolean boundaryAfter;

    Sample(
        byte[] data,
        byte[] vps,
        byte[] sps,
        byte[] pps,
        boolean keyframe,
        int hevcNalType,
        boolean hasPicture,
        boolean boundaryBefore,
        boolean boundaryAfter) {
      this.data = data;
      this.vps = vps;
      this.sps = sps;
      this.pps = pps;
      this.keyframe = keyframe;
      this.hevcNalType = hevcNalType;
      this.hasPicture = hasPicture;
      this.boundaryBefore = boundaryBefore;
      this.boundaryAfter = boundaryAfter;
    }
  }

  /**
   * A parse error that signals missing parameter sets. endsSequence is a mutable flag that the
   * code which throws it can set.
   */
  final class MissingParameters extends IllegalArgumentException {
    boolean endsSequence;

    MissingParameters(String message) {
      super(message);
    }
  }
}
