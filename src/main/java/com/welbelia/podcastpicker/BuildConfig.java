package com.welbelia.podcastpicker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welbelia.podcastpicker";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5629;
  public static final String VERSION_NAME = "3.3";
}
