/*
 * Static wrapper over the app's default SharedPreferences for a few settings: a user id, the
 * chosen city, and push and web-test flags. init must be called with a non-null Context before any
 * other method, since every accessor uses the static field it sets. Each put uses commit, which
 * writes synchronously, so it returns only once the value is stored.
 */
package com.baidu.movie.moviepro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.baidu.movie.moviepro.api.location.CityInfo;
import com.baidu.movie.moviepro.util.PreferenceUtils;

public class Preferences {

    /**
     * Null until init runs, so any earlier call throws NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null, must init at MovieApplication.java");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    /**
     * 用户唯一标示ID
     */
    public static String getCuid() {
        return getString("cuid");
    }

    public static void setCuid(String cuid) {
        putString("cuid", cuid);
    }

    public static CityInfo getCity() {
        // Read as an object through PreferenceUtils under "city", with null as the default when
        // nothing is stored.
        return PreferenceUtils.getObject(preferences, "city", CityInfo.class, null);
    }

    /**
     * The stored city's code (the API's cityId), or CityInfo.defaultCity()'s when nothing is stored.
     */
    public static String getCityId() {
        CityInfo cityInfo = getCity();
        if (cityInfo == null) {
            cityInfo = CityInfo.defaultCity();
        }
        return cityInfo.cityCode;
    }

    public static void setCity(CityInfo city) {
        PreferenceUtils.putObject(preferences, "city", city);
    }

    /**
     * Push defaults to on when never set, while webTest below defaults to off.
     */
    public static boolean isPushOpen() {
        return Preferences.getBoolean("pushOpen", true);
    }

    public static void setPushOpen(boolean open) {
        putBoolean("pushOpen", open);
    }

    public static boolean isWebTest() {
        return Preferences.getBoolean("webTest", false);
    }

    public static void setWebTest(boolean webTest) {
        putBoolean("webTest", webTest);
    }

}
