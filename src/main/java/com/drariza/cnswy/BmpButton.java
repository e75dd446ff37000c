/*
 * Draws a button as a filled rectangle inset 7 pixels, with a bitmap icon followed by the button's
 * text, both recolored when pressed. Without a bitmap it draws as an ordinary button. setBitmap
 * and setCenter only change fields, so they take effect on the next draw.
 */
package com.drariza.cnswy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class BmpButton extends Button {

	private Paint mPaint = null;

	private Rect r = null;

	private Bitmap mBitmap = null;

	private String mCaption = null;

	private boolean isCenter = false;

	public BmpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = this.getPaint();
		r = new Rect();
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setCenter(boolean iscenter) {
		isCenter = iscenter;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fills r with the visible area in the view's own coordinates, so every position below is
		// relative to the button.
		this.getLocalVisibleRect(r);

		if (null != mBitmap) {

			if (this.isPressed()) {
				mPaint.setColor(this.getResources().getColor(R.color.qingblue));
			} else {
				mPaint.setColor(this.getResources().getColor(R.color.lightgray));
			}

			mPaint.setStyle(Paint.Style.FILL);
			Rect drawRect = new Rect(r.left + 7, r.top + 7, r.right - 7,
					r.bottom - 7);
			canvas.drawRect(drawRect, mPaint);
			
			if (this.isPressed()) {
				mPaint.setColor(Color.WHITE);
			} else {
				mPaint.setColor(Color.BLACK);
			}
			
			// Text size is a third of the visible height, for example 30 px for a 90 px tall
			// button.
			mPaint.setTextSize(r.height() / 3);
			mPaint.setStrokeWidth(1);

			mCaption = this.getText().toString();
			int textwidth = (int) mPaint.measureText(mCaption);
			Rect tRect = new Rect();
			// Only the first character is measured, and its height is used to centre the text
			// vertically.
			mPaint.getTextBounds(mCaption, 0, 1, tRect);
			int textheight = tRect.height();

			int bw = mBitmap.getWidth();
			int bh = mBitmap.getHeight();
			int space = 10;
			int dleft;
			if (isCenter) {
				// Centres the icon, gap and text as one group: width 300, bitmap 40, text 100 and
				// gap 10 give (300-40-100-10)/2 = 75 px from the left.
				dleft = (r.width() - bw - textwidth - space) / 2;
			} else {
				dleft = r.width() / 10;
			}

			int dtop = (r.height() - bh) / 2;

			canvas.drawBitmap(mBitmap, dleft, dtop, null);

			int textx = dleft + bw + space;
			// The baseline sits half a glyph height below the centre line, so the text appears
			// vertically centred.
			int texty = r.centerY() + textheight / 2;
			canvas.drawText(mCaption, textx, texty, mPaint);

		} else {
			super.onDraw(canvas);
		}
	}

}
