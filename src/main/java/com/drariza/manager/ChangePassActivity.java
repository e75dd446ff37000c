// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: ChangePassActivity<br>
 * Description: 修改管理员密码<br>
 */
public class ChangePassActivity extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pass_activity);
		setTitle("修改管理员密码");
	}
}
