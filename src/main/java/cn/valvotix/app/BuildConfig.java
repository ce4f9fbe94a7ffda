package cn.valvotix.app;

/**
 * Android 构建时配置。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.valvotix.app.website";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.3.7";
  public static final String DISTRIBUTION_CHANNEL = "website";
  public static final String UPDATE_BASE_URL = "https://updates.example/downloads/android/website/";
  // Whether New Architecture is enabled
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  // Whether Edge-to-Edge is enabled
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  // Whether the Hermes JS engine is enabled
  public static final boolean IS_HERMES_ENABLED = true;
}
