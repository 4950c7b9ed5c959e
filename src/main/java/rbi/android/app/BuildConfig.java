package rbi.android.app;

@SuppressWarnings("ALL")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bkVanilla";
  public static final int VERSION_CODE = 22120144;
  public static final String VERSION_NAME = "2.2.12";
  public static final String FLAVOR_brand = "bk";
  public static final String FLAVOR_feature = "vanilla";
}
