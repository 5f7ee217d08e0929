package nl.galvinor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.galvinor.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1";
  public static final int VERSION_CODE = 2;
  /** Oorsprong van de publieke site. */
  public static final String BASE_URL = "https://app-site.example";
}
