/*
 * Converts between dp and pixels using the screen's display density.
 */
package com.baidu.movie.moviepro.util;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 3 dp at density 1.5 is 4.5, giving 5 px rather than
        // 4.
        return (int) (dp * density + 0.5f);
    }

    public static float pxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }
}
