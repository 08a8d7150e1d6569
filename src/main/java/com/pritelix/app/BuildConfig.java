package com.pritelix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.pritelix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "2.28.1";
  public static final boolean STORE_PLAY = false;
}
