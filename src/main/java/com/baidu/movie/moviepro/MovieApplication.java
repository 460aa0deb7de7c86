/*
 * Starts the application process: it publishes itself as a static instance, then initialises
 * Preferences and AppConfig, and starts push work only when Preferences reports push as open.
 */
package com.baidu.movie.moviepro;

import android.app.Application;

import com.baidu.android.pushservice.PushManager;
import com.baidu.movie.moviepro.util.AppUtils;

/**
 * 应用入口：初始化偏好设置和屏幕参数，按用户设置启动推送。
 */
public class MovieApplication extends Application {

    private static MovieApplication instance;

    public static MovieApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppConfig.isDebugMode and LocationUtil read this instance and get null before it is set.
        instance = this;
        Preferences.init(this);
        AppConfig.init(this);
        // Preferences.init must run before this check reads the setting.
        if (Preferences.isPushOpen()) {
            PushManager.startWork(this, 0, AppUtils.getMetaData(this, "push_api_key"));
        }
    }
}
