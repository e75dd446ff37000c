/*
 * Shows a popup with the details of one kitchen order and, on the main device, lets the user queue
 * it for kitchen printing. The order comes from the launching Intent: either a serialized
 * xxwateritem under "xxitem" or, when that is absent, a JSON string under "xx". onCreate renders
 * either form through getXdDetails. It stores the item or the raw JSON in fields so the print
 * handler can read them later. GlobalVar supplies the screen width, the main-device flag, the
 * current phone, seat lookup and jabberserver, which decide layout, button visibility and whether
 * printing happens.
 */
package com.drariza.cnswy;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.SeatItem;
import com.drariza.structs.xxwateritem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ImXdDialog extends SwyActivity {
	
	private	TextView	tv_imcontents=null;
	private Button		bt_imprintButton=null;
	private Button		bt_imcloseButton=null;
	
	private	String		_xx="";
	private	xxwateritem	xxwitem=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.imxddlg);
		setFinishOnTouchOutside(true);
		
		LinearLayout ll_imdlg=(LinearLayout)findViewById(R.id.ll_mainimdlg);
		
		// The dialog is narrowed only when the dimension resource is wider than three quarters of
		// the screen. For example, a screen_width of 800 gives 600, so a 700px dimension becomes
		// 600 and a 500px one is left as it is.
		int nDialogWidth = (int)this.getResources().getDimension(R.dimen.popupdialog_width);
		int newWidth=Math.round(GlobalVar.screen_width*0.75f);
		if( nDialogWidth>newWidth) {
			ViewGroup.LayoutParams params=ll_imdlg.getLayoutParams();
			params.width = newWidth;
			ll_imdlg.setLayoutParams(params);
		}
		
		tv_imcontents=(TextView)findViewById(R.id.tv_imdlgcontent);
		bt_imprintButton=(Button)findViewById(R.id.bt_imdlg_print);
		bt_imcloseButton=(Button)findViewById(R.id.bt_imdlg_close);
		// Printing is offered only on the main device, so the print button is hidden everywhere
		// else.
		if( GlobalVar._is_maindevice == false )
			bt_imprintButton.setVisibility(View.GONE);
		
		// With no current phone, no order is rendered. The close button here ends the whole
		// process instead of just finishing the activity.
		if( GlobalVar.current_phone==null || GlobalVar.current_phone.isEmpty() ) {
			tv_imcontents.setTextColor(Color.RED);
			tv_imcontents.setText("请关闭窗口重新启动程序");
			bt_imprintButton.setVisibility(View.GONE);
			bt_imcloseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
					System.gc();
				}
				
			});
		}
		else {
			Intent intent=getIntent();
			// A serialized item takes priority. The "xx" string is read only when the item is
			// absent, so otherwise _xx stays empty and the print handler uses xxwitem.
			xxwitem = (xxwateritem)intent.getSerializableExtra("xxitem");
			String contents="";
			if( xxwitem==null ) {
				// The JSON path requires every key read below except "remarks". A missing key
				// throws, and an error message is shown in red instead.
				_xx = intent.getStringExtra("xx");
				try {
					JSONObject xxobj = (JSONObject)(new JSONTokener(_xx)).nextValue();
					String seatcodeid=xxobj.getString("seatcodeid");
					String billString=xxobj.getString("billstring");
					int type = xxobj.getInt("type");
					String	wmphone=xxobj.getString("wmphone");
					String	wmaddress=xxobj.getString("wmaddress");
					String	paihao=xxobj.getString("paihao");
					String	wmtime=xxobj.getString("wmtime");
					String	staffname=xxobj.getString("staffname");
					String	remarks = "";
					if(  xxobj.isNull("remarks") == false )
						remarks = xxobj.getString("remarks");
					
					// The JSON form carries no time or money here, so an empty time and 0 are
					// passed, which suppresses both of those lines in the text.
					contents = this.getXdDetails(seatcodeid, wmphone, wmaddress, paihao, staffname, billString, remarks, "", 0);
				}catch(JSONException ee){
					Log.e("ImXdDialog", "订单数据解析失败", ee);
					tv_imcontents.setTextColor(Color.RED);
					contents = "订单数据解析失败";
				}
			}
			else {
				contents = this.getXdDetails(xxwitem.seatcodeid, xxwitem.wmphone, 
						xxwitem.wmaddress, xxwitem.paihao, xxwitem.staffname, 
						xxwitem.billstring, xxwitem.remarks, xxwitem.waterdt, xxwitem.money);
			}
			tv_imcontents.setText(contents);
			
			bt_imprintButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// With no jabberserver, a click on print does nothing at all, not even the
					// confirmation dialog.
					if( GlobalVar.jabberserver!=null ) {
						if( xxwitem==null ) {
							try {
								// The JSON is parsed again from _xx on every click. A parse
								// failure only logs and returns, so no confirmation is shown.
								JSONObject xxobj = (JSONObject)(new JSONTokener(_xx)).nextValue();
								String seatcodeid=xxobj.getString("seatcodeid");
								String billString=xxobj.getString("billstring");
								int type = xxobj.getInt("type");
								String	wmphone=xxobj.getString("wmphone");
								String	wmaddress=xxobj.getString("wmaddress");
								String	paihao=xxobj.getString("paihao");
								String	wmtime=xxobj.getString("wmtime");
								String	staffname=xxobj.getString("staffname");
								String	remarks = "";
								if(  xxobj.isNull("remarks") == false )
									remarks = xxobj.getString("remarks");
								GlobalVar.jabberserver.addKitchenPrintTask(billString, seatcodeid, type, "", 
										wmphone, wmaddress, wmtime, paihao, staffname, remarks);
								Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");
							}catch(JSONException ee){
								Log.e("ImXdDialog", "订单数据解析失败", ee);
								return;
							}
						}
						else {
							// This path passes wmusername as the fourth argument, where the JSON
							// path passes an empty string.
							GlobalVar.jabberserver.addKitchenPrintTask(xxwitem.billstring, xxwitem.seatcodeid, 
									xxwitem.type, xxwitem.wmusername, xxwitem.wmphone, xxwitem.wmaddress, 
									xxwitem.wmtime, xxwitem.paihao, xxwitem.staffname, xxwitem.remarks);
							Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");
						}
						
						AlertDialog dialog=new AlertDialog.Builder(ImXdDialog.this, R.style.customDialog)
								.setMessage("厨单打印任务已提交!")
								.setPositiveButton(R.string.okay, null).create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
				
			});
			bt_imcloseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					finish();
				}
				
			});
		}
		
	}
	

	
	/**
	 * Builds the multi-line order text: a seat line, optional header lines, then one line per item
	 * decoded from billstring. An unknown seat code shows "XXX". waterdt, remarks and staffname
	 * must be non-null because their length() is read.
	 */
	private String getXdDetails(String seatcodeid, String wmphone, 
			String wmaddress, String paihao, String staffname, String billstring, 
			String remarks, String waterdt, float money) {
		StringBuffer	xx=new StringBuffer();
		
		SeatItem seatitem=GlobalVar.getSeatItemByCodeId(seatcodeid);
		String seatname="XXX";
		if( seatitem!=null ) seatname=seatitem.getName();
		
		xx.append("台位："+seatname+"\n");
		
		// Empty strings and a money value of 0 or less omit their lines entirely rather than
		// printing blanks.
		if( waterdt.length()>0 )
			xx.append("时间："+waterdt+"\n");
		if( remarks.length()>0 )
			xx.append("备注："+remarks+"\n");
		if( money>0 )
			xx.append("金额："+"\u00A5"+money+"\n");
		
		// Seat code "-1001" adds the paihao line and "-1002" adds the phone and address lines. Any
		// other code adds neither.
		if( seatcodeid.compareTo("-1001")==0 ) {
			xx.append("牌号："+paihao+"\n");
		}
		else if( seatcodeid.compareTo("-1002")==0 ) {
			xx.append("电话："+wmphone+"\n");
			xx.append("地址："+wmaddress+"\n");
		}
		
		if( staffname.length()>0 )
			xx.append("操作员："+staffname+"\n");
		
		xx.append("\n出品明细：");
		for(ChooseItem _chitem:GlobalVar.DecodeBillFromXml(billstring)) {
			xx.append("\n");
			xx.append(_chitem.getFoodItem().getName());
			if( _chitem.getSizemodels().length()>0 ) {
				xx.append("/"+_chitem.getSizemodels());
			}
			if( _chitem.getTastes().length()>0 ) {
				xx.append("/"+_chitem.getTastes());
			}
			if( _chitem.getPratice().length()>0 ) {
				xx.append("["+_chitem.getPratice()+"]");
			}
			// For example, a food named Rice with size L, taste Spicy, practice Fried, price 12.5
			// and count 2 renders as "Rice/L/Spicy[Fried]->12.5*2" followed by the food's unit.
			// Empty size, taste or practice parts are skipped.
			xx.append("->"+_chitem.getPrice()+"*"+_chitem.getCounts()+_chitem.getFoodItem().getUnit());
		}
		
		return xx.toString();
	}
}
