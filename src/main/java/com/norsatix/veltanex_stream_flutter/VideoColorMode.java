/*
 * Maps the color-mode ids that the server sends to MediaFormat color standard and range, and
 * writes them together with an SDR transfer into a decoder format.
 */
package com.norsatix.veltanex_stream_flutter;

import android.media.MediaFormat;

enum VideoColorMode {
  BT601_LIMITED(1, MediaFormat.COLOR_STANDARD_BT601_NTSC, MediaFormat.COLOR_RANGE_LIMITED),
  BT709_FULL(2, MediaFormat.COLOR_STANDARD_BT709, MediaFormat.COLOR_RANGE_FULL);

  final int id;
  final int standard;
  final int range;

  VideoColorMode(int id, int standard, int range) {
    this.id = id;
    this.standard = standard;
    this.range = range;
  }

  static VideoColorMode fromId(int id) {
    for (final var mode : values()) if (mode.id == id) return mode;
    // Any id other than 1 or 2 fails here instead of guessing a color space.
    throw new IllegalArgumentException("Unknown server video color mode: " + id);
  }

  void configure(MediaFormat format) {
    format.setInteger(MediaFormat.KEY_COLOR_STANDARD, standard);
    format.setInteger(MediaFormat.KEY_COLOR_RANGE, range);
    format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
  }
}
