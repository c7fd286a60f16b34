package com.ixrazo.kuaiyi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixrazo.kuaiyi";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.24";
    public static final int VERSION_CODE = 1024;
    public static final String UTSVersion = "39393738423344";
    public static final String OAK = "YOUR_OAK";
}
