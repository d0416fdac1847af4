package in.nortafen.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.swadcooking.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swadcooking";
  public static final int VERSION_CODE = 151;
  public static final String VERSION_NAME = "2.7.1";
  public static final String tmAndroidBuildNumber = "2.7.1";
  public static final String tmPlatformCode = "android";
  public static final String tmApiVersion = "v1";
  public static final String tmDevelopmentApiBaseUrl = "http://192.168.2.111:3000/api/mobile";
  public static final String tmProductionApiBaseUrl = "https://api.learnhub.example/api/mobile";
  public static final String tmActiveEnvironment = "production";
  public static final String tmPoweredByUrl = "https://www.learnhub.example";
}
