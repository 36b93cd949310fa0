package com.velvivio.app;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvivio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "external_ads";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0";
  public static final boolean CRASHLYTICS = true;
  public static final boolean TOAST_ERRORS = false;
  public static final boolean VIEW_SERVER = false;
  public static final Date IMPLODE = null;
  public static final boolean LOCALYTICS = true;
  public static final boolean SHOW_ADS = true;
  public static final boolean ANALYTICS = true;
}
