// Not yet joined: placeholder until its issue writes it.
package com.drariza.utils;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class ChooseDtDialog extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosedtdialog);
		setTitle("选择时段");
	}
}
