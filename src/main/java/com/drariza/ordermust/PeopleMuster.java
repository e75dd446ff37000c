/*
 * Edits the settings for table opening, head count and required dishes stored for the signed-in
 * phone. GetPMustDatasTask loads the enable flag and the dish list, and closes the screen if that
 * fails. Dishes are added through EditPmust and removed with their row buttons. Both change
 * _mustItems, and loadPmustFoodlist then redraws the list. The save menu item sends the whole list
 * with SavePMToServerTask, and on success that task copies it into GlobalVar and closes.
 */
package com.drariza.ordermust;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodPMust;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PeopleMuster extends SwyActivity {
	public static final int REQUESTCODE_PEOPLEMUST = 1;
	public final static int RESULT_PEOPLEMUST_OKAY = 2;
	
	/**
	 * Dishes as currently edited. Nothing reaches the server or GlobalVar until a save succeeds.
	 */
	private List<FoodPMust> _mustItems = new ArrayList<FoodPMust>();
	private CheckBox enablepmust = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.peoplemuster);
		setTitle("开台人数及必点品设置");
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		enablepmust = (CheckBox)findViewById(R.id.cb_pmust_enable);
		Button bt_addfood = (Button)findViewById(R.id.bt_pmust_addfood);
		bt_addfood.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent inx = new Intent(PeopleMuster.this,EditPmust.class);
				startActivityForResult(inx,REQUESTCODE_PEOPLEMUST);
			}
		});
		new GetPMustDatasTask().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.save_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
			
		case R.id.save_item:
			try {
				slotokay();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Packs each dish as "foodid/jjtype" and joins them with "//". For example, dish 12 with type
	 * 1 and dish 7 with type 2 give "12/1//7/2". An empty list sends an empty foodlist value.
	 */
	private boolean slotokay() throws JSONException {
		StringBuilder sb1 = new StringBuilder();
		for(FoodPMust b4h: _mustItems){
			if(sb1.length()>0)
				sb1.append("//");
			sb1.append(b4h.foodid+"/"+b4h.jjtype);
		}
		
		String transjson = "code=set-beforehand" +
				"&phone="+GlobalVar.current_phone +
				"&foodlist="+sb1.toString() +
				"&enabler="+enablepmust.isChecked();
		
		new SavePMToServerTask().execute(transjson);
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		if(requestcode==REQUESTCODE_PEOPLEMUST && resultcode==RESULT_PEOPLEMUST_OKAY && data!=null){
			FoodPMust b4h = (FoodPMust)data.getSerializableExtra("tcf");
			// An added dish is appended without checking for duplicates, so the same dish can
			// appear twice.
			_mustItems.add(b4h);
			loadPmustFoodlist();
		}
		super.onActivityResult(requestcode, resultcode, data);
	}
	
	private void loadPmustFoodlist() {
		LinearLayout layout_foodlist = (LinearLayout)findViewById(R.id.foods_list_layout);
		// The whole list is rebuilt each time, so row numbers stay 1-based and in order after adds
		// or deletes.
		layout_foodlist.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		for(int i=0; i<_mustItems.size(); ++i){
			final FoodPMust b4h = _mustItems.get(i);
			View convertView = inflater.inflate(R.layout.pmust_item, null);
			TextView tv_data1 = (TextView)convertView.findViewById(R.id.tv_data1);
			tv_data1.setText("("+(i+1)+") "+b4h.foodname);
			TextView tv_data2 = (TextView)convertView.findViewById(R.id.tv_data2);
			tv_data2.setText(b4h.unit);
			TextView tv_data3 = (TextView)convertView.findViewById(R.id.tv_data3);
			// A jjtype of 1 selects the first label, and any other value selects the second.
			tv_data3.setText(b4h.jjtype==1 ? "一桌一份" : "按人数");
			layout_foodlist.addView(convertView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			View thinLineView = new View(this);
			thinLineView.setBackgroundColor(Color.GRAY);
			thinLineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
			layout_foodlist.addView(thinLineView);
			
			Button bt_delete = (Button)convertView.findViewById(R.id.bt_pmustitem_delete);
			bt_delete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Removes the first element equal to the captured dish and not the item at the
					// row's old position, so it stays correct after an earlier row is deleted.
					_mustItems.remove(b4h);
					loadPmustFoodlist();
				}
			});
		}
	}
	
	private class SavePMToServerTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() {
	    	ProgressDialogUtil.showProgressDialog(PeopleMuster.this,"正在保存数据...");
	    }
	    protected void onPostExecute(String result) {
	    	ProgressDialogUtil.dismiss();
	    	// Only the exact reply "success" updates GlobalVar. Any other reply keeps the screen
	    	// open with the edits intact.
	    	if(result!=null && result.equals("success")){
	    		GlobalVar.pmust_enable = enablepmust.isChecked();
	    		GlobalVar.pmustFoods.clear();
	    		GlobalVar.pmustFoods.addAll(_mustItems);
	    		Toast.makeText(PeopleMuster.this, "设置成功", Toast.LENGTH_SHORT).show();
	    		finish();
	    	}else{
	    		Toast.makeText(PeopleMuster.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
	    	}
	    }
	    protected String doInBackground(String... urls) {
		    return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,urls[0]);
		}
	}
	
	private class GetPMustDatasTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() {
    		ProgressDialogUtil.showProgressDialog(PeopleMuster.this,"正在获取数据...");
	    }
	    protected void onPostExecute(String result) {
	    	ProgressDialogUtil.dismiss();
	    	
	    	_mustItems.clear();
	    	// A null reply closes the screen. A non-null reply needs the keys "enabler" and
	    	// "foodlist", and if either is missing or cannot be read, the screen also closes.
	    	if(result!=null && result!=""){
	    		try{
	    			JSONObject nodejson = (JSONObject)new JSONTokener(result).nextValue();
	    			boolean enabler = nodejson.getBoolean("enabler");
	    			// The checkbox is set before the food list is parsed, but a later parsing
	    			// failure closes the screen anyway.
	    			enablepmust.setChecked(enabler);
	    			String s_foodlist = nodejson.getString("foodlist");
	    			List<FoodPMust> b4hlist = GlobalVar.DecodeBeforeHandList(s_foodlist);
		    		_mustItems.addAll(b4hlist);
	    		} catch(Exception ex){
	    			ex.printStackTrace();
	    			_mustItems.clear();
	    			Toast.makeText(PeopleMuster.this, "获取数据失败", Toast.LENGTH_SHORT).show();
	    			finish();
	    			return;
	    		}
	    	}else{
	    		Toast.makeText(PeopleMuster.this, "获取数据失败", Toast.LENGTH_SHORT).show();
	    		finish();
	    		return;
	    	}
	    	loadPmustFoodlist();
	    }
	    protected String doInBackground(String... urls) {
		    String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
		    		"code=get-beforehand"+"&phone="+GlobalVar.current_phone);
			return result;
		}
	}
}
