/*
 * Runs the scan-to-order settings screen: it checks whether the feature is enabled on the server,
 * then loads the current settings and pushes any edits back. Each value has a load task that
 * fetches it and a put task that saves it. Each load task disables its control first, and its
 * onPostExecute fills in the value and enables the control again. The activity fields hold the
 * last known values. These fields pre-fill the editing forms and dialogs, and they are updated by
 * onActivityResult or by a successful put. Switches and the enabler checkbox only get their change
 * listeners after the loaded value is set, so loading a value never sends it straight back to the
 * server.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScanIntroduceActivity extends SwyActivity  {

	private CheckBox cbscanenabler = null;
	/**
	 * Set while SetXcxEnablerTask undoes a failed change, so the checkbox listener ignores the
	 * setChecked call it causes and does not start another set request.
	 */
	private boolean _restoringenabler = false;
	private Switch switch_candownbillfirst = null;
	private Switch switch_candownbillfirst_kc = null;
	private Switch switch_candownbillfirst_wm = null;
	private Button bt_opendoortime = null;
	private Button bt_waimaifee = null;
	private Button bt_scandowncode = null;
	private Button bt_xcxdynamicinfo = null;
	/**
	 * These defaults cover the whole day. They are only sent to OpendoorTimeForm if
	 * PreOpendoorTime never replaces them, which happens for non-administrators or when parsing
	 * fails.
	 */
	String _dinnerbegintime = "00:00";
	String _dinnerendtime = "23:59";
	/**
	 * Delivery amounts are kept as float because they travel to and from WaimaiFeeForm with
	 * putExtra/getFloatExtra under the keys wmpackagefee, wmbasefee and wmpeisongfee.
	 */
	float _packagemoney = new Float(0);
	float _basefeemoney = new Float(0);
	float _peisongmoney = new Float(0);
	String _wmbegintime = "00:00";
	String _wmendtime = "23:59";
	/**
	 * Placeholder shown when the server has no confirmation code or dynamic info. The dialogs
	 * check for it so the placeholder is not put into the edit box as if it were real text.
	 */
	String _xcxdowncode = "无";
	String _xcxdynmicinfo = "无";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is picked from GlobalVar.is_landscape, so both layouts must define every view
        // id looked up below, or findViewById returns null and the later setOnClickListener calls
        // fail.
        if(GlobalVar.is_landscape){
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	this.setContentView(R.layout.introduce_land);
        }else{
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	this.setContentView(R.layout.introduce);
        }
        this.setTitle("扫码点餐介绍");
        // The next line XORs the current display options with DISPLAY_HOME_AS_UP under that same
        // mask. The up arrow therefore appears only if it was off before, and its tap arrives in
        // onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getActionBar();
        //切换HOME图标旁边的返回箭头
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        
        cbscanenabler = (CheckBox) this.findViewById(R.id.cb_scanenabler);
        findViewById(R.id.btn_gotoscantype1).setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(ScanIntroduceActivity.this, QrcodeActivity.class);
                	ScanIntroduceActivity.this.startActivity(intent);
                }
            }
        );

        switch_candownbillfirst = (Switch) this.findViewById(R.id.switchcandownbillfirst);
        switch_candownbillfirst_kc = (Switch) this.findViewById(R.id.switchkcdownbillfirst);
        switch_candownbillfirst_wm = (Switch) this.findViewById(R.id.switchwmdownbillfirst);

        // The scantype2 and scantype3 buttons open the same PrintQrcodeActivity and differ only in
        // the seatid extra, -1001 or -1002, with type fixed at -1.
        findViewById(R.id.btn_gotoscantype2).setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(ScanIntroduceActivity.this, PrintQrcodeActivity.class);
                	intent.putExtra("seatid", -1001);
                	intent.putExtra("type", -1);
                	ScanIntroduceActivity.this.startActivity(intent);
                }
            }
        );

        findViewById(R.id.btn_gotoscantype3).setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(ScanIntroduceActivity.this, PrintQrcodeActivity.class);
                	intent.putExtra("seatid", -1002);
                	intent.putExtra("type", -1);
                	ScanIntroduceActivity.this.startActivity(intent);
                }
            }
        );

        bt_opendoortime = (Button) this.findViewById(R.id.bt_opendoortime);
        // Both the opening-hours form and the delivery form use REQUESTCODE_FANSHU, so
        // onActivityResult tells their replies apart by result code alone.
        bt_opendoortime.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Intent intent = new Intent(ScanIntroduceActivity.this, OpendoorTimeForm.class);
                	intent.putExtra("begintime", _dinnerbegintime);
                	intent.putExtra("endtime", _dinnerendtime);
                	ScanIntroduceActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
                }
            }
        );
        
        bt_waimaifee = (Button) this.findViewById(R.id.bt_waimaifee);
        bt_waimaifee.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// These extra keys must match the keys read back in onActivityResult under
                	// RESULTCODE_WAIMAIFEE, or the returned values fall back to 0 and null.
                	Intent intent = new Intent(ScanIntroduceActivity.this, WaimaiFeeForm.class);
                	intent.putExtra("wmpackagefee", _packagemoney);
                	intent.putExtra("wmbasefee", _basefeemoney);
                	intent.putExtra("wmpeisongfee", _peisongmoney);
                	intent.putExtra("wmbegintime", _wmbegintime);
                	intent.putExtra("wmendtime", _wmendtime);
                	ScanIntroduceActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
                }
            }
        );
        
        bt_scandowncode = (Button) this.findViewById(R.id.bt_downcode);
        bt_scandowncode.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	LayoutInflater mLayoutInflater = getLayoutInflater();
        			// The layout is inflated without a parent because AlertDialog.setView attaches
        			// it. Its et_downcode field is final so the positive-button callback can read
        			// it.
        			View inputview = mLayoutInflater.inflate(R.layout.twicenumber, null);
        			final EditText et = (EditText) inputview.findViewById(R.id.et_downcode);
        			// The box is pre-filled and selected only when a real code is known, so typing
        			// replaces it at once. With the placeholder the box starts empty.
        			if(_xcxdowncode!="" && _xcxdowncode!="无"){
						et.setText(_xcxdowncode);
						et.selectAll();
        			}
        	        new AlertDialog.Builder(ScanIntroduceActivity.this)
        	        .setTitle("请输入新的确认码")
        	        .setView(inputview)
        	        .setPositiveButton("确定", 
        	        			new DialogInterface.OnClickListener() {
        	        				public void onClick(DialogInterface dialog, int which) {
        	        					String text = et.getText().toString();
        	        					// Only input of at most two characters is sent. Longer
        	        					// text just closes the dialog and saves nothing. Empty
        	        					// text is sent, and on success PutDowncodeToServerTask
        	        					// shows the placeholder again.
        	        					if(text.length()>=0 && text.length()<=2){
        	        						PutDowncodeToServerTask putdowncodetask = new PutDowncodeToServerTask(text);
        	        						putdowncodetask.execute();
        	        					}
        	        				}
        	        			}
        	        	)
        	        .setNegativeButton("取消", null)
        	        .setCancelable(false)
        	        .show();

                }
            }
        );

        bt_xcxdynamicinfo = (Button) this.findViewById(R.id.bt_xcxdynamicinfo);
        bt_xcxdynamicinfo.setOnClickListener
        (
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        			final EditText et = new EditText(ScanIntroduceActivity.this);
					// The cursor goes to the end of the existing text, for example position 5 for
					// a five-character message, so the user can add to it instead of replacing it.
					if(_xcxdynmicinfo!="" && _xcxdynmicinfo!="无"){
						et.setText(_xcxdynmicinfo);
						et.setSelection(_xcxdynmicinfo.length());
					}
        	        new AlertDialog.Builder(ScanIntroduceActivity.this)
        	        .setTitle("请输入小程序动态显示信息")
        	        .setView(et)
        	        .setPositiveButton("确定", 
        	        			new DialogInterface.OnClickListener() {
        	        				public void onClick(DialogInterface dialog, int which) {
        	        					String text = et.getText().toString();
        	        					// The text is cleaned before sending, and
        	        					// PutDynamicinfoToServerTask keeps the cleaned string.
        	        					// After a successful save the button therefore shows the
        	        					// cleaned text, not what was typed.
        	        					text = GlobalVar.clearSpecialSymbols(text);
        	        					PutDynamicinfoToServerTask putdynamicinfotask = new PutDynamicinfoToServerTask(text);
        	        					putdynamicinfotask.execute();
        	        				}
        	        			}
        	        	)
        	        .setNegativeButton("取消", null)
        	        .setCancelable(false)
        	        .show();

                }
            }
        );
        
        // Non-administrators get the enabler and the three payment switches hidden, and no server
        // request is made. The fields keep their defaults, and those defaults are what the forms
        // get pre-filled with.
        if(GlobalVar._is_administrator == false){
        	cbscanenabler.setVisibility(View.GONE);
        	this.switch_candownbillfirst.setVisibility(View.GONE);
        	this.switch_candownbillfirst_kc.setVisibility(View.GONE);
        	this.switch_candownbillfirst_wm.setVisibility(View.GONE);
        	this.findViewById(R.id.scantype_title4).setVisibility(View.GONE);
        	this.findViewById(R.id.scantype_layout4).setVisibility(View.GONE);
        }else{
            // For administrators every other load waits for this task. requestConfigDatas is only
            // called from its onPostExecute.
            GetXcxEnablerTask getxcxenablertask = new GetXcxEnablerTask();
            getxcxenablertask.execute();
        }
    }
    
    /**
     * Starts one load task for each control after disabling that control. A control becomes usable
     * again only when its task gets a usable reply, so a failed load leaves it greyed out. The
     * tasks share no state except their own fields, so their completion order does not matter.
     */
    private void requestConfigDatas(){
    	switch_candownbillfirst.setEnabled(false);
    	PrePaymentModel preconfigtask = new PrePaymentModel();
        preconfigtask.execute();
        
    	switch_candownbillfirst_kc.setEnabled(false);
    	PrePaymentModelKC preconfigtaskkc = new PrePaymentModelKC();
        preconfigtaskkc.execute();
        
    	switch_candownbillfirst_wm.setEnabled(false);
    	PrePaymentModelWM preconfigtaskwm = new PrePaymentModelWM();
        preconfigtaskwm.execute();
    	
        bt_opendoortime.setEnabled(false);
        PreOpendoorTime preopendoortimetask = new PreOpendoorTime();
        preopendoortimetask.execute();
        
        bt_waimaifee.setEnabled(false);
        PreWaimaiFee prewaimaitask = new PreWaimaiFee();
        prewaimaitask.execute();

        bt_scandowncode.setEnabled(false);
        PreScanDownCode predowncodetask = new PreScanDownCode();
        predowncodetask.execute();
        
        bt_xcxdynamicinfo.setEnabled(false);
        PreXcxDynamicinfo prexcxdynamicinfotask = new PreXcxDynamicinfo();
        prexcxdynamicinfotask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Reads back the values that OpendoorTimeForm or WaimaiFeeForm returned and shows them on
    	// the matching button. Nothing is sent to the server here.
    	if(FanShuActivity.REQUESTCODE_FANSHU==requestCode && FanShuActivity.RESULTCODE_OPENDOORTIME==resultCode){
    		_dinnerbegintime = intent.getStringExtra("begintime");
    		_dinnerendtime = intent.getStringExtra("endtime");
    		String str = "【堂食营业时段】 " + _dinnerbegintime + "-" + _dinnerendtime;
    		// The times are compared as strings, which matches clock order for zero-padded HH:mm.
    		// For 22:00 to 02:00, "02:00".compareTo("22:00") is below zero, so the next-day marker
    		// is added.
    		if(_dinnerendtime.compareTo(_dinnerbegintime)<0){
    			str += "(次日)";
    		}
            bt_opendoortime.setText(str);
    	}else if(FanShuActivity.REQUESTCODE_FANSHU==requestCode && FanShuActivity.RESULTCODE_WAIMAIFEE==resultCode){
    		// A missing float extra gives 0, so an amount the form did not return shows as 0.0.
    		_packagemoney = intent.getFloatExtra("wmpackagefee", 0);
    		_basefeemoney = intent.getFloatExtra("wmbasefee", 0);
    		_peisongmoney = intent.getFloatExtra("wmpeisongfee", 0);
    		_wmbegintime = intent.getStringExtra("wmbegintime");
    		_wmendtime = intent.getStringExtra("wmendtime");
    		String str = "【外卖及时段】 打包费：" + _packagemoney + "元；起送费：" + _basefeemoney + "元\n";
    		str += "配送费：" + _peisongmoney + "元；营业时间：" + _wmbegintime + "-" + _wmendtime;
    		if(_wmendtime.compareTo(_wmbegintime)<0){
    			str += "(次日)";
    		}
            bt_waimaifee.setText(str);
    	}else{
    		// Any other request or result code goes to SwyActivity's handling.
    		super.onActivityResult(requestCode, resultCode, intent);
    	}
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow set in onCreate closes this screen and returns to the previous one.
        case android.R.id.home:
        	this.finish();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Enables or disables every view under ll_maincontent, and passes the same flag to
	 * GlobalVar.ViewAreaGray for the grey look.
	 */
	private void enablerUi(boolean enabled){
		View view = (View)this.findViewById(R.id.ll_maincontent);
		setViewEnabled(view, enabled);
		GlobalVar.ViewAreaGray(view, enabled);
    }

	/**
	 * Walks the tree depth-first and enables children before their parent. For a LinearLayout
	 * holding two buttons, both buttons are set first and then the layout. A null view returns at
	 * once.
	 */
	public static void setViewEnabled(View view, boolean enabled) {
    	if(view == null) return;
        if (view instanceof ViewGroup) {
        	ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View child = vp.getChildAt(i);
                setViewEnabled(child, enabled);
            }
        }
        view.setEnabled(enabled);
    }
    
	/**
	 * Asks the server whether scan-to-order is enabled and shows a blocking progress dialog until
	 * the reply arrives. A null or empty reply closes the activity.
	 */
	private class GetXcxEnablerTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在获取数据...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			if(results!=null && results.length()>0){
				try{
					// parseBoolean does not throw. It returns true only for the text "true" in any
					// case, so any other non-empty reply disables the content area, and the
					// settings are still loaded.
					boolean outenabler = Boolean.parseBoolean(results);
					cbscanenabler.setChecked(outenabler);
					enablerUi(outenabler);
					// Loading happens even when the feature is off, so the greyed controls still
					// show the stored values.
					requestConfigDatas();
				}catch(Exception e){}
				
				// The listener is attached after setChecked above, so restoring the server state
				// does not trigger SetXcxEnablerTask.
				cbscanenabler.setOnCheckedChangeListener
				(
					new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Every user toggle sends the new state. Only a revert done by
						// SetXcxEnablerTask is skipped.
						if(_restoringenabler) return;
						SetXcxEnablerTask setxcxenabletask = new SetXcxEnablerTask(isChecked);
						setxcxenabletask.execute();
					}
					}
				);
			}else{
				ScanIntroduceActivity.this.finish();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		// The request is a form-style string with code and phone, passed to
    		// WebPostAndroidWorker.doInBackground for weburl_dynamicpage. The reply text is the
    		// whole result.
    		return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, "code=get-xcx-enabler&phone=" + GlobalVar.current_phone);
		}
	}

	/**
	 * Saves a new enabler state. The box is already ticked when this task starts, so only the
	 * content area waits for the server's reply.
	 */
	private class SetXcxEnablerTask extends AsyncTask<String, Void, String> {
		private boolean _enabler = false;
		public SetXcxEnablerTask(boolean enabler){
			_enabler = enabler;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在设置...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			// Only the exact reply "success" counts. Any other text, or null, counts as a failure.
			if(results!=null && results.equals("success")){
				enablerUi(_enabler);
			}else{
				// On failure the checkbox is set back to the state before the click. The flag is
				// true only around setChecked, so the listener does not send that revert as a new
				// change.
				_restoringenabler = true;
				cbscanenabler.setChecked(!_enabler);
				_restoringenabler = false;
				Toast.makeText(ScanIntroduceActivity.this, "设置数据失败?", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, "code=set-xcx-enabler&phone=" + GlobalVar.current_phone + "&enabler=" + _enabler);
		}
	}	
	
	/**
	 * Loads the first payment-model switch. The KC and WM classes below follow the same pattern
	 * with their own switch and request codes.
	 */
	private class PrePaymentModel extends AsyncTask<String, Void, String> {
		private void changePaymentState(boolean enabled){
			PutPaymentModelToServerTask putpaymentmodeltask = new PutPaymentModelToServerTask(enabled ? "on" : "off");
			putpaymentmodeltask.execute();
		}
		
		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=get-xcx-payment-model&phone=" + GlobalVar.current_phone);
    		return result_str;
		}
		
		@Override
		protected void onPostExecute(final String results) {
			// A null or empty reply leaves the switch disabled with no listener. Only the exact
			// text "on" checks it, and any other text unchecks it.
			if(results != null)
			{
				if(results.length()>0){
					if(results.equals("on")){
						switch_candownbillfirst.setChecked(true);
					}else{
						switch_candownbillfirst.setChecked(false);
					}
					// The listener is attached after the initial setChecked so the loaded state is
					// not saved straight back. Later toggles send "on" or "off" through
					// changePaymentState.
					switch_candownbillfirst.setOnCheckedChangeListener
					(
						new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							changePaymentState(isChecked);
						}
						}
					);
					switch_candownbillfirst.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Saves one payment model value. It gets "on" or "off" from changePaymentState. On failure the
	 * switch keeps its new position and only a toast is shown.
	 */
	private class PutPaymentModelToServerTask extends AsyncTask<String, Void, String> {
		String paystatestring = "off";
		public PutPaymentModelToServerTask(String paystate){
			paystatestring = paystate;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在设置状态...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			// Null counts as a failure just like any reply other than "success".
			if(results == null || !results.equals("success")){
				Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=put-xcx-normalseat-model&phone=" + GlobalVar.current_phone + "&model=" + paystatestring);
    		return result_str;
		}
	}
	
	/**
	 * Same flow as PrePaymentModel, for switch_candownbillfirst_kc, using the get-xcx-kc-pay-model
	 * request code.
	 */
	private class PrePaymentModelKC extends AsyncTask<String, Void, String> {
		private void changePaymentState(boolean enabled){
			PutPaymentModelKCToServerTask putpaymentmodeltask = new PutPaymentModelKCToServerTask(enabled ? "on" : "off");
			putpaymentmodeltask.execute();
		}
		
		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=get-xcx-kc-pay-model&phone=" + GlobalVar.current_phone);
    		return result_str;
		}
		
		@Override
		protected void onPostExecute(final String results) {
			if(results != null)
			{
				if(results.length()>0){
					if(results.equals("on")){
						switch_candownbillfirst_kc.setChecked(true);
					}else{
						switch_candownbillfirst_kc.setChecked(false);
					}
					switch_candownbillfirst_kc.setOnCheckedChangeListener
					(
						new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							changePaymentState(isChecked);
						}
						}
					);
					switch_candownbillfirst_kc.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Same as PutPaymentModelToServerTask except for the put-xcx-kc-pay-model request code.
	 */
	private class PutPaymentModelKCToServerTask extends AsyncTask<String, Void, String> {
		String paystatestring = "off";
		public PutPaymentModelKCToServerTask(String paystate){
			paystatestring = paystate;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在设置状态...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			if(results == null || !results.equals("success")){
				Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=put-xcx-kc-pay-model&phone=" + GlobalVar.current_phone + "&model=" + paystatestring);
    		return result_str;
		}
	}
	
	/**
	 * Same flow as PrePaymentModel, for switch_candownbillfirst_wm, using the get-xcx-wm-pay-model
	 * request code.
	 */
	private class PrePaymentModelWM extends AsyncTask<String, Void, String> {
		private void changePaymentState(boolean enabled){
			PutPaymentModelWMToServerTask putpaymentmodeltask = new PutPaymentModelWMToServerTask(enabled ? "on" : "off");
			putpaymentmodeltask.execute();
		}
		
		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=get-xcx-wm-pay-model&phone=" + GlobalVar.current_phone);
    		return result_str;
		}
		
		@Override
		protected void onPostExecute(final String results) {
			if(results != null)
			{
				if(results.length()>0){
					if(results.equals("on")){
						switch_candownbillfirst_wm.setChecked(true);
					}else{
						switch_candownbillfirst_wm.setChecked(false);
					}
					switch_candownbillfirst_wm.setOnCheckedChangeListener
					(
						new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							changePaymentState(isChecked);
						}
						}
					);
					switch_candownbillfirst_wm.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Same as PutPaymentModelToServerTask except for the put-xcx-wm-pay-model request code.
	 */
	private class PutPaymentModelWMToServerTask extends AsyncTask<String, Void, String> {
		String paystatestring = "off";
		public PutPaymentModelWMToServerTask(String paystate){
			paystatestring = paystate;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在设置状态...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			if(results == null || !results.equals("success")){
				Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=put-xcx-wm-pay-model&phone=" + GlobalVar.current_phone + "&model=" + paystatestring);
    		return result_str;
		}
	}
	
	/**
	 * Loads the dine-in opening hours. The reply must be a JSON object with begintime and endtime
	 * strings.
	 */
	private class PreOpendoorTime extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=get-dinner-time&phone=" + GlobalVar.current_phone);
    		return result_str ;
		}
		
		@Override
		protected void onPostExecute(final String results) {
			if(results != null)
			{
				if(results.length()>0){
					try
					{
						// nextValue on a fresh tokener returns the top-level value. If that value
						// is not a JSONObject, the cast throws and the catch below keeps the
						// button disabled.
						JSONTokener jsonParser = new JSONTokener(results);
						// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
						JSONObject item = (JSONObject) jsonParser.nextValue();
						_dinnerbegintime = item.getString("begintime");
						_dinnerendtime = item.getString("endtime");
						String str = "【堂食营业时段】 " + _dinnerbegintime + "-" + _dinnerendtime;
						if(_dinnerendtime.compareTo(_dinnerbegintime)<0){
							str += "(次日)";
						}
						// The button is enabled only after both times parse, so the form cannot
						// open with half-loaded values.
						bt_opendoortime.setEnabled(true);
			            bt_opendoortime.setText(str);
					}catch(Exception e){}
				}
			}
		}
	}
	
	/**
	 * Loads the delivery fees and hours from a JSON object with packagemoney, basefeemoney,
	 * optional peisongmoney, wmbegintime and wmendtime.
	 */
	private class PreWaimaiFee extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=get-waimai-fee&phone=" + GlobalVar.current_phone);
    		return result_str ;
		}
		
		@Override
		protected void onPostExecute(final String results) {
			if(results != null)
			{
				if(results.length()>0){
					try
					{
						JSONTokener jsonParser = new JSONTokener(results);
						// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
						JSONObject item = (JSONObject) jsonParser.nextValue();
						_packagemoney = (float)item.getDouble("packagemoney");
						_basefeemoney = (float)item.getDouble("basefeemoney");
						// isNull is true for both a missing key and a JSON null, and then the
						// previous delivery fee, 0 at first, is kept.
						if(!item.isNull("peisongmoney")){
							_peisongmoney = (float)item.getDouble("peisongmoney");
						}
						_wmbegintime = item.getString("wmbegintime");
						_wmendtime = item.getString("wmendtime");
						String str = "【外卖及时段】 打包费：" + _packagemoney + "元；起送费：" + _basefeemoney + "元\n";
						str += "配送费：" + _peisongmoney + "元；营业时间：" + _wmbegintime + "-" + _wmendtime;
						if(_wmendtime.compareTo(_wmbegintime)<0){
							str += "(次日)";
						}
			            bt_waimaifee.setEnabled(true);
			            bt_waimaifee.setText(str);
					}
					catch(Exception e){
						// On any parse error the three amounts are set to 0. The hours keep
						// whatever was assigned before the error, and the button stays disabled
						// with its old text.
						_packagemoney = 0;
						_basefeemoney = 0;
						_peisongmoney = 0;
					}
				}
			}
		}
	}

	/**
	 * Loads the order confirmation code. Unlike the JSON loads, any non-null reply is used as is,
	 * and empty becomes the placeholder.
	 */
	private class PreScanDownCode extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, "code=get-xcx-down-code&phone=" + GlobalVar.current_phone);
		}
		
		@Override
		protected void onPostExecute(final String results) {
			if(results != null)
			{
				// A null reply skips this whole block, so the button stays disabled. Only a
				// non-null reply, even an empty one, enables it.
				if(results.length()<=0){
					_xcxdowncode = "无";
				}else{
					_xcxdowncode = results;
				}
	            bt_scandowncode.setEnabled(true);
	            bt_scandowncode.setText("扫码点餐下单确认码：" + _xcxdowncode);
			}
		}
	}
	
	/**
	 * Saves a confirmation code of at most two characters, as checked by the dialog. The code is
	 * appended to the request without encoding.
	 */
	private class PutDowncodeToServerTask extends AsyncTask<String, Void, String> {
		String dowcodestring = "";
		public PutDowncodeToServerTask(String text){
			dowcodestring = text;
		}
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在保存数据...");
		}
    
		@Override
		protected void onPostExecute(final String results) {
			ProgressDialogUtil.dismiss();
			if(results!=null && results.compareTo("success")==0){
				// Only a successful save changes the stored code. An empty code is stored as the
				// placeholder, which the dialog then treats as no code.
				_xcxdowncode = ((dowcodestring.length()>0) ? dowcodestring : "无");
				bt_scandowncode.setText("扫码点餐下单确认码：" + _xcxdowncode);
			}else{
				Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
    		String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
    				"code=put-xcx-down-code&phone=" + GlobalVar.current_phone + "&downcode=" + dowcodestring);
    		return result_str;
		}
	}
	
	/**
	 * Loads the dynamic info text and shows it as the button label itself, with no prefix.
	 */
	private class PreXcxDynamicinfo extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, "code=get-xcx-dynamic-info&phone=" + GlobalVar.current_phone);
	    }
	    
	    @Override
	    protected void onPostExecute(final String results) {
	        if(results != null)
	        {
	            // An empty reply is shown as the placeholder so the button is never blank.
	            _xcxdynmicinfo = (results.length()<=0 ? "无" : results);
	            bt_xcxdynamicinfo.setEnabled(true);
	            bt_xcxdynamicinfo.setText(_xcxdynmicinfo);
	        }
	    }
	}
	
	/**
	 * Saves the dynamic info text after the dialog has cleaned it with clearSpecialSymbols.
	 */
	private class PutDynamicinfoToServerTask extends AsyncTask<String, Void, String> {
	    String dynamicinfostring = "";
	    public PutDynamicinfoToServerTask(String text){
	        dynamicinfostring = text;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	ProgressDialogUtil.showProgressDialog(ScanIntroduceActivity.this, "正在保存数据...");
	    }
	
	    @Override
	    protected void onPostExecute(final String results) {
	    	ProgressDialogUtil.dismiss();
	        if(results!=null && results.compareTo("success")==0){
	            _xcxdynmicinfo = ((dynamicinfostring.length()>0) ? dynamicinfostring : "无");
	            bt_xcxdynamicinfo.setText(_xcxdynmicinfo);
	        }else{
	        	Toast.makeText(ScanIntroduceActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
	        }
	    }
	
	    @Override
	    protected String doInBackground(String... params) {
	        // The text is passed through GlobalVar.encodeUtf8 before it is appended, so it can
	        // hold characters outside the plain form syntax. The local copy stays unencoded for
	        // display.
	        String result_str = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, 
	        		"code=put-xcx-dynamic-info&phone=" + GlobalVar.current_phone + "&dynamicinfo=" + GlobalVar.encodeUtf8(dynamicinfostring));
	        return result_str;
	    }
    }
}
