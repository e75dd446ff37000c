/*
 * Main management screen. It shows a grid of feature tiles, where each tile is a logo above a
 * title, and opens the matching activity when a tile is tapped. TITLES and LOGOS are parallel
 * arrays: the adapter uses the tile position to index both, and the click handler maps the same
 * position to an activity. The menu's return item and the back key both set result code 3 and
 * finish, so the caller can tell that the user went back to ordering.
 */
package com.drariza.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.cnswy.R;

public class CopyOfMainManager extends Activity {
    /**
     * Each index pairs with the same index in LOGOS and with the same case in the click switch, so
     * all three must be changed together.
     */
    public final static String[] TITLES = new String[] {
    	"出品", "台位", "图案", "密码", "续费", "备份同步", "销售报表", "打印机", "帐单查询", "我的名片", "意见反馈"
    };
    public final static int[] LOGOS = new int[] {
    	R.drawable.food_72px, R.drawable.seat_72px, R.drawable.grid_48px, R.drawable.password_72px, R.drawable.pay_72px, R.drawable.sync_72px_2, R.drawable.report_72px, R.drawable.printer_72px, R.drawable.find_72px, R.drawable.card_72px, R.drawable.message_72px
    };
    
    /**
     * One grid tile: a 72-pixel-high logo stacked above a centred white title.
     */
    private class MangerView extends LinearLayout {
        private TextView  mTitle;
        private ImageView mLogoView;
        
        public MangerView(Context context, String title, int picresouceid) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(0,20,0,20);
            mLogoView = new ImageView(context);
            mLogoView.setImageResource(picresouceid);
            // The height 72 is in raw pixels, which matches the 72px drawable sizes.
            addView(mLogoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 72));
            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setGravity(Gravity.CENTER);
            mTitle.setPadding(0, 10, 0, 10);
            mTitle.setTextColor(Color.WHITE);
            addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                 LayoutParams.WRAP_CONTENT));
        }

        /**
         * Lets a recycled tile be relabelled without rebuilding its views.
         */
        public void setTitle(String title) {
            mTitle.setText(title);
        }
        
        public void setLogo(int resourceid) {
            mLogoView.setImageResource(resourceid);
        }        
    }
    
    private class ManagerGridAdapter extends BaseAdapter {
    	private Context mContext;

    	public ManagerGridAdapter(Context context) {
    		mContext = context;
    	}

    	public int getCount() {
    		// The tile count comes from TITLES only, so LOGOS needs at least as many entries or
    		// getView would fail.
    		return TITLES.length;
    	}

    	/**
    	 * The item is just its position, because all tile data lives in the two static arrays.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {
    		MangerView sv;
    		// A new tile is built only when there is no view to reuse. Otherwise the recycled view
    		// gets its title and logo replaced, because it may still show another position.
    		if (convertView == null) {
    			sv = new MangerView(mContext, TITLES[position], LOGOS[position]);
    		} else {
    			sv = (MangerView) convertView;
    			sv.setTitle(TITLES[position]);
    			sv.setLogo(LOGOS[position]);
    		}

    		return sv;
    	}
    }    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.mainmanger);
        setTitle(R.string.mainmanagertitle);
        
        GridView gridView = (GridView)findViewById(R.id.gv_mainmanger);
        gridView.setAdapter(new ManagerGridAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positon,
					long id) {
				// Tile position picks the screen to open. For example, position 5 (backup and
				// sync) opens SyncActivity.
				switch(positon) {
				case 0: // 出品
					{
						Intent intent = new Intent(CopyOfMainManager.this, FoodTypeActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 1: // 台位
					{
						Intent intent = new Intent(CopyOfMainManager.this, FloorTypeActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 2: // 图案	
					{
						Intent intent = new Intent(CopyOfMainManager.this, LockPatternActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 3: // 密码
					{
						Intent intent = new Intent(CopyOfMainManager.this, ChangePassActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 4: // 续费
					{	
						Intent intent = new Intent(CopyOfMainManager.this, RenewActivity.class);
						CopyOfMainManager.this.startActivity(intent);				
					}
					break;
				case 5: // 备份同步
					{
						Intent intent = new Intent(CopyOfMainManager.this, SyncActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 6: // 销售报表
					{
						Intent intent = new Intent(CopyOfMainManager.this, ReportsActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 7: // 打印机
					{
						Intent intent = new Intent(CopyOfMainManager.this, PrinterActivity.class);
						CopyOfMainManager.this.startActivity(intent);				
					}
					break;
				case 8: // 帐单查询
					{
						Intent intent = new Intent(CopyOfMainManager.this, QueryBillActivity.class);
						CopyOfMainManager.this.startActivity(intent);
					}
					break;
				case 9: // 我的名片
					{
						Intent intent = new Intent(CopyOfMainManager.this, NameCardActivity.class);
						CopyOfMainManager.this.startActivity(intent);				
					}
					break;
				case 10: // 意见反馈
					{
						Intent intent = new Intent(CopyOfMainManager.this, MessageActivity.class);
						CopyOfMainManager.this.startActivity(intent);				
					}
					break;
				// Any position outside 0 to 10 does nothing.
				default:
					break;
				}
			}        	
        });
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manager_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int rtn = -1;
		
		switch (item.getItemId()) {
		  case R.id.godiancai_item:
			{
			  Intent intent = new Intent();
			  // Result code 3 tells the calling activity to go back to the ordering screen.
			  setResult(3, intent); // 返回点菜界面
			  finish();
			}

			// The item id is used as a marker meaning "handled here", and it is turned into 1
			// below.
			rtn = R.id.godiancai_item;
			break;
			
		  default:
			rtn = -1;
			break;	
		}

		if(rtn == -1) {
			// For unhandled items, super's boolean is stored as 1 or 0 so that the single return
			// below can map it back.
			rtn = super.onOptionsItemSelected(item) ? 1 : 0;
		} else 
			if(rtn == R.id.godiancai_item) {
				rtn = 1; 
			}

		// Returns true for the return item, and otherwise whatever super returned.
		return rtn == 1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		
		// Back behaves like the menu's return item: result code 3, finish, and the key is consumed
		// by returning true.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
		  Intent intent = new Intent();
		  setResult(3, intent); // 返回点菜界面
		  finish();
		} else {
		  // Every other key goes to the default handling, and its result is passed back.
		  rtn = super.onKeyDown(keyCode, event);
		}
		
		return rtn;
	}
}
