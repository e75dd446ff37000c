/*
 * Picks its measured height from the current line count: fixed heights for 2, 3 or 4 lines,
 * otherwise the WRAP_CONTENT value. The last choice is exposed through getMeasureH.
 */
package com.drariza.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 自适应高度的TextView，根据其内容返回控件的大小
 */
public class WrapTextView extends TextView {
    /**
     * Holds the value chosen in the latest onMeasure; it stays WRAP_CONTENT until the first
     * measure.
     */
    private int        _measureh   =   ViewGroup.LayoutParams.WRAP_CONTENT;
    public WrapTextView(Context context) {
        super(context);
    }

    public WrapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMeasureH(){
        return _measureh;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 按行数计算的高度代替系统传入的高度
        _measureh   =   measureHeight(getLineCount());
        super.onMeasure(widthMeasureSpec, _measureh);
    }

    /**
     * 根据行数计算高度
     * @return
     */
    private int measureHeight(int linecount){
        switch (linecount){
            case 2://只有两行的时候显示一个固定的高度
                return 120;
            case 3:
                return 150;
            case 4:
                return 180;
        }

        // Line counts of 0, 1 and 5 or more all fall through to WRAP_CONTENT.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
