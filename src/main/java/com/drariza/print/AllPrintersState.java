package com.drariza.print;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.function.SlideTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有打印机的状态：蓝牙、网络、云打印机各一页
 */
public class AllPrintersState extends SwyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.allprintersstate);
		setTitle("打印机状态");
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		List<String> tab_names = new ArrayList<>();
		tab_names.add("蓝牙打印机");
		tab_names.add("网络打印机");
		tab_names.add("云打印机");

		List<Fragment> fragments = new ArrayList<>();
		fragments.add(new BluetoothPrinterFragment());
		fragments.add(new KitchenPrinterFragment());
		fragments.add(new CloudPrinterFragment());

		SlideTabFragment tabfragment = (SlideTabFragment) getSupportFragmentManager().findFragmentById(R.id.fragslidertab);
		tabfragment.build(fragments, tab_names);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
