package com.quadera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.talsanor.sportschau.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 321101183;
  public static final String VERSION_NAME = "3.21.1";
  public static final String API_URL = "https://api.example/NextServer";
  public static final String API_VERSION = "2";
  public static final String ENABLE_SENTRY = "true";
  public static final String ENVIRONMENT = "production";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String NAME = "production";
  public static final String NIELSEN_ANDROID_APID = "YOUR_NIELSEN_ANDROID_APID";
  public static final String NIELSEN_DEBUG = "";
  public static final String NIELSEN_IOS_APID = "YOUR_NIELSEN_IOS_APID";
  public static final String NIELSEN_SFCODE = "eu";
  public static final String PIANO_SITE = "YOUR_PIANO_SITE_ID";
}
