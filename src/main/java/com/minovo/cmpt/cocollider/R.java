package com.minovo.cmpt.cocollider;

public final class R {
    private R() {}
}
