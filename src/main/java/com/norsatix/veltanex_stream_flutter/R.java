package com.norsatix.veltanex_stream_flutter;

public final class R {
    private R() { }
}
