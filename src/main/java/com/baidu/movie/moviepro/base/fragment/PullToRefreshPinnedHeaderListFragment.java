/*
 * Supplies the pinned-header list layout for PullToRefreshFragment. That layout must hold the
 * pull_to_refresh_view wrapper, and its refreshable view is a PinnedHeaderListView.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.common.view.pinnedheader.PinnedHeaderListView;

public abstract class PullToRefreshPinnedHeaderListFragment extends PullToRefreshFragment<PinnedHeaderListView> {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_pull_to_refresh_pinned_header_list, container);
    }

}
