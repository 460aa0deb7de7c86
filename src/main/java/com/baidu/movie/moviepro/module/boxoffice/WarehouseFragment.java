/*
 * Shows a box-office page as a pull-to-refresh list whose header holds today's date, the saved
 * city and a gallery of movies. The list data comes from the warehouse movie-list request, which
 * sends the city id and is cached for one hour. initContent builds the header before it attaches
 * the list adapter and installs a scroll listener that moves the date and city bar between its
 * header slot and the fixed content container. onDataLoaded refills one shared movie list, creates
 * the gallery adapter on the first load and only notifies it afterwards. Selecting a gallery item
 * enlarges it and replaces the background with a blurred copy of its poster, which onDestroy
 * releases.
 */
package com.baidu.movie.moviepro.module.boxoffice;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.movie.moviepro.BoxOfficeAdapter;
import com.baidu.movie.moviepro.GalleryAdapter;
import com.baidu.movie.moviepro.Preferences;
import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.api.location.CityInfo;
import com.baidu.movie.moviepro.base.fragment.PullToRefreshListFragment;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.module.boxoffice.entity.MovieListBean;
import com.baidu.movie.moviepro.util.BitmapUtils;
import com.baidu.movie.moviepro.util.DateFormatUtil;
import com.baidu.movie.moviepro.util.GsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WarehouseFragment extends PullToRefreshListFragment {

    /**
     * Slot inside the header that reserves the top bar's height, so the header keeps its size
     * while the bar is moved out to the content container.
     */
    private ViewGroup topViewContainer;

    /**
     * The date and city bar; at any moment it is a child of either topViewContainer or
     * contentContainer.
     */
    private View topView;

    private ListView mListView;

    private TextView dateText;

    private TextView cityText;

    /**
     * Same list instance the GalleryAdapter receives, so refilling it in place and calling
     * notifyDataSetChanged updates the gallery without a new adapter.
     */
    private List<MovieListBean.MovieInfo> movies;

    private GalleryAdapter galleryAdapter;

    private View mHeaderView;
    private ViewGroup contentContainer;

    /**
     * Blurred poster currently shown behind the gallery; it is replaced on each selection that has
     * a loaded image.
     */
    private Bitmap blurBitmap;

    private Gallery gallery;

    private ImageView galleryBackground;

    @Override
    protected View createTopBar(LayoutInflater inflater, ViewGroup topBar) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected void initContent(PullToRefreshBase<ListView> pullToRefreshBase, LinearLayout contentContainer) {
        mListView = pullToRefreshBase.getRefreshableView();
        this.contentContainer = contentContainer;
        // mListView must already be assigned here because initHeaderView adds the header to it,
        // and the header goes in before setAdapter.
        initHeaderView();
        mListView.setAdapter(new BoxOfficeAdapter());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the header slot's on-screen Y with the list's Y; a positive difference
                // means the slot has scrolled above the list's top edge.
                int locations[] = new int[2];
                topViewContainer.getLocationOnScreen(locations);
                int containerY = locations[1];
                mListView.getLocationOnScreen(locations);

                // Pin the top view to the content container once the header scrolls above the list
                if (locations[1] - containerY > 0) {
                    // The parent checks stop the bar being re-added on every scroll callback,
                    // since adding a view that already has a parent throws.
                    if (topView.getParent() != WarehouseFragment.this.contentContainer) {
                        topViewContainer.removeView(topView);
                        WarehouseFragment.this.contentContainer.addView(topView);
                    }
                } else {
                    if (topView.getParent() != topViewContainer) {
                        WarehouseFragment.this.contentContainer.removeView(topView);
                        topViewContainer.addView(topView);
                    }
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    private void initHeaderView() {
        mHeaderView = getInflater().inflate(R.layout.layout_warehouse_header, null);
        topViewContainer = (ViewGroup) mHeaderView.findViewById(R.id.top_view_container);
        topView = getInflater().inflate(R.layout.layout_warehouse_top_view, null);
        // A spec of 0 is MeasureSpec UNSPECIFIED, so the bar reports its natural height, which is
        // then copied to the slot's layout height.
        topView.measure(0, 0);
        topViewContainer.getLayoutParams().height = topView.getMeasuredHeight();
        dateText = (TextView) topView.findViewById(R.id.date_text);
        dateText.setText(DateFormatUtil.formatDate(new Date(), "yyyy年MM月dd日"));
        cityText = (TextView) topView.findViewById(R.id.city_text);
        CityInfo city = Preferences.getCity();
        // With no saved city the label falls back to a fixed city name.
        String cityName = city != null ? city.cityName : "北京";
        cityText.setText(cityName);

        initGalleryViews();

        mListView.addHeaderView(mHeaderView);
    }

    private void initGalleryViews() {
        gallery = (Gallery) mHeaderView.findViewById(R.id.movie_list_gallery);
        galleryBackground = (ImageView) mHeaderView.findViewById(R.id.gallery_background);
    }

    @Override
    protected String getRequestUrl() {
        return "/box/warehouse/movielist";
    }

    @Override
    protected CacheExpire getCacheExpire() {
        return CacheExpire.H_1;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cityId", Preferences.getCityId());
        return params;
    }

    @Override
    protected boolean isAutoLoad() {
        return true;
    }

    @Override
    protected void onDataLoaded(JSONObject result) {
        MovieListBean movieListBean = GsonUtil.fromJson(result.toString(), MovieListBean.class);
        MovieListBean.MovieInfo[] movieInfos = movieListBean.data;
        // The list is cleared rather than replaced because the gallery adapter holds this same
        // instance.
        if (movies == null)
            movies = new ArrayList<>();
        else
            movies.clear();

        if ((null != movieInfos)) {
            Collections.addAll(movies, movieInfos);
        }
        // The adapter and its selection listener are created only once; later loads just notify
        // the existing adapter.
        if (galleryAdapter == null) {
            galleryAdapter = new GalleryAdapter(this, movies);
            gallery.setAdapter(galleryAdapter);
            // 当选中Item改变时，改变背景图片
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Selected items are drawn 11% larger; translationOffset stays 0 until the first
                // selection provides a view height.
                float selectedScale = 1.11f;
                float translationOffset = 0;
                View selectedView;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The previous item is reset only when it is a different view that is still
                    // enlarged.
                    if (selectedView != null && selectedView != view && selectedView.getScaleX() > 1) {
                        selectedView.setScaleX(1.0f);
                        selectedView.setScaleY(1.0f);
                        selectedView.setTranslationY(0);
                    }

                    if (translationOffset == 0) {
                        // Scaling grows a view equally up and down about its centre; lifting it by
                        // half the added height keeps its bottom edge fixed. Example: height 300
                        // gives 300 * 0.11 / 2 = 16.5 px. The value is worked out once, from the
                        // first view selected.
                        translationOffset = (view.getHeight() * (selectedScale - 1)) / 2;
                    }

                    selectedView = view;
                    selectedView.setScaleX(selectedScale);
                    selectedView.setScaleY(selectedScale);
                    selectedView.setTranslationY(-translationOffset);

                    GalleryAdapter.GalleryViewHolder viewHolder = (GalleryAdapter.GalleryViewHolder) view.getTag();
                    // When the poster has not loaded yet, the background keeps the previous
                    // blurred image.
                    if (viewHolder.imageView.getDrawable() != null) {
                        Bitmap bitmap = BitmapUtils.drawableToBitmap(viewHolder.imageView.getDrawable());
                        // The previous blurred bitmap is released before a new one replaces it; a
                        // failed blur clears the background rather than leaving the released one.
                        recycleBitmap(blurBitmap);
                        blurBitmap = BitmapUtils.blur(bitmap);
                        galleryBackground.setImageBitmap(blurBitmap);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onError(int errCode, String errMsg) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last blurred background after the base fragment is torn down.
        recycleBitmap(blurBitmap);
    }

}
