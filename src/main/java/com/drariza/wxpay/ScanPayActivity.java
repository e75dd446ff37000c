/*
 * Takes an amount in cents and a pay type from the launching intent, shows the amount, and
 * collects a payment code either from the edit field (a scanner gun typing into it) or from the
 * camera capture activity. The code is posted by one of two background task pairs, chosen by
 * whether the pay type is "jialian". The server's JSON reply either completes the payment, returns
 * an error to the caller, or starts a follow-up query task. Every reply path finishes the
 * activity: success sets RESULTCODE_SCANPAY_OKAY with a "paytypeid" extra of 11 or 12, server
 * errors set RESULTCODE_SCANPAY_CANCEL with an "errorstring" extra, and network or parse failures
 * show a toast and finish without setting a result.
 */
package com.drariza.wxpay;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.ProgressDialogUtil;
import com.zxing.activity.CaptureActivity;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScanPayActivity extends SwyActivity {
	/**
	 * Result codes for the caller: OKAY carries the "paytypeid" extra, CANCEL carries the server's
	 * "errorstring" extra.
	 */
	public static final int RESULTCODE_SCANPAY_OKAY = 0x110001;
	public static final int RESULTCODE_SCANPAY_CANCEL = 0x110002;
	
	/**
	 * Selects the task pair; it is overwritten in onCreate by the "paytype" extra.
	 */
	private String _paytype = "wx";
	/**
	 * Amount in cents as a decimal string; both payment tasks send it unchanged as totalfee, and
	 * onCreate parses it for display.
	 */
	private String will_wx_pay_money = "";
	private EditText editText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen lit while the user scans and waits for the server.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		if(GlobalVar.is_landscape==true)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.setContentView(R.layout.scanpay);
	    ActionBar actionBar = this.getActionBar(); 
		actionBar.setDisplayHomeAsUpEnabled(true); 
		
		Intent intent = this.getIntent();	
		_paytype = intent.getStringExtra("paytype");
		will_wx_pay_money = intent.getStringExtra("paymoney");
		
		// Without an amount there is nothing to charge, so the activity closes with no result set,
		// and the return skips the rest of the setup.
		if(will_wx_pay_money==null ||
		   will_wx_pay_money.isEmpty()){
			finish();
			return;
		}
		
		// Only "jialian" gets a different title and hint; any other pay type keeps the layout's
		// default hint.
		if(_paytype.equals("jialian")){
			this.setTitle("微信支付宝扫码支付");
			TextView tView4 = (TextView) findViewById(R.id.tv_scanshuoming);
			tView4.setText("提示：用扫码枪扫一扫微信或支付宝的支付码，或者点击 {扫码} 按钮扫一扫支付码;");
		}
		else{
			this.setTitle("微信扫码支付");
		}

		
		TextView tView = (TextView) findViewById(R.id.tv_paymoney);
		// Converts cents to yuan for display, so "1250" becomes 12.5f and then "12.50". The extra
		// must parse as an int.
		float client_price = Integer.parseInt(will_wx_pay_money) / 100.0f;
		DecimalFormat decimalFormat=new DecimalFormat("0.00");		
		String payTotal = decimalFormat.format(client_price);//format 返回的是字符串
		tView.setText("金额：" + payTotal + " 元");
		
		Button btn_scanqrcode = (Button) findViewById(R.id.btn_scanqrcode);
		btn_scanqrcode.setOnClickListener(new View.OnClickListener() {

			 @Override
             public void onClick(View v) {            	 
                 startScanQrcode();
             }
         });
		
		// A scanner gun types the code into this field, and the watcher submits it.
		editText = (EditText) findViewById(R.id.et_paynumber);
		editText.addTextChangedListener(textWatcher);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request is handled here. If the scan is cancelled (resultCode is not
        // RESULT_OK), nothing happens and the user stays on this screen.
        if (QR_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");
                
                // Same dispatch as the text watcher, so both input routes reach the same tasks.
                if(_paytype.compareTo("jialian")==0){
                	new GotoPayByJiaLianTask().execute(result);
                }
                else{
                	new GotoPayByWeiXinTask().execute(result);
                }
            }
        }
        else{
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button closes the screen without setting a result.
		case android.R.id.home:			
            finish();
		    return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * Request code that links gotoScanQrcode to onActivityResult.
	 */
	private final static int QR_CODE = 12017;
    private void startScanQrcode() {
       // Without camera permission, only an explanatory message is shown; typing or scanning a
       // code into the edit field still works.
       if (DevicePermissionUtil.checkHadCameraPermission(this)) {
           gotoScanQrcode();
       } else {
    	   showToastDialog("相机权限使用说明：\n用于扫码支付");
       }
   } 
    
	private void gotoScanQrcode(){
        Intent cameraIntent = new Intent(ScanPayActivity.this, CaptureActivity.class);
        cameraIntent.putExtra("title", "扫一扫支付二维码");
        startActivityForResult(cameraIntent, QR_CODE);
	}
	
	/**
	 * The paytypeid extra tells the caller which wallet paid: the code uses 12 when pay_type is
	 * "alipay", otherwise 11.
	 */
	private void completedScanPay(int paytypeid){
		Intent intent = new Intent();
    	intent.putExtra("paytypeid", paytypeid);
		this.setResult(RESULTCODE_SCANPAY_OKAY, intent); 
		finish();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This runs on every edit. Only a length of exactly 18 submits, so 17 or 19 characters
			// do nothing.
			String ownCode = s.toString();
			// a complete 18-character payment code starts the payment
            if (ownCode.length() == 18) {
            	// Dispatch matches onActivityResult: "jialian" uses the jialian task, any other
            	// pay type uses the wx task.
            	if(_paytype.compareTo("jialian")==0){
            		new GotoPayByJiaLianTask().execute(ownCode);	
            	}
            	else{
            		new GotoPayByWeiXinTask().execute(ownCode);  
            	}
            }
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Posts the code, phone and amount to the jialian page, then handles the JSON reply on the UI
	 * thread.
	 */
	private class GotoPayByJiaLianTask extends AsyncTask<String, Void, String> {		
        
		@Override  
        protected void onPreExecute() {  
			ProgressDialogUtil.showProgressDialog(ScanPayActivity.this, "正在请求支付...");    
        }
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			// A null reply means the request failed, so the code shows a toast and finishes
			// without a result.
			if(result!=null){
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
					String state = jsonObject.getString("state");
					if(state.compareTo("success")==0){
						// All five keys are read before branching. A missing key throws
						// JSONException, which the catch below turns into a toast and finish.
						String status = jsonObject.getString("status");
						String transaction_id = jsonObject.getString("transaction_id");
						String pay_type = jsonObject.getString("pay_type");
                        String total_fee = jsonObject.getString("total_fee");
                        String out_trade_no = jsonObject.getString("out_trade_no");
                        
						// status "2": already paid, otherwise poll the payment state
						if(status.compareTo("2")==0){
							if(pay_type.compareTo("alipay")==0){
								completedScanPay(12);
							}
							else{
								completedScanPay(11);
							}
						}else{
							// The arguments go in the order the query task reads them as
							// params[0..2]. pay_type is passed to the constructor so the 11/12
							// mapping stays the same after the query.
							new QueryJiaLianPayStateTask(pay_type).execute(transaction_id,out_trade_no,total_fee);
						}
					}else{
						// Any state other than "success" returns the server's errorstring to the
						// caller as a cancel.
						String errorstring = jsonObject.getString("errorstring");
						Intent intent = new Intent();
						intent.putExtra("errorstring", errorstring);
						ScanPayActivity.this.setResult(RESULTCODE_SCANPAY_CANCEL, intent);
						ScanPayActivity.this.finish();
					}					                    	    							
					
				} catch (Exception e) {	
					Toast.makeText(ScanPayActivity.this.getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else{
			    Toast.makeText(ScanPayActivity.this.getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
			    finish();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String auth_code = params[0];			
			
			String server_url = WebPostAndroidWorker.weburl_jialianpaypage;
			String post_data = "code=jialian-payment-authcode&phone="+GlobalVar.current_phone+"&totalfee="
								+ will_wx_pay_money + "&authcode=" + GlobalVar.encodeUtf8(auth_code);
			String return_str = WebPostAndroidWorker
					.doInBackground(server_url, post_data);
			return return_str;
		}
	}
	
	/**
	 * Sends one query for a pending jialian payment and reduces the reply to "success" or an error
	 * text; the query is not repeated.
	 */
	private class QueryJiaLianPayStateTask extends AsyncTask<String, Void, String> {
		private String jl_paytype = "wx";
		
		QueryJiaLianPayStateTask(String _paytype){
			jl_paytype = _paytype;
		}
		
		@Override  
        protected void onPreExecute() {  
			ProgressDialogUtil.showProgressDialog(ScanPayActivity.this, "正在完成支付...");    
        }
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();			
			// result is never null here, because doInBackground always returns a string.
			if(result.compareTo("success")==0){
				if(jl_paytype.compareTo("alipay")==0){
					completedScanPay(12);
				}
				else{
					completedScanPay(11);
				}
			}else{		
				Intent intent = new Intent();
				intent.putExtra("errorstring", result);
				ScanPayActivity.this.setResult(RESULTCODE_SCANPAY_CANCEL, intent);
				ScanPayActivity.this.finish();
			}						
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String transaction_id = params[0];	
			String out_trade_no = params[1];
			String total_fee = params[2];
			
			String server_url = WebPostAndroidWorker.weburl_jialianpaypage;
			String post_data = "code=jialian-pay-query&phone="+GlobalVar.current_phone+""
					            +"&totalfee="+ total_fee +"&out_trade_no="+out_trade_no+"&transaction_id="+transaction_id;
						
			String return_str = WebPostAndroidWorker
					.doInBackground(server_url, post_data);
			
			// The reply is encoded as a string: "success" only when the server state is "success";
			// otherwise the server's errorstring; an empty string if parsing fails; a fixed
			// failure text if there is no reply. onPostExecute treats anything except "success",
			// including the empty string, as a cancel.
			String errorstr = "success";
			if(return_str!=null){
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(return_str).nextValue();
					String state = jsonObject.getString("state");
					if(state.compareTo("success")!=0){
						errorstr = jsonObject.getString("errorstring");
					}
				} catch (Exception e) {
					errorstr ="";
				}				
			}
			else{
				errorstr = "请求失败?";
			}
			return errorstr;
		}
	}
	
	
	/**
	 * Posts the code, phone and amount to the wx page. The reply has three outcomes: paid, still
	 * paying, or failed.
	 */
	private class GotoPayByWeiXinTask extends AsyncTask<String, Void, String> {		
        
		@Override  
        protected void onPreExecute() {  
			ProgressDialogUtil.showProgressDialog(ScanPayActivity.this, "正在请求支付...");    
        }
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			
			if(result!=null){
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
					String state = jsonObject.getString("state");
					if(state.compareTo("success")==0){		
						// This task has no pay_type, so success always reports 11.
						completedScanPay(11);						
					}else if(state.compareTo("userpaying")==0){
					    String out_trade_no = jsonObject.getString("out_trade_no");
					    new QueryWeiXinPayStateTask().execute(out_trade_no);				       
					}					
					else{
						String errorstring = jsonObject.getString("errorstring");
						Intent intent = new Intent();
						intent.putExtra("errorstring", errorstring);
						ScanPayActivity.this.setResult(RESULTCODE_SCANPAY_CANCEL, intent);
						ScanPayActivity.this.finish();
					}					                    	    							
					
				} catch (Exception e) {	
					Toast.makeText(ScanPayActivity.this.getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else{
			    Toast.makeText(ScanPayActivity.this.getApplicationContext(), "请求失败?", Toast.LENGTH_SHORT).show();
			    finish();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String auth_code = params[0];			
			
			String server_url = WebPostAndroidWorker.weburl_wxpaypage;
			String post_data = "code=wx-payment&phone="+GlobalVar.current_phone+"&totalfee="
								+ will_wx_pay_money + "&authcode=" + GlobalVar.encodeUtf8(auth_code);
			String return_str = WebPostAndroidWorker
					.doInBackground(server_url, post_data);
			return return_str;
		}
	}
	
	/**
	 * Like the jialian query, but it sends only out_trade_no and always maps success to 11.
	 */
	private class QueryWeiXinPayStateTask extends AsyncTask<String, Void, String> {		
		@Override  
        protected void onPreExecute() {  
			ProgressDialogUtil.showProgressDialog(ScanPayActivity.this, "正在完成支付...");    
        }
		
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();			
			if(result.compareTo("success")==0){
				completedScanPay(11);
			}else{		
				Intent intent = new Intent();
				intent.putExtra("errorstring", result);
				ScanPayActivity.this.setResult(RESULTCODE_SCANPAY_CANCEL, intent);
				ScanPayActivity.this.finish();
			}						
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String out_trade_no = params[0];	
			
			String server_url = WebPostAndroidWorker.weburl_wxpaypage;
			String post_data = "code=wx-pay-query&phone="+GlobalVar.current_phone+""
					            +"&out_trade_no="+out_trade_no;
			String return_str = WebPostAndroidWorker
					.doInBackground(server_url, post_data);
			
			// Same result encoding as the jialian query: "success", the server's errorstring, an
			// empty string on a parse failure, or the fixed failure text when there is no reply.
			String errorstr = "success";
			if(return_str!=null){
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(return_str).nextValue();
					String state = jsonObject.getString("state");
					if(state.compareTo("success")!=0){
						errorstr = jsonObject.getString("errorstring");
					}
				} catch (Exception e) {
					errorstr ="";
				}				
			}
			else{
				errorstr = "请求失败?";
			}
			return errorstr;
		}
	}
}
