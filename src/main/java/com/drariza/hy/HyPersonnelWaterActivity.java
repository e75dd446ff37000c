/*
 * Shows one kind of water record for the HuiyuanItem passed in the intent extra "huiyuan", and can
 * print it. onCreate binds views and calls refreshWaterDatas, which sets the title and column
 * header for _type and starts QueryPersonnelWatersTask. That task posts the query, refills
 * waterList in the background keeping only the magic codes that match _type, then shows the list
 * or a toast on the UI thread. The popup menu changes _type and refreshes, and the print item
 * formats waterList as text for the main device's jabber server or the local print queue.
 * waterList is written by the background task and read by the UI-thread display and print code.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HyWaterItem;
import com.drariza.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HyPersonnelWaterActivity extends SwyActivity {
	private ListView listView = null;
	/**
	 * Cleared and refilled in doInBackground; holds only the records kept by the _type filter, in
	 * server order.
	 */
	private List<HyWaterItem> waterList = new ArrayList<HyWaterItem>();
	/**
	 * Its id goes into the query and is stamped on every kept record.
	 */
	private HuiyuanItem _huiyuanItem = null;
	private TextView tvmiddlenameTextView = null;
	
	//0-chongzhi,1-xiaofei,2-jifen
	private int _type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhiwater);
		// The extra must be present, since refreshWaterDatas calls getId on it.
		_huiyuanItem = (HuiyuanItem)getIntent().getSerializableExtra("huiyuan");
		
		//可以点击标题的指向行为主界面
		ActionBar actionBar = getActionBar();
		// options is the current flags XOR DISPLAY_HOME_AS_UP and the mask is that one bit, so
		// only that bit flips; when it was off it turns on, and taps then arrive as
		// android.R.id.home.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		listView = (ListView)findViewById(R.id.billlistview);
		tvmiddlenameTextView = (TextView)this.findViewById(R.id.tv_chongzhimiddlename);
		// Must run after the view lookups, because refreshWaterDatas writes tvmiddlenameTextView.
		refreshWaterDatas();
	}
	
	/**
	 * The server query is the same for every _type; only the title, header and the later filter
	 * differ, so _type must be set before this is called.
	 */
	private void refreshWaterDatas(){
		if(_type == 0){
			this.setTitle("充值流水表");
		    tvmiddlenameTextView.setText("充值金额");
		}else if(1 == _type){
			this.setTitle("消费流水表");
		    tvmiddlenameTextView.setText("消费金额");
		}else if(2 == _type){
			this.setTitle("积分流水表");
			tvmiddlenameTextView.setText("积分");
		}
		// For a member with id 12 this builds "code=query-huiyuan-waters&phone=" plus
		// current_phone plus "&huiyuanid=12".
		String strSend = "code="+"query-huiyuan-waters"+"&phone="+ GlobalVar.current_phone+"&huiyuanid="+_huiyuanItem.getId();
		new QueryPersonnelWatersTask().execute(strSend);
	}
	
	/**
	 * 如果有流水纪录，则显示列表
	 */
	public void showChongzhiWaterList(){
		// Builds one row map per record plus a final total row; the keys match the from-array of
		// the SimpleAdapter below by position.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		float sum = 0;
		for(int i = 0; i<waterList.size(); i++){
			String strMagic = "";
			HyWaterItem hyWaterItem = waterList.get(i);
			// Magic codes 0 to 8 map to fixed labels except 6, which shows the record's own info
			// text; any other code leaves the label empty.
			if(hyWaterItem.getMagic() == 0) strMagic = "充值";
			else if(1 == hyWaterItem.getMagic()) strMagic = "充积分";
			else if(2 == hyWaterItem.getMagic()) strMagic = "减积分";
			else if(3 == hyWaterItem.getMagic()) strMagic = "充积分(结账)";
			else if(4 == hyWaterItem.getMagic()) strMagic = "减金额(结账)";
			else if(5 == hyWaterItem.getMagic()) strMagic = "减积分(兑换)";
			else if(6 == hyWaterItem.getMagic()) strMagic = hyWaterItem.getInfo();
			else if(7 == hyWaterItem.getMagic()) strMagic = "减积分(退单)";
			else if(8 == hyWaterItem.getMagic()) strMagic = "加金额(退单)";
			
			HashMap<String, String> map=new HashMap<String, String>();
 	        // A 1-based row number, not the record id.
 	        map.put("id", String.valueOf(i+1));
 	        map.put("data", new DecimalFormat("0.00").format(hyWaterItem.getData()));
 	        map.put("magic", strMagic);
 	       // Needs waterdt to have at least 16 characters or substring throws; for a value shaped
 	       // "yyyy-MM-dd HH:mm:ss" it keeps "MM-dd HH:mm".
 	       map.put("dt", hyWaterItem.getWaterdt().substring(5,16));
 	        list.add(map);
 	       
 	        // Sums signed values, so in the points view deductions already negated in
 	        // doInBackground give a net total: 10 and -3 show 7.00.
 	        sum+=hyWaterItem.getData();
		}
		HashMap<String, String> map=new HashMap<String, String>();
 	    map.put("id", "合计");
 	    map.put("data", new DecimalFormat("0.00").format(sum));
 	    map.put("magic", "");
 	    map.put("dt", "");
	    list.add(map);
		 
	    SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.chongzhi_grid_item, new String[]{"id", "data","magic","dt"}, new int[]{R.id.tv_chongzhiitem_id,R.id.tv_chongzhiitem_data,R.id.tv_chongzhiitem_magic,R.id.tv_chongzhiitem_dt});
	    listView.setAdapter(simpleAdapter);
	}
	 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.huiyuan_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
      	finish();
      	break;
      case R.id.gotowaters_item:
      	{
      	    View menuItemView = findViewById(R.id.gotowaters_item); // SAME ID AS MENU ID
			PopupMenu popup = new PopupMenu(this, menuItemView);
			Menu menumenu = popup.getMenu();  
			
			// Popup item ids 0, 1 and 2 equal the _type values, so the click handler stores the id
			// directly.
			menumenu.add(0, 0, 0, "充值流水表"); 
			menumenu.add(0, 1, 0, "消费流水表");
			menumenu.add(0, 2, 0, "积分流水表");
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
			        @Override  
			        public boolean onMenuItemClick(MenuItem item) {  
			        	int itemId = item.getItemId();
			        	_type = itemId;
			        	refreshWaterDatas();
			            return true;  
			        }                
			    });  
			
			popup.show();  
      	}
      break;
      case R.id.justprint_item:
	  	  {
		  	// Nothing is printed when the list is empty.
		  	if(waterList.size()>0){
		  		StringBuffer sb = new StringBuffer();
		  		sb.append(_huiyuanItem.getName()+":"+getTitle()+"\n\n");
		  		String middleName = tvmiddlenameTextView.getText().toString();
		  		// The header uses widths 6, 10 and 8 and each row below uses the same widths, so
		  		// the columns line up.
		  		sb.append(GlobalVar.getEndSpaceString("序号",6)+GlobalVar.getEndSpaceString(middleName,10)+GlobalVar.getEndSpaceString("内容",8)+"日期\n");
		  		sb.append("--------------------------------\n");
		  		int number = 0;
		  		float sum = 0.0f;
		  		// Walks the list backwards, so the printout runs in the opposite order to the
		  		// screen, numbered from 1 in printed order.
		  		for(int i = waterList.size()-1; i >= 0; i--){
		  			String strMagic = "";
		  			HyWaterItem hyWaterItem = waterList.get(i);
		  			if(hyWaterItem.getMagic() == 0) strMagic = "充值";
		  			else if(1 == hyWaterItem.getMagic()) strMagic = "充积分";
		  			else if(2 == hyWaterItem.getMagic()) strMagic = "减积分";
		  			else if(3 == hyWaterItem.getMagic()) strMagic = "充积分(结账)";
		  			else if(4 == hyWaterItem.getMagic()) strMagic = "减金额(结账)";
		  			else if(5 == hyWaterItem.getMagic()) strMagic = "减积分(兑换)";
		  			else if(6 == hyWaterItem.getMagic()) strMagic = hyWaterItem.getInfo();
		  			else if(7 == hyWaterItem.getMagic()) strMagic = "减积分(退单)";
		  			else if(8 == hyWaterItem.getMagic()) strMagic = "加金额(退单)";
		  			number++;
		  			String strData = new DecimalFormat("0.00").format(hyWaterItem.getData());
		  			sb.append(GlobalVar.getEndSpaceString(String.valueOf(number), 6)+GlobalVar.getEndSpaceString(strData,10)+GlobalVar.getEndSpaceString(strMagic,8)+hyWaterItem.getWaterdt().substring(5,16)+"\n");
		  			sum += hyWaterItem.getData();
		  		}
		  		
		  		sb.append("--------------------------------\n");
		  		String strSum = new DecimalFormat("0.00").format(sum);
		  		sb.append(GlobalVar.getEndSpaceString("合计", 6)+strSum+"\n");
		  		
		  		// On the main device the job goes to jabberserver, and the confirmation dialog
		  		// appears only when that server exists.
		  		if(GlobalVar._is_maindevice){//主打印主机
		  			if(GlobalVar.jabberserver != null){
		 				GlobalVar.jabberserver.gotoBillPrintTask(HyPersonnelWaterActivity.this, sb.toString()); 
		 				Log.d("ServeOneJabber", "一个查询出品报表打印机任务投入到队列");
		 				
		 				AlertDialog.Builder builder = new AlertDialog.Builder(HyPersonnelWaterActivity.this);
		 				AlertDialog alertDialog = builder.setMessage("会员流水表打印任务已提交!").setPositiveButton(R.string.okay, null).create();
		 				alertDialog.setCanceledOnTouchOutside(true);
		 				alertDialog.show();
		 			}
		  		}else{//从属打印主机
		  			// Otherwise the job is queued locally only when the local-print preference
		  			// switch is on and a local queue exists.
		  			PreferenceUtils pu = new PreferenceUtils(this);
		 			boolean isLocalp = pu.readPrintBillFirstInLocalPSwitchState();
		 			if(isLocalp){
		 				PrintFunctionSilence p = new PrintFunctionSilence(HyPersonnelWaterActivity.this, sb.toString());
		 				LocalPrintQunueBt queunt = GlobalVar.jabberserver.getLocalQunueBT();
		 				if(queunt != null){
		 					queunt.addToQunue(p);
		 					Log.d("ServeOneJabber", "一个查询出品报表打印机任务投入到队列");
		 				}
		 			}
		  		}
		  	}
	  	  }
      	break;
      }
		// Every case, including home after finish, still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	private class QueryPersonnelWatersTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Shown when the request or parsing fails; replaced by the server's "error-string" when
		 * code is "error".
		 */
		private String errorString = "network error?";
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A successful reply with no kept records clears the adapter, so stale rows from the
			// previous type disappear.
			if (result) {
				if(waterList.size()>0){
					showChongzhiWaterList();
				}else{
					listView.setAdapter(null);
					Toast.makeText(HyPersonnelWaterActivity.this, "无数据!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(HyPersonnelWaterActivity.this,
						errorString, Toast.LENGTH_LONG).show();
			}
		};
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		};
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean result = false;
			String webResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, arg0[0]);
			// A null reply becomes an empty string; parsing that throws, which the catch turns
			// into result false and the default error text.
			if(webResult == null) webResult = "";
			// Cleared before parsing, so any failure leaves the list empty.
			waterList.clear();
			
			try {
				JSONTokener jsonParser = new JSONTokener(webResult);
		    // 将JSON的String 转成一个JsonObject对象
		        JSONObject jsonPerson = (JSONObject) jsonParser.nextValue();

		        String code = jsonPerson.getString("code");
		        // compareTo returns 0 only for equal strings, so this is an exact match on
		        // "success".
		        if(0 == code.compareTo("success")){
		        	JSONArray jsonArrays = jsonPerson.getJSONArray("waters");
		        	for (int i = 0; i < jsonArrays.length(); i++) {
		    	        JSONObject onepq = jsonArrays.getJSONObject(i);
		    	        int id = onepq.getInt("id");
		    	        int magic = onepq.getInt("magic");
		    	        float data = (float)onepq.getDouble("data");
		    	        String waterdt = onepq.getString("waterdt");
		    	        String info = onepq.getString("info");
		    	        
		    	        boolean isfiltrate = false;
		    	        // Type 0 keeps magic 0, type 1 keeps magic 6, and type 2 keeps 1, 2, 3, 5
		    	        // and 7, negating 2, 5 and 7. For example, magic 5 with data 20 becomes
		    	        // -20, and codes 4 and 8 are never kept.
		    	        if(_type == 0){//充值
	    	        		if(magic == 0){
	    	        			isfiltrate = true;
	    	        		}
		    	        }else if(1 == _type){//消费
		    	        	if(6 ==  magic){
	    	        			isfiltrate = true;
	    	        		}
		    	        }else if(2 == _type){//积分
		    	        	if(1 == magic || 2 == magic || 3 == magic || 5 ==  magic || 7 ==  magic){
	    	        			isfiltrate = true;
	    	        			if(2 == magic || 5 ==  magic || 7 ==  magic){
	    	        				data *= -1;
	    	        			}
	    	        		}
		    	        }
		    	        
		    	        if(isfiltrate){
		    	        	HyWaterItem hyWaterObj = new HyWaterItem();
		    	        	hyWaterObj.setId(id);
		    	        	// The owner id comes from the displayed member, not from the JSON
		    	        	// record.
		    	        	hyWaterObj.setHuiyuanid(_huiyuanItem.getId());
		    	        	hyWaterObj.setMagic(magic);
		    	        	hyWaterObj.setData(data);
		    	        	hyWaterObj.setWaterdt(waterdt);
		    	        	hyWaterObj.setInfo(info);
		    	        	waterList.add(hyWaterObj);
		    	        }
		        	}
		        	result = true;
		        }else if(0 == code.compareTo("error")){
		        	errorString = jsonPerson.getString("error-string");
		        }
		    } catch (Exception ex) {
			}
			
			return result;
		}
	}
	
	
	
}
