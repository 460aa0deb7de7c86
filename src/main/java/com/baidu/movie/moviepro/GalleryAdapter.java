/*
 * Supplies a gallery-style AdapterView with one poster ImageView per movie. Recycled item views
 * are reused through a view holder stored as the view's tag. Each getView starts an image load
 * through ImageLoader, tied to the fragment. The load's completion callback re-fires the gallery's
 * item-selected listener when the loaded item is the selected one.
 */
package com.baidu.movie.moviepro;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.baidu.movie.moviepro.base.fragment.BaseFragment;
import com.baidu.movie.moviepro.module.boxoffice.entity.MovieListBean.MovieInfo;
import com.baidu.movie.moviepro.util.ImageLoader;
import com.baidu.movie.moviepro.util.LogUtil;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private BaseFragment fragment;
    private List<MovieInfo> movies;

    public GalleryAdapter(BaseFragment fragment, List<MovieInfo> movies) {
        this.fragment = fragment;
        this.movies = movies;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return movies == null ? 0 : movies.size();

    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list; an out-of-range position throws from List.get.
        return movies == null ? null : movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.logDebugMessage("gallery getView : " + position);
        GalleryViewHolder vh = null;
        if (convertView == null) {
            vh = new GalleryViewHolder();
            // With a null parent, the root's layout_* attributes are not applied, hence the lint
            // suppression.
            convertView = fragment.getInflater().inflate(R.layout.layout_gallery_image, null);

            vh.imageView = (ImageView) convertView.findViewById(R.id.gallery_image);

            convertView.setTag(vh);
        } else {
            vh = (GalleryViewHolder) convertView.getTag();
        }
        ImageView imageView = vh.imageView;

        MovieInfo movie = movies.get(position);
        // Final copies let the callback compare views after the load.
        final View item = convertView;
        // The cast requires the parent to be an AdapterView; any other parent throws
        // ClassCastException.
        final AdapterView<?> gallery = (AdapterView<?>) parent;
        ImageLoader.loadImage(fragment, movie.moviePhoto, imageView, new Runnable() {
            @Override
            public void run() {
                // A poster that arrives after its item was selected (the first one does on a fresh
                // start) is new to the selection listener: tell it again, now it can use the image.
                if (gallery.getSelectedView() == item && gallery.getOnItemSelectedListener() != null) {
                    gallery.getOnItemSelectedListener().onItemSelected(gallery, item,
                            gallery.getSelectedItemPosition(), gallery.getSelectedItemId());
                }
            }
        });
        return convertView;
    }

    /**
     * An inner, non-static holder that caches the ImageView so recycled views skip findViewById.
     */
    public class GalleryViewHolder {
        public ImageView imageView;
    }

}
