package com.baidu.movie.moviepro.util;

import android.content.SharedPreferences;

/**
 * Objects kept in SharedPreferences as JSON strings.
 */
public class PreferenceUtils {

    /**
     * The stored object, or def when the key is missing or its JSON does not fit the class.
     */
    public static <T> T getObject(SharedPreferences preferences, String key, Class<T> cls, T def) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return def;
        }
        try {
            T value = GsonUtil.fromJson(json, cls);
            return value == null ? def : value;
        } catch (Exception e) {
            LogUtil.logInfo("PreferenceUtils", "bad value for " + key + ": " + e);
            return def;
        }
    }

    /**
     * Stores the object as JSON; null removes the key.
     */
    public static void putObject(SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, GsonUtil.toJson(value));
        }
        editor.commit();
    }
}
