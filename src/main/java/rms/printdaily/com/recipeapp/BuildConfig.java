package rms.printdaily.com.recipeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rms.printdaily.com.recipeapp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.16";
  public static final int VERSION_CODE = 1616;
}
