/*
 * Static helpers that read and write booleans and strings in named private SharedPreferences
 * files, using one application context stored by init.
 */
package com.elnevo.dingxgz.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * Null until init runs, and every read or write goes through it.
     */
    private static Context context;

    public static void init(Context ctx) {
        // Keeping the application context means a passed-in activity is not held by this static
        // field.
        context = ctx.getApplicationContext();
    }

    /**
     * Each file name is a separate store, opened in private mode.
     */
    private static SharedPreferences get(String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return get(file).getBoolean(key, defValue);
    }

    /**
     * apply writes to disk in the background. Reads in this process see the new value straight
     * away.
     */
    public static void putBoolean(String file, String key, boolean value) {
        get(file).edit().putBoolean(key, value).apply();
    }

    public static String getString(String file, String key, String defValue) {
        return get(file).getString(key, defValue);
    }

    public static void putString(String file, String key, String value) {
        get(file).edit().putString(key, value).apply();
    }
}
