package com.ixrevia.hibackup;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixrevia.hibackup";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.1.4";
  public static final String versionDateTime = "2025-12-11 20:54";
}
