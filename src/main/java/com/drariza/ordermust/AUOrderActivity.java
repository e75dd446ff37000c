/*
 * Lets the user create a new reservation or edit an existing one, then saves it to the server and
 * hands the saved order back to the activity that started it. onCreate picks add or update mode
 * from the launching intent, fills the form (current time for a new order, stored values for an
 * edit) and wires the date/time pickers and the add-food button. Food lines come back from
 * EditInOrder through onActivityResult and are kept in _orderitem.foodlist, which
 * loadOrderFoodlist redraws after every change. The done menu item runs slotokay, which packs the
 * form into _datas and starts AUOrderToServerTask; only a parsable server reply updates _orderitem
 * and finishes the activity.
 */
package com.drariza.ordermust;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodOrder;
import com.drariza.structs.OrderItem;
import com.drariza.updownload.UploadFiles;
import com.drariza.utils.ProgressDialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AUOrderActivity extends SwyActivity {
	
	/**
	 * Request code for launching EditInOrder, also reused as this activity's own result code in
	 * add mode.
	 */
	public static final int REQUESTCODE_AUORDER = 1;
	/**
	 * Result code returned in update mode, so the result code alone tells a new order (1) from an
	 * edited one (2).
	 */
	public static final int RESULT_AUORDER_OKAY = 2;
	
	/**
	 * Chosen once in onCreate from the "isadd" extra; it then steers the title, how the form is
	 * filled, the request "code" sent to the server and the result code.
	 */
	private boolean _isadd = true;
	/**
	 * In update mode this is replaced by the intent's serialized order; after a save it is
	 * overwritten field by field from the server reply.
	 */
	private OrderItem _orderitem = new OrderItem();

	private Button eatdtbtn = null;
	/**
	 * Form fields posted to the server; kept as a field because the background task reads it, and
	 * cleared and refilled on each submit.
	 */
	private Map<String,String> _datas = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// A missing extra counts as add mode.
		_isadd = intent.getBooleanExtra("isadd", true);
		if(!_isadd){
			_orderitem = (OrderItem) intent.getSerializableExtra("orderitem");
		}
		
		if (GlobalVar.is_landscape) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.add_order_lan);
		}else{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.add_order); 
		}

		if(_isadd){//添加
			this.setTitle("添加预订");
		}else{
			this.setTitle("修改预订");
		}
		ActionBar actionBar = getActionBar();
        // The XOR flips the current home-as-up bit and the mask limits the change to that bit;
        // when the bit was off, this turns on the up arrow that onOptionsItemSelected handles.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()  
                ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); 
        
		eatdtbtn = (Button) findViewById(R.id.btn_chooseeatdt);
		
        if(!_isadd){//修改
        	readOrderDetailsForUpdate();
        }else{
        	// The first 16 characters hold the date and hours:minutes of the current time, the
        	// same slices chooseEatDt and chooseEatTime parse.
        	String onlydatetime = GlobalVar.getCurrentFullDateTime().substring(0, 16);
        	eatdtbtn.setText(onlydatetime);
        }
        
        eatdtbtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				chooseEatDt();
			}
		}); 
        
    	Button bt_order_addfood = (Button) findViewById(R.id.bt_order_addfood);
    	bt_order_addfood.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AUOrderActivity.this, EditInOrder.class);
				startActivityForResult(intent,REQUESTCODE_AUORDER);
			}
		});
	}
	
	//选择用餐日期
	private void chooseEatDt(){
		// The pickers always open at the current date and time, not at the value already shown on
		// the button.
		String _date = GlobalVar.getCurrentFullDateTime().substring(0, 10);
		String[] ds = _date.split("-");
		int year = Integer.parseInt(ds[0]);
		int monthOfYear = Integer.parseInt(ds[1]);
		int dayOfMonth = Integer.parseInt(ds[2]);
		// DatePicker months are zero-based, so the month is lowered by one here and raised by one
		// in onDateSet; a parsed month 3 opens as 2, and a picked 2 is written back as "3".
		new DatePickerDialog(this, 
    		      new DatePickerDialog.OnDateSetListener() {
    		    	  
			          public void onDateSet(DatePicker d,
			                            int selectedYear, int selectedMonth, int selectedDay) {
			        	  // Month and day are not zero-padded: selectedMonth 2 and selectedDay 9
			        	  // give the year followed by "-3-9".
			        	  String yearmonthday=""+selectedYear+"-"+(selectedMonth+1)+"-"+selectedDay;
			        	  // The time dialog opens only after a date is set, and the button text
			        	  // changes only once both are chosen.
			        	  chooseEatTime(yearmonthday);
			          }
			      }, year, monthOfYear-1, dayOfMonth).show();
	}
	
	//选择用餐时间
	private void chooseEatTime(final String yearmonthday){
		String _date = GlobalVar.getCurrentFullDateTime().substring(11, 16);
		String[] ds = _date.split(":");
		int hourOfDay = Integer.parseInt(ds[0]);
		int minute = Integer.parseInt(ds[1]);
		// true selects the 24-hour view, matching the 24-hour HH:mm text written to the button.
		new TimePickerDialog(this, 
				  new TimePickerDialog.OnTimeSetListener() {
	                public void onTimeSet(TimePicker t, int h, int m) {
	        			String shour = getNumberFormatZero(h);
	        			String sminute = getNumberFormatZero(m);
	        			String hms = shour+":"+sminute;
	        			eatdtbtn.setText(yearmonthday+" "+hms);
	                }
	            }, hourOfDay, minute, true).show();
	}
	
	/**
	 * Pads 0–9 to two digits: 7 gives "07", while 12 stays "12".
	 */
	private String getNumberFormatZero(int n){
		if(n<10){
			return "0"+n;
		}else{
			return String.valueOf(n);
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        getMenuInflater().inflate(R.menu.donecancel_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Returns _orderitem under "orderitem"; it is called only after the server reply has been
     * copied into it.
     */
    private void finishThisActivity(){
		Intent intent = new Intent();
    	intent.putExtra("orderitem", _orderitem);
    	if(_isadd){
        	setResult(REQUESTCODE_AUORDER, intent);
    	}else{
    		setResult(RESULT_AUORDER_OKAY, intent);
    	}
    	finish();
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
        	// The back arrow and cancel leave without setting a result, so nothing is saved.
        	finish();
        } else if(id == R.id.cancel_item){
        	finish();
        }else if (id == R.id.done_item){
        	try{
        		// Saving is asynchronous; the activity stays open until AUOrderToServerTask gets a
        		// reply.
        		slotokay();
			}catch(JSONException e){
				// JSON build errors are only logged, and the form stays open.
				e.printStackTrace();
			}
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private boolean slotokay() throws JSONException{
    	EditText et_ordername = (EditText) findViewById(R.id.edit_ordername);
    	EditText et_ordertel = (EditText) findViewById(R.id.edit_ordertel);
    	EditText et_orderinfo = (EditText) findViewById(R.id.edit_orderinfo);
    	
    	String name = et_ordername.getText().toString();
    	// The emptiness check runs on the cleaned name, so input that cleaning reduces to nothing
    	// is rejected too.
    	name = GlobalVar.clearSpecialSymbols(name);
    	if (name.length() <= 0){
    		Toast.makeText(this, "请输入预订人", Toast.LENGTH_LONG).show();
    		return false;
    	}

    	// Phone and date are sent as entered; only name and info pass through clearSpecialSymbols.
    	String tel = et_ordertel.getText().toString();
    	String eatdt = eatdtbtn.getText().toString();
    	String info = et_orderinfo.getText().toString();
    	info = GlobalVar.clearSpecialSymbols(info);
    	
    	//生成foodlist字符串
    	JSONArray ja = new JSONArray();
    	// Each food line becomes one JSON object with the keys the server receives; an empty list
    	// is sent as "[]".
    	for(FoodOrder fo:_orderitem.foodlist){
    		JSONObject jo = new JSONObject();
    		jo.put("id", fo.foodid);
    		jo.put("count",fo.count);
    		jo.put("price", fo.price);
    		jo.put("unit", fo.unit);
    		jo.put("sizemodel", fo.sizemodel);
    		jo.put("taste", fo.taste);
    		ja.put(jo);
    	}
    	String foodlist = ja.toString();
    	
    	Log.d("auorderactivity",foodlist);
    	
    	_datas.clear();
    	// One server page handles both modes: "code" selects insert or update, and only update
    	// carries "orderid".
    	_datas.put("code", _isadd?"insert-order":"update-order");
    	_datas.put("phone", GlobalVar.current_phone);
    	_datas.put("name", name);
    	_datas.put("tel", tel);
    	_datas.put("eatdt", eatdt);
    	_datas.put("info", info);
    	_datas.put("foodlist", foodlist);
    	if(!_isadd){
    		_datas.put("orderid", String.valueOf(_orderitem.id));
    	}
    	AUOrderToServerTask mtask = new AUOrderToServerTask();
    	mtask.execute();
    	// true means the request was started, not that the save succeeded.
    	return true;
    }
    
    /**
     * Runs the post off the UI thread with a progress dialog around it; params are unused, and the
     * data comes from _datas.
     */
    private class AUOrderToServerTask extends AsyncTask<String, Void, String>{
    	@Override
    	protected void onPreExecute(){
    		ProgressDialogUtil.showProgressDialog(AUOrderActivity.this, "正在保存数据...");
    	}

    	@Override
    	protected void onPostExecute(final String result) {
    			ProgressDialogUtil.dismiss();
    		    // An empty reply, including the empty string left by a failed post, counts as
    		    // failure and keeps the activity open.
    		    if (result.length() > 0){
    		    	try{
    		    		JSONTokener jsonParser = new JSONTokener(result);
    	    			JSONObject orderNew = (JSONObject) jsonParser.nextValue();
    	    			// The server copy replaces the local fields, including orderdt, which the
    	    			// form never sets, and the decoded foodlist replaces the local one.
    	    			_orderitem.id = orderNew.getInt("id");
    	    			_orderitem.name = orderNew.getString("name");
    	    			_orderitem.tel = orderNew.getString("tel");
    	    			_orderitem.orderdt = orderNew.getString("orderdt");
    	    			_orderitem.eatdt = orderNew.getString("eatdt");
    	    			_orderitem.info = orderNew.getString("info");
    	    			String foodlist = orderNew.getString("foodlist");
    	    			_orderitem.foodlist.clear();
    	    			_orderitem.foodlist.addAll(GlobalVar.DecodeOrderList(foodlist));
    		    	}catch(Exception e){
    		    		e.printStackTrace();
    		    		Toast.makeText(AUOrderActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
    		    		return;
    		    	}
					finishThisActivity();
    		    }else{
    		    	Toast.makeText(AUOrderActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
    		    }
    	}
    	
		@Override
		protected String doInBackground(String ... params) {
			// The file map stays empty, so only _datas is posted.
			Map<String, File> files = new HashMap<String, File>();

			String result_data = "";
			try {
                result_data = UploadFiles.post(WebPostAndroidWorker.weburl_orderpage,_datas,files);
            } catch (IOException e) {
            	e.printStackTrace();
            }

			return result_data;
		}

    }
    
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == REQUESTCODE_AUORDER)
		{
			// 2 is the code EditInOrder sets along with the new line under "tcf"; a cancelled edit
			// sets no result and adds nothing.
			if(resultCode == 2){
				if(data != null){
					FoodOrder fo = (FoodOrder) data.getSerializableExtra("tcf");
					_orderitem.foodlist.add(fo);
					loadOrderFoodlist();
				}
			}	
		}
	
		super.onActivityResult(requestCode, resultCode, data);  
    }  

	private void readOrderDetailsForUpdate(){
    	EditText et_ordername = (EditText) findViewById(R.id.edit_ordername);
    	et_ordername.setSelectAllOnFocus(true);
    	et_ordername.setText(_orderitem.name);
    	EditText et_ordertel = (EditText) findViewById(R.id.edit_ordertel);
    	et_ordertel.setSelectAllOnFocus(true);
    	et_ordertel.setText(_orderitem.tel);
    	// Keeps only the first 16 characters (date and hours:minutes), so eatdt must be at least
    	// that long.
    	eatdtbtn.setText(_orderitem.eatdt.substring(0, 16));
    	EditText et_orderinfo = (EditText) findViewById(R.id.edit_orderinfo);
    	et_orderinfo.setSelectAllOnFocus(true);
    	et_orderinfo.setText(_orderitem.info);

        loadOrderFoodlist();     		
    }
	
	/**
	 * Rebuilds every row from foodlist, so it must run after each add or delete to keep the screen
	 * in step with the list.
	 */
	private void loadOrderFoodlist(){

		LinearLayout tableLayout = (LinearLayout) findViewById(R.id.foods_list_layout);
		// Old rows are removed first so a redraw does not duplicate them.
		tableLayout.removeAllViews();
		
		final LayoutInflater inflater = getLayoutInflater();//调用Activity的getLayoutInflater()  
			
    	for(int i=0;i<_orderitem.foodlist.size();i++){
    		final FoodOrder foodOrder = _orderitem.foodlist.get(i);
    		
    		View v = inflater.inflate(R.layout.order_item, null);
    		
    		TextView tv_orderitem_name = (TextView) v.findViewById(R.id.tv_orderitem_name);
    		tv_orderitem_name.setText(foodOrder.foodname);
    		
    		TextView tv_orderitem_countunit = (TextView) v.findViewById(R.id.tv_orderitem_countunit);
    		tv_orderitem_countunit.setText(""+foodOrder.count+" "+foodOrder.unit);
    		
    		TextView tv_orderitem_price = (TextView) v.findViewById(R.id.tv_orderitem_price);
    		// The price is cast to float for getSmartF.
    		tv_orderitem_price.setText("￥"+GlobalVar.getSmartF((float) foodOrder.price));
    		
    		TextView tv_orderitem_sizemodel = (TextView) v.findViewById(R.id.tv_orderitem_sizemodel);
    		tv_orderitem_sizemodel.setText(foodOrder.sizemodel);
    		
    		TextView tv_orderitem_taste = (TextView) v.findViewById(R.id.tv_orderitem_taste);
    		tv_orderitem_taste.setText(foodOrder.taste);
    		
    		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(  
	                LinearLayout.LayoutParams.MATCH_PARENT, //设置宽度为填满父控件  
	                LinearLayout.LayoutParams.WRAP_CONTENT); //设置高度为包裹内容  
    		tableLayout.addView(v, params1); 

    		// A one-pixel gray divider follows each row, the last one included.
    		View vline = new View(this);
    		vline.setBackgroundColor(Color.GRAY);
    		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1); 
    		vline.setLayoutParams(llp);   
    		tableLayout.addView(vline);
    		        		
    		Button bt_orderitem_delete = (Button) v.findViewById(R.id.bt_orderitem_delete);
    		bt_orderitem_delete.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Removes by object, the first element equal to this captured line, then
    				// redraws; because the listener holds the line rather than an index, earlier
    				// removals cannot shift it.
    				_orderitem.foodlist.remove(foodOrder);
    				loadOrderFoodlist();
    			}
    		});
    		
    	}
	}	
}
