package com.briralix.chris.concordian;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.briralix.chris.concordian";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.7.69";
  public static final int VERSION_CODE = 409;
}
