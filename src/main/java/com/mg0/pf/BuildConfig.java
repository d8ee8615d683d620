package com.mg0.pf;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mg0.pf";
    public static final String BUILD_TYPE = "production";
    public static final String FLAVOR = "google";
    public static final int VERSION_CODE = 1025010000;
    public static final String VERSION_NAME = "0.250.1";
    public static final boolean EnableImmersiveMode = true;
    public static final boolean PRODUCTION = true;
}
