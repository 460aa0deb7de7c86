package com.baidu.movie.moviepro.base.fragment;

import android.widget.ScrollView;

/**
 * 下拉刷新的ScrollView
 * 
 * 
 */

public abstract class PullToRefreshScrollFragment extends PullToRefreshFragment<ScrollView> {

}
