package com.galrinia.chat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.galrinia.chat";
  public static final String FLAVOR = "iconA";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "0.13.1";
}
