/*
 * Shows every product category except the one whose id is GlobalVar.TAOCHAN_FTYPE_ID as a
 * clickable row naming its 厨打 and 传打 printers. Tapping a row opens AUFTypeActivity in edit mode.
 * loadFoodTypesDatas fills three lists by index from GlobalVar.ftypeItems and rebuilds the rows.
 * Each row's TextView id is its index, which the click listener uses to find the category id. When
 * the edit screen returns result code 1 for request 0, the lists and rows are rebuilt.
 */
package com.drariza.print;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.manager.AUFTypeActivity;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.PrinterStruct;

import java.util.ArrayList;
import java.util.List;

public class FTypePrinterSetActivity extends SwyActivity {

	/**
	 * Parallel lists: index i in each refers to the same category. They are cleared and refilled
	 * together in loadFoodTypesDatas.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	private List<String> showstringlist = new ArrayList<String>();
	
	/**
	 * Used only to turn a category's printer id strings into printer names.
	 */
	private PrinterStruct printerStruct=new PrinterStruct();
	private LinearLayout main_listLayout=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  //横向
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //竖向	
		}
		setContentView(R.layout.ftypeprinter);	
		
		setTitle("出品分类打印机设置");
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); 		
		
		main_listLayout=(LinearLayout)findViewById(R.id.ftypes_list_layout);
		loadFoodTypesDatas();
	}
	
	   private void updateOneItem(int currentposition) 
	   {
		   // Maps the row index through idlist to the category. Request code 0 is what
		   // onActivityResult checks.
		   FtypeItem ftype=GlobalVar.getFtypeItemByid(idlist.get(currentposition));
		   // 打开编辑界面
		   Intent intent = new Intent(FTypePrinterSetActivity.this,AUFTypeActivity.class);
		   intent.putExtra("addorupdate", false);   // 更新
		   intent.putExtra("ftypeid", ftype.getId()); 
		   startActivityForResult(intent, 0);	
	   }
	   	   
	private void loadFoodTypesDatas() 
	{
		idlist.clear();
		namelist.clear();
		showstringlist.clear();
				
		for(FtypeItem ftypeitem:GlobalVar.ftypeItems)
		{
			int id = ftypeitem.getId();
			if(GlobalVar.TAOCHAN_FTYPE_ID==id)  // 跳过特殊分类
			{
				continue;
			}			
			
			String name = ftypeitem.getName();
			int printtype = ftypeitem.getPrinttype();
			String printerid = ftypeitem.getPrinterid();
			int recommend = ftypeitem.getRecommend();
			
			int chuancaiptype=ftypeitem.getChuancaiptype();
			String chuancaiprintid=ftypeitem.getChuancaipid();
			
			String show_string=name;
						
			// A printer name is shown only when the print type is above 0 and the id resolves. For
			// example, type 1 with an unknown id still shows "(厨打:无)".
			PrinterStruct.PrinterItem tempprinter=printerStruct.getPrinterItemByPrinterId(printerid);
			if(printtype>0 && tempprinter!=null)
			{
				show_string+="\n(厨打:"+tempprinter.name+")";
			}else{
				show_string+="\n(厨打:无)";
			}
			
			tempprinter=printerStruct.getPrinterItemByPrinterId(chuancaiprintid);
			if(chuancaiptype>0 && tempprinter!=null)
			{
				show_string+="\n(传打:"+tempprinter.name+")";
			}else{
				show_string+="\n(传打:无)";
			}
									
			showstringlist.add(show_string);
			
			idlist.add(id);
			namelist.add(name);			
		}
		
		// Clears the old rows first, so a reload does not duplicate them.
		main_listLayout.removeAllViews();		
		for(int i=0;i<idlist.size();i++)
		{
			addItemToTablelayout(main_listLayout,i);
		}		
	}
	
	private void addItemToTablelayout(LinearLayout tablelayout,int i)
	{
		final View view=getLayoutInflater().inflate(R.layout.ftypeprinter_item, null);		
		
		TextView ftypename=(TextView)view.findViewById(R.id.tv_ftypeinfo);
		
		ftypename.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
		ftypename.setText(showstringlist.get(i));
		
		ftypename.setClickable(true);
		// The id is the list index, not the category id; onFtypeItemClickListener relies on this
		// to index idlist.
		ftypename.setId(i);
		ftypename.setOnClickListener(new onFtypeItemClickListener()); 
		
		tablelayout.addView(view);
		
		// 添加分割线
		View lineview=new View(this);
		lineview.setBackgroundColor(Color.GRAY);
		// A height of 1 in LayoutParams is in pixels, giving a one-pixel divider under each row.
		ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lineview.setLayoutParams(layoutParams); 		
		tablelayout.addView(lineview);	
	}	
	
	private class onFtypeItemClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			final int currentposition = v.getId();			
			updateOneItem(currentposition);	
		}
		
	}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.back_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; go home
				finish();
				break;	
			case R.id.mback_item:
				finish();
				break;
			}
			return super.onOptionsItemSelected(item);
		}	
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			// Reloads only when the edit screen reports result code 1; other results leave the
			// rows as they are.
			if (requestCode == 0 && resultCode == 1) {
                // load food types
				loadFoodTypesDatas();
			}
			super.onActivityResult(requestCode, resultCode, data);		
		}			
}
