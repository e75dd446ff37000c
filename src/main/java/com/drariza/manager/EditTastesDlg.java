/*
 * Edits a food's taste options as one text field per row. GlobalVar.DecodeTastes decodes the
 * "tasteslist" extra into rows. Add appends an empty row, and each row's delete button removes
 * that row. OK joins the non-empty, cleaned entries with "/" in display order and returns them
 * with AUFoodActivity.RESULT_TASTES_SET_OKAY. Cancel finishes without a result.
 */
package com.drariza.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import java.util.List;

/**
 * Title: EditTastesDlg<br>
 * Description: 口味设置：每行一个口味，返回 tasteslist = a/b/c<br>
 */
public class EditTastesDlg extends SwyActivity
{
	/**
	 * Holds one row per taste; the OK handler reads child 0 of each row as the taste text.
	 */
	private LinearLayout ll_tasteslist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_tastes_dlg);
		setTitle("口味设置");
		setFinishOnTouchOutside(false);

		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
		int dlgwidth = (int) getResources().getDimension(R.dimen.popupdialog_width);
		// Same clamp as in the size dialog: the width is limited to 75% of GlobalVar.screen_width,
		// and only when the configured dialog width is larger.
		int scrwidth = Math.round(GlobalVar.screen_width * 0.75f);
		if (dlgwidth > scrwidth) {
			ViewGroup.LayoutParams lll = ll.getLayoutParams();
			lll.width = scrwidth;
			ll.setLayoutParams(lll);
		}

		ll_tasteslist = (LinearLayout) findViewById(R.id.ll_tasteslist);
		String tasteslist = getIntent().getStringExtra("tasteslist");
		// A missing extra is decoded as an empty string.
		List<String> list = GlobalVar.DecodeTastes(tasteslist == null ? "" : tasteslist);
		for (String taste : list) {
			addTasteRow(taste);
		}

		Button bt_add = (Button) findViewById(R.id.bt_addtaste);
		bt_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTasteRow("");
			}
		});

		Button bt_okay = (Button) findViewById(R.id.bt_auftype_okay);
		bt_okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < ll_tasteslist.getChildCount(); i++) {
					LinearLayout row = (LinearLayout) ll_tasteslist.getChildAt(i);
					// Each entry is trimmed and passed through GlobalVar.clearSpecialSymbols
					// before the emptiness check, so a row that becomes empty after cleaning is
					// skipped too.
					String taste = GlobalVar.clearSpecialSymbols(((EditText) row.getChildAt(0)).getText().toString().trim());
					if (taste.length() <= 0) {
						continue;	//空行不保存
					}
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(taste);
				}
				Intent intent = new Intent();
				// With no non-empty rows, the returned value is an empty string rather than a
				// missing extra. For example, rows "辣", "" and "甜" give "辣/甜".
				intent.putExtra("tasteslist", sb.toString());
				setResult(AUFoodActivity.RESULT_TASTES_SET_OKAY, intent);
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

	//增加一行口味：名称、删除
	private void addTasteRow(String taste)
	{
		// The text field fills the remaining width and the delete button keeps its natural size;
		// the button removes this exact row from ll_tasteslist.
		final LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		EditText et_taste = new EditText(this);
		et_taste.setHint("口味");
		et_taste.setSingleLine(true);
		et_taste.setText(taste);
		row.addView(et_taste, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button bt_del = new Button(this);
		bt_del.setText(R.string.delete);
		bt_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_tasteslist.removeView(row);
			}
		});
		row.addView(bt_del, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ll_tasteslist.addView(row);
	}
}
