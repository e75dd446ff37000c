/*
 * Paints a dark grey circle and then the bitmap set through setBitmap on top of whatever ImageView
 * draws, each time the view draws itself.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MarkImageView extends ImageView {
    private Paint        mPaint   =  null;
    private Rect         r        =  null;
    private Bitmap       bitmap   =  null;
    public MarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint   =   new Paint();
        r        =   new Rect();
    }

    //设置图片
    public void setBitmap(Bitmap _bitmap){
        // This must be set before the first draw, because onDraw reads the bitmap's size without
        // checking it.
        this.bitmap =   _bitmap;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.getLocalVisibleRect(r);
        mPaint.setColor      (Color.DKGRAY);
        mPaint.setStyle      (Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(1.0f);
        mPaint.setAntiAlias  (true);
        float sheshcircler   =   bitmap.getWidth()/2;
        float shecshey       =   bitmap.getHeight()/2;
        // The radius is half the bitmap's diagonal, so the circle reaches its corners, e.g. 60x40
        // gives centre (30, 20) and r = sqrt(900 + 400) ≈ 36.
        float radius         =   (float)Math.sqrt(sheshcircler * sheshcircler + shecshey * shecshey);
        canvas.drawCircle(sheshcircler, shecshey, radius, mPaint);

        // The bitmap is offset one pixel right and down from the view's top-left, inside the
        // circle.
        canvas.drawBitmap(bitmap, 1, 1, mPaint);
    }
}
