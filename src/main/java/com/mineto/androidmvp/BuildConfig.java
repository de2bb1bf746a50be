package com.mineto.androidmvp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.mineto.aailive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ailive";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "0.1.38";
    public static final String DEFAULT_SERVER_URL = "https://app-server.example/";
    public static final String BRAND_APP_NAME = "易播";
    public static final int BRAND_PRIMARY = 0xff129b63;
    public static final int BRAND_PRIMARY_PRESSED = 0xff0b7f4d;
    public static final int BRAND_PRIMARY_SOFT = 0xffeaf8f1;
    public static final boolean BRAND_UPDATE_ENABLED = Boolean.parseBoolean("false");
}
