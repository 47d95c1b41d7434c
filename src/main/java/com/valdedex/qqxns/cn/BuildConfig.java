package com.valdedex.qqxns.cn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valdedex.qqxns.cn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "5.19";
}
