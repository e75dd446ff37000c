/*
 * Dialog-style screen for one food line of an order: the user picks a dish, adjusts count, unit
 * price and taste, and the line goes back to the caller as a FoodOrder under "tcf" with result
 * code 2. Dish picking goes through SelectFoodLand and, for dishes with size or taste options,
 * also through ChooseGuigePanel; both answer in onActivityResult, which sets _fooditem and
 * _sizemodel and prefills the inputs. The okay button validates the inputs and returns nothing
 * until a dish is chosen.
 */
package com.drariza.ordermust;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.ChooseGuigePanel;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.manager.SelectFoodLand;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodOrder;

public class EditInOrder extends SwyActivity {

	private TextView tv_foodname = null;
	private EditText et_tcfcounts = null;
	private EditText et_tcfprice = null;
	private EditText et_tcftaste = null;
	
	/**
	 * Built only when okay is pressed with valid input.
	 */
	private FoodOrder foodOrder = null;
	/**
	 * Dish chosen so far; it stays null until a pick returns, and while it is null saving is
	 * refused.
	 */
	private FoodItem _fooditem = null;
	/**
	 * Size text from ChooseGuigePanel, empty for dishes without options; it is returned as chosen
	 * because the user cannot edit it here.
	 */
	private String _sizemodel = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editorder);
		this.setFinishOnTouchOutside(false);
		
		LinearLayout ll_mainkftypedlg = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
		int dlgwidth = (int) getResources().getDimension(R.dimen.popupdialog_width);
		// Caps the dialog at 75% of screen width: on a 480 px screen it becomes 360 px when the
		// configured width is larger.
		int scrwidth = Math.round(GlobalVar.screen_width*0.75f);
		if (dlgwidth>scrwidth){
			ViewGroup.LayoutParams lll = ll_mainkftypedlg.getLayoutParams();
			lll.width = scrwidth;
			ll_mainkftypedlg.setLayoutParams(lll);
		}
		
		tv_foodname = (TextView) findViewById(R.id.tv_foodname);
		et_tcfcounts = (EditText) findViewById(R.id.et_ordercounts);
		et_tcfprice = (EditText) findViewById(R.id.et_orderprice);
		et_tcftaste = (EditText) findViewById(R.id.et_ordertaste);
		
    	Button bt_choosefood = (Button) findViewById(R.id.bt_choosefood);
    	bt_choosefood.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//点击进行选择合同出品
				Intent intent = new Intent(EditInOrder.this, SelectFoodLand.class);
				intent.putExtra("fortaochan", true);
				startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
			}
		});
    	
    	Button bt_okay = (Button) findViewById(R.id.bt_auftype_okay);
    	bt_okay.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				//保存
				if (_fooditem == null){
					Toast.makeText(EditInOrder.this, "请选择一个出品", Toast.LENGTH_LONG).show();
					return;
				}
				
				String scounts = et_tcfcounts.getText().toString();
				float fcounts = 0;
				// An empty or unparsable count stays 0 and is rejected below.
				try{fcounts = Float.parseFloat(scounts);}catch(Exception e){}
				
				String sprice = et_tcfprice.getText().toString();
				// An empty price means 0 and is accepted, while text that fails to parse stays -1
				// and is rejected: "" gives 0, "abc" gives -1, "12.5" gives 12.5.
				float fprice = sprice.length()>0 ? -1 : 0;
				try{fprice = Float.parseFloat(sprice);}catch(Exception e){}
				
				String taste = et_tcftaste.getText().toString();
				taste = GlobalVar.clearSpecialSymbols(taste);
				// The count must lie in (0, 10000]: "0.5" passes, while "0" and "20000" fail.
				if (fcounts <=0 || fcounts > 10000f){
					Toast.makeText(EditInOrder.this, "出品名称为空或者有无效字符，且数量不能小于0", Toast.LENGTH_LONG).show();
					return;
				}
				if (fprice < 0){
					Toast.makeText(EditInOrder.this, "单价无效", Toast.LENGTH_LONG).show();
					return;
				}
				
				foodOrder = new FoodOrder();
				foodOrder.foodid = _fooditem.getId();
				foodOrder.count = fcounts;
				foodOrder.price = fprice;
				foodOrder.sizemodel = _sizemodel;
				foodOrder.taste = taste;
				foodOrder.unit = _fooditem.getUnit();
				foodOrder.foodname = _fooditem.getName();
				
				Intent intent = new Intent();
				intent.putExtra("tcf", foodOrder);
		    	// 2 is the result code AUOrderActivity checks for a new line.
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
		// A dish with no size or taste options is taken at once, with count 1 and its list price;
		// any other dish goes to ChooseGuigePanel under the same request code.
		if(requestCode == FanShuActivity.REQUESTCODE_FANSHU && resultCode==FanShuActivity.RESULTCODE_SELECT_FOODITEM && data != null)
		{
			FoodItem fitem = (FoodItem) data.getSerializableExtra("fooditem");
			if (fitem.getSizemodels().length()<=0 && fitem.getTastes().length()<=0){
				//如果出品没有规格、做法，则直接选择,否则进入下一页面
				_fooditem = fitem;
				String fname = fitem.getName();
				tv_foodname.setText(fname);
				et_tcfcounts.setText("1");
				et_tcfprice.setText(String.valueOf(fitem.getPrice()));
				_sizemodel = "";
				et_tcftaste.setText("");
			}else{
				//转到选择规格界面
				Intent intent = new Intent(this, ChooseGuigePanel.class);
				intent.putExtra("fooditem", fitem);
				startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);				
			}
		}else if(FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_CHOOSEGUIGE == resultCode){	
			//选择规格完毕，转回本页面
			int foodid = data.getIntExtra("foodid", 0);
			float price = data.getFloatExtra("price", 0f);
			String sizemodels = data.getStringExtra("sizemodels");
			String tastes = data.getStringExtra("tastes");
			FoodItem fitem = GlobalVar.getFoodItemByid(foodid);
			if(fitem!=null){
				_fooditem = fitem;
				String fname = fitem.getName();
				// Sizes are appended only to the displayed name; foodname in the result stays the
				// plain dish name.
				if(sizemodels.length()>0){
					fname = fname + "," + sizemodels;
				}
				tv_foodname.setText(fname);
				et_tcfcounts.setText("1");
				et_tcfprice.setText(String.valueOf(price));
				_sizemodel = sizemodels;
				et_tcftaste.setText(tastes);
			}
		}
			
    	super.onActivityResult(requestCode, resultCode, data);  
    }  
}
