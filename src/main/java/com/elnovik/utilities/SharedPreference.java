package com.elnovik.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the library's flags in the app's default SharedPreferences.
 * The app calls {@link #init(Context)} once at start.
 */
public class SharedPreference {
    private static SharedPreferences sPrefs;

    public static void init(Context c) {
        sPrefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public static void writeBoolean(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }
}
