/*
 * Builds a settings row in code: the constructor sets the row's height, padding and a
 * pressed-state background, then inflates layout_selector_view into itself and finds its four
 * child views. The right end shows either an arrow-style TextView or a switch; setRightImage and
 * setSwitchImage each show one and hide the other. In switch mode the row becomes clickable, and
 * performClick toggles the switch so the registered checked listener fires.
 */
package com.baidu.movie.moviepro.common.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;

/**
 * 设置项的一行：左侧标题，右侧文字，再右侧是箭头或开关。setter 都返回自身，可以连着调用。
 * 显示开关时，点击整行即切换开关。
 */
public class SelectorView extends LinearLayout {

    private TextView titleText;

    private TextView rightText;

    private TextView rightImage;

    private CompoundButton switchButton;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public static SelectorView create(Context context) {
        return new SelectorView(context);
    }

    public SelectorView(Context context) {
        this(context, null);
    }

    public SelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.base_views_selector_height));
        int padding = getResources().getDimensionPixelSize(R.dimen.base_views_selector_padding);
        setPadding(padding, 0, padding, 0);

        StateListDrawable background = new StateListDrawable();
        // State order matters: the pressed entry comes first, so the empty state set, which
        // matches every state, applies only when the row is not pressed.
        background.addState(new int[] { android.R.attr.state_pressed },
                new ColorDrawable(getResources().getColor(R.color.base_views_pressed)));
        background.addState(new int[0], new ColorDrawable(getResources().getColor(R.color.white)));
        setBackground(background);

        LayoutInflater.from(context).inflate(R.layout.layout_selector_view, this, true);
        titleText = (TextView) findViewById(R.id.selector_title);
        rightText = (TextView) findViewById(R.id.selector_right_text);
        rightImage = (TextView) findViewById(R.id.selector_right_image);
        switchButton = (CompoundButton) findViewById(R.id.selector_switch);
    }

    public SelectorView setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    public SelectorView setRightText(String text) {
        rightText.setText(text);
        return this;
    }

    /**
     * 右侧显示箭头：0 为默认箭头，否则显示该图片；同时隐藏开关
     */
    public SelectorView setRightImage(int resId) {
        if (resId == 0) {
            // The default arrow is the base_views_arrow string shown as text; any drawable set by
            // an earlier call is removed.
            rightImage.setText(R.string.base_views_arrow);
            rightImage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            rightImage.setText("");
            // A custom image is drawn as the left compound drawable with the text cleared.
            rightImage.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
        rightImage.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.GONE);
        return this;
    }

    /**
     * 右侧显示开关：0 为默认样式，否则用该图片作开关背景；同时隐藏箭头
     */
    public SelectorView setSwitchImage(int resId) {
        if (resId != 0) {
            switchButton.setBackgroundResource(resId);
        }
        switchButton.setVisibility(View.VISIBLE);
        rightImage.setVisibility(View.GONE);
        // Without this, taps on the row would not reach performClick.
        setClickable(true);
        return this;
    }

    /**
     * 设置开关状态，不通知监听
     */
    public SelectorView setChecked(boolean checked) {
        // Detaching the listener around setChecked keeps code-driven updates from looking like
        // user changes; the stored listener is then put back.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(checked);
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
        return this;
    }

    public SelectorView setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Also kept in the field so setChecked can reattach it.
        checkedChangeListener = listener;
        switchButton.setOnCheckedChangeListener(listener);
        return this;
    }

    @Override
    public boolean performClick() {
        if (switchButton.getVisibility() == View.VISIBLE) {
            // toggle notifies the checked listener before super.performClick runs the row's own
            // click listener, if any.
            switchButton.toggle();
        }
        return super.performClick();
    }
}
