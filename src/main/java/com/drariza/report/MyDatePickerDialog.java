package com.drariza.report;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 *
 * 日期选择对话框，使用给定的日期初始化，关闭时不回调onStop事件
 *
 */
public class MyDatePickerDialog extends DatePickerDialog {

	/**
	 *
	 * 使用给定的时间
	 *
	 *
	 * @param context
	 * @param datesetlistener
	 *            选择监听
	 * @param year
	 * @param monthOfYear
	 * @param dayOfMonth
	 */
	public MyDatePickerDialog(Context context, OnDateSetListener datesetlistener, int year, int monthOfYear, int dayOfMonth) {

		// Passes the listener and initial date directly to the platform dialog. As there,
		// monthOfYear is zero-based.
		super(context,datesetlistener,year,monthOfYear,dayOfMonth);
	}

	/**
	 *
	 * 执行过程中不回调onStop事件。
	 *
	 */
	@Override
	protected void onStop() {
	}
}
