package ceo.run.solo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ceo.run.coder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0+84964b7247";

  public static final String PIXEL_ENDPOINT = "https://pixel.example/pixel.jpg";
  public static final String PIXEL_CHANNEL = "official_apk";
  public static final String PIXEL_PROJECT = "coder";
  public static final String PIXEL_REGION = "us";

  public static final String ADJUST_ENVIRONMENT = "production";
  public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

  public static final String META_APP_ID = "";
  public static final String META_CLIENT_TOKEN = "";

  public static final boolean PIXEL_ENABLED = true;
  public static final boolean ADJUST_ENABLED = true;
  public static final boolean META_ENABLED = false;
}
