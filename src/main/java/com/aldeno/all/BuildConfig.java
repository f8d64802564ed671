package com.aldeno.all;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldeno.all";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 170;
  public static final String VERSION_NAME = "1.2.3";
  public static final String MODE = "PRODUCT";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
