package com.pelviza.dimensions.enterprise;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelviza.dimensions.enterprise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kronos";
  public static final int VERSION_CODE = 207000027;
  public static final String VERSION_NAME = "2.07.00.0027";
  public static final String BRAND = "kronos";
  public static final boolean IS_AUTOMATION_BUILD = false;
  public static final boolean LOCATION_SPOOFING_ALLOWED = false;
  public static final boolean ENABLE_WEBVIEW_DEBUGGING = false;
}
