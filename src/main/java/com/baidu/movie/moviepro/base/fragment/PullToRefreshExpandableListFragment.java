package com.baidu.movie.moviepro.base.fragment;

import android.widget.ExpandableListView;

/**
 * 支持下拉刷新的ExpandableListFragment
 * 
 */
public abstract class PullToRefreshExpandableListFragment extends PullToRefreshFragment<ExpandableListView> {
}
