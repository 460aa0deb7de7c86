package com.baidu.movie.moviepro.util;

import android.widget.Toast;

import com.baidu.movie.moviepro.MovieApplication;

public class ToastUtils {

    /**
     * Shows a short toast; call it on the main thread.
     */
    public static void show(String text) {
        Toast.makeText(MovieApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
