package com.oplus.aiunit.aiembedding;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.oplus.aiunit.aiembedding";
  public static final String BUILD_TYPE = "release";
  public static final int API_LEVEL = 20400;
}
