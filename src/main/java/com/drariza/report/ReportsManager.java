/*
 * Serves as the entry screen for sales reports. It fixes the screen orientation and layout from
 * the shared landscape flag, then wires each button to a report screen. The summary button passes
 * the current phone to ReportsTongjiActivity. Four other buttons open ReportsFoodsSaleActivity
 * with a "type" extra of 0 to 3, so that one activity serves four reports chosen by the number.
 * The up arrow in the action bar closes the screen.
 */
package com.drariza.report;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

public class ReportsManager extends SwyActivity {
    
    private TextView tv_businesspoint = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The orientation is requested together with its matching layout, so the landscape layout
		// never appears in portrait or the reverse. The flag is read only here, so changing it
		// later does not affect a screen that is already open.
		if(GlobalVar.is_landscape == true)
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.reportsloader_lan);
		}
		else
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.reportsloader);
		}
		setTitle("销售报表");
		
		ActionBar actionBar = getActionBar();
		// The mask limits the change to the home-as-up bit, which is set to the opposite of its
		// current value. All other display options keep their values.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		tv_businesspoint = (TextView)findViewById(R.id.tv_businesspoint);
		
		((Button)findViewById(R.id.bt_setbusinesspoint)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			}});
		
		((Button)findViewById(R.id.bt_shouyinghuizhong)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportsManager.this,ReportsTongjiActivity.class);
				// ReportsTongjiActivity reads this "phone" extra as the account it queries and
				// shows in its subtitle.
				intent.putExtra("phone", GlobalVar.current_phone);
				startActivity(intent);
			}});
		
		((Button)findViewById(R.id.bt_foodsalebymoneycounts)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportsManager.this,ReportsFoodsSaleActivity.class);
				// The number is the only thing that tells the four food-sale reports apart.
				intent.putExtra("type", 0);
				startActivity(intent);
			}});
		
		((Button)findViewById(R.id.bt_foodsalebycountsort)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportsManager.this,ReportsFoodsSaleActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}});
		
		((Button)findViewById(R.id.bt_operatorsale)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportsManager.this,ReportsFoodsSaleActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}});
		
		((Button)findViewById(R.id.bt_taochansale)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportsManager.this,ReportsFoodsSaleActivity.class);
				intent.putExtra("type", 3);
				startActivity(intent);
			}});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		// Tapping the up arrow ends this screen, and the item is still handed to the superclass
		// afterwards.
		if(id == android.R.id.home) 
			this.finish();
		
		return super.onOptionsItemSelected(item);
	}
}
