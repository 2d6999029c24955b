package com.calvono.pixverse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvono.pixverse";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 435;
  public static final String VERSION_NAME = "3.22.65";
  public static final String RUM_ENVIRONMENT = "production";
}
