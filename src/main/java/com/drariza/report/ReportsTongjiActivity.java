/*
 * Shows a cash summary for one account over a time range by placing a QueryBettwenTimesFragment
 * into the content area. On creation it reads the account phone from the intent and starts
 * GetPaytypesTask, which posts a get-paytype request. A non-empty reply is decoded into the shared
 * pospaytypes array and today's range is loaded, and every later fragment receives that same
 * array. Ranges come from the popup menu presets, from a date picker whose result is kept in
 * _startdt and _stopdt, or from the previous and next buttons, which shift that kept range by one
 * day.
 */
package com.drariza.report;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentTransaction;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.PosPayItem;
import com.drariza.utils.ChooseDtDialog;
import com.drariza.utils.DateConvertUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReportsTongjiActivity extends SwyFragmentActivity {
	/**
	 * Account phone from the "phone" extra. It is sent with the pay-type request and handed to
	 * each fragment.
	 */
	private String queryphone = "";
	
	private GetPaytypesTask paytypesTask;
	
	/**
	 * Ten slots, filled by decodePaytypes at the position of each entry in the server reply. Slots
	 * that are never filled stay null.
	 */
	private PosPayItem[] pospaytypes = new PosPayItem[10];
	
	/**
	 * Bounds of the custom range. Only the date-picker result and the shift buttons change them,
	 * so the menu presets leave them as they were.
	 */
	private String _startdt = "";
	private String _stopdt = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reports_tongji);
		
		queryphone = getIntent().getStringExtra("phone");
		
		setTitle("收银汇总报表");
		
		ActionBar actionBar = getActionBar();
		actionBar.setSubtitle("账号:"+this.queryphone);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		findViewById(R.id.bt_before).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Date date1;
				try {
					// Both bounds move back one day together, which keeps the length of the range.
					// The fields are reassigned only after both dates have been parsed and moved;
					// a failure in that part leaves them as they were and loads nothing.
					date1 = DateConvertUtil.stringToDate(_startdt);
					Date date2 = DateConvertUtil.stringToDate(_stopdt);
					
					Date mdate1 = DateConvertUtil.moveDays(date1,-1);
					Date mdate2 = DateConvertUtil.moveDays(date2,-1);
					
					_startdt = DateConvertUtil.dateToString(mdate1);
					_stopdt = DateConvertUtil.dateToString(mdate2);
					
					loadBettwenTimesFragment(_startdt, _stopdt, "营业时段");
					
				} catch (Exception e1) {
					
				}
			}});
		
		findViewById(R.id.bt_next).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Date date1;
				try {
					// Works the same way as the previous-day button, but moves one day forward.
					date1 = DateConvertUtil.stringToDate(_startdt);
					Date date2 = DateConvertUtil.stringToDate(_stopdt);
					
					Date mdate1 = DateConvertUtil.moveDays(date1,1);
					Date mdate2 = DateConvertUtil.moveDays(date2,1);
					
					_startdt = DateConvertUtil.dateToString(mdate1);
					_stopdt = DateConvertUtil.dateToString(mdate2);
					
					loadBettwenTimesFragment(_startdt, _stopdt, "营业时段");
					
				} catch (Exception e1) {
					
				}
			}});
		
		// Request body for the background post. Its reply fills the pay-type slots before the
		// first report is shown.
		String request = "code=get-paytype&" + "phone=" + queryphone;
		paytypesTask = new GetPaytypesTask();
		paytypesTask.execute(new String[]{request});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops the pending post, and a cancelled AsyncTask does not
		// call onPostExecute. As a result, no fragment is committed after the activity is
		// destroyed.
		if(null != paytypesTask)
			paytypesTask.cancel(true);
		super.onDestroy();
	}
	
	private void loadTodayOrYesterdayFragment(int type)
	{
		// Type 1 means yesterday and any other value means today. The range covers that day from
		// 0:0:0 to 23:59:59, and the day is written without zero padding, so month 3 day 5 gives
		// "-3-5".
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		if(1 == type)
			cal.add(Calendar.DAY_OF_MONTH, -1);
		
		int year = cal.get(Calendar.YEAR);
		int mon = cal.get(Calendar.MONTH)+1;
		int day = cal.get(Calendar.DATE);
		
		loadBettwenTimesFragment(year+"-"+mon+"-"+day+" 0:0:0",year+"-"+mon+"-"+day+" 23:59:59",
				  (1==type)?"昨日":"今日");
	}
	
	/**
	 * The header row is shown only for the custom-range label, the one used by the shift buttons
	 * and the date picker, and hidden for every preset. The new fragment then replaces whatever is
	 * in ll_content.
	 */
	private void loadBettwenTimesFragment(String startDt,String stopDt,String name)
	{
		//control the title
		if(name.compareTo("营业时段") == 0)
			findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.ll_header).setVisibility(View.GONE);
		
		QueryBettwenTimesFragment frag = QueryBettwenTimesFragment.newInstance(startDt,stopDt,name,queryphone,pospaytypes);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.ll_content, frag);
		// This lets the transaction run even when it is called after the state was saved, such as
		// from onPostExecute or onActivityResult, at the cost that it may not be restored.
		trans.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.reports_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if(id == android.R.id.home) 
			this.finish();
		else if(id == R.id.choosereports_item) 
		{
			View menuItemView = findViewById(R.id.choosereports_item); // SAME ID AS MENU ID
			ContextThemeWrapper cWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
		    // The popup is anchored to the action-bar view of the menu item and styled through the
		    // theme wrapper.
		    PopupMenu popupMenu = new PopupMenu(cWrapper, menuItemView);
		    popupMenu.getMenuInflater().inflate(R.menu.reports_popup, popupMenu.getMenu());
		    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if(R.id.query_yesterday == item.getItemId())
					{
						loadTodayOrYesterdayFragment(1);
					}
					else if(R.id.query_today == item.getItemId())
					{
						loadTodayOrYesterdayFragment(0);
					}
					else if(R.id.query_thisweekday == item.getItemId())
					{
						Calendar cal = Calendar.getInstance(Locale.CHINA);
						
						int year = cal.get(Calendar.YEAR);
						int mon = cal.get(Calendar.MONTH)+1;
						int day = cal.get(Calendar.DATE);
						String stopdt = year+"-"+mon+"-"+day+" 23:59:59";
						
						// days since Monday
						int dayofw = cal.get(Calendar.DAY_OF_WEEK);
						// Maps Calendar's Sunday-first numbering to days since Monday, so Sunday
						// becomes 6 and the week runs from Monday to today. On a Thursday, for
						// example, 3 days are subtracted.
						if(Calendar.MONDAY == dayofw)
							dayofw = 0;
						else if(Calendar.TUESDAY == dayofw)
							dayofw = 1;
						else if(Calendar.WEDNESDAY == dayofw)
							dayofw = 2;
						else if(Calendar.THURSDAY == dayofw)
							dayofw = 3;
						else if(Calendar.FRIDAY == dayofw)
							dayofw = 4;
						else if(Calendar.SATURDAY == dayofw)
							dayofw = 5;
						else if(Calendar.SUNDAY == dayofw)
							dayofw = 6;
						
						// Adding a negative day count lets Calendar roll back across the start of
						// a month or year. The start may therefore fall in the previous month or
						// year while the stop keeps today's values.
						cal.add(Calendar.DAY_OF_YEAR, -1*dayofw);
						
						year = cal.get(Calendar.YEAR);
						mon = cal.get(Calendar.MONTH)+1;
						day = cal.get(Calendar.DATE);
						
						String startdt = year+"-"+mon+"-"+day+" 0:0:0";
						
						loadBettwenTimesFragment(startdt, stopdt, "本周");
					}
					else if(R.id.query_thismonth == item.getItemId())
					{
						Calendar cal = Calendar.getInstance(Locale.CHINA);
						
						int year = cal.get(Calendar.YEAR);
						int mon = cal.get(Calendar.MONTH)+1;
						int day = cal.get(Calendar.DATE);
						
						String stopdt = year+"-"+mon+"-"+day+" 23:59:59";
						String startdt = year+"-"+mon+"-1 0:0:0";
						
						loadBettwenTimesFragment(startdt, stopdt, "本月");
					}
					else if(R.id.query_thisthreemonth == item.getItemId())
					{
						Calendar cal = Calendar.getInstance(Locale.CHINA);
						
						int year = cal.get(Calendar.YEAR);
						int mon = cal.get(Calendar.MONTH)+1;
						int day = cal.get(Calendar.DATE);
						
						String stopdt = year+"-"+mon+"-"+day+" 23:59:59";
						
						// Rounds the month down to the first month of its quarter. For example,
						// month 5 becomes 4, so the range starts on day 1 of month 4.
						if(mon>=1 && mon<=3)
							mon = 1;
						else if(mon>=4 && mon<=6)
							mon = 4;
						else if(mon>=7 && mon<=9)
							mon = 7;
						else if(mon>=10 && mon<=12)
							mon = 10;
						
						String startdt = year+"-"+mon+"-1 0:0:0";
						
						loadBettwenTimesFragment(startdt, stopdt, "本季度");
					}
					else if(R.id.query_thisyear == item.getItemId())
					{
						Calendar cal = Calendar.getInstance(Locale.CHINA);
						
						int year = cal.get(Calendar.YEAR);
						int mon = cal.get(Calendar.MONTH)+1;
						int day = cal.get(Calendar.DATE);
						
						String stopdt = year+"-"+mon+"-"+day+" 23:59:59";
						String startdt = year+"-1-1 0:0:0";
						loadBettwenTimesFragment(startdt, stopdt, "本年度");
					}
					else if(R.id.query_thismydates == item.getItemId())
					{
						Intent dateIntent = new Intent(ReportsTongjiActivity.this,ChooseDtDialog.class);
						// The picker's answer comes back through onActivityResult under this
						// request code.
						startActivityForResult(dateIntent,FanShuActivity.REQUESTCODE_FANSHU);
					}
					
					return true;
				}
		    });
            
		    popupMenu.show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both codes must match. The picked dates are kept in the fields so that the shift buttons
		// move this range afterwards.
		if(FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_CHOOSEDT == resultCode)
		{
			_startdt = data.getStringExtra("startdt");
			_stopdt = data.getStringExtra("stopdt");
			
			loadBettwenTimesFragment(_startdt, _stopdt, "营业时段");
		}
	}
	
	private class GetPaytypesTask extends AsyncTask<String, Void, String> 
	{
		// entries are "alias/state", separated by "//"
		private void decodePaytypes(String paytypes)
		{
			if(paytypes.length()>0)
			{
				// For example, "A/1//B/0" splits into "A/1" and "B/0", which fills slot 0 with
				// alias A and state 1, and slot 1 with alias B and state 0. An entry that does not
				// split into exactly two parts is skipped, and its slot stays as it was.
				String[] typecnts = paytypes.split("//");
				if(typecnts.length > 0)
				{
					for(int i=0;i<typecnts.length;++i)
					{
						String[] aliastype = typecnts[i].split("/");
						if(aliastype.length == 2)
						{
							String alias = aliastype[0];
							int used = Integer.parseInt(aliastype[1]);
							// Existing items are reused, so a later decode overwrites their fields
							// in place instead of replacing the objects.
							if(null == pospaytypes[i]) 
								pospaytypes[i] = new PosPayItem();
							pospaytypes[i].setId(i);
							pospaytypes[i].setAlias(alias);
							pospaytypes[i].setState(used);
						}
					}
				}
			}
        }
		
		@Override
		protected void onPostExecute(String result) 
		{
			// A null or empty reply loads no fragment, so the content area stays empty until a
			// range is picked.
			if(null != result && !"".equals(result))
			{
				decodePaytypes(result);
				loadTodayOrYesterdayFragment(0);
		    }
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String request = WebPostAndroidWorker.weburl_dynamicpage;
			String postString = params[0];
			
			// Posts the request string to the fixed dynamic-page URL off the main thread. The
			// reply text is passed to onPostExecute.
			return WebPostAndroidWorker.doInBackground(request, postString);
		}
	};
}
