/*
 * Converts report timestamps between text and Date with one fixed pattern, and shifts a Date by
 * whole days. Each call builds its own formatter or calendar, so no state is shared.
 */
package com.drariza.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 报表时段的日期转换，格式 yyyy-MM-dd HH:mm:ss；解析时也接受不补零的 "2024-3-5 0:0:0"
 */
public class DateConvertUtil {
	
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static Date stringToDate(String dt) throws ParseException {
		// SimpleDateFormat instances are not thread-safe, hence a new one per call. Text that does
		// not fit the pattern throws ParseException.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
		return format.parse(dt);
	}
	
	public static String dateToString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
		return format.format(date);
	}
	
	// 前后移动若干天，时分秒不变
	public static Date moveDays(Date date, int days) {
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTime(date);
		// Calendar rolls over month and year ends, so one day after the last day of a month is the
		// first of the next.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
}
