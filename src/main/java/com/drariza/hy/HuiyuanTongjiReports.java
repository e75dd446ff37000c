/*
 * Counts members per member type, with each type's total points and balance, as one row per type
 * plus a total row and a one-line summary. A single query fetches the type list and every member.
 * The background task groups the members by type, and the UI thread binds the rows and summary or
 * shows the error.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

//会员概要统计：按会员分类统计会员数量，积分和余额
public class HuiyuanTongjiReports extends SwyActivity
{
	private ListView listView = null;
	private TextView tv_titleView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_tongji_reports);
		this.setTitle("会员概要统计");

		ActionBar actionBar = getActionBar();
		// XOR with this mask toggles only the home-as-up bit, leaving the other display options as
		// set.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		listView = (ListView) findViewById(R.id.lv_hytongji);
		tv_titleView = (TextView) findViewById(R.id.tv_hytongjititle);

		// The query is sent once, at creation.
		new QueryTongjiTask().execute("code=query-huiyuan-alldata&phone=" + GlobalVar.current_phone);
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

	/**
	 * The keys must match the from array in onPostExecute, or those columns show blank.
	 */
	private static Map<String, String> oneRow(String name, String counts, String scores, String moneys)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("counts", counts);
		map.put("scores", scores);
		map.put("moneys", moneys);
		return map;
	}

	private class QueryTongjiTask extends AsyncTask<String, Void, Boolean>
	{
		private String errorString = "network error?";
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		private String summaryString = "";

		@Override
		protected Boolean doInBackground(String... inputs)
		{
			String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, inputs[0]);
			try
			{
				// A parse failure or a missing key ends in the catch and keeps the default error
				// text.
				JSONObject returnObject = (JSONObject) new JSONTokener(resultString).nextValue();
				if (returnObject.getString("code").compareTo("success") != 0)
				{
					errorString = returnObject.getString("error-string");
					return false;
				}
				JSONArray types = returnObject.getJSONArray("hytypes");
				JSONArray huiyuans = returnObject.getJSONArray("huiyuans");
				rows.add(oneRow("分类", "会员数", "积分", "余额"));
				int allcounts = 0, allscores = 0;
				float allmoneys = 0f;
				// Each type scans all members, so the work is types times members. Members whose
				// hytypeid matches no listed type appear in no row and are not in the totals.
				for (int i = 0; i < types.length(); i++)
				{
					int typeid = types.getJSONObject(i).getInt("id");
					int counts = 0, scores = 0;
					float moneys = 0f;
					for (int j = 0; j < huiyuans.length(); j++)
					{
						JSONObject hy = huiyuans.getJSONObject(j);
						if (hy.getInt("hytypeid") == typeid)
						{
							counts++;
							scores += hy.getInt("scores");
							// Balances are summed as float, so the totals can carry float rounding
							// before getSmartF formats them.
							moneys += (float) hy.getDouble("moneys");
						}
					}
					rows.add(oneRow(types.getJSONObject(i).getString("name"), String.valueOf(counts), String.valueOf(scores), GlobalVar.getSmartF(moneys)));
					allcounts += counts;
					allscores += scores;
					allmoneys += moneys;
				}
				// The totals add up the type rows; for example, types with 3 and 5 members give 8.
				rows.add(oneRow("合计", String.valueOf(allcounts), String.valueOf(allscores), GlobalVar.getSmartF(allmoneys)));
				summaryString = "会员数量：" + allcounts + "，积分合计：" + allscores + "，余额合计：" + GlobalVar.getSmartF(allmoneys);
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
				// The summary and the table are set together only on success; on failure the title
				// keeps its layout text.
				tv_titleView.setText(summaryString);
				listView.setAdapter(new SimpleAdapter(HuiyuanTongjiReports.this, rows, R.layout.hy_column_value_aligen,
						new String[] { "name", "counts", "scores", "moneys" },
						new int[] { R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4 }));
			}
			else
			{
				Toast.makeText(HuiyuanTongjiReports.this, errorString, Toast.LENGTH_LONG).show();
			}
		}
	}
}
