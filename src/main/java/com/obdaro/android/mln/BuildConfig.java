package com.obdaro.android.mln;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.obdaro.android.mln.MLN_6b1c732a03fd6e57d1d839cb62982e73";
    public static final String APP_ID = "2193";
    public static final String MARKETPLACE_ID = "1";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE = "August 13 2020";
    public static final String VERSION_NAME = "v4.35.4.5";
    public static final int VERSION_CODE = 4908032;

    public static final String APP_NAME = "AFN Pacific";
    public static final String APP_SHARE_LOCATION = "https://play.google.com/store/apps/details?id=com.obdaro.android.mln.MLN_6b1c732a03fd6e57d1d839cb62982e73";
    public static final String DEBUG_SENTRY_DSN = "";
    public static final String PUSH_APP_ID = "YOUR_PUSH_APP_ID";
    public static final String PUSH_API_KEY = "YOUR_PUSH_API_KEY";
    public static final String FILE_PROVIDER = "com.obdaro.android.mln.MLN_6b1c732a03fd6e57d1d839cb62982e73.fileprovider";

    public static final boolean DEBUG = false;
    public static final Boolean APP_TINT_INVERTED = false;
    public static final Boolean HAS_CUSTOM_PUSH_SOUND = false;
    public static final Boolean HAS_SPONSORED_SPLASH = false;
    public static final Boolean TEST_MODE = false;
    public static final Boolean TOOLED_MODE = false;
    public static final Boolean USE_FIREBASE = true;

    public static final Double DEFAULT_LATITUDE = 39.10962;
    public static final Double DEFAULT_LONGITUDE = -76.74591;
}
