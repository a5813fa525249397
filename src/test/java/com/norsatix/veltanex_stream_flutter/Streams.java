package com.norsatix.veltanex_stream_flutter;

import java.io.ByteArrayOutputStream;

/** Writes Annex-B NAL units bit by bit, with emulation prevention, for the video tests. */
final class Streams {
  private final StringBuilder bits = new StringBuilder();

  Streams u(int count, long value) {
    for (int i = count - 1; i >= 0; i--) bits.append((value >> i & 1) == 0 ? '0' : '1');
    return this;
  }

  Streams ue(long value) {
    int length = 64 - Long.numberOfLeadingZeros(value + 1);
    return u(length - 1, 0).u(length, value + 1);
  }

  /** The header bytes, then the payload with its stop bit, behind a 4-byte start code. */
  byte[] nal(int... header) {
    bits.append('1');
    while (bits.length() % 8 != 0) bits.append('0');
    var out = new ByteArrayOutputStream();
    out.write(0); out.write(0); out.write(0); out.write(1);
    for (int value : header) out.write(value);
    int zeros = 0;
    for (int at = 0; at < bits.length(); at += 8) {
      int value = Integer.parseInt(bits.substring(at, at + 8), 2);
      if (zeros >= 2 && value <= 3) { out.write(3); zeros = 0; }
      out.write(value);
      zeros = value == 0 ? zeros + 1 : 0;
    }
    return out.toByteArray();
  }

  static byte[] join(byte[]... parts) {
    var out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }

  /** Baseline SPS 0, coded 1920x1088 and cropped to 1080; its max_num_ref_frames needs an 03. */
  static byte[] avcSps() {
    return new Streams().u(8, 66).u(16, 40).ue(0).ue(0).ue(0).ue(0).ue(131071).u(1, 0)
        .ue(119).ue(67).u(3, 7).ue(0).ue(0).ue(0).ue(4).u(1, 0).nal(0x67);
  }

  static byte[] avcPps() { return new Streams().ue(0).ue(0).u(2, 0).nal(0x68); }

  static byte[] avcSlice(boolean idr) {
    return new Streams().ue(0).ue(idr ? 7 : 5).ue(0).u(8, 0xab).nal(idr ? 0x65 : 0x41);
  }

  static byte[] hevcVps() { return new Streams().u(4, 0).u(12, 0xfff).nal(0x40, 1); }

  /** Main profile SPS 0, coded 1920x1088 with a conformance window down to 1080. */
  static byte[] hevcSps() {
    return new Streams().u(4, 0).u(3, 0).u(1, 1).u(8, 1).u(32, 0x60000000L).u(48, 0x900000000000L)
        .u(8, 93).ue(0).ue(1).ue(1920).ue(1088).u(1, 1).ue(0).ue(0).ue(0).ue(4).nal(0x42, 1);
  }

  static byte[] hevcPps() { return new Streams().ue(0).ue(0).u(1, 0).nal(0x44, 1); }

  /** IDR_W_RADL (19) or TRAIL_R (1), the first slice of its picture, on PPS 0. */
  static byte[] hevcSlice(boolean idr) {
    var slice = new Streams().u(1, 1);
    if (idr) slice.u(1, 0);
    return slice.ue(0).u(8, 0xab).nal(idr ? 0x26 : 0x02, 1);
  }

  static boolean hasEmulationPrevention(byte[] nal) {
    for (int i = 4; i + 2 < nal.length; i++) {
      if (nal[i] == 0 && nal[i + 1] == 0 && nal[i + 2] == 3) return true;
    }
    return false;
  }
}
