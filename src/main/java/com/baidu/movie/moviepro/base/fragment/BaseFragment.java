/*
 * Acts as the base page: it builds a fixed frame from layout_base_fragment and lets subclasses
 * fill its parts through hooks. onCreateView reads the arguments, creates PageTipController and
 * then calls createTopBar and the four init hooks in order; onViewCreated calls onViewInitialized
 * and, when isAutoLoad is true, loadData. loadData sends getRequestUrl and getRequestParams
 * through HttpRequester and passes results to onDataLoaded or onError and then onDataPrepared. A
 * main-looper Handler drives the repeating silent refresh, and onDestroyView stops it and closes
 * any popup.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.common.http.CacheExpire;
import com.baidu.movie.moviepro.common.http.HttpCallback;
import com.baidu.movie.moviepro.common.http.HttpRequester;
import com.baidu.movie.moviepro.module.search.SearchFragment;
import com.baidu.movie.moviepro.util.NavigationUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 所有页面的基类：搭好页面框架（顶栏、顶栏下方、内容、底部、前景层），
 * 提供数据加载、页面提示、分享、弹窗和自动刷新。
 */
public abstract class BaseFragment extends Fragment {

    /** 自动刷新间隔 */
    private static final long AUTO_REFRESH_INTERVAL = 60 * 1000L;

    /** 页面参数，不为null */
    protected Bundle mBundle;

    /**
     * This field and the two below are set in onCreateView and are null before it.
     */
    protected Resources mResources;

    protected LayoutInflater mLayoutInflater;

    /**
     * The show and hide helpers check it for null, so they can be called before the view exists.
     */
    protected PageTipController pageTip;

    /** 覆盖在内容顶部的容器 */
    protected LinearLayout topViewContainer;

    /**
     * Set only by the default createTopBar; it stays null when a subclass replaces the top bar,
     * which is why hideShareButton checks it.
     */
    private View shareButton;

    private String customShareContent;

    /**
     * A runtime title used for sharing; while empty, getTitle is used.
     */
    private String pageTitle;

    /**
     * Holds at most one popup: initPopupWindow dismisses the previous one before replacing it.
     */
    private PopupWindow popupWindow;

