/*
 * Picks a time range for member recharge, spending or points entries and shows them in a
 * HuiyuanBettwenTimesFragment, which replaces the content area for each range. It opens on today.
 * The action bar menu offers yesterday, this week, month, quarter, year, or a custom range from
 * ChooseDtDialog, each turned into start and stop strings of the form year-month-day time.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentTransaction;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.R;
import com.drariza.utils.ChooseDtDialog;

import java.util.Calendar;
import java.util.Locale;

//会员流水报表：type 0-充值，1-消费，2-积分；选择时段后由HuiyuanBettwenTimesFragment显示
public class HuiyuanTongjiWaterReports extends SwyFragmentActivity
{
	/**
	 * Report type from the "type" extra: 1 and 2 pick the spending and points titles, anything
	 * else gives recharge, and the value is passed on to each fragment.
	 */
	private int _type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_tongji_water_reports);

		_type = getIntent().getIntExtra("type", 0);
		if (1 == _type)
			setTitle("会员消费流水");
		else if (2 == _type)
			setTitle("会员积分流水");
		else
			setTitle("会员充值流水");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		loadDaysFragment(0, "今日");
	}

	//从今天往前days天(0为今天)到今天
	private void loadDaysFragment(int days, String name)
	{
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		// Stop is the end of today. The calendar is moved back only afterwards, so start is days
		// earlier at midnight; for example, days 3 on the 10th starts on the 7th. Month and day
		// are not zero-padded.
		String stopdt = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + " 23:59:59";
		cal.add(Calendar.DAY_OF_YEAR, -days);
		String startdt = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + " 0:0:0";
		loadBettwenTimesFragment(startdt, stopdt, name);
	}

	private void loadBettwenTimesFragment(String startDt, String stopDt, String name)
	{
		HuiyuanBettwenTimesFragment frag = HuiyuanBettwenTimesFragment.newInstance(startDt, stopDt, name, _type);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// replace drops the fragment of the previous range.
		trans.replace(R.id.fl_hytongjicontent, frag);
		trans.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.reports_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
			this.finish();
		else if (id == R.id.choosereports_item)
		{
			View menuItemView = findViewById(R.id.choosereports_item);
			PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.PopupMenuStyle), menuItemView);
			popupMenu.getMenuInflater().inflate(R.menu.reports_popup, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					Calendar cal = Calendar.getInstance(Locale.CHINA);
					// Most choices become a day count for loadDaysFragment. Week uses (DAY_OF_WEEK
					// + 5) % 7, so Sunday (1) gives 6 and Monday (2) gives 0. Month uses the date
					// minus 1, and year uses the day of the year minus 1.
					int itemid = item.getItemId();
					if (R.id.query_yesterday == itemid)
					{
						// Yesterday needs its own stop time, because loadDaysFragment always stops
						// at the end of today.
						cal.add(Calendar.DAY_OF_YEAR, -1);
						String day = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
						loadBettwenTimesFragment(day + " 0:0:0", day + " 23:59:59", "昨日");
					}
					else if (R.id.query_today == itemid)
						loadDaysFragment(0, "今日");
					else if (R.id.query_thisweekday == itemid)
						loadDaysFragment((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7, "本周"); //从本周一开始
					else if (R.id.query_thismonth == itemid)
						loadDaysFragment(cal.get(Calendar.DATE) - 1, "本月");
					else if (R.id.query_thisthreemonth == itemid)
					{
						// The quarter's first month is (mon - 1) / 3 * 3 + 1, so August (8) gives
						// 7 and November (11) gives 10; the stop is the end of today.
						int mon = cal.get(Calendar.MONTH) + 1;
						String stopdt = cal.get(Calendar.YEAR) + "-" + mon + "-" + cal.get(Calendar.DATE) + " 23:59:59";
						loadBettwenTimesFragment(cal.get(Calendar.YEAR) + "-" + ((mon - 1) / 3 * 3 + 1) + "-1 0:0:0", stopdt, "本季度");
					}
					else if (R.id.query_thisyear == itemid)
						loadDaysFragment(cal.get(Calendar.DAY_OF_YEAR) - 1, "本年度");
					else if (R.id.query_thismydates == itemid)
						startActivityForResult(new Intent(HuiyuanTongjiWaterReports.this, ChooseDtDialog.class), FanShuActivity.REQUESTCODE_FANSHU);
					return true;
				}
			});
			popupMenu.show();
		}
		// The selection still reaches super, including after finish on home.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a date choice from ChooseDtDialog reloads; any other result, such as a cancel,
		// keeps the current range.
		if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_CHOOSEDT == resultCode)
			loadBettwenTimesFragment(data.getStringExtra("startdt"), data.getStringExtra("stopdt"), "营业时段");
	}
}
