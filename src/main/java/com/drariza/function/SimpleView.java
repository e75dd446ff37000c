/*
 * Paints a button as a filled rounded rectangle, drawn over the normal button drawing, with the
 * caption in white text on top. The fill uses the chosen colour (red by default) when the button
 * is chosen and a fixed colour otherwise. The caption is fixed at construction. setChoosed both
 * redraws and switches the text to bold, while setChoosedColor only applies at the next draw. The
 * caption is shrunk until it fits the button's height.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatButton;

/**
 * 一个简单的用于显示选头的按钮
 * 基于AppCompatButton，只是用其中画button的功能
 */
public class SimpleView extends AppCompatButton {
    private String caption          =   "";
    private boolean choosed         =   false;
    private int choosedcolor        =   Color.RED;
    public SimpleView(Context context, String _displaytext){
        super(context);
        this.setPadding(5, 20, 5, 20);
        this.caption  =   _displaytext;
    }

    /**
     * 选中后的显示颜色
     * @param _choosedcolor
     */
    public void setChoosedColor(int _choosedcolor){
        choosedcolor     =   _choosedcolor;
    }
    /**
     * 设置选中状态
     * @param choosed
     */
    public void setChoosed(boolean choosed){
        this.choosed = choosed;
        // A redraw is needed because the fill colour and the bold text both depend on this flag.
        invalidate();
    }

    /**
     * 获取是否被选中
     * @return
     */
    public boolean getChoosed(){
        return this.choosed;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw the main rectangle
        Rect rect    =   new Rect();
        this.getLocalVisibleRect(rect);

        Paint  paint =   new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(choosed?choosedcolor:0xff105e7f);
        // Each corner radius is 20% of the matching side, e.g. a 200x80 rectangle gives radii of
        // 40 and 16.
        float  roundw=   rect.width() * 0.2f;
        float  roundh=   rect.height() * 0.2f;
        RectF  rectf =   new RectF(rect.left, rect.top, rect.right, rect.bottom);
        canvas.drawRoundRect(rectf, roundw, roundh, paint);

        //text
        float  textsize  =   this.getTextSize() * 0.8f;
        TextPaint paint2 =   new TextPaint();
        paint2.setColor  (0xffffffff);
        paint2.setFakeBoldText(choosed);
        paint2.setStyle  (Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setTextSize(textsize);
        StaticLayout layout = getStaticLayout(paint2, rect);
        canvas.save();
        // Moving down by half the spare height centres the text block vertically, e.g. a rect
        // height of 100 and a layout height of 40 give an offset of 30.
        canvas.translate(rect.left, rect.top + (rect.height() - layout.getHeight())/2);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * 设置多行动态文字高度适应与宽度的方式
     * @param textPaint
     * @param rect
     * @return
     */
    private StaticLayout getStaticLayout(TextPaint textPaint, Rect rect) {

        // The text must fit in 90% of the height. The size drops by one each pass and the layout
        // is rebuilt until it fits. The loop also stops when the next size would fall below 6, and
        // then the last, overflowing layout is returned. The paint passed in keeps the reduced
        // size.
        int height = (int) (rect.height() * 0.9f);
        StaticLayout layout;
        while (true) {
            layout = new StaticLayout(caption, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            if (layout.getHeight() > height) {
                float size = textPaint.getTextSize() - 1;

                if (size < 6) {
                    break;
                }

                textPaint.setTextSize(size);
            } else {
                break;
            }
        }

        return layout;
    }
}
