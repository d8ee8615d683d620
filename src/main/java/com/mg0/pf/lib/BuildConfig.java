package com.mg0.pf.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mg0.pf";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 1023050000;
  public static final String VERSION_NAME = "0.230.5";
  // Fields from build type: production
  public static final boolean PRODUCTION = true;
  public static final boolean EnableImmersiveMode = true;
}
