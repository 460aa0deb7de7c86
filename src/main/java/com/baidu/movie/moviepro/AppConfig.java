/*
 * Holds the screen size in pixels, read by init from the context's display metrics, and reports
 * debug mode from the running application's debuggable flag.
 */
package com.baidu.movie.moviepro;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

/**
 * 应用级配置：屏幕尺寸（像素）和调试模式。
 */
public class AppConfig {

    /**
     * Zero until init runs; MovieApplication.onCreate calls init at startup.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * 可调试的安装包即为调试模式
     */
    public static boolean isDebugMode() {
        MovieApplication application = MovieApplication.getInstance();
        // Before MovieApplication.onCreate sets the instance, debug mode reads as off.
        if (application == null) {
            return false;
        }
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
