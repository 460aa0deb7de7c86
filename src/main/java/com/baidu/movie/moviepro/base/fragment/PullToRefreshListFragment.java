/*
 * Supplies the plain list layout for PullToRefreshFragment. That layout must hold the
 * pull_to_refresh_view wrapper the parent looks up, and subclasses fill it in initContent.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.movie.moviepro.R;

/**
 * 支持下拉刷新的listFragment
 * 
 * 
 */
public abstract class PullToRefreshListFragment extends PullToRefreshFragment<ListView> {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_pull_to_refresh_list, container);
    }

}
