/*
 * Shows a web page inside the fragment's top-bar frame and keeps the title bar, a progress bar and
 * a tip view in step with it. The start URL comes from the "url" argument, or from getDefaultUrl
 * when that is empty, and every load gets a client=android query parameter. initContentLayout
 * builds the views and the WebView clients, and onViewInitialized then issues the first load, so
 * loading depends on that order. Links the page follows go through handleUrl, which hands dial,
 * map and other non-http schemes to outside activities and by default opens http links in a new
 * instance of this fragment. currentUrl records the last URL finished or loaded in place, and the
 * tip-view retry and getPageUrl both read it.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.common.http.ApiUrls;
import com.baidu.movie.moviepro.util.LogUtil;
import com.baidu.movie.moviepro.util.NavigationUtil;
import com.baidu.movie.moviepro.ViewUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseWebViewFragment extends BaseFragment {

    /**
     * Null until initContentLayout runs; loadUrl and updateTitleBar check for null, so calls made
     * earlier do nothing.
     */
    private WebView mWebView;

    /**
     * Set by onReceivedError for http failures and cleared by a tip-view retry. While it is set,
     * onPageFinished leaves the error tip showing, because a failed load still reports that it
     * finished.
     */
    private boolean loadError = false;

    private boolean pendingUrlLoad = false;

    private View tipView;

    /**
     * Starts as the start URL, then follows onPageFinished and any http link loaded in place.
     */
    private String currentUrl;

    private String startUrl;

    /**
     * Comes first from the "title" argument, then from each title the page reports; when it is
     * empty, getTitle falls back to a fixed default.
     */
    private String mTitle;

    /**
     * The bar's left text view, relabelled as a close button; it leaves the fragment instead of
     * stepping back through page history.
     */
    private TextView backButton;

    private TextView titleView;

    @Override
    protected String getTitle() {
        return TextUtils.isEmpty(mTitle) ? "详情" : mTitle;
    }

    /**
     * Subclasses override this to choose the page loaded when no "url" argument is given.
     */
    protected String getDefaultUrl() {
        return ApiUrls.getBaseUrl();
    }

    protected final String getStartUrl() {
        return startUrl;
    }

    @Override
    protected View createTopBar(LayoutInflater layoutInflater, ViewGroup container) {
        View view = super.createTopBar(layoutInflater, container);
        backButton = (TextView) view.findViewById(R.id.main_top_title_bar_left_textview);
        backButton.setText("关闭");
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through back() rather than onBackPressed, so a tap closes the fragment even
                // when the WebView has history.
                back();
            }

        });
        titleView = (TextView) view.findViewById(R.id.top_title1);
        return view;
    }

    // 处理webview的返回事件
    @Override
    public void onBackPressed() {
        // Hardware back first walks the WebView history and closes the fragment only when there is
        // nothing left to go back to. updateTitleBar then re-checks whether the close button
        // should show.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            updateTitleBar();
        } else {
            back();
        }
    }

    /**
     * Calls the parent directly; calling this class's onBackPressed would step back through
     * WebView history again.
     */
    private void back() {
        super.onBackPressed();
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "InflateParams"
    })
    @Override
    protected void initContentLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing or empty "url" argument keeps the default URL. A missing or empty "title"
        // leaves mTitle unset, so the default title shows.
        startUrl = getDefaultUrl();
        String url = mBundle.getString("url");
        if (!TextUtils.isEmpty(url)) {
            startUrl = url;
        }
        String title = mBundle.getString("title");
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
        }
        // Seeds currentUrl so that a retry before any page has finished reloads the start page.
        currentUrl = getStartUrl();

        // With a non-null container, this two-argument inflate attaches the layout and returns the
        // container, so the lookups below search the container.
        View v = inflater.inflate(R.layout.layout_base_webview, container);

        // tip view
        tipView = v.findViewById(R.id.tip);
        // The controller's own click retry skips web-view owners, so retrying here is done by the
        // touch listener below.
        pageTip = new PageTipController(tipView, this);
        tipView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press reloads currentUrl and clears the error flag. Returning true takes the
                // whole gesture, so no click event reaches the tip view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loadUrl(getCurrentUrl());
                    loadError = false;
                }
                return true;
            }
        });

        mWebView = (WebView) v.findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 hides the bar, and any lower value shows it again, so each new
                // navigation brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Only the app's own pages get the location; pages of other sites are refused.
                boolean own = TextUtils.equals(Uri.parse(origin).getHost(), Uri.parse(ApiUrls.getBaseUrl()).getHost());
                // The last argument, false, means the answer is not kept beyond the current page,
                // so the question comes up again later.
                callback.invoke(origin, own, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The bar takes each page title as soon as it arrives, before the page finishes
                // loading.
                mTitle = title;
                updateTitleBar();
            }
        };
        mWebView.setWebChromeClient(chromeClient);
        WebSettings settings = mWebView.getSettings();

        settings.setJavaScriptEnabled(true);

        // Removes the accessibility JavaScript interfaces that some platform versions add to every
        // WebView, so page scripts cannot call them.
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");

        settings.setDomStorageEnabled(true);

        settings.setGeolocationEnabled(true);

        settings.setDatabaseEnabled(true);

        // setMixedContentMode exists only from Lollipop on; older versions keep their default
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // getDir creates the private "database" directory if it is missing. The call needs the
        // fragment to be attached to an activity.
        settings.setGeolocationDatabasePath(getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                LogUtil.logInfo("WebView", "onPageFinished url = " + url);

                // When the finished URL ends with the current title text, the page counts as
                // having no data: for title "abc" and URL ".../abc", the empty tip shows and the
                // bar falls back to the default title. Otherwise the tip hides (unless a load
                // error is pending), the title and currentUrl are refreshed, and the share button
                // is hidden.
                if (!TextUtils.isEmpty(mTitle) && url.endsWith(mTitle)) {
                    pageTip.showEmpty("抱歉，暂无详细数据");
                    mTitle = null;
                    titleView.setText(getTitle());
                } else {
                    if (!loadError) {
                        pageTip.hide();
                    }
                    mTitle = mWebView.getTitle();
                    updateTitleBar();
                    currentUrl = url;
                    hideShareButton();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only failures on URLs starting with "http" (which includes https) bring up the
                // network-error tip; other failures are only logged.
                if (failingUrl.startsWith("http")) {
                    loadError = true;
                    pageTip.showNetworkError();
                }
                LogUtil.logInfo("WebView", "weberror url = " + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. handleUrl returns
                // false only for http links that are loaded in place.
                return handleUrl(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets every touch go on to the WebView.
                return false;
            }
        });

    }

    private void updateTitleBar() {
        // The title is set only when it differs from the text already shown. The close button
        // appears only while the WebView has history that it would skip.
        if (titleView != null && !TextUtils.equals(titleView.getText(), mTitle)) {
            titleView.setText(mTitle);
        }
        if (mWebView != null && backButton != null) {
            if (mWebView.canGoBack()) {
                ViewUtil.show(backButton);
            } else {
                ViewUtil.hide(backButton);
            }
        }
    }

    @Override
    public void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        // The first load is made here because mWebView exists only once initContentLayout has run.
        loadUrl(getStartUrl());
    }

    @Override
    public String getPageUrl() {
        // Drops the parameter that loadUrl adds: "h/p?client=android" gives "h/p", and
        // "h/p?id=3&client=android" gives "h/p?id=3".
        return getCurrentUrl().replace("?client=android", "").replace("&client=android", "");
    }

    private void loadUrl(String url) {
        if (mWebView == null || url == null) {
            return;
        }

        // Adds the parameter unless it already appears anywhere in the URL: "h/p" becomes
        // "h/p?client=android", and "h/p?id=3" becomes "h/p?id=3&client=android".
        if (!url.contains("client=android")) {
            url = url + (url.contains("?") ? "&" : "?");
            url += "client=android";
        }

        mWebView.loadUrl(url);
    }

    private boolean handleUrl(String url) {
        // True tells the WebView to skip the URL. Only the in-place http branch below sets it to
        // false.
        boolean blockUrl = true;

        LogUtil.logInfo("WebView", url);

        if (pendingUrlLoad) {
            pendingUrlLoad = false;
        }

        // ACTION_DIAL opens the dialer with the number filled in and does not place the call. Any
        // failure shows a toast.
        if (url.startsWith("tel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (Exception e) {
                NavigationUtil.showToast("拨打电话异常");
                LogUtil.logInfo("WebView", e.getMessage());
            }
        } else if (url.startsWith("baidumap://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 没有安装对应的app或者app版本不支持时会出现ActivityNotFoundException;
                e.printStackTrace();
                NavigationUtil.showToast("未安装百度地图或者百度地图客户端版本较低，请您安装最新版后重试");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (!url.startsWith("http")) {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // http and https links open by default as a new page of this fragment, with the link
            // passed in the "url" argument. If nested pages are turned off, the link loads in the
            // current WebView and becomes currentUrl.
            if (isNestedWebAllowed()) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                NavigationUtil.startPage(this, BaseWebViewFragment.class, bundle);
            } else {
                blockUrl = false;
                currentUrl = url;
            }
        }
        return blockUrl;
    }

    /**
     * Subclasses return false to keep all http navigation inside one WebView.
     */
    protected boolean isNestedWebAllowed() {
        return true;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    protected String getRequestUrl() {
        // The request hooks do nothing because this fragment gets its content only through the
        // WebView.
        return null;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        return null;
    }

    @Override
    protected void onDataLoaded(JSONObject jo) {

    }

    @Override
    protected void onError(int status, String tip) {

    }
}
