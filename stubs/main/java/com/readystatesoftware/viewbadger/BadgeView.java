// Stand-in for the android-viewbadger BadgeView (not on Maven Central): a TextView badge on a target view.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red counter drawn over a corner of its target view. The target is moved into a
 * FrameLayout that takes its place (same index, same layout params) in the target's parent; the
 * badge sits in that frame above the target. Hidden until show() is called.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

	private final View target;
	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;

		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		int padH = dip(5);
		int padV = dip(1);
		setPadding(padH, padV, padH, padV);
		setMinWidth(dip(18));
		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setCornerRadius(dip(9));
		background.setColor(DEFAULT_BADGE_COLOR);
		setBackground(background);
		setVisibility(View.GONE);

		if (target != null) {
			attachToTarget(context);
		}
	}

	private void attachToTarget(Context context) {
		ViewParent parent = target.getParent();
		if (!(parent instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) parent;
		int index = group.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();

		FrameLayout container = new FrameLayout(context);
		container.setClipChildren(false);
		container.setClipToPadding(false);
		container.setId(View.NO_ID);
		group.removeView(target);
		if (targetParams != null) {
			group.addView(container, index, targetParams);
		} else {
			group.addView(container, index);
		}

		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		applyPosition();
	}

	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
		applyPosition();
	}

	private void applyPosition() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (!(params instanceof FrameLayout.LayoutParams)) {
			return;
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
		// Margins here are a fixed 2dp from the target's edges, where the library badge defaults
		// to 5dp.
		int margin = dip(2);
		lp.setMargins(0, 0, 0, 0);
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(margin, margin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(margin, 0, 0, margin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, margin, margin);
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		case POSITION_TOP_RIGHT:
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, margin, margin, 0);
			break;
		}
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private int dip(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
