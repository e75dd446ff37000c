/*
 * Runs an account-book screen where the user picks a day, opens other screens to add income or
 * expense entries, clears every entry after a password prompt, and sees day, month and year
 * totals. On creation it first posts a build request, and only when the server answers "success"
 * does it fetch all entries and total them on a background thread. Each server call sends a
 * form-style string with an action code and GlobalVar.current_phone through WebPostAndroidWorker.
 * The selected day in _querydtString is shared by the date picker, the entry screens' launch
 * extras and the day filter of the totals.
 */
package com.drariza.notepad;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotepadManage extends SwyActivity {

	private Button bt_selectdt = null,bt_getinonemoney = null,bt_putoutmoney = null
			,bt_opentongjireport = null,bt_clearwaters = null;
	/**
	 * Selected day as "yyyy-MM-dd", zero-padded by formatZero. It starts as today, changes only in
	 * the date picker, and is read on a background thread by QueryTimesWatersTask to build the day
	 * range.
	 */
	private String _querydtString = "";
	/**
	 * Summary labels; only QueryTimesWatersTask.onPostExecute writes them, and only after a
	 * successful query.
	 */
	private TextView tv_todayinmoney = null,tv_todayoutmoney = null,tv_todayjieyumoney = null,
			tv_todaypaymentmoney = null,tv_todaypayquitmoney = null,
			tv_monthinmoney = null,tv_monthoutmoney = null,tv_monthjieyumoney = null,
			tv_yearinmoney = null,tv_yearoutmoney = null,tv_yearjieyumoney = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
			setContentView(R.layout.notepad_lan);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
			setContentView(R.layout.notepad);
		}
		
		this.setTitle("记账本");
				
		ActionBar actionBar = getActionBar();
		// XOR flips the current home-as-up bit, and the mask limits the change to that one flag; a
		// tap on home then reaches onOptionsItemSelected, which finishes the activity.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		bt_selectdt = (Button) findViewById(R.id.bt_notepaddt);
		_querydtString = getCurrentDt();
		bt_selectdt.setText(_querydtString);
		
		bt_selectdt.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Calendar c = Calendar.getInstance(Locale.CHINA);
				int iYear = c.get(Calendar.YEAR);
				// Calendar months are 0-based, so the +1 here is undone by iMonth-1 in the dialog
				// constructor. The picker always opens on today's date, not on the day already
				// selected.
				int iMonth = c.get(Calendar.MONTH) + 1;// 记得加一 
				int iDay = c.get(Calendar.DAY_OF_MONTH);
				
				DatePickerDialog dateDlg = new DatePickerDialog(NotepadManage.this, new DatePickerDialog.OnDateSetListener() {						
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is 0-based, so month 2 becomes "03"; the new day then
						// triggers a full reload of the totals.
						_querydtString = year+"-"+formatZero(monthOfYear+1)+"-"+formatZero(dayOfMonth);
						bt_selectdt.setText(_querydtString);
						getTongjiDatas();
					}
				},iYear, iMonth-1, iDay);
				dateDlg.show();
			}
		});
		
		bt_getinonemoney = (Button) findViewById(R.id.bt_interonemoney);
		bt_getinonemoney.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NotepadManage.this, NotepadInActivity.class);
				// The entry time is the selected day joined to the current clock time, e.g. the
				// selected day plus " 14:05:09".
				intent.putExtra("waterdt", _querydtString+" "+getCurrentTime());
				// Both entry screens use request code 8900, so onActivityResult refreshes after
				// either of them.
				startActivityForResult(intent, 8900);
			}
		});
		
		bt_putoutmoney = (Button) findViewById(R.id.bt_outeronemoney);
		bt_putoutmoney.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NotepadManage.this, NotepadOutActivity.class);
				intent.putExtra("waterdt", _querydtString+" "+getCurrentTime());
				startActivityForResult(intent, 8900);
			}
		});
		
		bt_opentongjireport = (Button) findViewById(R.id.bt_notepadtongjireports);
		bt_opentongjireport.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NotepadManage.this, NotepadTongjiWaterReports.class);
				startActivity(intent);
			}
		});
		
		bt_clearwaters = (Button) findViewById(R.id.bt_notepadclears);
		bt_clearwaters.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NotepadManage.this);		
				builder.setMessage("是否清空账本流水记录，清空后无法恢复?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){				
					public void onClick(DialogInterface dialog, int which) {
						// Second confirmation step: the first dialog only asks to confirm, and
						// this one collects the administrator password before anything is sent.
						final View tableOneView = getLayoutInflater()
								.inflate(R.layout.delpayments, null);	
						TextView tmptv = (TextView) tableOneView.findViewById(R.id.tv_promit);
						tmptv.setText("警告：此功能只能管理员操作！");
						new AlertDialog.Builder(NotepadManage.this)
						.setTitle("请输入管理员登录密码")
						.setView(tableOneView)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								EditText et_loginpass = (EditText) tableOneView.findViewById(R.id.et_loginpass);
								String tpString = et_loginpass.getText().toString();
								// An empty password closes the dialog without sending anything.
								if(tpString.length()>0){
									String urlstring = "code=clear-notepad-waters&"+
											"phone="+GlobalVar.current_phone+"&"+										
											"password="+Uri.encode(tpString);									
									new com.drariza.notepad.NotepadManage.ClearNotepadTask().execute(urlstring);
								}
							}
						}).setNegativeButton("取消", null).setCancelable(true)
						.show();
					}
				});				
				builder.setNegativeButton("取消",null);				
				builder.setCancelable(true).show();
			}
		});
		
		tv_todayinmoney = (TextView) findViewById(R.id.tv_todayintermoney);
		tv_todayoutmoney = (TextView) findViewById(R.id.tv_todayoutermoney);
		tv_todayjieyumoney = (TextView) findViewById(R.id.tv_todayjieyumoney);
		tv_todaypaymentmoney = (TextView) findViewById(R.id.tv_todaypaymentmoney);
		tv_todaypayquitmoney = (TextView) findViewById(R.id.tv_todaypayquitmoney);
		tv_monthinmoney = (TextView) findViewById(R.id.tv_thismonthintermoney);
		tv_monthoutmoney = (TextView) findViewById(R.id.tv_thismonthoutermoney);
		tv_monthjieyumoney = (TextView) findViewById(R.id.tv_thismonthjieyumoney);
		tv_yearinmoney = (TextView) findViewById(R.id.tv_thisyearintermoney);
		tv_yearoutmoney = (TextView) findViewById(R.id.tv_thisyearoutermoney);
		tv_yearjieyumoney = (TextView) findViewById(R.id.tv_thisyearjieyumoney);
		
		//----------build notepad system------------------
		String urlString = "code=build-notepad-system&phone="+GlobalVar.current_phone;		
		// The totals are fetched only from this task's onPostExecute when it succeeds, so entries
		// are never read before the build request has been answered.
		new BuildNotepadSystemTask().execute(urlString);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results 8901 and 8902 from an entry screen reload the totals; any other result, or any
		// other request code, goes to the superclass.
		if(8900 == requestCode && (8901 == resultCode || 8902 == resultCode))
		{
			getTongjiDatas();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds today's date as "yyyy-MM-dd", the same format the date picker writes, so the two can
	 * be used interchangeably in _querydtString.
	 */
	private String getCurrentDt()
	{
		String tpString = "";
		Calendar c = Calendar.getInstance(Locale.CHINA);
		int iYear = c.get(Calendar.YEAR);
		int iMonth = c.get(Calendar.MONTH) + 1;
		int iDay = c.get(Calendar.DAY_OF_MONTH);
		tpString = iYear+"-"+formatZero(iMonth)+"-"+formatZero(iDay);
		return tpString;
	}
	
	/**
	 * 24-hour "HH:mm:ss" time, appended to the selected day for new entries.
	 */
	private String getCurrentTime()
	{
		String tpString = "";
		Date   currentDate = Calendar.getInstance(Locale.CHINA).getTime();	    
		//设置时间显示格式
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
		tpString = df.format(currentDate);
		return tpString;
	}
	
	/**
	 * Left-pads one-digit values to two digits, e.g. 7 gives "07" and 12 gives "12". The fixed
	 * width lets the date strings in QueryTimesWatersTask be compared as plain text.
	 */
	private String formatZero(int ival)
	{
		if(ival < 10)
		{
			return "0"+ival;
		}
		else
		{
			return String.valueOf(ival);
		}
	}
	
	private void getTongjiDatas()
	{
		// All entries for the phone are fetched, and the day, month and year filtering is done on
		// the client.
		String urlString = "code=query-notepad-waters&phone="+GlobalVar.current_phone;
		
    	new QueryTimesWatersTask().execute(urlString);
	}
	
/**
 * Posts the clear request; any reply other than exactly "success", including null, counts as
 * failure.
 */
private class ClearNotepadTask extends AsyncTask<String,Void,Boolean>
	{
		private String errorString = "network error?";
		
		@Override
		protected void onPreExecute() {
			//打开进度框	
			ProgressDialogUtil.showProgressDialog(NotepadManage.this,"正在清除账本...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//关闭进度框	
			ProgressDialogUtil.dismiss();
			
			if(result){	
				// After a successful clear, the totals are reloaded so the labels show the emptied
				// book.
				getTongjiDatas();
			}else{
				// errorString is never changed in this task, so a failure always shows the fixed
				// default text.
				Toast.makeText(NotepadManage.this, errorString, Toast.LENGTH_SHORT).show();			
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}   	
	
		@Override
		protected Boolean doInBackground(String... param) {
			String info = "";
			String urlString = WebPostAndroidWorker.weburl_notepadpage;
	    	
			info = WebPostAndroidWorker.doInBackground(urlString,param[0]);
			if(null == info)
				info = "";
			if(0 == info.compareTo("success"))
				return true;
			else
				return false;
		}		
	}
	
/**
 * Posts the build request that the rest of the screen depends on.
 */
private class BuildNotepadSystemTask extends AsyncTask<String,Void,Boolean>
	{
		private String errorString = "network error?";
		
		@Override
		protected void onPreExecute() {
			//打开进度框	
			ProgressDialogUtil.showProgressDialog(NotepadManage.this,"正在准备数据...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//关闭进度框	
			ProgressDialogUtil.dismiss();
			
			if(result){	
				getTongjiDatas();
			}else{
				Toast.makeText(NotepadManage.this, errorString, Toast.LENGTH_SHORT).show();			
				// A failed build closes the screen, because no entries can be loaded without it.
				NotepadManage.this.finish();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}   	
	
		@Override
		protected Boolean doInBackground(String... param) {
			String info = "";
			String urlString = WebPostAndroidWorker.weburl_notepadpage;
	    	
			info = WebPostAndroidWorker.doInBackground(urlString,param[0]);
			if(null == info)
				info = "";
			if(0 == info.compareTo("success"))
				return true;
			else
				return false;
		}		
	}
	
	/**
	 * Running sums for one query; a new task creates a new instance, so each reload starts from
	 * zero. The balance values are not stored here but computed as in minus out when displayed.
	 */
	private class nptongjiReportItem
	{
		public float in = 0.0f,out=0.0f,
				     payment=0.0f,payquit=0.0f,
				     monthin=0.0f,monthout=0.0f,
				     yearin=0.0f,yearout=0.0f;
	}
	
	/**
	 * Fetches every entry, totals them in doInBackground, and writes the labels in onPostExecute.
	 * No progress dialog is shown for this task.
	 */
	private class QueryTimesWatersTask extends AsyncTask<String,Void,Boolean>
	{
		/**
		 * Filled on the background thread and read only in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		nptongjiReportItem todaytoji = new nptongjiReportItem();
		private String errorString = "network error?";
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){	
				tv_todayinmoney.setText("当日收入："+new DecimalFormat("0.00").format(todaytoji.in));
				tv_todayoutmoney.setText("当日支出："+new DecimalFormat("0.00").format(todaytoji.out));
				// The balance is income minus expense, so 120.5 in and 30 out shows "90.50".
				tv_todayjieyumoney.setText("当日结余："+new DecimalFormat("0.00").format(todaytoji.in - todaytoji.out));
				tv_todaypaymentmoney.setText("当日销售收入："+new DecimalFormat("0.00").format(todaytoji.payment));
				tv_todaypayquitmoney.setText("当日退单支出："+new DecimalFormat("0.00").format(todaytoji.payquit));
				tv_monthinmoney.setText("本月收入："+new DecimalFormat("0.00").format(todaytoji.monthin));
				tv_monthoutmoney.setText("本月支出："+new DecimalFormat("0.00").format(todaytoji.monthout));
				tv_monthjieyumoney.setText("本月结余："+new DecimalFormat("0.00").format(todaytoji.monthin - todaytoji.monthout));
				tv_yearinmoney.setText("本年收入："+new DecimalFormat("0.00").format(todaytoji.yearin));
				tv_yearoutmoney.setText("本年支出："+new DecimalFormat("0.00").format(todaytoji.yearout));
				tv_yearjieyumoney.setText("本年结余："+new DecimalFormat("0.00").format(todaytoji.yearin - todaytoji.yearout));
			}else{
				Toast.makeText(NotepadManage.this, errorString, Toast.LENGTH_LONG).show();			
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}   	
	
		@Override
		protected Boolean doInBackground(String... param) {
			String info = "";
			String urlString = WebPostAndroidWorker.weburl_notepadpage;
	    	
			info = WebPostAndroidWorker.doInBackground(urlString,param[0]);
			//--------parse json data-----
			if(null == info)
				info = "";
			// Day bounds come from the selected day, so the day totals follow the picker.
			String currdtAndTime = _querydtString+" 00:00:00";
			String enddtAndTime = _querydtString+" 23:59:59";
			
			Calendar c = Calendar.getInstance(Locale.CHINA);
			int iYear = c.get(Calendar.YEAR);
			int iMonth = c.get(Calendar.MONTH) + 1;
			int iDay = c.get(Calendar.DAY_OF_MONTH);
			// Month and year bounds come from the device's current date, not the selected day. If
			// today is day 5 of month 3, the month range runs from "-03-01 00:00:00" to "-03-05
			// 23:59:59" of this year.
			String endMonthDate = iYear+"-"+formatZero(iMonth)+"-"+formatZero(iDay)+" 23:59:59";
			String beginMonthDate = iYear+"-"+formatZero(iMonth)+"-01 00:00:00";
			
			String endYearDate = iYear+"-"+formatZero(iMonth)+"-"+formatZero(iDay)+" 23:59:59";
			// The year range runs from the first of January to the end of today.
			String beginYearDate = iYear+"-01-01 00:00:00";
			
			try {	
				// An empty or non-JSON reply makes the cast or parse throw, and the catch below
				// turns that into false.
				JSONObject jsonobj = (JSONObject) new JSONTokener(info).nextValue();	
				String callbackString = jsonobj.getString("code");
				if(0 == callbackString.compareTo("success"))
				{
					JSONArray aWaters = jsonobj.getJSONArray("waters");
					for(int i=0;i<aWaters.length();i++)
					{
						JSONObject tempjsonobj = aWaters.getJSONObject(i);
						int dt_type = tempjsonobj.getInt("type");
						float dt_money = (float) tempjsonobj.getDouble("money");
						String dt_type_name = tempjsonobj.getString("project");		
						String dt_date = tempjsonobj.getString("waterdt");
						// Plain string comparison works as a time-range test only when waterdt has
						// the same zero-padded "yyyy-MM-dd HH:mm:ss" layout as the bounds.
						boolean today = dt_date.compareTo(currdtAndTime) >=0 && dt_date.compareTo(enddtAndTime) <=0;
						// Entries whose project is "_payment_" or "_payquit_" go only into the
						// day's payment or refund sums and are skipped for income, expense, month
						// and year totals on every date.
						if(0 == dt_type_name.compareTo("_payment_") || 0 == dt_type_name.compareTo("_payquit_"))
						{
							if(today && 0 == dt_type_name.compareTo("_payment_"))
							{
								todaytoji.payment+=dt_money;
							}
							else if(today)
							{
								todaytoji.payquit+=dt_money;
							}
							continue;
						}
						
						if(today)
						{
							// Type 0 is counted as income and type 1 as expense; any other type
							// falls through uncounted.
							if(0 == dt_type)
								todaytoji.in += dt_money;
							if(1 == dt_type)
								todaytoji.out += dt_money;
						}
						
						if(dt_date.compareTo(beginMonthDate) >=0 && dt_date.compareTo(endMonthDate) <=0)
						{
							if(0 == dt_type)
								todaytoji.monthin += dt_money;
							if(1 == dt_type)
								todaytoji.monthout += dt_money;
						}
						if(dt_date.compareTo(beginYearDate) >=0 && dt_date.compareTo(endYearDate) <=0)
						{
							if(0 == dt_type)
								todaytoji.yearin += dt_money;
							if(1 == dt_type)
								todaytoji.yearout += dt_money;
						}
					}
					return true;
				}
				else
				{
					// Only an "error" code replaces the message with the server's "error-string";
					// any other non-success code keeps the default text.
					if(0 == callbackString.compareTo("error"))
					{
						errorString = jsonobj.getString("error-string");
					}	
					return false;
				}				
			} catch (Exception e) {
				// Any missing key or bad value in any entry aborts the whole query, so partial
				// totals are never shown.
				return false;	
			}
		}		
	}
	
}
