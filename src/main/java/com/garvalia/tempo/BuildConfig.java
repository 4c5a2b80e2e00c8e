package com.garvalia.tempo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvalia.tempo.parent";
  public static final String FLAVOR = "parent";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "1.3.11";
  public static final String BUILD_TYPE = "release";
}
