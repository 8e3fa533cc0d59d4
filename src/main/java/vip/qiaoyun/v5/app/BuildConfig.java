package vip.qiaoyun.v5.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vip.qiaoyun.v5.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 219;
  public static final String VERSION_NAME = "2.1.9";
}
