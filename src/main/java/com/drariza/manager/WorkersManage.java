// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: WorkersManage<br>
 * Description: 员工管理<br>
 */
public class WorkersManage extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workers_manage);
		setTitle("员工管理");
	}
}
