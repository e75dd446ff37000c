// Not yet joined: placeholder until its issue writes it.
package com.drariza.cnswy;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;

public class ChooseTaochanPanel extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosetaochan_panel);
		setTitle("选择套餐");
	}
}
