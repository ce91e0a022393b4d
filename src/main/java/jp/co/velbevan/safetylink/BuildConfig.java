package jp.co.velbevan.safetylink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.velbevan.safetylink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "safetyLink";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "2.2.0";
}
