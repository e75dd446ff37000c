/*
 * Builds, without showing, a non-cancelable AlertDialog with a title, an optional message and an
 * indeterminate horizontal progress bar. The bar fills the width of a padded LinearLayout.
 */
package com.drariza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class WaitProgressDlg {

	public static AlertDialog Create_Indeterminate_HorizontalProgressBar_AlertDialog(Context mContext, String title, String hint) {
		ProgressBar mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mProgressBar.setIndeterminate(true);

		LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.addView(mProgressBar);
		// With no hint there is no message area, so 5 px of top padding keeps the bar off the
		// title; with a hint the top padding is 0.
		int topPadding = (hint == null ? 5 : 0);
		mLinearLayout.setPadding(5, topPadding, 5, 0);

		// Builder
		AlertDialog.Builder builder =
				new AlertDialog.Builder(mContext).setTitle(title).setMessage(hint)
						.setView(mLinearLayout);
		builder.setCancelable(false);

		return builder.create();
	}
}
