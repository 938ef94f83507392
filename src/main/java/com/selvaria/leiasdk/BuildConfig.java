package com.selvaria.leiasdk;

/**
 * Defines the globals used by this module
 */
final public class BuildConfig {
    public final static String APPLICATION_ID = "com.selvaria.leiasdk";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "privileged";
    public final static String VERSION_NAME = "7.1.2";
    public final static int VERSION_CODE = 0;
    public final static boolean DEBUG = false;
}
