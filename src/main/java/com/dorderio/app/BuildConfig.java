package com.dorderio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorderio.presentations";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dorderioPres";
  public static final int VERSION_CODE = 631;
  public static final String VERSION_NAME = "5.1.9";
  public static final String BASE_HTTPS_URL = "https://studio.example/";
}
