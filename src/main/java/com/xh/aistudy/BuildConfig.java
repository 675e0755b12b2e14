package com.xh.aistudy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xh.aistudy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "v1.0.3.20260717";
  public static final String BUILD_TIME_MILLIS_FORMATTED = "20260720/10:52:00.512";
  public static final boolean TINKER_ENABLE = true;
}
