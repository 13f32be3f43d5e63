package com.tellanex.english;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tellanex.english.recitation";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.6.4";
    public static final int VERSION_CODE = 66;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String UPDATE_CHANNEL = "public";
}
