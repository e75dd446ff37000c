/*
 * Dialog-style screen that picks one dish plus a yes/no type and returns it as a FoodPMust under
 * "tcf" with result code 2. Dishes come from SelectFoodLand through onActivityResult, which
 * accepts only dishes without size or taste options. The okay button requires a chosen dish and
 * reads the type from the first radio button.
 */
package com.drariza.ordermust;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.manager.SelectFoodLand;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodPMust;

public class EditPmust extends SwyActivity {

	private TextView tv_foodname = null;
	/**
	 * Stays null until an acceptable dish returns, and saving is refused while it is null.
	 */
	private FoodItem _fooditem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editpmust);
		this.setFinishOnTouchOutside(false);
		
		LinearLayout ll_mainkftypedlg = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
		int dlgwidth = (int) getResources().getDimension(R.dimen.popupdialog_width);
		// Caps the dialog at 75% of screen width when the configured width is larger.
		int scrwidth = Math.round(GlobalVar.screen_width*0.75f);
		if (dlgwidth>scrwidth){
			ViewGroup.LayoutParams lll = ll_mainkftypedlg.getLayoutParams();
			lll.width = scrwidth;
			ll_mainkftypedlg.setLayoutParams(lll);
		}
		
		tv_foodname = (TextView) findViewById(R.id.tv_foodname);
		
    	Button bt_choosefood = (Button) findViewById(R.id.bt_choosefood);
    	bt_choosefood.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//点击进行选择合同出品
				Intent intent = new Intent(EditPmust.this, SelectFoodLand.class);
				// Unlike EditInOrder, no "fortaochan" extra is passed to the picker.
				startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
			}
		});
    	
    	Button bt_okay = (Button) findViewById(R.id.bt_auftype_okay);
    	bt_okay.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//保存
				if (_fooditem == null){
					Toast.makeText(EditPmust.this, "请选择一个出品", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Only rb_jjtype_1 is read: checked gives jjtype 1, anything else gives 0.
				RadioButton rb_must = (RadioButton) findViewById(R.id.rb_jjtype_1);
				boolean m_checked  = rb_must.isChecked();
				
				FoodPMust fpm = new FoodPMust();
				fpm.foodid = _fooditem.getId();
				fpm.foodname = _fooditem.getName();
				fpm.unit = _fooditem.getUnit();
				int jjt = m_checked?1:0;
				fpm.jjtype = jjt;
				
				Intent intent = new Intent();
				intent.putExtra("tcf", fpm);
		    	// Uses the same code 2 and "tcf" key as EditInOrder's result.
		    	setResult(2, intent);
				
				finish();
			}
		});
    	
    	Button bt_cancel = (Button) findViewById(R.id.bt_auftype_cancel);
    	bt_cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//取消
				finish();
			}
		});
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == FanShuActivity.REQUESTCODE_FANSHU && resultCode==FanShuActivity.RESULTCODE_SELECT_FOODITEM)
		{
			if(data != null){
				FoodItem fitem = (FoodItem) data.getSerializableExtra("fooditem");
				// A rejected dish leaves any earlier selection in place.
				if (fitem.getSizemodels().length()<=0 && fitem.getTastes().length()<=0){
					//只接受没有规格、做法的出品
					_fooditem = fitem;
					String fname = fitem.getName();
					tv_foodname.setText(fname);
				}else{
					Toast.makeText(this, "只能选择单规格无做法的出品", Toast.LENGTH_LONG).show();
				}
			}	
		}
			
    	super.onActivityResult(requestCode, resultCode, data);  
    } 
}
