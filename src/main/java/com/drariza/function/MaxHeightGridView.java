/*
 * Measures like a normal GridView, then caps the measured height at maxHeight. Because maxHeight
 * starts at Integer.MAX_VALUE, no cap applies until setMaxHeight is called.
 */
package com.drariza.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 限制最大高度的GridView
 */
public class MaxHeightGridView extends GridView {// 这里是继承GridView
    /**
     * 最大高度
     */
    private int maxHeight = Integer.MAX_VALUE;

    public MaxHeightGridView(Context context) {
        super(context);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeight(int maxHeight) {
        // This takes effect on the next measure pass; the setter does not request one.
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // The parent measure runs first so the grid's natural height is known before it is
        // clipped, e.g. a natural height of 800 with maxHeight 500 measures 500, while a natural
        // height of 300 stays 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //如果已有的高度大于设置的高度，则使用设置的高度
        if (getMeasuredHeight() > maxHeight) {
            height  =   maxHeight;
        }else{
            height  =   getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
