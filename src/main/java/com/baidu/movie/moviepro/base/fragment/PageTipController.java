/*
 * Controls a tip view that covers a page with a loading animation, a network-error notice or an
 * empty-data notice. Each show method first makes the view visible, then sets its image and texts.
 * showNetworkError, showEmpty and showError all end in showTip, either directly or through
 * showTipResources, which turns resource ids into strings. Tapping the view asks the owner
 * fragment to reload, unless the owner is a BaseWebViewFragment. hide changes only visibility, so
 * the last image and texts stay in place until the next show.
 */
package com.baidu.movie.moviepro.base.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;
import com.baidu.movie.moviepro.util.NavigationUtil;

/**
 * 页面提示视图（加载中、网络错误、无数据）的控制器
 */
public class PageTipController {
    private Context mContext;

    private View tipView;

    /**
     * The fragment asked to reload when the tip view is tapped; it may be null, in which case taps
     * do nothing.
     */
    private BaseFragment owner;

    private ImageView tipImage;

    private TextView titleText;

    private TextView messageText;

    public PageTipController(View tip, BaseFragment owner) {
        this.owner = owner;
        this.tipView = tip;

        this.tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Web-view owners are skipped because they retry from their own touch listener.
                if (PageTipController.this.owner != null && !(PageTipController.this.owner instanceof BaseWebViewFragment)) {
                    PageTipController.this.owner.loadData(true);
                }
            }
        });

        this.tipImage = (ImageView) tipView.findViewById(R.id.page_tip_img);
        this.titleText = (TextView) tipView.findViewById(R.id.page_tip_text_title);
        this.messageText = (TextView) tipView.findViewById(R.id.page_tip_text);
        // Taken from the tip view; used for string and colour lookups.
        mContext = tipView.getContext();
    }

    public void hide() {
        // The visibility check skips setting a value the view already has.
        if (tipView != null && tipView.getVisibility() != View.GONE) {
            tipView.setVisibility(View.GONE);
        }
    }

    void show() {
        if (tipView != null && tipView.getVisibility() != View.VISIBLE) {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        show();

        if (tipImage != null) {
            Drawable drawable = tipImage.getBackground();
            // A background that is not a frame animation is replaced by the loading drawable. One
            // that already is a frame animation is reused and simply started again.
            if (drawable == null || !(drawable instanceof AnimationDrawable)) {
                tipImage.setBackgroundResource(R.drawable.tip_loading);
                drawable = tipImage.getBackground();
            }
            AnimationDrawable animation = (AnimationDrawable) drawable;
            animation.start(); // 开始播放帧动画
        }
        // In loading state the title is hidden and only the loading message shows, in the light
        // text colour.
        titleText.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.tip_loading);
        messageText.setTextColor(NavigationUtil.getResources(mContext).getColor(R.color.text_light));
    }

    public void showNetworkError() {
        showTipResources(R.drawable.tip_net_error, R.string.network_no_open_title, R.string.network_no_open);
    }

    public void showEmpty(String msg) {
        // An empty message falls back to the built-in no-data string. Both cases use the same
        // title resource as the network error.
        if (TextUtils.isEmpty(msg)) {
            showTipResources(R.drawable.tip_no_data, R.string.network_no_open_title, R.string.no_data);
        } else {
            showTip(R.drawable.tip_no_data, mContext.getString(R.string.network_no_open_title), msg);
        }
    }

    public void showError(String msg) {
        showTip(R.drawable.tip_net_error, mContext.getString(R.string.network_no_open_title), msg);
    }

    /**
     * 显示自定义提示图片、标题和文本，文本为空时隐藏对应控件。
     */
    public void showTip(int defaultSrc, String title, String message) {
        // Visibility is set first, so a hidden tip shows even when both texts are empty.
        show();

        tipImage.setBackgroundResource(defaultSrc);
        // The tag records the image resource id on the image view.
        tipImage.setTag(defaultSrc);
        if (!TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }

    public void showTipResources(int imageId, Integer title, Integer message) {
        String titleString = null;
        // A null or 0 resource id means "no text", and showTip then hides that line. For example,
        // showTipResources(img, 0, msgId) shows only the message.
        if (title != null && title != 0) {
            titleString = (String) NavigationUtil.getResources(mContext).getText(title);
        }
        String messageString = null;
        if (message != null && message != 0) {
            messageString = (String) NavigationUtil.getResources(mContext).getText(message);
        }
        showTip(imageId, titleString, messageString);
    }

}
