// Not yet joined: placeholder until its issue writes it.
package com.drariza.hy;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class HuiyuanTongjiWaterReports extends SwyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huiyuan_tongji_water_reports);
		this.setTitle("会员流水报表");
	}
}
