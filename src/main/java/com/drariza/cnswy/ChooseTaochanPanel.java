/*
 * Shows the set meal passed in as the "fooditem" extra: its name and price go in a heading,
 * followed by one text row for each item decoded from its taochan list string. Confirming hands
 * the same item back with RESULTCODE_CHOOSETAOCHAN. Cancelling, or touching outside the panel,
 * finishes without setting a result.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodTaochan;

import java.util.List;

/**
 * 套餐面板：显示套餐（fooditem）包含的出品（taochanlist），确定后返回 RESULTCODE_CHOOSETAOCHAN 和 fooditem。
 */
public class ChooseTaochanPanel extends SwyActivity
{
	private FoodItem foodItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choosetaochan_panel);

		setFinishOnTouchOutside(true);

		LinearLayout mainpanel = (LinearLayout) findViewById(R.id.ll_maintaochan);

		// 面板宽度不超过屏幕宽度的四分之三
		int panelwidth = (int) this.getResources().getDimension(R.dimen.popupdialog_width);
		// Caps the panel at three quarters of the screen width. For example, on a 1080 px screen
		// maxwidth is 810, so a 900 px dimension is narrowed to 810 while a smaller one keeps the
		// layout width.
		int maxwidth = Math.round(GlobalVar.screen_width * 0.75f);
		if (panelwidth > maxwidth)
		{
			ViewGroup.LayoutParams params = mainpanel.getLayoutParams();
			params.width = maxwidth;
			mainpanel.setLayoutParams(params);
		}

		Intent intent = getIntent();
		// The extra is required, because the title, heading and list below all read it directly.
		foodItem = (FoodItem) intent.getSerializableExtra("fooditem");
		setTitle(foodItem.getName());

		TextView tv_taochantitle = (TextView) findViewById(R.id.tv_taochantitle);
		tv_taochantitle.setText(foodItem.getName() + "  ￥" + GlobalVar.getSmartF(foodItem.getPrice()));

		// 套餐包含的出品：名称 数量单位
		LinearLayout ll_taochanfoods = (LinearLayout) findViewById(R.id.ll_taochanlist);
		List<FoodTaochan> taochanlist = GlobalVar.DecodeTaochanList(foodItem.getTaochanlist());
		for (FoodTaochan taochan : taochanlist)
		{
			TextView tv = new TextView(this);
			tv.setTextSize(16);
			tv.setPadding(8, 6, 8, 6);
			// Each row is the name, two spaces, then the count formatted by getSmartF followed
			// directly by the unit.
			tv.setText(taochan.getName() + "  " + GlobalVar.getSmartF(taochan.getCount()) + taochan.getUnit());
			ll_taochanfoods.addView(tv);
		}

		Button okayButton = (Button) findViewById(R.id.bt_taochan_okay);
		okayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.putExtra("fooditem", foodItem);
				setResult(FanShuActivity.RESULTCODE_CHOOSETAOCHAN, intent);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.bt_taochan_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
