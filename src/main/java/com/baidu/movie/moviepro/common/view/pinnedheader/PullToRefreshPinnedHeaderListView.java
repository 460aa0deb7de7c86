/*
 * Lets the pull-to-refresh library host a PinnedHeaderListView: the base class builds the inner
 * list through createRefreshableView and reads pull gestures vertically.
 */
package com.baidu.movie.moviepro.common.view.pinnedheader;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh wrapper around a {@link PinnedHeaderListView}.
 */
public class PullToRefreshPinnedHeaderListView extends PullToRefreshAdapterViewBase<PinnedHeaderListView> {

    public PullToRefreshPinnedHeaderListView(Context context) {
        super(context);
    }

    public PullToRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        // Vertical, matching the direction the inner list scrolls.
        return Orientation.VERTICAL;
    }

    @Override
    protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
        // The wrapper's XML attributes are passed on, so list attributes set in layout reach the
        // inner list.
        PinnedHeaderListView listView = new PinnedHeaderListView(context, attrs);
        // The attributes also carry this view's id; the inner list gets its own.
        listView.setId(android.R.id.list);
        return listView;
    }
}
