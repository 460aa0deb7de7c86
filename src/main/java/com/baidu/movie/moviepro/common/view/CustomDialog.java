/*
 * Wraps an Android Dialog built from layout_custom_dialog: the constructor styles the window and
 * wires both buttons, the chained setters fill in text and listeners, and show displays it. After
 * every setter, updateViews recomputes the visibility of each part from its current text, so
 * setters can be called before or after show.
 */
package com.baidu.movie.moviepro.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.movie.moviepro.R;

/**
 * 带标题、内容和两个按钮的提示框。点击按钮先关闭提示框，再调用该按钮的监听（可为null）。
 * 没有设置文字的标题、内容或按钮不显示。
 */
public class CustomDialog {

    private final Dialog dialog;

    private final TextView titleView;

    private final TextView messageView;

    private final TextView negativeButton;

    private final TextView positiveButton;

    private final View buttonDivider;

    private View.OnClickListener negativeListener;

    private View.OnClickListener positiveListener;

    public CustomDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_custom_dialog);
        // Tapping outside closes the dialog without calling either button listener.
        dialog.setCanceledOnTouchOutside(true);

        View root = dialog.findViewById(R.id.custom_dialog_root);
        // Rounded white card drawn on the root view; together with the transparent window
        // background set below, the area outside the corner radius shows through.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(context.getResources().getDimension(R.dimen.base_views_dialog_corner));
        root.setBackground(background);

        titleView = (TextView) dialog.findViewById(R.id.custom_dialog_title);
        messageView = (TextView) dialog.findViewById(R.id.custom_dialog_message);
        negativeButton = (TextView) dialog.findViewById(R.id.custom_dialog_negative);
        positiveButton = (TextView) dialog.findViewById(R.id.custom_dialog_positive);
        buttonDivider = dialog.findViewById(R.id.custom_dialog_button_divider);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means a listener that opens another dialog or leaves the screen
                // does not find this one still open.
                dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.base_views_dialog_max_width);
            // Width is four fifths of the screen, capped at the max-width dimension; on a
            // 1080-pixel-wide screen that is 864 pixels unless the cap is smaller. Height follows
            // the content.
            window.setLayout(Math.min(screenWidth * 4 / 5, maxWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With no text set yet, this hides the title, the message, both buttons and the divider.
        updateViews();
    }

    public CustomDialog setTitle(String title) {
        titleView.setText(title);
        updateViews();
        return this;
    }

    public CustomDialog setMessage(String message) {
        messageView.setText(message);
        updateViews();
        return this;
    }

    /**
     * Passing null or empty text hides the button; a null listener leaves a button that only
     * closes the dialog.
     */
    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveListener = listener;
        updateViews();
        return this;
    }

    public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeListener = listener;
        updateViews();
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Lets dismiss be called any number of times, including before show.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void updateViews() {
        showIfText(titleView);
        showIfText(messageView);
        showIfText(negativeButton);
        showIfText(positiveButton);
        // The divider shows only when it sits between two visible buttons.
        boolean both = negativeButton.getVisibility() == View.VISIBLE
                && positiveButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }

    private static void showIfText(TextView view) {
        view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
    }
}
