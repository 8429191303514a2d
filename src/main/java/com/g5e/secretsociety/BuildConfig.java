package com.g5e.secretsociety;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.g5e.secretsociety";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Google";
  public static final int VERSION_CODE = 980;
  public static final String VERSION_NAME = "1.45.11600";
}
