/*
 * Draws a translucent orange fill and an orange frame over its whole area. It only stores a
 * BadgeView for callers to reach through it; this view never draws or updates the badge itself.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.readystatesoftware.viewbadger.BadgeView;

/**
 * 点菜格子上的选中标记
 * 铺在出品格子上面，选中时显示一个边框和浅色底，并带着显示已点数量的BadgeView
 */
public class ToggerView extends View {
    private BadgeView badge = null;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ToggerView(Context context) {
        super(context);
        init();
    }

    public ToggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToggerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(48, 255, 140, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.rgb(255, 140, 0));
        // The stroke is 3 dp converted to pixels, for example 6 px at density 2.0.
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * 取得挂在本视图上的数量标记，还没有时为null
     */
    public BadgeView getBadge() {
        return badge;
    }

    /**
     * 保存挂在本视图上的数量标记
     */
    public void setBadge(BadgeView badge) {
        this.badge = badge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke straddles its path, so the frame is inset by half its width to stay inside the
        // view; with a 6 px stroke the rectangle runs from 3 to width - 3.
        float half = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, framePaint);
    }
}
