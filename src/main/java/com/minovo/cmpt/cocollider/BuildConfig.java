package com.minovo.cmpt.cocollider;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.minovo.cmpt.cocollider";
  public static final String BUILD_TYPE = "debug";
}
