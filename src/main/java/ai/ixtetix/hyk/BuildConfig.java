package ai.ixtetix.hyk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.ixtetix.hyk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 1000008;
  public static final String VERSION_NAME = "1.0.8";
  public static final String API_HOST = "http://www.vendor.example";
  public static final String ENV = "online";
  public static final String H5_HOMEPAGE = "https://cdn.vendor.example/activity/haoyiku/dist/index.html#/";
}
