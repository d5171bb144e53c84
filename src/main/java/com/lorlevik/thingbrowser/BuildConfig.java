package com.lorlevik.thingbrowser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorlevik.vuforiaview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "genuine";
  public static final int VERSION_CODE = 2626;
  public static final String VERSION_NAME = "9.2.0.2626";
}
