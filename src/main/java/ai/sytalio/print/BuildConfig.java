package ai.sytalio.print;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.sytalio.print";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.1";
  public static final String API_BASE_URL = "https://api.print-service.example";
  public static final String UPDATE_URL = "https://updates.print-service.example/download/android-latest.json";
  public static final String SUPPORT_PHONE = "(555) 010-0199";
  public static final String STAGE = "prod";
}
