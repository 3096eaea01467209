package com.norvabex.nativediagnostic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "3.0.9";
  public static final String APPLICATION_ID = "com.norvabex.nativediagnostic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standaloneDeviceHealthCheck";
  public static final int VERSION_CODE = 309;
  public static final String FLAVOR_flav = "standaloneDeviceHealthCheck";
  public static final String BUILD_DATE = "05.30.2025";
}
