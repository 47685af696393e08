package com.alsara.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alsara.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.18.91";
    public static final int VERSION_CODE = 18;
}
