package com.renranor.datalock_resources.utils;

import android.util.Log;

/**
 * Logging over android.util.Log. A null message is logged as "null" (Log itself rejects it).
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
