/*
 * Lets the user browse and edit products grouped by category, using the category and product lists
 * held in GlobalVar. The activity builds one clickable row per category and adds a trailing
 * "+添加分类" row whose id is the sentinel -100. Choosing a real category tells the embedded
 * FoodFragment to filter GlobalVar.foodItems by that category id and redraw its rows. The fragment
 * can show, edit or delete a product, and can swap recommend values between neighbouring rows. It
 * sends these changes to the server through AsyncTasks, patches GlobalVar.foodItems from the
 * replies and redraws the list. loadFoodTypesDatas reads the fragment's chosen category, so the
 * fragment must already exist in the layout when it runs.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.FTypePrinterSetActivity;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodGuige;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.ProgressDialogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Category side of the screen; the product list lives in the FoodFragment found by
 * R.id.foodfragment.
 */
public class FoodsActivity extends SwyFragmentActivity
{
	/**
	 * Parallel to namelist: entry i holds the category id for row i, and i is also that row's view
	 * id. The last entry is always -100, the "add category" row.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	
	/**
	 * Index into idlist of the highlighted category, or -1 when none is selected; the add-product
	 * menu item refuses to work while it is -1.
	 */
	private int _currentitemindex = -1;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖向屏幕
		setContentView(R.layout.foodsetter);
		setTitle("出品管理");
		
    	ActionBar actionBarhelp = this.getActionBar();
    	// setDisplayOptions(options, mask) changes only the bits named in the mask, so the XOR
    	// flips the home-as-up bit from its current value; starting from off, it ends up on.
    	actionBarhelp.setDisplayOptions(actionBarhelp.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);//显示返回按钮
		
	    // Must be assigned before loadFoodTypesDatas, which clears and refills this layout.
	    main_listLayout = (LinearLayout)this.findViewById(R.id.ftypes_list_layout);
	    
	    // Safe to call here because setContentView has already created the fragment declared in
	    // the layout, and findFragmentById needs it.
	    loadFoodTypesDatas();
	    
