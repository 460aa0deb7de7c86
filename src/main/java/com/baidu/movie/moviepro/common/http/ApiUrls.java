package com.baidu.movie.moviepro.common.http;

import android.text.TextUtils;

import com.baidu.movie.moviepro.MovieApplication;
import com.baidu.movie.moviepro.Preferences;
import com.baidu.movie.moviepro.R;

/**
 * Server addresses. Each comes from a system property when set, else from res/values/settings.xml.
 */
public class ApiUrls {

    /**
     * Base of the API and the web pages; the test base while the Web测试 switch is on.
     */
    public static String getBaseUrl() {
        if (Preferences.isWebTest()) {
            return setting("moviepro.testBaseUrl", R.string.api_test_base_url);
        }
        return setting("moviepro.baseUrl", R.string.api_base_url);
    }

    public static String getUpdateUrl() {
        return setting("moviepro.updateUrl", R.string.update_url);
    }

    private static String setting(String property, int resId) {
        String value = System.getProperty(property);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return MovieApplication.getInstance().getString(resId);
    }
}
