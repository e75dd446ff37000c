// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: HelpActivity<br>
 * Description: 帮助与客服<br>
 */
public class HelpActivity extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		setTitle("帮助与客服");
	}
}
