package com.melrotor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.melrotor.android.private";

  public static final String BUILD_TYPE = "privateTest";

  public static final String ENVIRONMENT = "PrivateTest";

  public static final String DEFAULT_API_URL = "https://project.example/functions/v1/melrotor-api";

  public static final boolean ALLOW_DEVELOPMENT_BACKEND = false;

  public static final boolean PRIVATE_TEST_AUTO_ENROLLMENT = true;

  public static final boolean VERBOSE_DIAGNOSTICS = true;

  public static final boolean ENABLE_OWNER_BRIDGE = true;

  public static final boolean ENABLE_ENGINE9_SHADOW = true;

  public static final boolean USE_SYNTHETIC_FIXTURES = false;

  public static final int VERSION_CODE = 47;

  public static final String VERSION_NAME = "0.3.24-private-test";
}
