// Not yet joined: placeholder until its issue writes it.
package com.drariza.cnswy;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;

public class ChoosedSeatsActivity extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosedseats);
		setTitle("选择台位");
	}
}
