/*
 * A background thread that asks the server's renew page whether the order with the given
 * out_trade_no is settled. It posts one of two judgement codes, chosen by a flag, and reports the
 * outcome to the Handler. The report is a message with what = 1 and a result code in arg1.
 */
package com.drariza.wxpay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drariza.server.WebPostAndroidWorker;

public class QueryThread extends Thread {

	private Handler mHandler = null;
	private String this_out_trade_no = "";
	private boolean isweixin = true;

	public QueryThread(Context context, Handler mHandler, String out_trade_no, boolean pisweixin) {
		this.mHandler = mHandler;
		this_out_trade_no = out_trade_no;
		isweixin = pisweixin;
	}

	@Override
	public void run() {
		String result = "";

		String httpUrl = WebPostAndroidWorker.weburl_renewpage;

		String httpArg = "";
		if (isweixin) {
			httpArg = "code=wx-renew-judement&out_trade_no=" + this_out_trade_no;
		} else {
			httpArg = "code=zfb-renew-judement&out_trade_no=" + this_out_trade_no;
		}

		// The call blocks this thread until the server answers, which is why it runs off the UI
		// thread.
		result = WebPostAndroidWorker.doInBackground(httpUrl, httpArg);
		Log.d("QueryThread", "----------------------judement result: " + result);

		// Result codes are 0 for "success" and 1 for "closed". Any other text gives 2, and -1
		// means the request returned null.
		int retcode = -1;
		if (result != null) {
			if (result.compareTo("success") == 0) {
				retcode = 0;
			} else if (result.compareTo("closed") == 0) {
				retcode = 1;
			} else {
				retcode = 2;
			}
		}

		// Only arg1 carries the outcome; arg2 is -1 and obj is an empty string.
		Message msg = mHandler.obtainMessage(1, retcode, -1, "");
		msg.sendToTarget();
	}

	/**
	 * 将交易状态转换为中文说明
	 */
	private String dividePayQureyString(String trade_string) {
		// Known trade state codes map to Chinese descriptions. Unknown codes, and null, come back
		// unchanged.
		String trade_cn_string = trade_string;

		if ("REFUND".equals(trade_string)) {
			trade_cn_string = "转入退款";
		} else if ("NOTPAY".equals(trade_string)) {
			trade_cn_string = "未支付";
		} else if ("CLOSED".equals(trade_string)) {
			trade_cn_string = "已关闭";
		} else if ("REVOKED".equals(trade_string)) {
			trade_cn_string = "已撤销(刷卡支付)";
		} else if ("USERPAYING".equals(trade_string)) {
			trade_cn_string = "用户支付中";
		} else if ("PAYERROR".equals(trade_string)) {
			trade_cn_string = "其他原因，如银行返回失败";
		}
		return trade_cn_string;
	}

}
