/*
 * Finds a video's coded size and visible crop, either from a decoder's output crop values or by
 * parsing a single Annex-B AVC or HEVC SPS as far as its cropping fields. fromSps checks the NAL
 * header and dispatches to avc or hevc. These read the SPS with AnnexB.Bits in exact syntax order,
 * skipping unneeded fields, because each skipped read moves the bit position. Every path ends in
 * the constructor, which validates the values and subtracts the crop.
 */
package com.norsatix.veltanex_stream_flutter;

import android.media.MediaFormat;

import java.util.Arrays;

final class VideoGeometry {
  final int codedWidth;
  final int codedHeight;
  final int left;
  final int top;
  final int width;
  final int height;

  private VideoGeometry(
      long codedWidth, long codedHeight, long left, long right, long top, long bottom) {
    // The arguments are longs so that oversized parsed values fail here instead of wrapping. At
    // least one visible pixel must remain on each axis.
    if (codedWidth <= 0
        || codedHeight <= 0
        || codedWidth > Integer.MAX_VALUE
        || codedHeight > Integer.MAX_VALUE
        || left < 0
        || right < 0
        || top < 0
        || bottom < 0
        || left + right >= codedWidth
        || top + bottom >= codedHeight)
      throw new IllegalArgumentException(
          "Invalid SPS geometry: coded=" + codedWidth + "x" + codedHeight + ", crop="
              + left + "," + right + "," + top + "," + bottom);
    this.codedWidth = (int) codedWidth;
    this.codedHeight = (int) codedHeight;
    this.left = (int) left;
    this.top = (int) top;
    // Example: a coded height of 1088 with a bottom crop of 8 gives height 1080.
    width = (int) (codedWidth - left - right);
    height = (int) (codedHeight - top - bottom);
  }

  static VideoGeometry fromOutput(
      int codedWidth, int codedHeight, int cropLeft, int cropTop, int cropRight, int cropBottom) {
    return new VideoGeometry(
        codedWidth,
        codedHeight,
        cropLeft,
        codedWidth - 1L - cropRight,
        cropTop,
        codedHeight - 1L - cropBottom);
  }

