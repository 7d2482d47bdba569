package com.motorola.commandcenter3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.motorola.commandcenter3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cc";
  public static final int VERSION_CODE = 30103;
  public static final String VERSION_NAME = "3.01.03";
  public static final int WIDGET_TYPE = 1;
}
