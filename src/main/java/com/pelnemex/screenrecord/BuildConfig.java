package com.pelnemex.screenrecord;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
