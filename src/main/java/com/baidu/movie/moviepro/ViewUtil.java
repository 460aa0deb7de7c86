/*
 * Provides helpers for view visibility, clickability and redraw that do nothing on a null view;
 * show and setVisible are the same, as are hide and setGone.
 */
package com.baidu.movie.moviepro;

import android.view.View;

/**
 * 视图显示状态的小工具，参数为null时什么也不做，状态相同时不重复设置。
 */
public class ViewUtil {

    public static void show(View view) {
        setVisibility(view, View.VISIBLE);
    }

    public static void hide(View view) {
        setVisibility(view, View.GONE);
    }

    public static void setVisible(View view) {
        setVisibility(view, View.VISIBLE);
    }

    public static void setInvisible(View view) {
        setVisibility(view, View.INVISIBLE);
    }

    public static void setGone(View view) {
        setVisibility(view, View.GONE);
    }

    /**
     * 让浮在其它内容之上的视图自己接收点击
     */
    public static void prepare(View view) {
        if (view != null) {
            view.setClickable(true);
        }
    }

    /**
     * 重新布局并重绘，有父视图时移到最上层
     */
    public static void refresh(View view) {
        if (view == null) {
            return;
        }
        // bringToFront reorders within a parent, so it is skipped for a detached view; layout and
        // invalidate still run.
        if (view.getParent() != null) {
            view.bringToFront();
        }
        view.requestLayout();
        view.invalidate();
    }

    private static void setVisibility(View view, int visibility) {
        // Comparing first skips the setVisibility call when the state would not change, and the
        // null check makes every caller accept a missing view.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
