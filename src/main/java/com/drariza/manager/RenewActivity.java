/*
 * Account renewal screen. On creation, RenewPriceTask posts "code=get-renew-price" with the
 * current phone to the renew page; its result fills renewprice and the current expiry string, then
 * preselects the first period. Picking a period calls refreshWillUsedToDt, which adds that many
 * months to the expiry and sets allpaymoney and paymonths. Both pay buttons pass these to
 * WXPayActivity and differ only in the "iswx" flag. The server's "payplat" value decides which
 * buttons stay visible, and onActivityResult turns the payment result code into a dialog or a
 * toast.
 */
package com.drariza.manager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.wxpay.WXPayActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 功能:续费
 * 
 * 
 */
public class RenewActivity extends SwyActivity {
	/**
	 * Request code matched in onActivityResult for both pay buttons.
	 */
	public static final int REQUESTCODE_RENEW = 0;
	/**
	 * PAYTIMES labels and PAYMONTHS month counts are parallel by grid position: position 1 means 6
	 * months and is priced by renewprice[1].
	 */
	public static final String[] PAYTIMES = new String[] { "1个月", "半年", "1 年" };
	public static final int[] PAYMONTHS =  new int[]{ 1, 6, 12};
	/**
	 * Five slots filled from the server fields onemonth through threeyear; the grid reaches only
	 * the first three.
	 */
	private float[] renewprice = new float[5];
	private GridView gridView = null;
	private TextView tv_usedtodtView = null;
	private TextView tv_willusedtodtView = null;
	private TextView tv_willpaymoneyTextView = null;
	/**
	 * Expiry as "yyyy-MM-dd HH:mm:ss" from the server; while it is empty, refreshWillUsedToDt
	 * returns before setting any amount.
	 */
	private String used_to_dtstring = "";
	/**
	 * Stays 0 until a refresh succeeds, so the pay buttons show an invalid-amount toast until
	 * prices have loaded.
	 */
	private float allpaymoney = 0;
	private int paymonths = 0;
	private String _willdateString = null;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 必须是第一行
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.renew_lan);
		} else {// ORIENTATION_PORTRAIT
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.renew);
		}
		setTitle("续费");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		TextView tv_renewphone = (TextView) findViewById(R.id.tv_renewphone);
		tv_renewphone.setText("续费账号：" + GlobalVar.current_phone);
		tv_usedtodtView = (TextView) findViewById(R.id.tv_usedtodt);
		gridView = (GridView) findViewById(R.id.gv_months);
		gridView.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_activated_lgyj, PAYTIMES));
		gridView.setTextFilterEnabled(true);
		gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		// Checks the first cell to match the refreshWillUsedToDt(0) call made once prices arrive.
		gridView.setItemChecked(0, true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gridView.setItemChecked(position, true);
				refreshWillUsedToDt(position);
			}
		});
		tv_willusedtodtView = (TextView) findViewById(R.id.tv_willusedtodt);
		tv_willpaymoneyTextView = (TextView) findViewById(R.id.tv_willpaymoney);
		Button paybywxBt = (Button) findViewById(R.id.bt_paybyweixin);
		paybywxBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rejects a zero amount, e.g. before the price task finishes or when the server
				// price is 0.
				if (allpaymoney > 0) {
					Intent intent = new Intent(RenewActivity.this, WXPayActivity.class);
					intent.putExtra("iswx", true);
					intent.putExtra("paymoney", allpaymoney);
					intent.putExtra("paymonths", paymonths);
					startActivityForResult(intent, REQUESTCODE_RENEW);
				} else {
					Toast.makeText(RenewActivity.this, "支付金额无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button paybybzhobaoBt = (Button) findViewById(R.id.bt_paybyzhifubao);
		paybybzhobaoBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (allpaymoney > 0) {
					Intent intent = new Intent(RenewActivity.this, WXPayActivity.class);
					intent.putExtra("iswx", false);
					intent.putExtra("paymoney", allpaymoney);
					intent.putExtra("paymonths", paymonths);
					startActivityForResult(intent, REQUESTCODE_RENEW);
				} else {
					Toast.makeText(RenewActivity.this, "支付金额无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		RenewPriceTask renewPriceTask = new RenewPriceTask();
		String str = "code=get-renew-price&phone=" + GlobalVar.current_phone;
		renewPriceTask.execute(str);
	}

	/**
	 * Computes the new expiry and the amount for grid position position. A parse failure, which
	 * includes the empty string before loading, prints the stack trace and leaves the labels and
	 * amount unchanged.
	 */
	public void refreshWillUsedToDt(int position) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Date dt = null;
		try {
			dt = df.parse(used_to_dtstring);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// 到期时间尚未载入或无法解析
		if (dt == null) {
			return;
		}
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(dt);
		// Calendar.add rolls over into the next year and clamps the day: adding one month to the
		// 31st lands on the last day of a shorter month.
		calendar.add(Calendar.MONTH, PAYMONTHS[position]);
		String retstring = df.format(calendar.getTime());
		// substring(0, 11) keeps "yyyy-MM-dd" plus the following space, dropping the time.
		tv_willusedtodtView.setText("续费后到期时间：" + retstring.substring(0, 11));
		_willdateString = retstring;

		// 整理金额
		allpaymoney = 0;
		paymonths = PAYMONTHS[position];
		// The amount is taken directly from the server price for that slot, not computed from the
		// month count.
		allpaymoney = renewprice[position];
		String tmpwillmoneyString = "共计：" + allpaymoney + " 元";
		tv_willpaymoneyTextView.setText(tmpwillmoneyString);
	}

	/**
	 * 获取续费价格Task
	 */
	private class RenewPriceTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(RenewActivity.this, "正在准备数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			try {
				// Any exception here, e.g. a null or non-JSON result or a missing field, is
				// swallowed, and the screen stays at zero prices.
				JSONObject jsobject = (JSONObject) new JSONTokener(result).nextValue();
				String retcode = jsobject.getString("code");
				// A code other than "success" closes the screen.
				if (retcode.compareTo("success") == 0) {
					renewprice[0] = (float) jsobject.getDouble("onemonth");
					renewprice[1] = (float) jsobject.getDouble("halfyear");
					renewprice[2] = (float) jsobject.getDouble("oneyear");
					renewprice[3] = (float) jsobject.getDouble("twoyear");
					renewprice[4] = (float) jsobject.getDouble("threeyear");
					used_to_dtstring = jsobject.getString("usedtodt");
					// An expiry shorter than 11 characters throws here, and the catch then skips
					// the rest of this block.
					tv_usedtodtView.setText("当前的到期时间：" + used_to_dtstring.substring(0, 11));
					refreshWillUsedToDt(0);
					String strpayplat = jsobject.getString("payplat");
					// An empty "payplat" hides both buttons; "wx" keeps only the WeChat button;
					// "zfb" keeps only the other one; any other value leaves both visible.
					if (strpayplat.isEmpty()) {
						findViewById(R.id.bt_paybyweixin).setVisibility(View.GONE);
						findViewById(R.id.bt_paybyzhifubao).setVisibility(View.GONE);
						Toast.makeText(RenewActivity.this, "不能续费，请联系我们", Toast.LENGTH_LONG).show();
					} else if (strpayplat.equals("wx")) {
						findViewById(R.id.bt_paybyzhifubao).setVisibility(View.GONE);
					} else if (strpayplat.equals("zfb")) {
						findViewById(R.id.bt_paybyweixin).setVisibility(View.GONE);
					}
				} else {
					finish();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... p) {
			String urlString = WebPostAndroidWorker.weburl_renewpage;
			// Runs off the main thread and posts the form string p[0] to the renew page;
			// onPostExecute receives the response body.
			return WebPostAndroidWorker.doInBackground(urlString, p[0]);
		}

	}

	/**
	 * 创建订单的返回
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// This result code opens a non-cancelable dialog, and its OK button closes both the dialog
		// and this screen.
		if (requestCode == REQUESTCODE_RENEW && 1048577 == resultCode) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View formView = inflater.inflate(R.layout.okdlg, null);
			final AlertDialog adDialog = new AlertDialog.Builder(this).setCancelable(false).setView(formView).create();
			adDialog.setCanceledOnTouchOutside(false);
			adDialog.show();
			int ww_width = getResources().getDimensionPixelSize(R.dimen.okaydialog_width);
			Window window_Window = adDialog.getWindow();
			window_Window.setLayout(ww_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			TextView tv_okaydlgtitle = (TextView) formView.findViewById(R.id.tv_okaydlgtitle);
			tv_okaydlgtitle.setText("你的续费成功");
			
			Button bt_okaydlgok = (Button) formView.findViewById(R.id.bt_okaydlgok);
			bt_okaydlgok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adDialog.cancel();
					finish();
				}
			});
		}else if(requestCode == REQUESTCODE_RENEW && 1048578 == resultCode){
			// The payment activity's "errorstring" extra is appended to the toast.
			String tmstring = "支付失败? " + data.getStringExtra("errorstring");
			Toast.makeText(this, tmstring, Toast.LENGTH_LONG).show();
		} else {
			// Any other code, including a cancel without a result, is passed on to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * home方法
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
