// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: EditGuigeDlg<br>
 * Description: 规格设置<br>
 */
public class EditGuigeDlg extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_guige_dlg);
		setTitle("规格设置");
	}
}
