package com.cydefen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cydefen";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tango";
    public static final int VERSION_CODE = 93;
    public static final String VERSION_NAME = "5.1.0.3";
    // Field from product flavor: tango
    public static final String APPNAME = "Tango Communicator";
    public static final Boolean GRANDSTREAM = false;
    public static final Boolean LOGTOFILE = true;
    public static final Boolean SALESFORCE = GRANDSTREAM;
    public static final Boolean SHOWSPLASH = LOGTOFILE;
    public static final Boolean SHOWSPLASHTEXT = SHOWSPLASH;
}
