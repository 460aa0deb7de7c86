/*
 * Draws a circular percentage: onMeasure asks for a square of the ring-size dimension, and onDraw
 * paints a gray ring, a colored arc for the progress and the number centered inside, reusing one
 * Paint and RectF on every draw. The setters only store a value and call invalidate, so the next
 * draw shows the latest color and progress.
 */
package com.baidu.movie.moviepro.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.movie.moviepro.R;

import java.text.DecimalFormat;

/**
 * 环形百分比：灰色底环上按进度（0~100）画出彩色圆弧，中间显示百分数。
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF arcBounds = new RectF();

    private final DecimalFormat percentFormat = new DecimalFormat("0.#");

    private final int ringColor;

    private final float ringWidth;

    private final int defaultSize;

    private int circleProgressColor;

    private float progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();
        ringColor = res.getColor(R.color.base_views_ring_gray);
        circleProgressColor = res.getColor(R.color.main_front);
        ringWidth = res.getDimension(R.dimen.base_views_ring_width);
        defaultSize = res.getDimensionPixelSize(R.dimen.base_views_ring_size);
        paint.setTextSize(res.getDimension(R.dimen.base_views_ring_text_size));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCircleProgressColor(int color) {
        circleProgressColor = color;
        invalidate();
    }

    /**
     * 百分比进度，圆弧最多画满一圈
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses defaultSize for wrap_content and respects exact or at-most sizes from
        // the parent.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        // Subtracting half the stroke width keeps the whole ring inside the padded area; a view
        // too small to hold the stroke draws nothing.
        float radius = Math.min(width, height) / 2 - ringWidth / 2;
        if (radius <= 0) {
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(ringColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Only the arc is clamped to 0..100: progress 25 sweeps 90 degrees and 150 sweeps the full
        // 360, while the text still shows 150%.
        float sweep = 360f * Math.max(0f, Math.min(progress, 100f)) / 100f;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setColor(circleProgressColor);
        // Starts at -90 degrees, the top of the circle, and runs clockwise.
        canvas.drawArc(arcBounds, -90f, sweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        // "0.#" keeps at most one decimal: 50 prints as 50% and 33.33 as 33.3%.
        String text = percentFormat.format(progress) + "%";
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Shifts the baseline so the text's ascent-to-descent box is centered vertically on
        // centerY.
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, centerX, baseline, paint);
    }
}
