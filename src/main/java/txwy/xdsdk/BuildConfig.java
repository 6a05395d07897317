package txwy.xdsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "txwy.xdsdk";
  public static final String BUILD_TYPE = "Finally";
  public static final String FLAVOR = "RO_159614";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
