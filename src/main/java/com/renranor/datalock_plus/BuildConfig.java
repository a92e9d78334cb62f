package com.renranor.datalock_plus;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renranor.datalock_plus";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "datalock";
    public static final int VERSION_CODE = 51;
    public static final String VERSION_NAME = "21.15";
}
