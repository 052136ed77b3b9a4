package com.cylevex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cylevex.tv";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0.0";
  public static final boolean IS_TV = true;
}
