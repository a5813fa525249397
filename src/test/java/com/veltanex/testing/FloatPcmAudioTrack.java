package com.veltanex.testing;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack takes byte PCM only; the device the tests play takes float PCM too. */
@Implements(AudioTrack.class)
public class FloatPcmAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
    return size;
  }
}
