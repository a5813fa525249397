package com.veltanex.frdp;

public final class R {
    private R() {}
}