  static VideoGeometry fromSps(String mime, byte[] sps) {
    // The buffer must begin with a start code.
    if (sps == null || AnnexB.startCode(sps, 0) != 0)
      throw new IllegalArgumentException("Missing Annex-B SPS");
    // A 00 00 01 prefix is three bytes long. Otherwise the four-byte form is assumed.
    final var nalStart = sps[2] == 1 ? 3 : 4;
    // No further start code may follow, so the buffer holds one NAL.
    if (nalStart >= sps.length || AnnexB.startCode(sps, nalStart) >= 0)
      throw new IllegalArgumentException("Expected exactly one SPS NAL");
    final var packet = Arrays.copyOfRange(sps, nalStart, sps.length);
    if ((packet[0] & 0x80) != 0)
      throw new IllegalArgumentException("SPS forbidden_zero_bit is set");
    if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
      if ((packet[0] & 0x1f) != 7) throw new IllegalArgumentException("Expected AVC SPS");
      // Reading starts after the one-byte AVC NAL header.
      return avc(new AnnexB.Bits(packet, 1));
    }
    if (!mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC))
      throw new IllegalArgumentException("Unsupported SPS MIME: " + mime);
    // Requires NAL type 33, layer id 0 and a nonzero temporal_id_plus1.
    if (packet.length < 2
        || ((packet[0] >> 1) & 0x3f) != 33
        || (packet[0] & 1) != 0
        || (packet[1] & 0xf8) != 0
        || (packet[1] & 7) == 0)
      throw new IllegalArgumentException("Expected base-layer HEVC SPS");
    return hevc(new AnnexB.Bits(packet, 2));
  }

  /**
   * Reads an unsigned Exp-Golomb value and rejects anything above max, which keeps loop counts and
   * shifts bounded.
   */
  private static int boundedUe(AnnexB.Bits bits, int max, String field) {
    final var value = bits.ue();
    if (value > max)
      throw new IllegalArgumentException("Invalid SPS " + field + ": " + value);
    return value;
  }

  private static VideoGeometry avc(AnnexB.Bits bits) {
    final var profile = bits.read(8);
    // Skips the constraint flags and level byte.
    bits.read(16);
    boundedUe(bits, 31, "seq_parameter_set_id");
    var chromaFormat = 1;
    var separateColorPlane = false;
    // Only these profiles carry the chroma, bit-depth and scaling-matrix fields. All other
    // profiles except the three listed below are rejected.
    if (avcExtendedProfile(profile)) {
      chromaFormat = boundedUe(bits, 3, "chroma_format_idc");
      if (chromaFormat == 3) separateColorPlane = bits.read(1) != 0;
      boundedUe(bits, 6, "bit_depth_luma_minus8");
      boundedUe(bits, 6, "bit_depth_chroma_minus8");
      bits.read(1);
      if (bits.read(1) != 0) {
        // Chroma 4:4:4 has 12 lists. The first six hold 16 entries and the rest 64.
        final var lists = chromaFormat == 3 ? 12 : 8;
        for (var list = 0; list < lists; list += 1) {
          if (bits.read(1) == 0) continue;
          var last = 8;
          var next = 8;
          final var size = list < 6 ? 16 : 64;
          for (var i = 0; i < size; i += 1) {
            if (next != 0) {
              final var delta = bits.se();
              if (delta < -128 || delta > 127)
                throw new IllegalArgumentException("Invalid AVC scaling-list delta");
              // Once next reaches 0, no more deltas are read and the remaining entries reuse last.
              next = (last + delta + 256) % 256;
            }
            last = next == 0 ? last : next;
          }
        }
      }
    } else if (profile != 66 && profile != 77 && profile != 88) {
      throw new IllegalArgumentException("Unknown AVC SPS profile: " + profile);
    }

    boundedUe(bits, 12, "log2_max_frame_num_minus4");
    final var pocType = boundedUe(bits, 2, "pic_order_cnt_type");
    // Skips the picture-order fields. Only type 1 has a variable-length cycle to read.
    if (pocType == 0) {
      boundedUe(bits, 12, "log2_max_pic_order_cnt_lsb_minus4");
    } else if (pocType == 1) {
      bits.read(1);
      bits.se();
      bits.se();
      final var cycle = boundedUe(bits, 255, "num_ref_frames_in_pic_order_cnt_cycle");
      for (var i = 0; i < cycle; i += 1) bits.se();
    }
    // Skips max_num_ref_frames and the gaps flag.
    bits.ue();
    bits.read(1);
    // The sizes are coded minus one. long keeps the multiplication by 16 from overflowing.
    final var widthMacroblocks = bits.ue() + 1L;
    final var heightMapUnits = bits.ue() + 1L;
    final var frameOnly = bits.read(1);
    // Field-capable streams have an extra adaptive-field flag, and the next bit is the 8x8
    // inference flag.
    if (frameOnly == 0) bits.read(1);
    bits.read(1);
    if (bits.read(1) == 0) {
      // A map unit covers two macroblock rows when fields are allowed. For example, 34 units with
      // frameOnly 0 give 16*34*2 = 1088.
      return new VideoGeometry(
          16L * widthMacroblocks, 16L * heightMapUnits * (2 - frameOnly),
          0, 0, 0, 0);
    }

    // ChromaArrayType is zero for 4:4:4 with a separately coded color plane.
    final var arrayType = separateColorPlane ? 0 : chromaFormat;
    final var subWidth = arrayType == 1 || arrayType == 2 ? 2 : 1;
    // Crop offsets count chroma units. For example, 4:2:0 progressive has subHeight 2, so a bottom
    // offset of 4 removes 8 rows.
    final var subHeight = (arrayType == 1 ? 2 : 1) * (2 - frameOnly);
    final var left = bits.ue() * (long) subWidth;
    final var right = bits.ue() * (long) subWidth;
    final var top = bits.ue() * (long) subHeight;
    final var bottom = bits.ue() * (long) subHeight;
    return new VideoGeometry(
        16L * widthMacroblocks, 16L * heightMapUnits * (2 - frameOnly),
        left, right, top, bottom);
  }

  private static boolean avcExtendedProfile(int profile) {
    return profile == 44
        || profile == 83
        || profile == 86
        || profile == 100
        || profile == 110
        || profile == 118
        || profile == 122
        || profile == 128
        || profile == 244
        || profile == 134
        || profile == 135
        || profile == 138
        || profile == 139;
  }

  private static VideoGeometry hevc(AnnexB.Bits bits) {
    // Skips the VPS id, reads the sub-layer count minus one and skips the temporal-nesting flag.
    bits.read(4);
    final var maxSubLayers = bits.read(3);
    if (maxSubLayers > 6) throw new IllegalArgumentException("Invalid HEVC sub-layer count");
    bits.read(1);
    // The call must leave the reader at sps_seq_parameter_set_id.
    HevcAccessUnits.skipProfileTierLevel(bits, maxSubLayers);
    boundedUe(bits, 15, "sps_seq_parameter_set_id");
    var chromaFormat = boundedUe(bits, 3, "chroma_format_idc");
    // A separately coded color plane is treated as chroma type 0, so no subsampling is applied.
    if (chromaFormat == 3 && bits.read(1) != 0) chromaFormat = 0;
    // HEVC codes the sizes directly in luma samples.
    final var codedWidth = bits.ue();
    final var codedHeight = bits.ue();
    if (bits.read(1) == 0) return new VideoGeometry(codedWidth, codedHeight, 0, 0, 0, 0);

    // Conformance-window offsets are scaled by chroma subsampling, as in the AVC path.
    final var subWidth = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
    final var subHeight = chromaFormat == 1 ? 2 : 1;
    final var left = bits.ue() * (long) subWidth;
    final var right = bits.ue() * (long) subWidth;
    final var top = bits.ue() * (long) subHeight;
    final var bottom = bits.ue() * (long) subHeight;
    return new VideoGeometry(codedWidth, codedHeight, left, right, top, bottom);
  }
}
