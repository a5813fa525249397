/*
 * Splits one H.264 Annex-B buffer into NAL units and keeps a record of SPS and PPS units by id
 * across calls. Slices are checked so that one access unit uses a single PPS, a single
 * configuration and a single IDR state. Slice and other non-parameter units are gathered into one
 * start-code-prefixed picture. Parameter changes are staged in copies and only committed after the
 * whole buffer parses, so a malformed buffer leaves the stored parameters unchanged.
 */
package com.norsatix.veltanex_stream_flutter;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class AvcAccessUnits implements VideoAccessUnits {
    /**
     * SPS units by seq_parameter_set_id (0..31), each stored with its start-code prefix.
     */
    private final Map<Integer, byte[]> sequences = new HashMap<>();
    /**
     * PPS entries by pic_parameter_set_id (0..255), each paired with the SPS id it references.
     */
    private final Map<Integer, PictureParameters> pictures = new HashMap<>();

    @Override
    public String mime() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;
    }

    @Override
    public Sample parse(byte[] annexB) {
        return parse(annexB, true);
    }

    @Override
    public void rememberParameters(byte[] annexB) {
        // Only updates the stored SPS/PPS maps; slices are neither checked nor used to build a
        // sample.
        parse(annexB, false);
    }

    private Sample parse(byte[] annexB, boolean withSample) {
        Map<Integer, byte[]> nextSequences = new HashMap<>(sequences);
        Map<Integer, PictureParameters> nextPictures = new HashMap<>(pictures);
        int nal = AnnexB.startCode(annexB, 0);
        if (nal < 0) throw new IllegalArgumentException("AVC access unit requires Annex-B start codes");
        // Only zero bytes may come before the first start code, for example a leading 00 in front
        // of 00 00 01.
        for (int i = 0; i < nal; i++) if (annexB[i] != 0) throw new IllegalArgumentException("Nonzero bytes before Annex-B start code");
        ByteArrayOutputStream picture = new ByteArrayOutputStream(annexB.length);
        boolean hasPicture = false, endBefore = false, endAfter = false;
        Integer picturePps = null; Boolean idr = null; byte[] pictureSps = null, picturePpsBytes = null;
        MissingParameters missing = null;
        while (nal >= 0) {
            // A 00 00 01 start code gives a 3-byte prefix, and 00 00 00 01 gives 4, so the payload
            // starts right after it.
            int offset = nal + (annexB[nal + 2] == 1 ? 3 : 4);
            int next = AnnexB.startCode(annexB, offset);
            int end = next < 0 ? annexB.length : next;
            while (end > offset && annexB[end - 1] == 0) end--;
            if (end == offset) throw new IllegalArgumentException("Empty AVC NAL unit");
            byte[] unit = Arrays.copyOfRange(annexB, offset, end);
            int header = unit[0] & 0xFF;
            if ((header & 0x80) != 0) throw new IllegalArgumentException("AVC forbidden_zero_bit is set");
            int type = header & 0x1F;
            boolean marker = type == 10 || type == 11;
            boolean vcl = type >= 1 && type <= 5;
            // A slice may not follow an end-of-sequence or end-of-stream marker inside the same
            // buffer.
            if (vcl && endAfter) throw new IllegalArgumentException("Picture after sequence end in the same AU");
            // End-of-sequence/stream markers count as before or after the picture data.
            if (marker) {
                if (hasPicture) endAfter = true;
                else endBefore = true;
            }
            hasPicture |= vcl;
            if (type == 7) {
                AnnexB.Bits bits = new AnnexB.Bits(unit, 1);
                // Skips profile_idc, the constraint flags and level_idc (24 bits) to reach the
                // Exp-Golomb SPS id.
                bits.read(24); int id = bits.ue();
                if (id > 31) throw new IllegalArgumentException("AVC SPS id exceeds 31");
                nextSequences.put(id, AnnexB.prefixed(unit));
            } else if (type == 8) {
                AnnexB.Bits bits = new AnnexB.Bits(unit, 1); int pps = bits.ue(); int sps = bits.ue();
                if (pps > 255 || sps > 31) throw new IllegalArgumentException("AVC PPS/SPS id out of range");
                nextPictures.put(pps, new PictureParameters(sps, AnnexB.prefixed(unit)));
            } else {
                if (withSample && (type == 1 || type == 5)) {
                    // Reads first_mb_in_slice (discarded), then slice_type, then
                    // pic_parameter_set_id from the slice header.
                    AnnexB.Bits bits = new AnnexB.Bits(unit, 1); bits.ue(); int sliceType = bits.ue(); int pps = bits.ue();
                    if (sliceType > 9 || pps > 255) throw new IllegalArgumentException("AVC slice type/PPS id out of range");
                    boolean sliceIdr = type == 5;
                    PictureParameters parameters = nextPictures.get(pps);
                    byte[] sps = parameters == null ? null : nextSequences.get(parameters.sequenceId);
                    // The missing reference is only recorded here; it is thrown after the staged
                    // maps are committed, so any parameters in this buffer are still kept.
                    if (parameters == null || sps == null) missing = new MissingParameters("AVC picture references missing PPS/SPS: PPS=" + pps);
                    // Both fields are unboxed for comparison, so a second slice with PPS 1 after
                    // PPS 0, or a non-IDR slice after an IDR slice, is rejected.
                    if (picturePps != null && (picturePps != pps || idr != sliceIdr)) throw new IllegalArgumentException("One AVC access unit must use one picture configuration and IDR state");
                    if (sps != null && parameters != null) {
                        if (pictureSps != null && (!Arrays.equals(pictureSps, sps) || !Arrays.equals(picturePpsBytes, parameters.bytes))) throw new IllegalArgumentException("AVC configuration changed within one picture");
                        pictureSps = sps; picturePpsBytes = parameters.bytes;
                    }
                    picturePps = pps; idr = sliceIdr;
                } else if (withSample && type >= 2 && type <= 4) {
                    throw new IllegalArgumentException("AVC data partitioning is not supported by this decoder contract");
                }
                // Marker units set the end flags but are left out of the picture bytes.
                if (!marker) {
                    byte[] prefixed = AnnexB.prefixed(unit);
                    picture.write(prefixed, 0, prefixed.length);
                }
            }
            nal = next;
        }
        sequences.clear(); sequences.putAll(nextSequences);
        pictures.clear(); pictures.putAll(nextPictures);
        // The exception is thrown without a throws clause, so it is unchecked; it records whether
        // the buffer also ended a sequence.
        if (missing != null) { missing.endsSequence = endBefore || endAfter; throw missing; }
        // A buffer that holds only SPS and PPS units, with no slice and no marker, yields null.
        if (picturePps == null && !endBefore && !endAfter) return null;
        // When only markers are present, the sample carries an empty byte array and no picture
        // configuration.
        return new Sample(picturePps == null ? new byte[0] : picture.toByteArray(), null, pictureSps, picturePpsBytes, Boolean.TRUE.equals(idr), -1, picturePps != null, endBefore, endAfter);
    }

    private static final class PictureParameters {
        final int sequenceId;
        final byte[] bytes;
        PictureParameters(int sequenceId, byte[] bytes) { this.sequenceId = sequenceId; this.bytes = bytes; }
    }
}
