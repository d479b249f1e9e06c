package com.minovo.cmpt.utils;

public final class R {
    private R() {
    }
}
