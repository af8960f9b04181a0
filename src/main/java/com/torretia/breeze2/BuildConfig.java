package com.torretia.breeze2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torretia.breeze2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.0.27";
  public static final int VERSION_CODE = 1750216744;
}
