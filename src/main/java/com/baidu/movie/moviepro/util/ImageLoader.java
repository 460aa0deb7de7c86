package com.baidu.movie.moviepro.util;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageLoader {

    /**
     * Loads url into view, tied to the fragment's lifecycle; onShown (may be null) runs on the main
     * thread once the image is in the view. Does nothing once the fragment has no activity.
     */
    public static void loadImage(Fragment fragment, String url, final ImageView view, final Runnable onShown) {
        if (fragment == null || fragment.getActivity() == null || view == null) {
            return;
        }
        DrawableRequestBuilder<String> request = Glide.with(fragment).load(url);
        if (onShown != null) {
            request = request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                        boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                        boolean isFromMemoryCache, boolean isFirstResource) {
                    // the target puts the image into the view right after this returns
                    view.post(onShown);
                    return false;
                }
            });
        }
        request.into(view);
    }
}
