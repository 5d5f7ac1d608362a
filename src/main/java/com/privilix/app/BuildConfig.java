package com.privilix.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.privilix.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;

    // FCM notification API secret
    public static final String FCM_API_SECRET = "YOUR_FCM_API_SECRET";
}
