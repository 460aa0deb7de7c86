/*
 * Base for fragments whose content sits inside a pull-to-refresh wrapper. initContentLayout calls
 * the subclass's createContentView first, looks up the wrapper by id, sets its mode and listeners,
 * and then calls initContent. A pull from the start end calls onPullDownRefresh, and a pull from
 * any other end calls onPullUpRefresh. By default both reload through loadData(false), and
 * onDataPrepared ends the refresh animation.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.util.LogUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 通用的支持下拉刷新的Fragment
 * 
 * 
 * @param <T> 可刷新的View类型
 */
public abstract class PullToRefreshFragment<T extends View> extends BaseFragment {
    /** 真正的内容view */
    private View contentView;

    protected PullToRefreshBase<T> pullToRefreshView;

    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = createContentView(inflater, container, savedInstanceState);
        // The content view must contain a view with this id whose refreshable view matches T. The
        // cast is not checked against T.
        pullToRefreshView = (PullToRefreshBase<T>) contentView.findViewById(R.id.pull_to_refresh_view);
        // The wrapper handles pulls, so the inner view's overscroll effect is turned off.
        pullToRefreshView.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        pullToRefreshView.setMode(getMode());
        pullToRefreshView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<T>() {

            @Override
            public void onPullEvent(PullToRefreshBase<T> refreshView, PullToRefreshBase.State state,
                    PullToRefreshBase.Mode direction) {
                LogUtil.logInfo("PullToRefreshList", "onPullEvent : " + state + " , " + direction);
            }
        });

        // Add an OnRefreshListener
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<T>() {
            @Override
            public void onRefresh(PullToRefreshBase<T> refreshView) {
                // getCurrentMode tells which end started the refresh. Any mode other than
                // PULL_FROM_START, such as PULL_FROM_END, goes to onPullUpRefresh.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    onPullDownRefresh();
                } else {
                    onPullUpRefresh();
                }
            }
        });

        // The indicator is hidden only for list and expandable-list wrappers; other types keep
        // their defaults.
        if (pullToRefreshView instanceof PullToRefreshListView) {
            ((PullToRefreshListView) pullToRefreshView).setShowIndicator(false);
        } else if (pullToRefreshView instanceof PullToRefreshExpandableListView) {
            ((PullToRefreshExpandableListView) pullToRefreshView).setShowIndicator(false);
        }

        initContent(pullToRefreshView, topViewContainer);
    }
    
    /**
     * 完成数据填充
     */
    @Override
    protected void onDataPrepared() {
        // Ends the refresh animation once the data is ready, so a pull never leaves the spinner
        // running after a load.
        pullToRefreshView.onRefreshComplete();
    }

    /**
     * 下拉刷新
     */
    protected void onPullDownRefresh() {
        loadData(false);
    }

    /**
     * 增量加载
     */
    protected void onPullUpRefresh() {
        loadData(false);
    }

    /**
     * 下拉刷新模式
     */
    protected PullToRefreshBase.Mode getMode() {
        // Subclasses return a mode that allows pulling from the end to make onPullUpRefresh
        // reachable.
        return PullToRefreshBase.Mode.PULL_FROM_START;
    }

    /**
     * 初始化内容
     * 
     * @param pullToRefreshView
     * @param topViewContainer 上层View容器
     */
    protected abstract void initContent(PullToRefreshBase<T> pullToRefreshView, LinearLayout topViewContainer);

    /**
     * 创建包含下拉刷新控件的内容View
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
