package com.oblazo.wlhy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblazo.wlhy.shipper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app_shipper_prod";
  public static final int VERSION_CODE = 2051;
  public static final String VERSION_NAME = "2.0.51";
}
