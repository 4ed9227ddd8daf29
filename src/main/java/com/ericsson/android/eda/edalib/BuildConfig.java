package com.ericsson.android.eda.edalib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.ericsson.android.eda.edalib";
  public static final String BUILD_TYPE = "release";
}
