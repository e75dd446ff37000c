/*
 * FragmentActivity counterpart of SwyActivity: it adds itself to ActivityCollector after creation
 * and removes itself on destroy, so finishAll and isActivityExist also see fragment-based screens.
 */
package com.drariza.alipush;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * 带Fragment界面的基类：在ActivityCollector中登记
 */
public class SwyFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
}
