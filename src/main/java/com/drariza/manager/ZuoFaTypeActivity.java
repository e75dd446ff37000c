// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: ZuoFaTypeActivity<br>
 * Description: 做法口味<br>
 */
public class ZuoFaTypeActivity extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuofatype_activity);
		setTitle("做法口味");
	}
}
