// Not yet joined: placeholder until its issue writes it.
package com.drariza.print;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class AllPrintersState extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allprintersstate);
		setTitle("打印机状态");
	}
}
