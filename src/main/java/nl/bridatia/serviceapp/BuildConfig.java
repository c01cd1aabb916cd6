package nl.bridatia.serviceapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.bridatia.serviceapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.14.1";
  public static final int VERSION_CODE = 250;
}
