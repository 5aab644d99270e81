package com.tencent.tac.authorization;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.tencent.tac.authorization";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 801;
  public static final String VERSION_NAME = "0.8.1";
  public static final boolean DEBUG = false;
}
