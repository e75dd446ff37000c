// Not yet joined: placeholder until its issue writes it.
package com.drariza.wxpay;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class WXPayActivity extends SwyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpay_activity);
		this.setTitle("扫码续费");
	}
}
