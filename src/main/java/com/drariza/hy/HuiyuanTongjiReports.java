// Not yet joined: placeholder until its issue writes it.
package com.drariza.hy;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class HuiyuanTongjiReports extends SwyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_tongji_reports);
		this.setTitle("会员概要统计");
	}
}
