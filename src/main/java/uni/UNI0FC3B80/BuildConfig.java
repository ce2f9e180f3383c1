package uni.UNI0FC3B80;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNI0FC3B80";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 43200;
  public static final String VERSION_NAME = "4.32.0";
  public static final String UTSVersion = "45443241333246";
  public static final String OAK = "YOUR_APP_KEY";
}
