/*
 * Loads one day's bills from the server, lets the user filter them by unpaid state, shows
 * per-state counts, and opens a detail screen for a tapped row or for a bill looked up by id.
 * onCreate wires the widgets and then loads today's bills through QueryDayBillTask. That task's
 * onPostExecute refills query_billItems and calls showBillInList, which rebuilds show_billItems
 * alongside the adapter rows, and then tongjiBillCounts. The last day query string is kept in
 * _queryparamString, so returning from the detail screen with result 1 reruns it. A lookup by id
 * goes through QueryOneBillTask, which hands a fully parsed BillItem to the detail screen.
 */
package com.drariza.report;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;
import com.drariza.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillActivity extends SwyFragmentActivity {
	private EditText et_billnumber=null;
	private Button bt_queryButton = null;
	
	private CheckBox cb_showunpay=null;
	
	private TextView tv_tongjiview=null;
	private ListView billListView=null;
	
	/**
	 * Parameters of the most recent day query, set only by loadQueryBillsByDt. onCreate always
	 * triggers a day query, so it is filled before any detail screen can return.
	 */
	private String _queryparamString="";
	
	/**
	 * Every bill from the last day query, in server order; show_billItems below is the filtered
	 * subset whose index equals the ListView row position.
	 */
	private List<BillItem> query_billItems=new ArrayList<BillItem>();
	private List<BillItem> show_billItems=new ArrayList<BillItem>(); // 显示在现在listview中的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.querys);
		this.setTitle("账单查询");
		
		ActionBar actionbar = getActionBar();
		// The XOR flips the DISPLAY_HOME_AS_UP bit of the current options, and the mask limits the
		// change to that bit; the home item is then handled in onOptionsItemSelected by finishing.
		actionbar.setDisplayOptions(actionbar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		// The portrait row layout has no pay type column (see showBillInList), so its header is
		// hidden to keep headers aligned with rows.
		if(!GlobalVar.is_landscape)
		{
			findViewById(R.id.tv_paytype_title).setVisibility(View.GONE);
		}
		
		
		this.et_billnumber=(EditText)findViewById(R.id.et_billnumber);
		this.bt_queryButton=(Button)findViewById(R.id.bt_querybill);
		this.bt_queryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The id is trimmed, and an empty id only shows a toast; no request is sent.
				String billidString=QueryBillActivity.this.et_billnumber.getText().toString().trim();
				if(billidString.length()>0)
				   QueryBillActivity.this.loadQueryBillById(billidString);
				else
					Toast.makeText(QueryBillActivity.this,  "账单号不能为空", Toast.LENGTH_SHORT).show();
			}
		});
		
		
		this.billListView=(ListView)findViewById(R.id.billlistview);
		this.billListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// The row index is used directly on show_billItems, which is valid because
				// showBillInList adds each bill to it in the same order as its adapter row. The
				// detail screen gets type 1 and only the bill id, with request code 0.
				if(index>=0)
				{
					BillItem selectbillItem=QueryBillActivity.this.show_billItems.get(index);
					
					Intent CheckoutIntent=new Intent(QueryBillActivity.this,QueryBillDetailsActivity.class);
					CheckoutIntent.putExtra("type",1);
					CheckoutIntent.putExtra("billid", selectbillItem.getPaymentItem().getBillid());
					QueryBillActivity.this.startActivityForResult(CheckoutIntent,0);
				}
				
			}
		});
		
		this.tv_tongjiview=(TextView)findViewById(R.id.tv_tongji);
		this.cb_showunpay=(CheckBox)findViewById(R.id.cb_showunpay);
		// Toggling only re-filters the already loaded bills; no new request is made.
		this.cb_showunpay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				QueryBillActivity.this.showBillInList();
			}
			
		});
		
		this.loadTodayBills();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	private void loadTodayBills()
	{
		Calendar cal = Calendar.getInstance(Locale.CHINA); 
        int year=cal.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1. The string is not zero-padded, so month
        // index 2 and day 5 give a date ending in "-3-5".
        int month =1+cal.get(Calendar.MONTH); 
        int day=cal.get(Calendar.DATE);
        
        String queryDtString=""+year+"-"+month+"-"+day;
        this.loadQueryBillsByDt(queryDtString);
        
	}
	
	private void loadQueryBillById(String id)
	{
		QueryOneBillTask queryOneBillTask=new QueryOneBillTask();
		// Values are concatenated into the form body without URL encoding, so the id is sent
		// exactly as typed.
		String quparamString="code=query-bill-by-id&phone="+GlobalVar.current_phone+"&billid="+id;
		queryOneBillTask.execute(quparamString);
	}
	
	private void loadQueryBillsByDt(String dtstring)
	{
		QueryDayBillTask queryDayBillTask=new QueryDayBillTask();
		// Start and stop are the same date, so the query covers a single day; the string is kept
		// for replay in onActivityResult.
		_queryparamString="code=query-bills-by-dt&phone="+GlobalVar.current_phone+"&startdt="+dtstring+"&stopdt="+dtstring;
		queryDayBillTask.execute(_queryparamString);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		getMenuInflater().inflate(R.menu.querys_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
        {
			case android.R.id.home:
			       this.finish();
			       break;
			case R.id.choosequerydt_item:
	        	{
	        	    //打开日期选择窗口, 默认是当前日期
	        	    Calendar cal = Calendar.getInstance(Locale.CHINA); 
	                int year=cal.get(Calendar.YEAR);
	                int month =1+cal.get(Calendar.MONTH); 
	                int day=cal.get(Calendar.DATE);
	                
	                // The dialog expects a zero-based month, so month-1 undoes the +1 above, and
	                // onDateSet adds 1 back; the empty string literal in the concatenation adds
	                // nothing.
	                MyDatePickerDialog datepickerDialog=new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) 
						{
							String querydtString = ""+year+"-"+(monthOfYear+1)+""+"-"+dayOfMonth;
							QueryBillActivity.this.loadQueryBillsByDt(querydtString);
						}	                	
	                }, year, month-1, day);
	                datepickerDialog.show();
	                
	                break;
	        	}
	        }
		
		// The super result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Both detail launches use request code 0; a result of 1 from the detail screen reruns the
		// last day query so the list reflects changes, and any other result goes to super.
		if(requestCode==0&&1==resultCode)
		{
			QueryDayBillTask queryDayBillTask=new QueryDayBillTask();
			queryDayBillTask.execute(this._queryparamString);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Fetches a single bill by id and returns a full BillItem, or null when anything fails.
	 */
	private class QueryOneBillTask extends AsyncTask<String, Void, BillItem>
	{
		@Override
		protected void onPreExecute() 
		{
			ProgressDialogUtil.showProgressDialog(QueryBillActivity.this, "正在查询账单...");
		}
		
		@Override
		protected void onPostExecute(BillItem showbillItem)
		{
			ProgressDialogUtil.dismiss();
			
			// Null covers a network failure, a non-success code (retitem stays null), a missing
			// required field, and a non-object response.
			if(showbillItem==null)
				Toast.makeText(QueryBillActivity.this,  "查询账单失败", Toast.LENGTH_SHORT).show();
			
			if(showbillItem!=null)
			{
				Intent CheckoutIntent=new Intent(QueryBillActivity.this,QueryBillDetailsActivity.class);
				CheckoutIntent.putExtra("type",0);
				CheckoutIntent.putExtra("billitem", showbillItem);
				QueryBillActivity.this.startActivityForResult(CheckoutIntent,0);
			}
		}

		@Override
		protected BillItem doInBackground(String... queryinfo) 
		{
			String contentString=WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, queryinfo[0]);	
			// A null response becomes an empty string, on which the tokener throws; the catch then
			// yields null.
			contentString=contentString==null?"":contentString;
			
			BillItem retitem=null;
			
			try
			{
			   JSONObject retjson=(JSONObject)(new JSONTokener(contentString)).nextValue();
			   String codeString=retjson.getString("code");
			   if(codeString.compareTo("success")==0)
			   {
				   JSONObject contobject=retjson.getJSONObject("contents");
				   
				   PaymentItem paymentItem=new PaymentItem();
				   paymentItem.setBillid(contobject.getString("billid"));
				   paymentItem.setFoodlist(contobject.getString("foodlist"));
				   paymentItem.setPaymoney((float)(contobject.getDouble("paymoney")));
				   paymentItem.setServicemoney((float)(contobject.getDouble("servicemoney")));
				   paymentItem.setClearmoney((float)(contobject.getDouble("clearmoney")));
				   paymentItem.setKouchumoney((float)(contobject.getDouble("kouchumoney")));
				   paymentItem.setRealpaymoney((float)(contobject.getDouble("realpaymoney")));
				   paymentItem.setPaydt(contobject.getString("paydt"));
				   // Optional fields are guarded with isNull, while a missing required field
				   // throws and discards the whole bill.
				   if(!contobject.isNull("zhekoulv"))
				       paymentItem.setZhekoulv(contobject.getInt("zhekoulv"));
				   if(!contobject.isNull("paytype"))
					   paymentItem.setPaytype(contobject.getInt("paytype"));
				   if (!contobject.isNull("paylist"))
					   paymentItem.setPaylist(contobject.getString("paylist"));
				   
				   retitem= new BillItem();
				   retitem.setFoodcounts((float)(contobject.getDouble("foodcounts")));
				   retitem.setSeatname(contobject.getString("seatname"));
				   retitem.setState(contobject.getInt("state"));  
				   retitem.setPaymentItem(paymentItem);  // 设置paymentitem
				   
				   if(!contobject.isNull("staffname"))
				      retitem.setStaffname(contobject.getString("staffname"));  
				   
				   // The supplement is read from the top-level response, not from contents.
				   if(!retjson.isNull("kcwms"))
				   {
					   readBillSupplement(retitem,retjson.getString("kcwms"));
				   }
			   }
			}
			catch(Exception ex)
			{
				retitem=null;
			}
			
			return retitem;
		}
		
		/**
		 * Parses the supplement JSON: type 0 sets the table number, and type 1 reads
		 * slash-separated delivery fields that need at least six parts. For example
		 * "a/b/c/d/1.5/20/5" gives name a, phone b, address c, time d, package fee 1.5, base fee
		 * 20 and delivery fee 5. Any exception is swallowed, so fields set before the failure
		 * remain.
		 */
		private void readBillSupplement(BillItem retitem,String kcwm)
		{
			if(kcwm.length()>0)
			{
				try
				{
					JSONObject contobject=(JSONObject)(new JSONTokener(kcwm)).nextValue();
					
					int supplement_type=contobject.getInt("type");
					if(supplement_type==0)   // 桌台补充
					{
						String paihaoString=contobject.getString("paihao");
						retitem.getPaymentItem().setPaihao(paihaoString);
					}
					else if(1==supplement_type)  // 外卖补充
					{
						String waimaiString=contobject.getString("waimai");
						String[] waimaiStrings=waimaiString.split("/");
						
						if(waimaiStrings.length>=6)
						{
							retitem.getPaymentItem().setWmusername(waimaiStrings[0].trim());
							retitem.getPaymentItem().setWmphone(waimaiStrings[1].trim());
							retitem.getPaymentItem().setWmaddress(waimaiStrings[2].trim());
							
							retitem.getPaymentItem().setWmtime(waimaiStrings[3].trim());
							retitem.getPaymentItem().setWmpackagefee(Float.parseFloat(waimaiStrings[4]));
							retitem.getPaymentItem().setWmbasefee(Float.parseFloat(waimaiStrings[5]));
							if(waimaiStrings.length>6)
							   retitem.getPaymentItem().setWmpeisongfee(Float.parseFloat(waimaiStrings[6]));
							
						}
						
						
					}
					
					// Read for every supplement type; a missing key throws after the type-specific
					// fields are already set. For example "n/120/x" marks the member as used, with
					// name n, points 120 and number x.
					String huiyuanstr=contobject.getString("huiyuan");
					if(huiyuanstr.length()>0)
					{
						String[] valuestrs=huiyuanstr.split("/");
						if(valuestrs.length>=2)
						{
							retitem.getPaymentItem().setUsedhuiyuan(true);
							retitem.getPaymentItem().setHuiyuanname(valuestrs[0].trim());
							retitem.getPaymentItem().setHuiyuanjifen(Integer.parseInt(valuestrs[1]));
							if(valuestrs.length>2)
								retitem.getPaymentItem().setHuiyuannumber(valuestrs[2].trim());
						}
					}
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
	
	
	/**
	 * Fetches all bills for a date range in a lightweight form; queryError is set on the
	 * background thread and read in onPostExecute, and each execution uses a new instance.
	 */
	private class QueryDayBillTask extends AsyncTask<String, Void, List<BillItem>>
	{
		private boolean queryError=false;

		@Override
		protected void onPreExecute() 
		{
			ProgressDialogUtil.showProgressDialog(QueryBillActivity.this, "正在查询账单...");
		}
		
		@Override
		protected void onPostExecute(List<BillItem> billItems)
		{
			ProgressDialogUtil.dismiss();
			
			// billItems is never null because doInBackground always returns a list; a failure
			// mid-array keeps the bills parsed so far, hence the "list may be incomplete" toast.
			QueryBillActivity.this.query_billItems.clear();
			// Unchecking fires the checkbox listener only if it was checked, which redraws the old
			// list once before the explicit redraw below.
			QueryBillActivity.this.cb_showunpay.setChecked(false);
			for(int i=0;i<billItems.size();i++)
			{
				BillItem eachbillItem=billItems.get(i);
				QueryBillActivity.this.query_billItems.add(eachbillItem);
			}
			
			QueryBillActivity.this.showBillInList();
			QueryBillActivity.this.tongjiBillCounts();
			
			if(queryError)
				Toast.makeText(QueryBillActivity.this,  "查询账单失败,列表可能不完整", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected List<BillItem> doInBackground(String... queryinfo) 
		{
			String contentString=WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, queryinfo[0]);	
			contentString=contentString==null?"":contentString;
			
			
			List<BillItem> retitems= new ArrayList<BillItem>();
			
			try
			{
			   JSONObject retjson=(JSONObject)(new JSONTokener(contentString)).nextValue();
			   String codeString=retjson.getString("code");
			   if(codeString.compareTo("success")==0)
			   {
			       JSONArray jsonarray=retjson.getJSONArray("contents");
			       for(int i=0;i<jsonarray.length();i++)
			       {
			    	   JSONObject contobject=jsonarray.getJSONObject(i);
			    	   
			    	   // Each entry needs billid, paymoney, paydt and foodcounts; a missing one
			    	   // stops parsing at that entry and sets queryError.
			    	   PaymentItem paymentItem=new PaymentItem();
			    	   paymentItem.setBillid(contobject.getString("billid"));
			    	   paymentItem.setPaymoney((float)(contobject.getDouble("paymoney")));
			    	   paymentItem.setPaydt(contobject.getString("paydt"));
			    	   
			    	   if(!contobject.isNull("paytype"))
			    		   paymentItem.setPaytype(contobject.getInt("paytype"));
			    	   if (!contobject.isNull("paylist"))
						   paymentItem.setPaylist(contobject.getString("paylist"));
			    	   
			    	   BillItem billItem=new BillItem();
			    	   billItem.setFoodcounts((float)(contobject.getDouble("foodcounts")));
			    	   
			    	   if(!contobject.isNull("seatname"))
			    	       billItem.setSeatname(contobject.getString("seatname"));
			    	   
			    	   
			    	   if(!contobject.isNull("state"))
			    	       billItem.setState(contobject.getInt("state"));  
			    	   
			    	   billItem.setPaymentItem(paymentItem);
			    	   retitems.add(billItem);
			       }
			   }
			}
			catch(Exception ex)
			{
				queryError=true;
			}
			
			return retitems;
		}

	}
	
	/**
	 * Rebuilds the list from query_billItems: checked shows only state -10, and unchecked shows
	 * every other state. States -1, -2 and -10 get a suffix on the bill id, and amounts use two
	 * decimals, so 12.5 becomes "12.50".
	 */
	private void showBillInList()
	{
		QueryBillActivity.this.show_billItems.clear();
		
		boolean dorefund=QueryBillActivity.this.cb_showunpay.isChecked();
		
		ArrayList<HashMap<String, String>> displaylist = new ArrayList<HashMap<String, String>>();
		
		for(int i=0;i<query_billItems.size();i++)
		{
			BillItem billItem=query_billItems.get(i);
			
			if(dorefund ? (-10==billItem.getState()) : (-10!=billItem.getState()) )
			{
			    HashMap<String, String> each_map = new HashMap<String, String>();
			    
			    String showbillid="";
			    showbillid=billItem.getPaymentItem().getBillid();
			    if(-1==billItem.getState())
			    	showbillid +="(退单)";
			    else if(-2==billItem.getState())
			    	showbillid +="(关闭)";
			    else if(-10==billItem.getState())	
			    	showbillid +="(未支付)";
			    
			    each_map.put("billid", showbillid);
			    each_map.put("billmoneys", (new DecimalFormat("0.00")).format((double)(billItem.getPaymentItem().getPaymoney())));
			    each_map.put("billfoodcounts", (new DecimalFormat("0.00")).format((double)(billItem.getFoodcounts())));
			    each_map.put("billseatname", billItem.getSeatname());
			    each_map.put("billpaytype", GlobalVar.getPayName( billItem.getPaymentItem().getPaytype()));
			    displaylist.add(each_map);
			    
			    // Added in the same order as displaylist, so a row position indexes
			    // show_billItems.
			    QueryBillActivity.this.show_billItems.add(billItem);
			}
			
		}
		
		SimpleAdapter simpleAdapter=null;
		// The landscape layout adds a pay type column whose label comes from GlobalVar.getPayName.
		if(GlobalVar.is_landscape)
		{
			simpleAdapter=new SimpleAdapter(this, displaylist, R.layout.query_bill_item_lan,
					new String[] {"billid","billmoneys","billfoodcounts","billseatname","billpaytype"},
					new int[] {R.id.tv_querybill_billidhao,R.id.tv_querybill_billmoney,R.id.tv_querybill_billfoodcounts,R.id.tv_querybill_billseatname,R.id.tv_querybill_billpaytype});	
		}
		else
		{
		    simpleAdapter=new SimpleAdapter(this, displaylist, R.layout.query_bill_item,
					new String[] {"billid","billmoneys","billfoodcounts","billseatname"},
					new int[] {R.id.tv_querybill_billidhao,R.id.tv_querybill_billmoney,R.id.tv_querybill_billfoodcounts,R.id.tv_querybill_billseatname});			
		}
		
		this.billListView.setAdapter(simpleAdapter);
	}
	
	/**
	 * Counts all loaded bills, ignoring the checkbox filter. States -10 and 10 both count as
	 * mini-program, and any other state outside -1 and -2 counts as dine-in. For example, states
	 * 0, -1, -10, 10, 1 give dine-in 2, refund 1, closed 0, mini-program 2, total 5.
	 */
	private void tongjiBillCounts()
	{
		int normalcount=0;
		int refundcounts=0;
		int quitcounts=0;
		int hspcount=0;
		for(int i=0;i<query_billItems.size();i++)
		{
			BillItem eachbill=query_billItems.get(i);
			if(-1==eachbill.getState())
				refundcounts++;
			else if(-2==eachbill.getState())
				quitcounts++;
			else if((-10==eachbill.getState())||(10==eachbill.getState()))
			{
				hspcount++;
			}
			else
				normalcount++;
		}
		
		String ptString="堂食:"+normalcount+";退单:"+refundcounts+";关闭:"+quitcounts+";小程序:"+hspcount+";共计:"+query_billItems.size();
		
		this.tv_tongjiview.setText(ptString);
	}
}
