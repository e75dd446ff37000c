/*
 * Edits a food's size list as rows of name and price fields. GlobalVar.DecodeSizeModels decodes
 * the incoming "guigelist" extra, and each decoded size becomes one row. Add appends a blank row,
 * and each row's delete button removes that row. OK rebuilds the list from the rows in display
 * order as name/price pairs joined by "//" and returns it with
 * AUFoodActivity.RESULT_GUIGE_SET_OKAY. Cancel finishes without setting a result.
 */
package com.drariza.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FoodGuige;

import java.util.List;

/**
 * Title: EditGuigeDlg<br>
 * Description: 规格设置：每行一个规格（名称、单价），返回 guigelist = name/price//name/price<br>
 */
public class EditGuigeDlg extends SwyActivity
{
	/**
	 * Container whose children are the rows built by addGuigeRow; the OK handler reads every child
	 * back from it.
	 */
	private LinearLayout ll_guigelist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_guige_dlg);
		setTitle("规格设置");
		// Outside touches are ignored, so edits are dropped only through Cancel or back.
		setFinishOnTouchOutside(false);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
		int dlgwidth = (int) getResources().getDimension(R.dimen.popupdialog_width);
		// The dialog is narrowed to three quarters of the screen when its configured width is
		// wider. For example, a screen width of 800 gives 600, so a 700-pixel dialog becomes 600
		// wide while a 500-pixel one keeps its size.
		int scrwidth = Math.round(GlobalVar.screen_width * 0.75f);
		if (dlgwidth > scrwidth) {
			ViewGroup.LayoutParams lll = ll.getLayoutParams();
			lll.width = scrwidth;
			ll.setLayoutParams(lll);
		}

		ll_guigelist = (LinearLayout) findViewById(R.id.ll_guigelist);
		String guigelist = getIntent().getStringExtra("guigelist");
		// A missing extra is treated as an empty string before decoding.
		List<FoodGuige> list = GlobalVar.DecodeSizeModels(guigelist == null ? "" : guigelist);
		for (FoodGuige guige : list) {
			addGuigeRow(guige.getName(), String.valueOf(guige.getPrice()));
		}

		Button bt_add = (Button) findViewById(R.id.bt_addguige);
		bt_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addGuigeRow("", "");
			}
		});

		Button bt_okay = (Button) findViewById(R.id.bt_auftype_okay);
		bt_okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < ll_guigelist.getChildCount(); i++) {
					LinearLayout row = (LinearLayout) ll_guigelist.getChildAt(i);
					// Child 0 is the name field and child 1 the price field, matching the order in
					// which addGuigeRow adds them; the name is trimmed and cleaned before the
					// emptiness check.
					String name = GlobalVar.clearSpecialSymbols(((EditText) row.getChildAt(0)).getText().toString().trim());
					String sprice = ((EditText) row.getChildAt(1)).getText().toString().trim();
					if (name.length() <= 0) {
						continue;	//没有名称的行不保存
					}
					float price = 0;
					try {
						// A price that does not parse, including an empty one, stops the whole
						// save with a toast and keeps the dialog open; nothing is returned.
						price = Float.parseFloat(sprice);
					} catch (Exception e) {
						Toast.makeText(EditGuigeDlg.this, "规格 [" + name + "] 的单价无效", Toast.LENGTH_LONG).show();
						return;
					}
					if (sb.length() > 0) {
						sb.append("//");
					}
					// The price is written from the parsed float, so "12" becomes "12.0". For
					// example, rows 大/12 and 小/8.5 give "大/12.0//小/8.5".
					sb.append(name + "/" + price);
				}
				Intent intent = new Intent();
				intent.putExtra("guigelist", sb.toString());
				setResult(AUFoodActivity.RESULT_GUIGE_SET_OKAY, intent);
				finish();
			}
		});

		Button bt_cancel = (Button) findViewById(R.id.bt_auftype_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//增加一行规格：名称、单价、删除
	private void addGuigeRow(String name, String price)
	{
		// Each row holds a name field and a price field that share the width equally, plus a
		// delete button at its natural width; deleting removes this exact row from ll_guigelist.
		final LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		EditText et_name = new EditText(this);
		et_name.setHint("规格名称");
		et_name.setSingleLine(true);
		et_name.setText(name);
		row.addView(et_name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		EditText et_price = new EditText(this);
		et_price.setHint("单价");
		et_price.setSingleLine(true);
		// The number class with the decimal flag makes the keyboard offer digits and a decimal
		// point.
		et_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et_price.setText(price);
		row.addView(et_price, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button bt_del = new Button(this);
		bt_del.setText(R.string.delete);
		bt_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_guigelist.removeView(row);
			}
		});
		row.addView(bt_del, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ll_guigelist.addView(row);
	}
}
