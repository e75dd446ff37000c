/*
 * Acts as a hub screen: it picks a landscape or portrait layout from a global flag and wires
 * buttons that open the category, record and report screens. The report button offers a list whose
 * choice selects the target activity and, for three of the entries, a type extra. Each onCreate
 * also posts a build request through BuildHuiyuanSystemTask behind a progress dialog. If that
 * request fails, the activity shows the error and closes.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HuiyuanManage extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.huiyuanmanage_lan);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.huiyuanmanage);
		}
		
		this.setTitle("会员");
		
		ActionBar actionBar=getActionBar();
		int options = actionBar.getDisplayOptions();
	       
	    // XOR flips the home-as-up bit of the current options, and the mask limits
	    // setDisplayOptions to that bit. If the bit was already set, this clears it.
	    int nToggle =  ActionBar.DISPLAY_HOME_AS_UP;
	    options ^= nToggle;    
	    actionBar.setDisplayOptions(options, nToggle);  
	    
	    //分类管理
	    Button  bt_lsdd = (Button) findViewById(R.id.bt_huiyuanfenlei);
	    bt_lsdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent inten = new Intent(HuiyuanManage.this, HuiyuanTypeActivity.class);
				startActivity(inten);
			}
		});
	    
	    //档案管理
	    Button  bt_tmsm = (Button) findViewById(R.id.bt_huiyuandangan);
	    bt_tmsm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent inten = new Intent(HuiyuanManage.this, HuiyuanActivity.class);
				startActivity(inten);
			}
		});
	    
	    //查看报表
	    Button  bt_hyReports = (Button) findViewById(R.id.bt_huiyuanreports);
	    bt_hyReports.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The index of the tapped item selects the case below. Indices above 4 open
				// nothing.
				new AlertDialog.Builder(HuiyuanManage.this).setItems(R.array.huiyuan_reports_type, new DialogInterface.OnClickListener() 
				{  
					   @Override  
					   public void onClick(DialogInterface dialog, int which) 
					   {  
					        switch(which){  
					        case 0:  
							    Intent intent0 = new Intent(HuiyuanManage.this,HuiyuanTongjiReports.class);
								startActivity(intent0);
					             break;
					        case 1:  
					        	 //年月概要
							    Intent intent1 = new Intent(HuiyuanManage.this,HuiyuanTongjiMonthsReports.class);
								startActivity(intent1);
					             break;
					        // Cases 2 to 4 open the same activity and differ only in the type
					        // extra, 0, 1 or 2.
					        case 2:  
							    Intent intent2 = new Intent(HuiyuanManage.this,HuiyuanTongjiWaterReports.class);
								intent2.putExtra("type", 0);
								startActivity(intent2);
					             break;
					        case 3:
							    Intent intent3 = new Intent(HuiyuanManage.this,HuiyuanTongjiWaterReports.class);
								intent3.putExtra("type", 1);
								startActivity(intent3);
					             break;
					        case 4:
							    Intent intent4 = new Intent(HuiyuanManage.this,HuiyuanTongjiWaterReports.class);
								intent4.putExtra("type", 2);
								startActivity(intent4);
					             break;
					        }
					   }  
				}).create().show();
			}
		});

		// The request is sent each time onCreate runs, including after recreation.
		BuildHuiyuanSystemTask task = new BuildHuiyuanSystemTask();
		String[] params = new String[1];
		params[0] = "code=build-huiyuan-system&" + "phone=" + GlobalVar.current_phone;
		
		task.execute(params);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private class BuildHuiyuanSystemTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * This default message stays when the reply cannot be parsed or has an unknown code, since
		 * the empty catch block leaves it unchanged.
		 */
		private String errorString = "network error?";

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(HuiyuanManage.this, "正在准备数据...");
		}

		@Override
		protected Boolean doInBackground(final String... inputs)
		{
			boolean bSuccess = false;
			String urlString;
			String inputString;

			urlString = WebPostAndroidWorker.weburl_huiyuanpage;
			inputString = inputs[0];

			String resultString = WebPostAndroidWorker.doInBackground(urlString, inputString);
			// An empty reply makes the parse throw, which lands in the catch block and leaves
			// bSuccess false.
			if (null == resultString) resultString = "";

			try
			{
				//解析json
				JSONTokener jsonParser = new JSONTokener(resultString);
				JSONObject returnObject = (JSONObject) jsonParser.nextValue();
				String codeString = returnObject.getString("code");

				// Only the code "success" counts; the rest of the reply is ignored.
				if (codeString.compareTo("success") == 0)
				{
					bSuccess = true;
				}
				else if (codeString.compareTo("error") == 0)
				{
					errorString = returnObject.getString("error-string");
				}
			}
			catch (Exception exc)
			{
			}

			return bSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// The progress dialog is dismissed in both cases. On failure the activity finishes,
			// returning the user to the previous screen.
			ProgressDialogUtil.dismiss();
			if (!success)
			{
				Toast.makeText(HuiyuanManage.this, errorString, Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
	}
}
