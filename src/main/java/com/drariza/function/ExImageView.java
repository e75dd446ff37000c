/*
 * Draws decorations over the image that ImageView already paints, choosing what to draw from state
 * set through setters. With showchild on, only markbitmap is centred on the view. Otherwise, a
 * number above 10000 is written in bold in the centre, and when the recommend flag is 1,
 * jianbitmap is drawn over a dark fill. That fill covers the whole view when showfull is on, or is
 * a circle over the markbitmap area when it is off. All branches share one Paint, so each branch
 * sets its colour before drawing.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ExImageView extends ImageView {
    private Paint            mPaint         =    null;
    private Bitmap           markbitmap     =    null;
    private boolean          showchild      =    false;
    private boolean          showfull       =    false;
    private Bitmap           jianbitmap     =    null;
    /**
     * Only the value 1 turns on the recommend drawing in onDraw; any other value draws nothing
     * extra.
     */
    private byte             isrecommand    =    0;
    /**
     * Drawn as text only when it is greater than 10000; smaller values show nothing.
     */
    private int              xuhao          =    0;

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint   =   new Paint();
    }

    /**
     * 设置序号和标识图片
     * @param _xuhao
     * @param _markbitmap
     */
    public void setMarkBitmap(int _xuhao, Bitmap _markbitmap){
        this.xuhao          =   _xuhao;
        this.markbitmap     =   _markbitmap;
    }

    /**
     * 是否推荐，如果是，则显示剪刀标志
     * @param _jianbitmap
     * @param _isrecommand
     */
    public void setRecommand(Bitmap _jianbitmap, byte _isrecommand){
        this.jianbitmap  =    _jianbitmap;
        this.isrecommand =    _isrecommand;
    }

    /**
     * 显示全屏
     * @param showfull
     */
    public void setShowFull(boolean showfull){
        this.showfull   =   showfull;
    }
    /**
     * 显示子元素
     * @param _showchild
     */
    public void setShowChild(boolean _showchild){
        this.showchild   =   _showchild;
        // Only this setter requests a redraw; the other setters take effect at the next draw.
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // markbitmap must be set before this view draws with showchild on. The same holds in the
        // non-full recommend branch below.
        if(showchild){
            mPaint.setColor      (Color.argb(255, 0x33, 0x44, 0x55));
            mPaint.setStyle      (Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(1.0f);
            mPaint.setAntiAlias  (true);
            mPaint.setAlpha      (255);
            // The integer subtraction and division happen before the conversion to float, so odd
            // differences round down, e.g. view width 100 and bitmap width 41 give x = 59 / 2 =
            // 29.
            float _x   =  (getWidth() - markbitmap.getWidth()) / 2;
            float _y   =  (getHeight() - markbitmap.getHeight()) / 2;
            canvas.drawBitmap(markbitmap, _x, _y, mPaint);
        }
        else {
            // 显示数据字的序号
            if (xuhao > 10000) {
                mPaint.setColor(Color.argb(255, 0x00, 0x2e, 0x3e));
                // The text size is a third of the view width, e.g. 30 for a 90-pixel-wide view.
                mPaint.setTextSize(getWidth() / 3);
                mPaint.setAntiAlias(true);
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);

                String str = String.valueOf(xuhao);
                int width = (int) mPaint.measureText(str);
                Rect rect = new Rect();
                // The bounds of the first character alone give the digit height used to centre the
                // baseline.
                mPaint.getTextBounds(str, 0, 1, rect);
                int h = rect.height();
                // The baseline y is taken from the width, not the height, e.g. width 90 and a
                // digit height of 22 give y = 45 + 11 = 56.
                canvas.drawText(str, (getWidth() - width) / 2, getWidth() / 2 + h / 2, mPaint);
            }

            if (1 == isrecommand) {
                mPaint.setColor(Color.argb(255, 0x33, 0x44, 0x55));
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setStrokeWidth(1.0f);
                mPaint.setAntiAlias(true);
                if (showfull) {
                    canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mPaint);
                    mPaint.setAlpha(255);
                    float _x = (getWidth() - jianbitmap.getWidth()) / 2;
                    float _y = (getHeight() - jianbitmap.getHeight()) / 2;
                    canvas.drawBitmap(jianbitmap, _x, _y, mPaint);
                } else {
                    // The circle is centred on the markbitmap area at the view's top-left, with
                    // the half-diagonal as radius so it passes through that area's corners, e.g.
                    // 40x30 gives centre (20, 15) and r = sqrt(400 + 225) = 25.
                    float sheshcircler = markbitmap.getWidth() / 2;
                    float shecshey = markbitmap.getHeight() / 2;
                    float r = (float) Math.sqrt(sheshcircler * sheshcircler + shecshey * shecshey);
                    canvas.drawCircle(sheshcircler, shecshey, r, mPaint);
                    mPaint.setAlpha(255);
                    // Centres jianbitmap inside the markbitmap area at the top-left corner, not
                    // inside the whole view.
                    float _x = (markbitmap.getWidth() - jianbitmap.getWidth()) / 2;
                    float _y = (markbitmap.getHeight() - jianbitmap.getHeight()) / 2;
                    canvas.drawBitmap(jianbitmap, _x, _y, mPaint);
                }
            }
        }
    }
}
