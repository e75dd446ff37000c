// Not yet joined: placeholder until its issue writes it.
package com.drariza.print;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class PrinterXyActivity extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printerxy);
		setTitle("添加蓝牙打印机");
	}
}
