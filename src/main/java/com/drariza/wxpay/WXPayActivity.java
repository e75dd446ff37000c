/*
 * Creates a renewal order on the server, shows its payment link as a QR code and polls the order
 * until it is paid or closed, then ends the screen with a result code. onCreate reads the payment
 * type, amount and months from the intent and starts CreateOrderTask. Its onPostExecute stores
 * out_trade_no, draws the code and posts queryRunnable on mHandler. Each run starts a QueryThread
 * that answers on mHandler, which then finishes on success, fails on a closed order or posts the
 * next query.
 */
package com.drariza.wxpay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;
import com.zxing.encoding.EncodingHandler;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 功能:扫码续费
 * 创建续费订单，显示付款二维码，并查询订单直到付款完成
 * 返回 1048577 付款成功；1048578 付款失败(errorstring)
 */
public class WXPayActivity extends SwyActivity {
	public static final int RESULTCODE_PAYSUCCESS = 1048577;
	public static final int RESULTCODE_PAYFAILED = 1048578;
	// 查询订单的间隔
	private static final int QUERY_INTERVAL = 3000;

	private boolean iswx = true;
	private float paymoney = 0;
	private int paymonths = 0;
	/**
	 * Empty until the order reply arrives; queryRunnable is first posted only after this is set.
	 */
	private String out_trade_no = "";
	private ImageView iv_qrcodeView = null;
	private TextView tv_paypromitView = null;

	/**
	 * mHandler is read when run executes, not when this field is built, so declaring the handler
	 * below is no problem.
	 */
	private final Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {
			new QueryThread(WXPayActivity.this, mHandler, out_trade_no, iswx).start();
		}
	};

	/**
	 * Built on the looper of the thread that creates the activity, so replies posted from
	 * QueryThread are handled on the UI thread. The isFinishing check drops a reply that arrives
	 * after the screen has ended.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 1 || isFinishing()) {
				return;
			}
			// arg1 0 means paid and 1 a closed order; any other value means unpaid. The next query
			// is posted only after a reply arrives, so queries never overlap and each round takes
			// 3000 ms plus the round trip.
			if (0 == msg.arg1) {
				// 付款成功
				setResult(RESULTCODE_PAYSUCCESS);
				finish();
			} else if (1 == msg.arg1) {
				// 订单已关闭
				payFailed("订单已关闭");
			} else {
				// 尚未付款，继续查询
				mHandler.postDelayed(queryRunnable, QUERY_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpay_activity);

		Intent intent = getIntent();
		iswx = intent.getBooleanExtra("iswx", true);
		paymoney = intent.getFloatExtra("paymoney", 0);
		paymonths = intent.getIntExtra("paymonths", 0);

		setTitle(iswx ? "微信扫码续费" : "支付宝扫码续费");
		TextView tv_paymoney = (TextView) findViewById(R.id.tv_paymoney);
		tv_paymoney.setText("续费" + paymonths + "个月，共计：" + paymoney + " 元");
		iv_qrcodeView = (ImageView) findViewById(R.id.iv_qrcode);
		tv_paypromitView = (TextView) findViewById(R.id.tv_paypromit);
		Button bt_cancelpay = (Button) findViewById(R.id.bt_cancelpay);
		bt_cancelpay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				payFailed("已取消支付");
			}
		});

		// Body fields are joined unescaped, and the float amount is printed by Java, so an amount
		// of 30 is sent as paymoney=30.0.
		new CreateOrderTask().execute("code=create-renew-order&phone=" + GlobalVar.current_phone
				+ "&paytype=" + (iswx ? "wx" : "zfb") + "&paymonths=" + paymonths + "&paymoney=" + paymoney);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending queryRunnable so no further QueryThread starts once the screen is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Every failure path, including the cancel button, ends here with its reason in the
	 * "errorstring" extra.
	 */
	private void payFailed(String errorstring) {
		Intent data = new Intent();
		data.putExtra("errorstring", errorstring);
		setResult(RESULTCODE_PAYFAILED, data);
		finish();
	}

	/**
	 * 创建续费订单Task
	 */
	private class CreateOrderTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(WXPayActivity.this, "正在创建订单...");
		}

		@Override
		protected String doInBackground(String... p) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_renewpage, p[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before the isFinishing check, so the dialog is closed on every path.
			ProgressDialogUtil.dismiss();
			if (isFinishing()) {
				return;
			}
			try {
				// A reply that is not a JSON object, or that lacks one of the fields read below,
				// throws and lands in the catch.
				JSONObject jsobject = (JSONObject) new JSONTokener(result).nextValue();
				if (jsobject.getString("code").compareTo("success") != 0) {
					payFailed(jsobject.getString("errorstring"));
					return;
				}
				out_trade_no = jsobject.getString("out_trade_no");
				String codeurl = jsobject.getString("codeurl");
				// The size comes from a dimension resource in pixels, so the code scales with
				// screen density.
				int size = getResources().getDimensionPixelSize(R.dimen.wxpay_qrcode_size);
				Bitmap qrcode = EncodingHandler.createQRCode(codeurl, size);
				iv_qrcodeView.setImageBitmap(qrcode);
				tv_paypromitView.setText(iswx ? "请使用微信扫一扫付款" : "请使用支付宝扫一扫付款");
				// The first query runs 3000 ms after the code is shown.
				mHandler.postDelayed(queryRunnable, QUERY_INTERVAL);
			} catch (Exception e) {
				payFailed("网络异常，请检查网络连接！");
			}
		}
	}
}
