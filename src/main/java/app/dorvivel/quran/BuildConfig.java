package app.dorvivel.quran;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.dorvivel.quran";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0-beta.21";
  public static final int VERSION_CODE = 20261015;
  public static final boolean DEBUG = false;
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
}
