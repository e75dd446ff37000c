/*
 * A small activity where the user picks a start day and an end day for a report. The two days live
 * in two Calendar fields, both starting at today. Each button opens a date picker that writes into
 * its own Calendar and then relabels both buttons. Confirming checks the order and returns the
 * days as full timestamps; cancelling finishes without setting a result.
 */
package com.drariza.utils;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.R;
import com.drariza.report.MyDatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

/**
 * 选择报表时段：开始日期和结束日期，返回FanShuActivity.RESULTCODE_CHOOSEDT，startdt为开始日期的0点，stopdt为结束日期的23:59:59
 */
public class ChooseDtDialog extends SwyActivity {
	/**
	 * Only year, month and day are read from these calendars; the time of day they were created
	 * with is ignored.
	 */
	private final Calendar startCal = Calendar.getInstance(Locale.CHINA);
	private final Calendar stopCal = Calendar.getInstance(Locale.CHINA);
	private Button bt_startdt;
	private Button bt_stopdt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosedtdialog);
		setTitle("选择时段");

		bt_startdt = (Button) findViewById(R.id.bt_startdt);
		bt_stopdt = (Button) findViewById(R.id.bt_stopdt);
		showDates();

		bt_startdt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(startCal);
			}
		});
		bt_stopdt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate(stopCal);
			}
		});
		findViewById(R.id.bt_choosedt_okay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String startdt = day(startCal);
				String stopdt = day(stopCal);
				// Zero-padded yyyy-MM-dd strings sort in date order, so a string comparison is
				// enough. Equal days pass, which gives a one-day range.
				if (startdt.compareTo(stopdt) > 0) {
					Toast.makeText(ChooseDtDialog.this, "开始日期不能晚于结束日期?", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("startdt", startdt + " 00:00:00");
				data.putExtra("stopdt", stopdt + " 23:59:59");
				setResult(FanShuActivity.RESULTCODE_CHOOSEDT, data);
				finish();
			}
		});
		findViewById(R.id.bt_choosedt_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void pickDate(final Calendar cal) {
		new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the date part changes. The picker's month is zero-based like Calendar's, so
				// it is stored as is.
				cal.set(year, monthOfYear, dayOfMonth);
				showDates();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showDates() {
		bt_startdt.setText("开始：" + day(startCal));
		bt_stopdt.setText("结束：" + day(stopCal));
	}

	private static String day(Calendar cal) {
		// Calendar months run 0 to 11, hence the +1; March, stored as 2, prints as 03.
		return String.format(Locale.CHINA, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
	}
}