	    Button bt = (Button)this.findViewById(R.id.bt_foodtypeset);
	    bt.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				Intent myIntent = new Intent(FoodsActivity.this, FTypePrinterSetActivity.class);
				startActivity(myIntent);
			}
	    });
	}
	
	private LinearLayout main_listLayout = null;
	/**
	 * Rebuilds the category rows and chooses which one to highlight. It keeps the fragment's
	 * current category if that id is still in idlist, otherwise it picks the first entry. For
	 * example, with idlist [3, 7, -100], a fragment on 7 stays on 7, while a fragment on -1 moves
	 * to 3.
	 */
	private void loadFoodTypesDatas()
	{
	    //ftypes
	    idlist.clear();
	    namelist.clear();
	    int ftypeid = -1;
        for(FtypeItem item : GlobalVar.ftypeItems)
        {
        	ftypeid = item.getId();
        	// That category is left out of the list, so it can never be chosen here.
        	if(GlobalVar.TAOCHAN_FTYPE_ID == ftypeid)//跳过特殊类别
        		continue;
        	
        	String name = item.getName();
            idlist.add(ftypeid);
            namelist.add(name);
        }
        
        // The sentinel goes last, so idlist always has at least one entry, and a size above 1
        // means at least one real category comes first.
        idlist.add(-100);//添加"添加类别"
        namelist.add("+添加分类");
        
        FoodFragment fragment = (FoodFragment)getSupportFragmentManager().findFragmentById(R.id.foodfragment);
        int fftid = fragment.getChooseFtypeid();
        
        // Since the sentinel is last, idlist.get(0) is a real category whenever this branch runs.
        if(idlist.size() > 1)
        {
        	boolean isok = false;
        	for(int i = 0; i < idlist.size(); i++)
        	{
        		if(fftid == idlist.get(i).intValue())
        		{
        			isok = true;
        			break;
        		}
        	}
        	if(!isok)
        		fftid = idlist.get(0).intValue();
        }
        else
        {
        	// With only the add row present, -1 matches no row, so nothing is highlighted and the
        	// fragment filters for category -1.
        	fftid = -1;
        	_currentitemindex = -1;
        }
        
        main_listLayout.removeAllViews();
        int sn = 0;
        for(int i = 0; i < idlist.size(); i++)
        {
        	boolean isselected = false;
        	if(idlist.get(i).intValue() == fftid)
        		isselected = true;
        	
        	// Each row is followed by a separator view, so the layout ends up with twice as many
        	// children as idlist has entries.
        	addItemToTablelayout(main_listLayout, sn++, i, isselected);
        	
        	if(isselected)
        		_currentitemindex = i;
        }
        
        // Runs after the rows are built; this also stores fftid in the fragment, so later calls to
        // getChooseFtypeid return it.
        fragment.loadFoodsByFtype(fftid);
	}
	
	//顺便设置点击响应方法
	private void addItemToTablelayout(LinearLayout tl, int hight, int index, boolean isselected)
	{
        LayoutInflater inflater=getLayoutInflater();
        View view =inflater.inflate(R.layout.columns_one, null);
        view.setClickable(true);
        view.setId(index);
        view.setOnClickListener(new onFtypeItemClickListener());
        
		TextView tv_data1 = (TextView)view.findViewById(R.id.tv_data1);
		tv_data1.setText(namelist.get(index));
		
		if(isselected)
		{
			view.setBackgroundColor(getResources().getColor(R.color.steelblue));
			tv_data1.setTextColor(Color.WHITE);
		}
		else
		{
			view.setBackground(getResources().getDrawable(R.drawable.tablerowselector2));
			tv_data1.setTextColor(Color.BLACK);
		}
		// Runs after the selection styling, so the add row always shows red text on the selector
		// background, whatever isselected was.
		if(-100 == idlist.get(index).intValue())//特类的颜色改为白底红字
		{
			view.setBackground(getResources().getDrawable(R.drawable.tablerowselector2));
			tv_data1.setTextColor(Color.RED);
		}

		tl.addView(view);//filllayout

		View lv = new View(this);
		lv.setBackgroundColor(Color.GRAY);//分割线颜色
		// A separator one pixel high that spans the full width of the parent.
		lv.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 1));//分割线
		tl.addView(lv);
	}
	
	/**
	 * Handles taps on category rows; the sentinel row opens the category editor, and any other row
	 * switches the product list.
	 */
	private class onFtypeItemClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The view id was set to the row's index in idlist by addItemToTablelayout.
			int position = v.getId();
			int ftypeid = idlist.get(position);
			if(-100 == ftypeid)//add
			{
		        Intent intent = new Intent(FoodsActivity.this, AUFTypeActivity.class);
		        intent.putExtra("addorupdate", true); //true表示是添加，false表示更改
		        // The result comes back through this activity's onActivityResult, which rebuilds
		        // the list only when RESULT_NEWFTYPE_OKAY is returned.
		        FoodsActivity.this.startActivityForResult(intent, FoodsClass.REQUESTCODE_NEWFTYPE);
			}
			else
			{
				_currentitemindex = position;
				FoodFragment fragment = (FoodFragment)FoodsActivity.this.getSupportFragmentManager().findFragmentById(R.id.foodfragment);
				fragment.loadFoodsByFtype(ftypeid);
				
	            // All rows are rebuilt just to move the highlight onto the tapped category; the
	            // click listeners are attached again on every rebuild.
	            main_listLayout.removeAllViews();
	            int sn = 0;
	            for(int i = 0; i < idlist.size(); i++)
	            {
	            	boolean isselected = false;
	            	if(idlist.get(i) == ftypeid)
	            		isselected = true;
	            	
	            	addItemToTablelayout(main_listLayout, sn++, i, isselected);
	            }
			}
		}
	}

	///ADD//////////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.add_menu, menu);
        
        // Relabels the first item of add_menu, the one handled as R.id.addtion_item below.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setTitle("添加出品");
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case R.id.addtion_item://添加
	        	// -1 means no category is selected, for example when only the add row exists, so a
	        	// new product would have no category to go into.
	        	if(-1 == _currentitemindex)
	        	{
	        		Toast.makeText(FoodsActivity.this, "请选择一个出品分类", Toast.LENGTH_SHORT).show();
	        	}
	        	else
	        	{
	        		FoodFragment f = (FoodFragment)this.getSupportFragmentManager().findFragmentById(R.id.foodfragment);
	        		f.addNewFood();
	        	}
				// Returns true to consume the add item; the home case instead falls through to
				// super after finish().
				return true;
			case android.R.id.home://返回
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	///ADD//////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both the request code and the result code must match; any other result, including a
		// cancel, leaves the list as it is.
		if(FoodsClass.REQUESTCODE_NEWFTYPE == requestCode && FoodsClass.RESULT_NEWFTYPE_OKAY == resultCode)
		{
			loadFoodTypesDatas();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Rebuilds from GlobalVar.ftypeItems whenever the activity restarts after being stopped,
		// and keeps the selected category if its id is still present.
		loadFoodTypesDatas();
	}
	
	//FOODS Fragment //////////////////////////////////////////////////////////////////////////
	public static class FoodFragment extends Fragment
	{
	    //foods
	    private List<Integer> idlist = new ArrayList<Integer>();
	    /**
	     * Parallel to idlist and recommandlist: index i is the row position and also the view id
	     * of that row and its buttons.
	     */
	    private List<String> namelist = new ArrayList<String>();
	    /**
	     * Recommend value of each listed product; the up and down buttons swap these values
	     * between neighbours.
	     */
	    private List<Integer> recommandlist = new ArrayList<Integer>();
	    /**
	     * Category currently shown; -1 until loadFoodsByFtype is first called.
	     */
	    private int _ftypeid = -1;
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
			super.onSaveInstanceState(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Kept so addItemToTablelayout can inflate rows later; rows cannot be built before
			// onCreateView has run.
			factory = inflater;
			View v = factory.inflate(R.layout.foods, container, false);
		    
			//foods
		    main_listLayout = (LinearLayout)v.findViewById(R.id.foods_list_layout);
		    
			return v;
		}
		
		/**
		 * Opens the product editor in add mode for the current category; the result is handled by
		 * this fragment's onActivityResult.
		 */
		public void addNewFood()
		{
	        Intent intent = new Intent(FoodFragment.this.getActivity(), AUFoodActivity.class);
	        intent.putExtra("addorupdate", true); //true表示是添加，false表示更改
	        intent.putExtra("ftypeid", _ftypeid);
	        // Started from the fragment, not the activity, so the result comes back to
	        // FoodFragment.onActivityResult.
	        FoodFragment.this.startActivityForResult(intent, FoodsClass.REQUESTCODE_NEWFOOD);
		}
		
		public int getChooseFtypeid()
		{
			return _ftypeid;
		}
		
		public void loadFoodsByFtype()
		{
			loadFoodsByFtype(_ftypeid);
		}
		
		/**
		 * Stores ftypeid, then rebuilds the three parallel lists from the products in
		 * GlobalVar.foodItems with that category, in list order. A product named X with price 12.5
		 * and rebate 100 shows as "X (￥12.5, 可折扣)"; any rebate other than 100 shows "不可折扣".
		 */
		public void loadFoodsByFtype(int ftypeid)
		{
			_ftypeid = ftypeid;
			
	        idlist.clear();
	        namelist.clear();
	        recommandlist.clear();
	        
			for(FoodItem fi : GlobalVar.foodItems)
			{
				if(_ftypeid != fi.getFtypeid())
					continue;
				int id = fi.getId();
				String name = fi.getName();
				float price = fi.getPrice();
				int rebate = fi.getRebate();
				String rebatestring = "不可折扣";
				if(100.0F == rebate)
					rebatestring = "可折扣";
				int recommand = fi.getRecommend();
				
				idlist.add(id);
				recommandlist.add(recommand);
				namelist.add(name + " (￥" + price + ", " + rebatestring + ")");
			}
			// Shows the count of products in the selected category in the activity's action bar.
			FoodFragment.this.getActivity().getActionBar().setSubtitle("此分类共 " + idlist.size() + " 份出品");
			
	        main_listLayout.removeAllViews();
	        int sn = 0;
	        for(int i = 0; i < idlist.size(); i++)
	        {
	        	// Product rows are never highlighted; only the category list marks a selection.
	        	addItemToTablelayout(main_listLayout, sn++, i, false);
	        }
		}
		
		private LayoutInflater factory = null;
		private LinearLayout main_listLayout = null;
		//顺便设置点击响应方法
		private void addItemToTablelayout(LinearLayout tl, int hight, int index, boolean isselected)
		{
	        LayoutInflater inflater = factory;
	        View view = inflater.inflate(R.layout.food_item, null);//food_item
			view.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
	        view.setClickable(true);
	        view.setId(index);
	        view.setOnClickListener(new onFoodItemClickListener());
	        
			TextView zhutv = (TextView)view.findViewById(R.id.tv_foodinfo);
			zhutv.setText(namelist.get(index));
			
			ImageButton recommandtop = (ImageButton)view.findViewById(R.id.bt_topffrecommand);
			recommandtop.setId(index);
			// The move-to-top button is hidden, so only the up and down buttons can be reached.
			recommandtop.setVisibility(View.GONE);
			ImageButton recommanddown = (ImageButton)view.findViewById(R.id.bt_downffrecommand);
			recommanddown.setId(index);
			ImageButton recommandup = (ImageButton)view.findViewById(R.id.bt_upffrecommand);
			recommandup.setId(index);
			
			recommandtop.setOnClickListener(new onRecommandTopCountsListener());
			recommanddown.setOnClickListener(new onRecommandDownCountsListener());
			recommandup.setOnClickListener(new onRecommandUpCountsListener());

			tl.addView(view);//filllayout

			View lv = new View(getActivity());
			lv.setBackgroundColor(Color.GRAY);//分割线颜色
			lv.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 1));//分割线
			tl.addView(lv);
		}
		
		private class onFoodItemClickListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				// Final so the dialog callback, which runs later, can still use the tapped row's
				// index.
				final int currentposition = v.getId();
				
		        new AlertDialog.Builder(FoodFragment.this.getActivity())
		        .setItems(R.array.show_delete_update2,
		                  new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	// which is the position of the chosen entry in
		            	// R.array.show_delete_update2, in the order view, edit, delete.
		            	if(0 == which) //查看
		            	{
		            		showOneItem(currentposition);
		            	}
		                else if(1 == which) //修改
		                {
		                	updateOneItem(currentposition);
		                }
		                else if(2 == which) //删除
		                {
		                	deleteOneItem(currentposition);
		                }
		            }
		        }).create().show();
			}
		}
		
		/**
		 * Makes a blocking HTTP GET and decodes the body into a Bitmap. It must run off the main
		 * thread, which is why it is only called from doInBackground. It returns null after an
		 * IOException, and the connection is closed in finally on both paths.
		 */
		private Bitmap getBitmapFromServer(String url)
		{
			URL u = null;  
	        try
	        {  
	            u = new URL(url);  
	        } catch (MalformedURLException e1)
	        {  
	            e1.printStackTrace();  
	        }
	         
	        HttpURLConnection conn = null;
	        try {
	            conn = (HttpURLConnection)u.openConnection();
	            
	            conn.setDoInput(true);  
	            conn.connect();
	            InputStream is = conn.getInputStream();        
	            Bitmap bmp = BitmapFactory.decodeStream(is);        
	            is.close();
	            return bmp;
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } finally {
	            if (conn != null) conn.disconnect();
	        }
	        return null;
		}
		
		/**
		 * Downloads an image in the background and sets it on the given ImageView on the UI
		 * thread; a null result leaves the view unchanged.
		 */
		private class SyncDownloadBitmapTask extends AsyncTask<String, Void, Bitmap>
		{
			private ImageView imageView = null;
			SyncDownloadBitmapTask(ImageView imageView)
			{
				this.imageView = imageView;
			}
			
			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (null != result)
				{
					this.imageView.setImageBitmap(result);
				}
	        }

		    @Override
		    protected Bitmap doInBackground(String ... args)
		    {
		        String imgUrl = args[0];
		        return getBitmapFromServer(imgUrl);
		    }
		}
		
		/**
		 * Builds a text summary of one product from its GlobalVar record and shows it in a dialog
		 * with its photo; it returns silently if the id is no longer in GlobalVar.
		 */
		private void showOneItem(int tempsn)
		{
			int foodid = idlist.get(tempsn);
			FoodItem fi = GlobalVar.getFoodItemByid(foodid);
			if(null == fi)
				return;
			
			String codeid = fi.getCodeid();
			String name = fi.getName();
			float price = fi.getPrice();
			String unit = fi.getUnit();
			int rebate = fi.getRebate();
			String helpcode = fi.getHelpcode();
			String info = fi.getInfo();
			String rebate2 = "不可折扣";
			if(100.0F == rebate)
				rebate2 = "可折扣";
			String inxcx = "不可扫码点餐";
			// Only the value 1 counts as yes, here and for the packing fee below; any other value
			// reads as no.
			if(1 == fi.getSaleinxcx())
				inxcx = "可扫码点餐";
			String paypf = "不收打包费";
			if(1 == fi.getPaypacketfee())
				paypf = "收打包费";
			
			List<FoodGuige> fgs = GlobalVar.DecodeSizeModels(fi.getSizemodels());
			String guiges = "";
			for(int i = 0; i < fgs.size(); i++)
			{
				FoodGuige fg = fgs.get(i);
				String guigename = fg.getName();
				// Each size spec is written on its own line as "name：price".
				guiges += guigename + "：" + fg.getPrice() + "\n";
			}
			
			List<String> ts = GlobalVar.DecodeTastes(fi.getTastes());
			String tastes = "";
			for(int i = 0; i < ts.size(); i++)
			{
				String onetaste = ts.get(i);
				// Every taste, including the last, is followed by ";", so "a" and "b" become
				// "a;b;".
				tastes += onetaste + ";";
			}
			
			String info_food = "编码：" + codeid + "\n单价：￥" + price 
					+ "\n单位：" + unit
					+ "\n属性：" + rebate2 + "；" + inxcx + "；" + paypf
					+ "\n助记码：" + helpcode
					+ "\n描述：" + info
					+ "\n\n" + "[规格]：" + "\n" + guiges
					+ "\n" + "[做法口味]：" + "\n" + tastes
					;
			
	        LayoutInflater factory = LayoutInflater.from(FoodFragment.this.getActivity());
	        View aadView = factory.inflate(R.layout.show_food, null);
	        TextView tv = (TextView)aadView.findViewById(R.id.textview);
	        tv.setText(info_food);
	        
	        ImageView iv = (ImageView)aadView.findViewById(R.id.imageview);
	        String strurl = GlobalVar.getFoodPhotoPath(foodid);
	        String[] strs = new String[]{strurl};
	        // The download starts before the dialog opens, so the text appears first and the photo
	        // fills in when the task finishes.
	        new SyncDownloadBitmapTask(iv).execute(strs);
	        
	        new AlertDialog.Builder(FoodFragment.this.getActivity())
	            .setTitle(name)
	            .setView(aadView)
	            .setPositiveButton(R.string.okay, null)
	            .create()
	            .show();
		}
		
		/**
		 * Asks for confirmation first; the server request is sent only when the delete button is
		 * pressed.
		 */
		private void deleteOneItem(int tempsn)
		{
			final int foodid = idlist.get(tempsn);
			String breason = "你是否确定删除 [" + namelist.get(tempsn) + "] 此出品?";
			new AlertDialog.Builder(FoodFragment.this.getActivity()).
			setTitle(breason)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String params = "code=del-food&phone=" + GlobalVar.current_phone + "&foodid=" + foodid;
					DelFoodToServerTask task = new DelFoodToServerTask(foodid);
					task.execute(params);
				}
			}).setNegativeButton(R.string.cancel, null).create().show();
		}
		/**
		 * Posts the delete request, then removes the product from GlobalVar.foodItems only after
		 * the server's reply contains "success".
		 */
		private class DelFoodToServerTask extends AsyncTask<String, Void, String>
		{
			private int _foodid = -1;
			public DelFoodToServerTask(int foodid)
			{
				_foodid = foodid;
			}
			
			@Override
			protected void onPreExecute()
			{
				ProgressDialogUtil.showProgressDialog(getActivity(), "正在删除数据...");
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				ProgressDialogUtil.dismiss();
				if(null != result && result.contains("success"))
				{
					FoodItem fi = GlobalVar.getFoodItemByid(_foodid);
					if(null != fi)
						GlobalVar.foodItems.remove(fi);
					
					// Rebuilds the list for the category that is still shown, so the deleted row
					// disappears.
					loadFoodsByFtype();//再次初始化foods
				}
				else
				{
					// The reply "quote" gets its own message; any other failure, including a null
					// reply, shows the generic one.
					if("quote".equals(result))result = "此出品有未结账的账单，无法删除！";
					else result = "数据删除失败?";
					Toast.makeText(FoodFragment.this.getActivity(), result, Toast.LENGTH_LONG).show();
				}
			}

			@Override
		    protected String doInBackground(String... params)
			{
		        // Runs on the background thread and returns the server's response body for
		        // onPostExecute.
		        return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);
		    }
		}
		
		/**
		 * Opens the same editor in update mode, passing the product id instead of a category id;
		 * the result uses the same request code as adding.
		 */
		private void updateOneItem(int tempsn)
		{
			int foodid = idlist.get(tempsn);
			
	        Intent intent = new Intent(FoodFragment.this.getActivity(), AUFoodActivity.class);
	        intent.putExtra("addorupdate", false); //true表示是添加，false表示更改
	        intent.putExtra("foodid", foodid);
	        FoodFragment.this.startActivityForResult(intent, FoodsClass.REQUESTCODE_NEWFOOD);
		}
		
		/**
		 * Handles the hidden top button: row 0 is skipped. The new value is the first row's value
		 * minus 1, and 0 is skipped over, so a first value of 5 gives 4 and a first value of 1
		 * gives -1. Only foodid1 is filled in.
		 */
		private class onRecommandTopCountsListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if(id > 0)
				{
					int topcounts = recommandlist.get(0).intValue() - 1;
					if(0 == topcounts)topcounts = topcounts - 1;
									
					String str = "code=update-food-recommend&phone=" + GlobalVar.current_phone + "&foodid1=" + idlist.get(id) + "&recommend1="+ topcounts 
							+ "&foodid2=&recommend2=";
					UFoodRecommendToServerTask task = new UFoodRecommendToServerTask();
					task.execute(str);
				}
			}
		}
		
		/**
		 * Swaps the recommend values of this row and the next; the last row does nothing. If rows
		 * 0 and 1 hold 8 and 3, tapping row 0 sends recommend1=3 for row 0 and recommend2=8 for
		 * row 1.
		 */
		private class onRecommandDownCountsListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if(id + 1 < recommandlist.size())//当前不是最后一个
				{
					int currentcounts = recommandlist.get(id).intValue();//当前
					int nextcounts = recommandlist.get(id + 1).intValue();//下一个
					
					String str = "code=update-food-recommend&phone=" + GlobalVar.current_phone 
							+ "&foodid1=" + idlist.get(id) + "&recommend1="+ nextcounts 
							+ "&foodid2=" + idlist.get(id + 1) + "&recommend2="+ currentcounts;
					UFoodRecommendToServerTask task = new UFoodRecommendToServerTask();
					task.execute(str);
				}
			}
		}
		
		/**
		 * The mirror of the down handler: swaps values with the previous row, and row 0 does
		 * nothing.
		 */
		private class onRecommandUpCountsListener implements OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if(id - 1 >= 0)//当前不是最前一个
				{
					int currentcounts = recommandlist.get(id).intValue();//当前
					int pingcounts = recommandlist.get(id - 1).intValue();//上一个
					
					String str = "code=update-food-recommend&phone=" + GlobalVar.current_phone 
							+ "&foodid1=" + idlist.get(id) + "&recommend1="+ pingcounts 
							+ "&foodid2=" + idlist.get(id - 1) + "&recommend2="+ currentcounts;
					UFoodRecommendToServerTask task = new UFoodRecommendToServerTask();
					task.execute(str);
				}
			}
		}
		
		/**
		 * Sends a recommend update and expects a JSON object whose "foods" array holds the changed
		 * products. Each product replaces its older copy in GlobalVar.foodItems, after which the
		 * list is redrawn.
		 */
		private class UFoodRecommendToServerTask extends AsyncTask<String, Void, String>
		{
			@Override
			protected void onPreExecute()
			{
				ProgressDialogUtil.showProgressDialog(FoodFragment.this.getActivity(), "正在保存数据...");
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				ProgressDialogUtil.dismiss();
				if(null != result && result.length() > 0)
				{
					try
					{
						JSONObject json = (JSONObject)new JSONTokener(result).nextValue();
						JSONArray ja = json.getJSONArray("foods");
						for(int i = 0; i < ja.length(); i++)
						{
							JSONObject jo = ja.getJSONObject(i);
							
							int id = jo.getInt("id");
							String codeid = jo.getString("code");
							String name = jo.getString("name");
							int ftypeid = jo.getInt("ftypeid");
							float price = (float)jo.getDouble("price");
							String unit = jo.getString("unit");
							int rebate = jo.getInt("rebate");
							String helpcode = jo.getString("helpcode");
							int recommend = jo.getInt("recommend");
							String buildtime = jo.getString("buildtime");
							String info = jo.getString("info");
							
							String sizemodels = "";
							// JSONObject.isNull is true both for a missing key and for JSON null,
							// so either case keeps the default: "" for the strings, and 1 for
							// saleinxcx and paypacketfee.
							boolean isnull = jo.isNull("sizemodels");
							if(!isnull) sizemodels = jo.getString("sizemodels");
							String tastes = "";
							isnull = jo.isNull("tastes");
							if(!isnull) tastes = jo.getString("tastes");
							int saleinxcx = 1;
							isnull = jo.isNull("saleinxcx");
							if(!isnull) saleinxcx = jo.getInt("saleinxcx");
							int paypacketfee = 1;
							isnull = jo.isNull("paypacketfee");
							if(!isnull) paypacketfee = jo.getInt("paypacketfee");
							
							FoodItem fi = new FoodItem();
							fi.setId(id);
							fi.setCodeid(codeid);
							fi.setName(name);
							fi.setFtypeid(ftypeid);
							fi.setPrice(price);
							fi.setUnit(unit);
							fi.setRebate(rebate);
							fi.setHelpcode(helpcode);
							fi.setRecommend(recommend);
							fi.setBuildtime(buildtime);
							fi.setInfo(info);
							fi.setSizemodels(sizemodels);
							fi.setTastes(tastes);
							fi.setSaleinxcx(saleinxcx);
							fi.setPaypacketfee(paypacketfee);
							
							// Height is computed from the new record, because the copy from the
							// server does not carry it.
							int fh = GlobalVar.getFoodItemShowHeight(FoodFragment.this.getActivity(), fi);
							fi.setHeight(fh);
							
							//更新显示
							FoodItem tempfi = GlobalVar.getFoodItemByid(id);
							if(null != tempfi)
							{
								// The guqing flag is copied from the old record, since the server
								// copy does not contain it.
								fi.setGuqing(tempfi.isGuqing());
								// The old record is removed and the new one appended at the end of
								// foodItems; loadFoodsByFtype lists products in this order.
								GlobalVar.foodItems.remove(tempfi);
							}
							GlobalVar.foodItems.add(fi);
						}
					}catch(Exception e)
					{
						// A parse error partway through keeps the products already replaced, and
						// the list is still redrawn below.
						Toast.makeText(FoodFragment.this.getActivity(), "数据保存失败?", Toast.LENGTH_SHORT).show();
					}

					loadFoodsByFtype();
				}
				else
				{
					Toast.makeText(FoodFragment.this.getActivity(), "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
		    protected String doInBackground(String... params)
			{
		        return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);
		    }
		}
			
		//回调
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Both add and edit results need non-null data; either one redraws the current
			// category from GlobalVar.
			if(FoodsClass.REQUESTCODE_NEWFOOD == requestCode && FoodsClass.RESULT_NEWFOOD_OKAY == resultCode && data != null)//添加
			{
				Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
				loadFoodsByFtype();
			}
			else if(FoodsClass.REQUESTCODE_NEWFOOD == requestCode && FoodsClass.RESULT_UPDATEFOOD_OKAY == resultCode && data != null)//更改
			{
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
				loadFoodsByFtype();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
