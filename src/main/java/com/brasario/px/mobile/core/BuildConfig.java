package com.brasario.px.mobile.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brasario.px.mobile.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.9.1";
  public static final String GIT_COMMIT = "052feb60aa4c8a2510427f9b807f55c3c5cc2b9f";
  public static final String GIT_BRANCH = "release_1_0_0";
  public static final String BUILD_DATE = "2019-08-14T10:16:50.050+0300";
  public static final boolean GZIP_SUPPORTED = false;
  public static final String SERVER = "https://events.example";
}
