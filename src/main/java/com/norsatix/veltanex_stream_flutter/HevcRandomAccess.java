package com.norsatix.veltanex_stream_flutter;

final class HevcRandomAccess {
    private boolean suppressRasl;
    private boolean firstPicture = true;

    void reset() {
        suppressRasl = false;
        firstPicture = true;
    }

    // RASL pictures (types 8 and 9) are dropped after an IRAP that starts decoding.
    boolean shouldDiscard(int type) {
        return suppressRasl && (type == 8 || type == 9);
    }

    void submitted(int type) {
        if (type < 0) return;
        if (type >= 16 && type <= 21) {
            // Every IRAP type except CRA (21) always suppresses RASL. A CRA does so only as the
            // first picture.
            suppressRasl = type != 21 || firstPicture;
        }
        firstPicture = false;
    }
}
