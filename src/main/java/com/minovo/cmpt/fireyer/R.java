package com.minovo.cmpt.fireyer;

public final class R {
  private R() {}
}
