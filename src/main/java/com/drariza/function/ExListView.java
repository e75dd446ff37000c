/*
 * Tints the whole list yellow while a finger is down or moving, and sets a fixed grey-blue colour
 * on release, cancel or an outside touch.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 触摸时改变背景色的ListView
 */
public class ExListView extends ListView {
    public ExListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The list's own handling runs first, so scrolling and clicks still work. The two colour
        // branches then return true whatever that result was, and other actions return the super
        // result.
        boolean result = super.onTouchEvent(ev);
        if(MotionEvent.ACTION_DOWN == ev.getAction()
                ||MotionEvent.ACTION_MOVE==ev.getAction()){
            setBackgroundColor(Color.YELLOW);

            return true;
        }else if(MotionEvent.ACTION_UP==ev.getAction()
                ||MotionEvent.ACTION_CANCEL==ev.getAction()
                ||MotionEvent.ACTION_OUTSIDE==ev.getAction()){
            setBackgroundColor(Color.argb(255, 0x70, 0x80, 0x90));

            return true;
        }

        return result;
    }
}
