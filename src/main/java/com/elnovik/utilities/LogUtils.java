package com.elnovik.utilities;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public class LogUtils {

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }
}
