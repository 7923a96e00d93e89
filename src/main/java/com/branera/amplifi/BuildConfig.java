package com.branera.amplifi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.branera.firehawk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "firehawk";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.31.0";
}
