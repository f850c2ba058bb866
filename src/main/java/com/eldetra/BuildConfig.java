package com.eldetra;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