    /**
     * Bound to the main looper so the refresh task runs on the UI thread and may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself only after its check passes, so the loop ends by itself once the view is
     * gone, the activity is finishing or the view is hidden; startAutoRefresh must be called to
     * start it again.
     */
    private final Runnable autoRefreshTask = new Runnable() {
        @Override
        public void run() {
            // isViewActive is checked first because getView returns null after the view is
            // destroyed.
            if (isViewActive() && getView().isShown()) {
                // false makes the refresh silent: no loading tip and no error state.
                loadData(false);
                mainHandler.postDelayed(this, AUTO_REFRESH_INTERVAL);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Guarantees a non-null mBundle so subclasses can read arguments without checks.
        mBundle = arguments != null ? arguments : new Bundle();
        mResources = getResources();
        mLayoutInflater = inflater;

        // attachToRoot is false because the fragment manager attaches the returned root to
        // container itself.
        View rootView = inflater.inflate(R.layout.layout_base_fragment, container, false);
        ViewGroup topBarContainer = (ViewGroup) rootView.findViewById(R.id.base_fragment_top_bar);
        ViewGroup topBelowContainer = (ViewGroup) rootView.findViewById(R.id.base_fragment_top_below);
        ViewGroup contentLayout = (ViewGroup) rootView.findViewById(R.id.base_fragment_content_layout);
        ViewGroup bottomContainer = (ViewGroup) rootView.findViewById(R.id.base_fragment_bottom);
        ViewGroup frontLayout = (ViewGroup) rootView.findViewById(R.id.base_fragment_front_layout);
        topViewContainer = (LinearLayout) rootView.findViewById(R.id.base_fragment_top_view_layout);

        pageTip = new PageTipController(rootView.findViewById(R.id.base_fragment_tip), this);

        // A null result hides the slot; the default returns the container itself, which already
        // holds the layout; a separate view without a parent is added; a view that already has a
        // parent is left as it is.
        View topBar = createTopBar(inflater, topBarContainer);
        if (topBar == null) {
            topBarContainer.setVisibility(View.GONE);
        } else if (topBar != topBarContainer && topBar.getParent() == null) {
            topBarContainer.addView(topBar);
        }

        // These hooks run after pageTip and topViewContainer exist, so subclasses may use both.
        initTopBarBelow(inflater, topBelowContainer);
        initContentLayout(inflater, contentLayout, savedInstanceState);
        initBottomLayout(inflater, bottomContainer);
        initFrontLayout(inflater, frontLayout);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the automatic load so subclasses can find the views that onDataLoaded will
        // fill.
        onViewInitialized(view, savedInstanceState);
        if (isAutoLoad()) {
            loadData(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes any pending refresh so none stays queued on the main looper after the view is
        // gone.
        stopAutoRefresh();
        dismissPopup();
        super.onDestroyView();
    }

    // ---------------------------------------------------------------- 页面框架

    /**
     * 创建顶栏，默认把 layout_top_bar 放进 container 并返回 container；返回null时不显示顶栏。
     */
    protected View createTopBar(LayoutInflater inflater, ViewGroup container) {
        // Inflating with a non-null root attaches the layout and returns container, so the default
        // result is container and onCreateView does not add it again.
        View view = inflater.inflate(R.layout.layout_top_bar, container);

        TextView backButton = (TextView) view.findViewById(R.id.main_top_title_bar_left_textview);
        if (showBackButton()) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) view.findViewById(R.id.top_title1);
        String title = getTitle();
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        // Only the first title slot is used; the other two are always hidden by the default bar.
        view.findViewById(R.id.top_title2).setVisibility(View.GONE);
        view.findViewById(R.id.top_title3).setVisibility(View.GONE);

        shareButton = view.findViewById(R.id.top_bar_share_button);
        if (shouldShowShareButton()) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }

        View searchButton = view.findViewById(R.id.top_bar_search_button);
        if (shouldShowSearchButton()) {
            searchButton.setVisibility(View.VISIBLE);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationUtil.startPage(BaseFragment.this, SearchFragment.class, null);
                }
            });
        } else {
            searchButton.setVisibility(View.GONE);
        }
        return view;
    }

    protected void initTopBarBelow(LayoutInflater inflater, ViewGroup container) {
    }

    protected void initContentLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    protected void initBottomLayout(LayoutInflater inflater, ViewGroup container) {
    }

    /**
     * 前景层，覆盖在整个页面之上（本身不拦截触摸）
     */
    protected void initFrontLayout(LayoutInflater inflater, ViewGroup container) {
    }

    /**
     * 页面视图创建完成，在自动加载之前调用
     */
    public void onViewInitialized(View view, Bundle savedInstanceState) {
    }

    // ---------------------------------------------------------------- 标题与分享

    protected abstract String getTitle();

    protected boolean showBackButton() {
        return true;
    }

    protected boolean shouldShowShareButton() {
        return false;
    }

    protected boolean shouldShowSearchButton() {
        return false;
    }

    protected void hideShareButton() {
        if (shareButton != null && shareButton.getVisibility() != View.GONE) {
            shareButton.setVisibility(View.GONE);
        }
    }

    protected void setCustomShareContent(String content) {
        customShareContent = content;
    }

    protected void setPageTitle(String title) {
        pageTitle = title;
    }

    /**
     * An empty runtime title, for example after setPageTitle(null) or setPageTitle(""), falls back
     * to the fixed getTitle.
     */
    public String getPageTitle() {
        return !TextUtils.isEmpty(pageTitle) ? pageTitle : getTitle();
    }

    public String getShareContent() {
        // Falls back in order: custom content, then the page title, then getTitle.
        return !TextUtils.isEmpty(customShareContent) ? customShareContent : getPageTitle();
    }

    public String getPageUrl() {
        return ApiUrls.getBaseUrl();
    }

    private void share() {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getPageTitle());
        // The text is the content and the URL joined by a space, for example a title of "Box
        // office" followed by a space and ApiUrls.getBaseUrl().
        intent.putExtra(Intent.EXTRA_TEXT, getShareContent() + " " + getPageUrl());
        // When no activity can take the share intent, the exception is printed and nothing is
        // shown.
        try {
            activity.startActivity(Intent.createChooser(intent, getString(R.string.base_views_share)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- 数据加载

    /**
     * 请求路径，null表示本页不请求
     */
    protected abstract String getRequestUrl();

    protected abstract Map<String, Object> getRequestParams();

    /**
     * 缓存时长，null表示不缓存
     */
    protected CacheExpire getCacheExpire() {
        return null;
    }

    /**
     * 视图创建后是否自动加载
     */
    protected boolean isAutoLoad() {
        return false;
    }

    protected abstract void onDataLoaded(JSONObject json);

    protected abstract void onError(int errorCode, String errorMsg);

    public void loadData(final boolean showLoading) {
        String url = getRequestUrl();
        // With a null URL nothing is requested and no callback runs, so onDataPrepared is not
        // called either.
        if (url == null) {
            return;
        }
        HttpRequester.getInstance().requestMapExpire(url, getRequestParams(), new HttpCallback() {
            @Override
            public void onStart() {
                // Only loud loads show the loading tip; the auto refresh passes false.
                if (showLoading) {
                    showLoading();
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                // Results that arrive after the page has left its activity are dropped, so neither
                // views nor hooks are touched.
                if (getSafeActivity() == null) {
                    return;
                }
                // The tip is hidden before onDataLoaded, so the content is visible when the hook
                // fills it.
                hideLoading();
                onDataLoaded(json);
                onDataPrepared();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (getSafeActivity() == null) {
                    return;
                }
                // Qualified with BaseFragment.this because this anonymous callback declares its
                // own onError.
                BaseFragment.this.onError(errorCode, errorMsg);
                onDataPrepared();
                // Only loud loads switch to the network error tip; a failed silent refresh keeps
                // the current content on screen.
                if (showLoading) {
                    showErrorState();
                }
            }
        }, getCacheExpire());
    }

    /**
     * 一次加载结束（成功或失败）后调用
     */
    protected void onDataPrepared() {
    }

    protected void showLoading() {
        if (pageTip != null) {
            pageTip.showLoading();
        }
    }

    protected void hideLoading() {
        if (pageTip != null) {
            pageTip.hide();
        }
    }

    protected void showErrorState() {
        if (pageTip != null) {
            pageTip.showNetworkError();
        }
    }

    // ---------------------------------------------------------------- 生命周期与工具

    /**
     * 返回键处理，默认关闭所在Activity
     */
    public void onBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 页面仍在使用中时返回Activity，否则返回null
     */
    public Activity getSafeActivity() {
        Activity activity = getActivity();
        // Unlike isViewActive this needs no view, so it also works for callbacks that arrive
        // without a view or after onDestroyView.
        if (!isAdded() || isDetached() || activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    public boolean isViewActive() {
        // Requires a created view besides an added fragment and a running activity; it does not
        // check isDetached.
        return getView() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    protected void finishWithResult(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            // The result is set before finish so the caller's onActivityResult receives it.
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    public LayoutInflater getInflater() {
        // Before onCreateView stores the inflater, a new one is built from the activity.
        return mLayoutInflater != null ? mLayoutInflater : LayoutInflater.from(getActivity());
    }

    protected void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // ---------------------------------------------------------------- 弹窗

    /**
     * 用content创建弹窗（宽度铺满，返回键和点击外部可关闭）
     */
    protected void initPopupWindow(View content) {
        // Dismissing first keeps a replaced popup from staying on screen after its reference is
        // lost.
        dismissPopup();
        // Focusable lets the popup take the back key, and the transparent background lets back and
        // outside touches dismiss it.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    protected void showPopupWindow(View anchor) {
        // Does nothing without a popup or an anchor, or while the popup is already showing, so
        // repeated calls do not stack.
        if (popupWindow != null && anchor != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    protected void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // ---------------------------------------------------------------- 自动刷新

    /**
     * 每60秒静默刷新一次，页面不再活动或不可见时自动停止
     */
    protected void startAutoRefresh() {
        // Removing first leaves a single pending task, so repeated calls restart the 60-second
        // wait instead of running parallel loops.
        mainHandler.removeCallbacks(autoRefreshTask);
        mainHandler.postDelayed(autoRefreshTask, AUTO_REFRESH_INTERVAL);
    }

    protected void stopAutoRefresh() {
        mainHandler.removeCallbacks(autoRefreshTask);
    }
}
