// Not yet joined: placeholder until its issue writes it.
package com.drariza.shop;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: ShopsManage<br>
 * Description: 分店管理<br>
 */
public class ShopsManage extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shops_manage);
		setTitle("分店管理");
	}
}
