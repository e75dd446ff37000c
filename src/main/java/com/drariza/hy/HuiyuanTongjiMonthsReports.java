/*
 * Shows one year of member money movements as a month-by-month table of recharge, spending and
 * points, plus a total row. Each year change clears the list and sends a query for that year to
 * the member page. The background task sorts every returned entry into its month by type code. The
 * UI thread then binds the rows, or shows the server's error or a default one.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//会员年月概要：一年中每月的充值，消费和积分
public class HuiyuanTongjiMonthsReports extends SwyActivity
{
	private ListView listView = null;
	private TextView tv_titleView = null;
	/**
	 * The year currently shown; the previous-year and next-year buttons step from it.
	 */
	private int _year;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_tongji_months_reports);
		this.setTitle("会员年月概要");

		ActionBar actionBar = getActionBar();
		// XOR flips the home-as-up bit and the mask limits the change to that bit, so it toggles
		// whatever the theme had set.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		listView = (ListView) findViewById(R.id.lv_hytongji);
		tv_titleView = (TextView) findViewById(R.id.tv_hytongjititle);
		findViewById(R.id.bt_hybeforeyear).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadYear(_year - 1);
			}
		});
		findViewById(R.id.bt_hynextyear).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadYear(_year + 1);
			}
		});

		loadYear(Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadYear(int year)
	{
		_year = year;
		tv_titleView.setText(year + "年");
		// Clears the old table so the previous year is not shown while the new query runs.
		listView.setAdapter(null);
		// The range covers the whole year: for year Y it asks from "Y-1-1 0:0:0" to "Y-12-31
		// 23:59:59".
		new QueryMonthsTask().execute("code=query-huiyuan-waters-bydt&phone=" + GlobalVar.current_phone
				+ "&startdt=" + year + "-1-1 0:0:0" + "&stopdt=" + year + "-12-31 23:59:59");
	}

	private class QueryMonthsTask extends AsyncTask<String, Void, Boolean>
	{
		private String errorString = "network error?";
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		private Map<String, String> oneRow(String month, String chongzhi, String xiaofei, String jifen)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("month", month);
			map.put("chongzhi", chongzhi);
			map.put("xiaofei", xiaofei);
			map.put("jifen", jifen);
			return map;
		}

		@Override
		protected Boolean doInBackground(String... inputs)
		{
			String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, inputs[0]);
			try
			{
				// A parse error, a missing key or a reply that is not an object falls to the
				// catch, which returns false with the default error text.
				JSONObject returnObject = (JSONObject) new JSONTokener(resultString).nextValue();
				if (returnObject.getString("code").compareTo("success") != 0)
				{
					errorString = returnObject.getString("error-string");
					return false;
				}
				//下标0-11为各月，12为合计
				float[] chongzhi = new float[13], xiaofei = new float[13];
				int[] jifen = new int[13];
				JSONArray waters = returnObject.getJSONArray("waters");
				for (int i = 0; i < waters.length(); i++)
				{
					JSONObject water = waters.getJSONObject(i);
					int magic = water.getInt("magic");
					float data = (float) water.getDouble("data");
					// The month is read from characters 5 and 6 of waterdt, so a zero-padded
					// year-month form is required; "-03-" gives index 2. Then magic 0 adds to
					// recharge, 6 adds to spending, 1 and 3 add points, and 2, 5 and 7 subtract
					// points; other codes are ignored.
					int month = Integer.parseInt(water.getString("waterdt").substring(5, 7)) - 1;
					//充值，消费，积分的分法与会员流水表相同
					if (0 == magic)
						chongzhi[month] += data;
					else if (6 == magic)
						xiaofei[month] += data;
					else if ((1 == magic) || (3 == magic))
						jifen[month] += (int) data;
					else if ((2 == magic) || (5 == magic) || (7 == magic))
						jifen[month] -= (int) data;
				}
				// The header goes in as the first data row, so the adapter shows it like any other
				// row.
				rows.add(oneRow("月份", "充值", "消费", "积分"));
				for (int m = 0; m < 12; m++)
				{
					// Index 12 is filled only here, summing the twelve months while each month row
					// is added.
					chongzhi[12] += chongzhi[m];
					xiaofei[12] += xiaofei[m];
					jifen[12] += jifen[m];
					rows.add(oneRow((m + 1) + "月", GlobalVar.getSmartF(chongzhi[m]), GlobalVar.getSmartF(xiaofei[m]), String.valueOf(jifen[m])));
				}
				rows.add(oneRow("合计", GlobalVar.getSmartF(chongzhi[12]), GlobalVar.getSmartF(xiaofei[12]), String.valueOf(jifen[12])));
				return true;
			}
			catch (Exception exc)
			{
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			if (success)
			{
				listView.setAdapter(new SimpleAdapter(HuiyuanTongjiMonthsReports.this, rows, R.layout.hy_column_value_aligen,
						new String[] { "month", "chongzhi", "xiaofei", "jifen" },
						new int[] { R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4 }));
			}
			else
			{
				Toast.makeText(HuiyuanTongjiMonthsReports.this, errorString, Toast.LENGTH_LONG).show();
			}
		}
	}
}
