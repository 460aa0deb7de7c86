package com.baidu.movie.moviepro.util;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class ImageLoader {

    /**
     * Loads url into view, tied to the fragment's lifecycle; the placeholder (may be null) shows
     * until the image arrives. Does nothing once the fragment has no activity.
     */
    public static void loadImage(Fragment fragment, String url, ImageView view, Drawable placeholder) {
        if (fragment == null || fragment.getActivity() == null || view == null) {
            return;
        }
        DrawableRequestBuilder<String> request = Glide.with(fragment).load(url);
        if (placeholder != null) {
            request = request.placeholder(placeholder);
        }
        request.into(view);
    }
}
