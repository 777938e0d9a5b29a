package com.fentafen.booksort;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fentafen.booksort";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "0.2.22";
  public static final String FENTAFEN_API_BASE_URL = "https://api.service-host.example";
  public static final String FENTAFEN_API_FALLBACK_IP = "203.0.113.10";
  public static final String FENTAFEN_UPDATE_CHANNEL = "stable";
  public static final boolean FENTAFEN_ENFORCE_MINIMUM_VERSION = true;
  public static final boolean FENTAFEN_INTERNAL_USE_ONLY = false;
}
