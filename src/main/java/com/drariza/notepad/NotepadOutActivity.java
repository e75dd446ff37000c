// Not yet joined: placeholder until its issue writes it.
package com.drariza.notepad;

import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

public class NotepadOutActivity extends SwyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notepadout);
		setTitle("支出一笔");
	}
}
