/*
 * Splits one Annex-B HEVC access unit into NAL units, checks each header, and keeps the parameter
 * sets it finds in three maps that persist from one call to the next. Slices resolve their PPS,
 * then that PPS's SPS, then that SPS's VPS through these maps, including sets that appear earlier
 * in the same unit. parse returns a Sample with the picture's NAL bytes and the resolved
 * VPS/SPS/PPS, or throws when the unit breaks the accepted subset of HEVC. rememberParameters runs
 * the same walk without reading slice headers, so it only refreshes the stored sets.
 */
package com.norsatix.veltanex_stream_flutter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class HevcAccessUnits implements VideoAccessUnits {
    /**
     * VPS bytes keyed by VPS id.
     */
    private final Map<Integer, byte[]> videos = new HashMap<>();
    /**
     * SPS keyed by SPS id; each Reference's parent is the VPS id the SPS names.
     */
    private final Map<Integer, Reference> sequences = new HashMap<>();
    /**
     * PPS keyed by PPS id (0–63); each Reference's parent is the SPS id (0–15) the PPS names.
     */
    private final Map<Integer, Reference> pictures = new HashMap<>();

    @Override public String mime() { return "video/hevc"; }

    @Override public Sample parse(byte[] auAnnexB) { return parse(auAnnexB, true); }

    @Override public void rememberParameters(byte[] auAnnexB) { parse(auAnnexB, false); }

    // Parameter sets are collected into copies and committed only once the whole AU parsed cleanly.
    private Sample parse(byte[] auAnnexB, boolean withSample) {
        Map<Integer, byte[]> nextVideos = new HashMap<>(videos);
        Map<Integer, Reference> nextSequences = new HashMap<>(sequences);
        Map<Integer, Reference> nextPictures = new HashMap<>(pictures);
        int pos = AnnexB.startCode(auAnnexB, 0);
        if (pos < 0) throw new IllegalArgumentException("HEVC access unit requires Annex-B start codes");
        // Zero bytes are allowed before the first start code, but any other byte there rejects the
        // unit.
        for (int i = 0; i < pos; i++) {
            if (auAnnexB[i] != 0) throw new IllegalArgumentException("Nonzero bytes before Annex-B start code");
        }
        ByteArrayOutputStream picture = new ByteArrayOutputStream(auAnnexB.length);
        boolean sliceSeen = false;
        boolean endBeforePicture = false;
        boolean endAfterPicture = false;
        Integer picturePps = null;
        Integer sliceType = null;
        Boolean isIrap = null;
        Integer sliceTemporal = null;
        byte[] vps = null;
        byte[] sps = null;
        byte[] pps = null;
        MissingParameters missing = null;
        while (pos >= 0) {
            // The payload starts after a 3-byte (00 00 01) or 4-byte (00 00 00 01) start code.
            int nalStart = pos + (auAnnexB[pos + 2] == 1 ? 3 : 4);
            int nextStart = AnnexB.startCode(auAnnexB, nalStart);
            // Trailing zero bytes before the next start code are trimmed off the NAL, so a NAL
            // made only of zeros ends up shorter than its two-byte header and is rejected.
            int nalEnd = nextStart < 0 ? auAnnexB.length : nextStart;
            while (nalEnd > nalStart && auAnnexB[nalEnd - 1] == 0) nalEnd--;
            if (nalEnd - nalStart < 2) throw new IllegalArgumentException("Truncated HEVC NAL header");
            byte[] nal = Arrays.copyOfRange(auAnnexB, nalStart, nalEnd);
            int b0 = nal[0] & 0xff;
            int b1 = nal[1] & 0xff;
            // Rejects a set forbidden bit or a temporal-id-plus-one field of zero in the low three
            // bits of the second byte.
            if ((b0 & 0x80) != 0 || (b1 & 7) == 0) {
                throw new IllegalArgumentException("Invalid HEVC forbidden bit or temporal id");
            }
            // The layer id is six bits: the low bit of b0 and the top five bits of b1. Only layer
            // 0 passes.
            if (((b0 & 1) << 5 | b1 >> 3) != 0) throw new IllegalArgumentException("HEVC multilayer stream is outside the decoder contract");
            // Example header 0x40 0x01 gives type 0x40>>1 = 32 (VPS), layer 0, temporal field 1;
            // header 0x26 0x01 gives type 19, inside the 16–21 IRAP range.
            int type = b0 >> 1 & 63;
            boolean sequenceEnd = type == 36 || type == 37;
            boolean vcl = type <= 31;
            // Once an end NAL (type 36 or 37) has followed a slice, another slice in the same unit
            // is rejected.
            if (vcl && endAfterPicture) {
                throw new IllegalArgumentException("Picture after sequence end in the same AU");
            }
            if (sequenceEnd) {
                if (sliceSeen) endAfterPicture = true;
                else endBeforePicture = true;
            }
            sliceSeen |= vcl;
            // Accepted VCL types are 0–9 and 16–21; 10–15 and 22–31 throw.
            if (vcl && type > 9 && (type < 16 || type > 21)) {
                throw new IllegalArgumentException("Reserved HEVC VCL NAL type: " + type);
            }
            // Field reading starts after the two header bytes.
            AnnexB.Bits bits = new AnnexB.Bits(nal, 2);
            if (type == 32) {
                nextVideos.put(bits.read(4), AnnexB.prefixed(nal));
            } else if (type == 33) {
                // SPS order: VPS id (4 bits), sub-layer count minus one (3 bits), one flag,
                // profile/tier/level, then the SPS id as Exp-Golomb.
                int id = bits.read(4);
                int sublayers = bits.read(3);
                if (sublayers > 6) throw new IllegalArgumentException("Invalid HEVC sub-layer count");
                bits.read(1);
                skipProfileTierLevel(bits, sublayers);
                int spsId = bits.ue();
                if (spsId > 15) throw new IllegalArgumentException("HEVC SPS id exceeds 15");
                nextSequences.put(spsId, new Reference(id, AnnexB.prefixed(nal)));
            } else if (type == 34) {
                int id = bits.ue();
                int spsId = bits.ue();
                if (id > 63 || spsId > 15) throw new IllegalArgumentException("HEVC PPS/SPS id out of range");
                nextPictures.put(id, new Reference(spsId, AnnexB.prefixed(nal)));
            } else {
                // Only VCL NALs parsed with a sample requested read a slice header;
                // rememberParameters skips this block.
                if (vcl && withSample) {
                    boolean firstSlice = bits.read(1) != 0;
                    boolean candidateIrap = type >= 16 && type <= 21;
                    // IRAP slices carry one extra flag bit before the PPS id.
                    if (candidateIrap) bits.read(1);
                    int slicePps = bits.ue();
                    if (slicePps > 63) throw new IllegalArgumentException("HEVC slice PPS id exceeds 63");
                    Reference pictureParameters = nextPictures.get(slicePps);
                    // Lookups chain PPS → SPS → VPS; a gap at any link leaves the later links
                    // null.
                    Reference sequenceParameters = pictureParameters == null ? null : nextSequences.get(pictureParameters.parent);
                    byte[] videoParameters = sequenceParameters == null ? null : nextVideos.get(sequenceParameters.parent);
                    if (pictureParameters == null || sequenceParameters == null || videoParameters == null) {
                        // A missing set does not stop the walk; the exception is held and thrown
                        // only after the maps are committed, and a later missing slice replaces
                        // it.
                        missing = new MissingParameters("HEVC picture references missing PPS/SPS/VPS: PPS=" + slicePps);
                    }
                    // The first slice must have its first-slice flag set. Every later slice must
                    // have it clear and must match the first slice's PPS id, NAL type, IRAP flag
                    // and temporal id.
                    if (picturePps == null) {
                        if (!firstSlice) throw new IllegalArgumentException("HEVC AU starts with a non-first slice");
                    } else if (firstSlice || picturePps != slicePps || sliceType != type
                            || isIrap != candidateIrap || sliceTemporal != (nal[1] & 7)) {
                        throw new IllegalArgumentException("HEVC AU contains inconsistent picture configuration");
                    }
                    if (videoParameters != null && sequenceParameters != null && pictureParameters != null) {
                        // A non-null vps means an earlier slice in this unit already resolved its
                        // sets, so the byte contents must be identical.
                        if (vps != null && (!Arrays.equals(vps, videoParameters) || !Arrays.equals(sps, sequenceParameters.bytes)
                                || !Arrays.equals(pps, pictureParameters.bytes))) {
                            throw new IllegalArgumentException("HEVC configuration changed within one picture");
                        }
                        vps = videoParameters;
                        sps = sequenceParameters.bytes;
                        pps = pictureParameters.bytes;
                    }
                    picturePps = slicePps;
                    sliceType = type;
                    isIrap = candidateIrap;
                    sliceTemporal = nal[1] & 7;
                }
                // End NALs are left out of the picture bytes. VPS/SPS/PPS never reach here, so
                // they are left out too; other non-VCL NALs such as SEI are kept.
                if (!sequenceEnd) {
                    byte[] prefixed = AnnexB.prefixed(nal);
                    picture.write(prefixed, 0, prefixed.length);
                }
            }
            pos = nextStart;
        }
        // Commit happens before a held MissingParameters is thrown, so new parameter sets from a
        // unit with unresolved slices are still kept.
        videos.clear(); videos.putAll(nextVideos);
        sequences.clear(); sequences.putAll(nextSequences);
        pictures.clear(); pictures.putAll(nextPictures);
        if (missing != null) {
            // Tells the caller whether this unit also ended the sequence, even though its picture
            // could not be resolved.
            missing.endsSequence = endBeforePicture || endAfterPicture;
            throw missing;
        }
        // No slice and no end NAL, for example a unit holding only parameter sets, yields null.
        if (picturePps == null && !endBeforePicture && !endAfterPicture) return null;
        // A unit with only an end NAL yields a Sample with empty picture bytes, type -1 and the
        // picture flag false.
        return new Sample(picturePps == null ? new byte[0] : picture.toByteArray(),
                vps, sps, pps, isIrap != null && isIrap, sliceType == null ? -1 : sliceType,
                picturePps != null, endBeforePicture, endAfterPicture);
    }

    /**
     * Reads and drops n bits at most 31 per call; 96 becomes 31+31+31+3.
     */
    private static void skip(AnnexB.Bits bits, int n) {
        while (n > 0) {
            int count = Math.min(n, 31);
            bits.read(count);
            n -= count;
        }
    }

    /**
     * Skips 96 bits of general profile/tier/level, then two present-flags per sub-layer, padded to
     * eight entries. Example: 2 sub-layers read 4 flag bits and skip (8-2)*2 = 12, 16 bits in all.
     * Then it skips 88 profile bits and 8 level bits for each sub-layer whose flag was set.
     */
    static void skipProfileTierLevel(AnnexB.Bits bits, int sublayers) {
        skip(bits, 96);
        boolean[] profile = new boolean[sublayers];
        boolean[] level = new boolean[sublayers];
        for (int i = 0; i < sublayers; i++) {
            profile[i] = bits.read(1) != 0;
            level[i] = bits.read(1) != 0;
        }
        if (sublayers > 0) skip(bits, (8 - sublayers) * 2);
        for (int i = 0; i < sublayers; i++) {
            if (profile[i]) skip(bits, 88);
            if (level[i]) skip(bits, 8);
        }
    }

    /**
     * Links a stored parameter set to the id of the set one level up, together with its stored
     * bytes.
     */
    private static final class Reference {
        final int parent;
        final byte[] bytes;

        Reference(int parent, byte[] bytes) {
            this.parent = parent;
            this.bytes = bytes;
        }
    }
}
