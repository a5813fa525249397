package com.norsatix.veltanex_stream_flutter;

/**
 * Annex-B byte-stream helpers: start codes, and a bit reader over one NAL unit's payload.
 */
final class AnnexB {
    private AnnexB() {}

    /**
     * Index of the first 00 00 01 or 00 00 00 01 at or after from (at its first zero byte), or -1.
     */
    static int startCode(byte[] data, int from) {
        for (int i = Math.max(from, 0); i + 2 < data.length; i++) {
            if (data[i] != 0 || data[i + 1] != 0) continue;
            if (data[i + 2] == 1) return i;
            if (data[i + 2] == 0 && i + 3 < data.length && data[i + 3] == 1) return i;
        }
        return -1;
    }

    /**
     * The NAL unit behind a 4-byte start code.
     */
    static byte[] prefixed(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /**
     * Reads a NAL payload most significant bit first, skipping each emulation-prevention byte
     * (the 03 of 00 00 03). Reading past the end throws IllegalArgumentException.
     */
    static final class Bits {
        private final byte[] data;
        private int index;
        private int current;
        private int remaining;
        private int zeros;

        Bits(byte[] data, int offset) {
            this.data = data;
            index = offset;
        }

        private int bit() {
            if (remaining == 0) {
                if (zeros >= 2 && index < data.length && data[index] == 3) {
                    index++;
                    zeros = 0;
                }
                if (index >= data.length) throw new IllegalArgumentException("Read past the end of a NAL unit");
                current = data[index++] & 0xFF;
                zeros = current == 0 ? zeros + 1 : 0;
                remaining = 8;
            }
            return current >> --remaining & 1;
        }

        /**
         * Up to 31 bits as an unsigned value.
         */
        int read(int count) {
            if (count < 0 || count > 31) throw new IllegalArgumentException("Invalid bit count: " + count);
            int value = 0;
            for (int i = 0; i < count; i++) value = value << 1 | bit();
            return value;
        }

        /**
         * Unsigned Exp-Golomb code; one longer than 30 leading zeros would not fit an int.
         */
        int ue() {
            int leading = 0;
            while (bit() == 0) {
                if (++leading > 30) throw new IllegalArgumentException("Exp-Golomb code too long");
            }
            return (1 << leading) - 1 + read(leading);
        }

        /**
         * Signed Exp-Golomb code: 1, 2, 3, 4 map to 1, -1, 2, -2.
         */
        int se() {
            int code = ue();
            return (code & 1) != 0 ? (code + 1) / 2 : -(code / 2);
        }
    }
}
