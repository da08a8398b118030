package com.evtevik.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elimiapp.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apiprod";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "";
}
