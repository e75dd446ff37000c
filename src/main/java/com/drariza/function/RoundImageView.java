/*
 * Clips the whole view, background and image, to a rounded rectangle whose corner radius is fixed
 * in dp. The path is rebuilt only when the size changes and is reused on every draw.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 * 把图片（以及背景）裁剪在一个圆角矩形里面显示，用于点菜格子上的出品图片
 */
public class RoundImageView extends ImageView {
    /**
     * 圆角半径，单位dp
     */
    private static final float CORNER_RADIUS_DP = 8f;
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    private float radius;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Converts dp to pixels; for example, 8 dp at density 2.0 gives a 16 px radius.
        radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRect.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // 背景和图片都画在圆角矩形里面
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        // Restoring to the saved count removes the clip, so whatever is drawn after this view is
        // not clipped.
        canvas.restoreToCount(saved);
    }
}
