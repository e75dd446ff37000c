/*
 * Shows the details of a single bill and lets the user print or void it. The bill arrives either
 * whole as a serialized extra or as an id only, in which case QueryOneBillTask fetches it from the
 * server, parses the JSON into a BillItem and hands it back on the UI thread. In both paths
 * ReadBillFoodList decodes the food list and LoadPrintList renders a summary text plus a numbered
 * item list. The menu actions read the shared hadbillItem field, which stays null until a fetched
 * bill has loaded. A successful void returns result code 1 to the caller and closes the screen.
 */
package com.drariza.report;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;
import com.drariza.structs.PrintItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillDetailsActivity extends SwyActivity {
	/**
	 * Set in both launch paths, so it is available for the void request even while hadbillItem is
	 * still null.
	 */
	private String billidString = null;
	/**
	 * Null in the id-only path until QueryOneBillTask succeeds; the menu actions test for null
	 * before using it.
	 */
	private BillItem hadbillItem = null;
	private ListView listView = null;
	private TextView tv_promitView = null;
	private List<PrintItem>  printList = new ArrayList<PrintItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.querydetails);
		
		Intent intent = this.getIntent();
		int type = intent.getIntExtra("type", 0);
		// Any type other than 1, including a missing extra (default 0), takes the serialized-bill
		// path.
		if(1==type) {
			//type==1: 只传送账单号，需要重新查询账单
			billidString = intent.getStringExtra("billid");
			this.setTitle("账单:"+billidString);
		}
		else{
			hadbillItem=(BillItem)intent.getSerializableExtra("billitem");
			billidString = hadbillItem.getPaymentItem().getBillid();
			this.setTitle("账单:"+hadbillItem.getPaymentItem().getBillid());
		}
		
		ActionBar actionBar = this.getActionBar();
		// XOR flips only the up-navigation bit, and the mask limits the change to that bit; if the
		// bit starts clear it becomes set and the back arrow shows.
		int op = actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;
		actionBar.setDisplayOptions(op, ActionBar.DISPLAY_HOME_AS_UP);
		
		tv_promitView = (TextView)findViewById(R.id.tv_promitlist);
		
		listView = (ListView) findViewById(R.id.billlistview);
		
		if(1==type){
			// The query runs off the UI thread and rendering happens later in onPostExecute, so
			// nothing is listed until the server answers.
			new QueryOneBillTask().execute( "code=query-bill-by-id&phone="+GlobalVar.current_phone+"&billid="+billidString);
		}else{
			ReadBillFoodList();
		}
	}
	

	/**
	 * Needs hadbillItem to be set and printList to be decoded, which is why it is only called from
	 * ReadBillFoodList.
	 */
	public void LoadPrintList() {
		// States -1, -2 and -10 each get their own colour; any other state keeps the view's
		// default text colour.
		if(-1==hadbillItem.getState()) {
			tv_promitView.setTextColor(Color.RED);
		}
		else if(-2==hadbillItem.getState()) {
			tv_promitView.setTextColor(Color.BLUE);
		}	
		else if(-10==hadbillItem.getState()) {
			tv_promitView.setTextColor(Color.MAGENTA);
		}
		String paytypeString = GlobalVar.getPayName(hadbillItem.getPaymentItem().getPaytype());	
		// Only pay type 100 appends the decoded pay list in brackets after the payment name.
		if(100==hadbillItem.getPaymentItem().getPaytype()){
			paytypeString += ("("+GlobalVar.getPayList(hadbillItem.getPaymentItem().getPaylist())+")");
		}
		String  billstate = GlobalVar.getBillState(hadbillItem.getState());
		String promitmsg = "台位："+hadbillItem.getSeatname()
				+"；出品数："+new DecimalFormat("0.00").format(hadbillItem.getFoodcounts())+" 份";
		// State -10 shows the unpaid amount and submit time, state -2 shows the closed amount, and
		// every other state shows the full fee, discount and payment breakdown.
		if(-10==hadbillItem.getState()) {
			//未付款!
			promitmsg +="\n未付款："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getPaymoney())
					+" 元"+"\n提交时间："+hadbillItem.getPaymentItem().getPaydt();
		}
		else if(-2==hadbillItem.getState()){
			promitmsg +="\n关闭金额："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getPaymoney())
					+" 元";
		}else{
			promitmsg += "\n服务费："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getServicemoney())
					+" 元；折扣率："+String.valueOf(hadbillItem.getPaymentItem().getZhekoulv()) +" %"
					+"\n抹零金额："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getClearmoney())
					+" 元；优惠金额："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getKouchumoney())
					+"\n付款："+new DecimalFormat("0.00").format(hadbillItem.getPaymentItem().getPaymoney())
					+" 元；支付方式："+paytypeString;
		}
		// The time label follows the state: closing time for -2, payment time for the others, and
		// none for -10, which already printed its submit time above.
		if(-2==hadbillItem.getState())	
			promitmsg += "\n关闭时间："+hadbillItem.getPaymentItem().getPaydt();
		else if(-10!=hadbillItem.getState())
			promitmsg += "\n付款时间："+hadbillItem.getPaymentItem().getPaydt();
		promitmsg += "\n账单状态："+billstate;
		if(hadbillItem.getStaffname().length()>0)
			promitmsg += "\n操作员："+hadbillItem.getStaffname();
		String huiyuanname = hadbillItem.getPaymentItem().getHuiyuanname();
		// A member line appears only when a member name was parsed; pay type 20 labels it as the
		// paying member, otherwise as the points member, and the points follow in both cases.
		if(huiyuanname.length()>0) {
			if(20==hadbillItem.getPaymentItem().getPaytype())
				promitmsg += "\n支付会员："+huiyuanname;
			else
				promitmsg += "\n积分会员："+huiyuanname;
			promitmsg += "；本次积分："+hadbillItem.getPaymentItem().getHuiyuanjifen();
		}
		String paihao = hadbillItem.getPaymentItem().getPaihao();
		if(paihao.length()>0)
			promitmsg += "\n牌号："+paihao;
		String wmphone = hadbillItem.getPaymentItem().getWmphone();
		if(wmphone.length()>0)
			promitmsg += "\n外卖电话："+wmphone;
		String wmaddress = hadbillItem.getPaymentItem().getWmaddress();
		if(wmaddress.length()>0)
			promitmsg += "\n外卖地址："+wmaddress;
		String wmtime = hadbillItem.getPaymentItem().getWmtime();
		if(wmtime.length()>0)
			promitmsg += "\n外卖时间："+wmtime;
		
		float packagefee = hadbillItem.getPaymentItem().getWmpackagefee();
		float basefee = hadbillItem.getPaymentItem().getWmbasefee();
		float peisongfee = hadbillItem.getPaymentItem().getWmpeisongfee();
		// Only the packaging fee starts a new line, so with a packaging fee of 0 and a base fee of
		// 20 the text "；起送费：20.00" is appended to the end of the previous line.
		if(packagefee>0f)
			promitmsg += "\n打包费："+new DecimalFormat("0.00").format(packagefee);
		if(basefee>0f)
			promitmsg += "；起送费："+new DecimalFormat("0.00").format(basefee);
		if(peisongfee>0f)
			promitmsg += "；配送费："+new DecimalFormat("0.00").format(peisongfee);
		
		tv_promitView.setText(promitmsg);
		
		ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
    	// Rows are numbered from 1, so the first item gets id "1"; counts and prices are formatted
    	// to two decimals, e.g. 2.5 becomes "2.50".
    	for(int i=0; i<printList.size(); i++) {
    		PrintItem item = printList.get(i);
    		Map<String, String> map = new HashMap<String, String>();
    		map.put("id", String.valueOf(i+1));
    		String nameString = item.getName();
    		if(item.getSizemodels().length()>0)
    			nameString += ("/"+item.getSizemodels());
			// State -1 marks a returned dish and state 2 a complimentary dish; other states add no
			// suffix.
			if(-1==item.getState()){
				//退菜
				nameString += "(退)";
			}	
			else if(2==item.getState()){
				//赠菜
				nameString += "(赠)";
			}
    		map.put("name", nameString);
    		map.put("counts", new DecimalFormat("0.00").format(item.getCounts()));
    		map.put("price", new DecimalFormat("0.00").format(item.getPrice()));
    		datas.add(map);
    	}
    	
    	// The key array and the view id array are matched by position, so their order must stay in
    	// step.
    	SimpleAdapter adapter = new SimpleAdapter(QueryBillDetailsActivity.this, 
    						datas, 
    					    R.layout.querybill_grid_item, 
    					    new String[]{"id","name","counts","price"}, 
    					    new int[]{R.id.tv_querybillitem_id,R.id.tv_querybillitem_name,R.id.tv_querybillitem_counts,R.id.tv_querybillitem_price});
    	listView.setAdapter(adapter);
	}
	
	public void ReadBillFoodList() {
		// Replaces the whole printList with the items decoded from the bill's food-list string
		// before rendering.
		printList = GlobalVar.DecodeFoodListFromPaymentBill(hadbillItem.getPaymentItem().getFoodlist());
		LoadPrintList();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.billdetail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up navigation just closes the screen, and no result is set.
			finish();
			break;
			
		case R.id.printbill_item:
			//打印账单
			if(hadbillItem==null)
				Toast.makeText(this,"查询账单失败!", Toast.LENGTH_LONG).show();
			else if(GlobalVar._is_maindevice) {
				if(GlobalVar.jabberserver != null) {
					GlobalVar.jabberserver.gotoBillPrintTask(this, hadbillItem,3,false);
					
			    	Log.d("ServeOneJabber","一个查询收银单打印机任务投入到队列");
			    	AlertDialog alertDialog = new AlertDialog.Builder(this)
			    	.setMessage("账单打印任务已提交!")
			    	.setPositiveButton(R.string.okay, null).create();
			    	alertDialog.setCanceledOnTouchOutside(true);
			    	alertDialog.show();
				}
			}
			else{
				//分机设备
				PreferenceUtils  preferenceUtils = new PreferenceUtils(this);
				// A secondary device prints locally only when the "print bill locally first"
				// preference is on; otherwise this branch does nothing.
				if(preferenceUtils.readPrintBillFirstInLocalPSwitchState()) {
					//优先本机打印
					PrintFunctionSilence bluetoothPrint = new PrintFunctionSilence(this,hadbillItem,3,false);
					LocalPrintQunueBt localPrintQunueBT = GlobalVar.jabberserver.getLocalQunueBT();
					if(localPrintQunueBT != null) {
						//加入本机打印队列
						localPrintQunueBT.addToQunue(bluetoothPrint);
						Log.d("ServeOneJabber","一个Server收银单打印机任务投入到队列");
					}
				}
			}
			
			break;
			
		case R.id.tuidan_item:
			// Voiding is offered only for bills in state 0 or 10.
			if(hadbillItem==null || (hadbillItem.getState()!=0 && 10!=hadbillItem.getState() ))
				Toast.makeText(this, "无法退单!", Toast.LENGTH_SHORT).show();
			else {
				final View tableOneView = getLayoutInflater().inflate(R.layout.delpayments,null);
				TextView tv_promit = (TextView)tableOneView.findViewById(R.id.tv_promit);
				tv_promit.setText("是否退除账单："+billidString+"？\n\n"
						                   +"说明：1，退单后无法恢复;"
						                   +"\n2，退单后会回收销售成品的库存;"
						                   +"\n3，如果账单选择了会员，退单后会扣除得到的积分;"
						                   +"\n4，如果是会员支付账单，退单后会退回销售金到余额!"); 
				new AlertDialog.Builder(QueryBillDetailsActivity.this)
				.setTitle("请输入管理员登录密码")
				.setView(tableOneView)
				.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						String passwordStr = ((EditText)tableOneView.findViewById(R.id.et_loginpass)).getText().toString();
						// An empty password sends no request and the dialog simply closes.
						if(passwordStr.length()>0) {
							// The password is passed through encodeUtf8 before it is placed in the
							// form-encoded request.
							new DelBillTask().execute("code=blackout-payment-bill&phone="+GlobalVar.current_phone
						      			+"&password="+GlobalVar.encodeUtf8(passwordStr)+"&billid="+billidString);
						}
					}
				}).setNegativeButton("取消", null).setCancelable(true).show();
			}
			
			break;	
			
		default:
			break;
		}
		
		// Runs for every item, including after finish(), so the base class still sees the
		// selection.
		return super.onOptionsItemSelected(item);
	}
	
	//退单
	private class DelBillTask extends AsyncTask<String,Void,String> {
		@Override  
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(QueryBillDetailsActivity.this, "正在退除账单...");
		}
		
		@Override  
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// Only the exact reply "success" counts as done; any other reply, including null, is
			// appended to the failure toast.
			if(result!=null && result.compareTo("success")==0) {
				Toast.makeText(QueryBillDetailsActivity.this,"退单成功!", Toast.LENGTH_SHORT).show();
				completedDelBill();
			}
			else{
				Toast.makeText(QueryBillDetailsActivity.this,"退单失败?"+result, Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled() {
	    	super.onCancelled();
		}
		
		@Override  
		protected String doInBackground(String... params) {  
		    return  WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_paymentpage,params[0]);
		} 
	}
	
	private void completedDelBill() {
		// Result code 1 tells the launching screen that the bill was voided, so it can refresh.
		this.setResult(1, new Intent());
		this.finish();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class QueryOneBillTask extends AsyncTask<String,Void,BillItem> {
		@Override  
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(QueryBillDetailsActivity.this, "正在查询账单...");
		}
		
		@Override  
		protected void onPostExecute(BillItem result) {
			// On failure hadbillItem keeps its previous value, which is still null in the id-only
			// path, so the print and void actions keep refusing.
			if(result!=null) {
				hadbillItem = result;
				ReadBillFoodList();
			}
			else {
				Toast.makeText(QueryBillDetailsActivity.this,"查询账单失败!", Toast.LENGTH_LONG).show();
			}
			ProgressDialogUtil.dismiss();
		}
		
		@Override
		protected void onCancelled() {
	    	super.onCancelled();
		}
		
		@Override  
		protected BillItem doInBackground(String... params) {  
		    return queryBillDetails(params[0]);
		}
		
		private BillItem queryBillDetails(String postString) {
			BillItem billItem = null;
			String returnString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage,postString);
			// A null reply becomes an empty string, so the tokenizer throws and the catch below
			// returns null, the same as any unparseable reply.
			if(returnString==null)
				returnString = "";
	    	JSONObject jo;
	    	try {
		    	// A reply that is valid JSON but not an object fails this cast and is caught the
		    	// same way.
		    	jo = (JSONObject) new JSONTokener(returnString).nextValue();
		    	String codeString = jo.getString("code");
		    	if(codeString.compareTo("success")==0 ) {
		    		//成功
		    		JSONObject jsonObject = jo.getJSONObject("contents");
		    		PaymentItem paymentItem = new PaymentItem();
		    		// Fields read with plain getters are required, and a missing one throws and
		    		// discards the whole bill; only zhekoulv, paytype, paylist and staffname are
		    		// optional and checked with isNull.
		    		paymentItem.setBillid(jsonObject.getString("billid"));
		    		paymentItem.setFoodlist(jsonObject.getString("foodlist"));
		    		paymentItem.setPaymoney((float)jsonObject.getDouble("paymoney"));
		    		paymentItem.setServicemoney((float)jsonObject.getDouble("servicemoney"));
		    		paymentItem.setClearmoney((float)jsonObject.getDouble("clearmoney"));
		    		paymentItem.setKouchumoney((float)jsonObject.getDouble("kouchumoney"));
		    		paymentItem.setRealpaymoney((float)jsonObject.getDouble("realpaymoney"));
		    		paymentItem.setPaydt(jsonObject.getString("paydt"));
		    		if(!jsonObject.isNull("zhekoulv"))
		    			paymentItem.setZhekoulv(jsonObject.getInt("zhekoulv"));
		    		if(!jsonObject.isNull("paytype"))
		    			paymentItem.setPaytype(jsonObject.getInt("paytype"));
		    		if(!jsonObject.isNull("paylist"))
		    			paymentItem.setPaylist(jsonObject.getString("paylist"));

		    		billItem = new BillItem();
		    		billItem.setFoodcounts((float)jsonObject.getDouble("foodcounts"));
		    		billItem.setSeatname(jsonObject.getString("seatname"));
		    		billItem.setState(jsonObject.getInt("state"));
		    		billItem.setPaymentItem(paymentItem); 
		    		if(!jsonObject.isNull("staffname"))
		    			billItem.setStaffname(jsonObject.getString("staffname"));
		    		
		    		// The supplement string is read from the top-level reply, not from "contents".
		    		if(!jo.isNull("kcwms"))
		    			readBillSupplement(billItem, jo.getString("kcwms"));
		    	}
		    	else if(codeString.compareTo("error")==0 ){
		    		//失败,原因?无数据？
		    		String errorString = jo.getString("error-string");
		    		// An "error" code, with or without "no datas", falls through and returns null
		    		// just like a failure.
		    		if(errorString.compareTo("no datas")==0){
		    		}
		    	}
	    	}
	    	catch(Exception e) {
	    		//读取出错时不返回未完整的账单
	    		billItem = null;
	    	}
			
			return billItem;
		}
		
		//账单补充信息
		private void readBillSupplement(BillItem bItem, String supplementString) {
			// An empty supplement leaves the payment fields untouched; any parse error is
			// swallowed, so fields set before the error stay set.
			if(supplementString.length()>0) {
				try	{
					JSONObject jo = (JSONObject) new JSONTokener(supplementString).nextValue();
					int type = jo.getInt("type");
					// Type 0 carries only a plate number; type 1 carries delivery data; other
					// types skip straight to the member part.
					if(type==0) {
						//牌号
						String p = jo.getString("paihao");
						bItem.getPaymentItem().setPaihao(p);
					}
					else if(1==type) {
						//外卖
						String wmString = jo.getString("waimai");
						// Expects "user/phone/address/time/packagefee/basefee[/deliveryfee]"; for
						// example "a/b/c/d/2.0/20.0/5" gives a packaging fee of 2.0, a base fee of
						// 20.0 and a delivery fee of 5, while fewer than six parts sets nothing.
						String wms[] = wmString.split("/");
						if(wms.length>=6) {
							bItem.getPaymentItem().setWmusername(wms[0].trim());
							bItem.getPaymentItem().setWmphone(wms[1].trim());
							bItem.getPaymentItem().setWmaddress(wms[2].trim());
							bItem.getPaymentItem().setWmtime(wms[3].trim());
							// The fee parts are not trimmed, so a space around a number makes
							// parseFloat throw and stops the parse after the four text fields are
							// set.
							bItem.getPaymentItem().setWmpackagefee(Float.parseFloat(wms[4]));
							bItem.getPaymentItem().setWmbasefee(Float.parseFloat(wms[5]));
							
							if(wms.length>6) {
								bItem.getPaymentItem().setWmpeisongfee(Float.parseFloat(wms[6]));
							}
						}
					}
					
					//会员
					String huiyuan = jo.getString("huiyuan");
					if(huiyuan.length()>0) {
						// Expects "name/points[/number]"; a lone name with no points part is
						// ignored, and a non-numeric points part throws after the member flag and
						// name are already set.
						String huiyuans[] = huiyuan.split("/");
						if(huiyuans.length>=2) {
							//有会员
							bItem.getPaymentItem().setUsedhuiyuan(true);
							bItem.getPaymentItem().setHuiyuanname(huiyuans[0].trim());
							bItem.getPaymentItem().setHuiyuanjifen(Integer.parseInt(huiyuans[1]));
							
							if(huiyuans.length>2) {
								bItem.getPaymentItem().setHuiyuannumber(huiyuans[2].trim());
							}
						}
					}
				}
				catch(Exception e) {	
				}
			}
		}
	}
	
	
}
