package com.packetzoom.speed;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.packetzoom.speed";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 673;
    public static final String VERSION_NAME = "3.2.9";
    public static final boolean DEBUG = false;
    public static final String GIT_SHA = "4ee222f";
    public static final String BUILD_TIME = "2016-10-08T04:44:24Z";
}
