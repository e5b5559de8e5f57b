package fr.albevik.streetpass;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.albevik.streetpass";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.1.5";
  public static final String COMMIT = "2dd1a57a";
  public static final String API = "https://api.backend.example";
}
