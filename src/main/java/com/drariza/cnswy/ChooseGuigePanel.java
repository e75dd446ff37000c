/*
 * Shows a popup for one food item passed as "fooditem", where the user picks a size model and any
 * number of tastes, and returns the choice to the caller. The item's size and taste strings are
 * decoded through GlobalVar into guigelist and tastslist, and each entry gets a SimpleView kept in
 * a parallel list at the same index; the two grid adapters only hand out these views. On okay, the
 * chosen views are mapped back by index to their entries to build the price, size name and taste
 * string, returned with FanShuActivity.RESULTCODE_CHOOSEGUIGE.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.SimpleView;
import com.drariza.structs.FoodGuige;
import com.drariza.structs.FoodItem;

import java.util.ArrayList;
import java.util.List;

public class ChooseGuigePanel extends SwyActivity 
{
	private Button            okayButton = null;
	private FoodItem          foodItem     = null;
	
	private List<FoodGuige>   guigelist    = new ArrayList<FoodGuige>();
	private List<String>      tastslist    = new ArrayList<String>();
 
	/**
	 * Parallel to guigelist: view i shows size i, and the okay handler maps a chosen index back
	 * through this pairing.
	 */
	private List<SimpleView>  showguigeviews = new ArrayList<SimpleView>();

	/**
	 * Parallel to tastslist in the same way.
	 */
	private List<SimpleView>  showtastsviews = new ArrayList<SimpleView>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.choose_guigetasts_panel);
        
        setFinishOnTouchOutside(true);

        LinearLayout mainpanel = (LinearLayout)findViewById(R.id.ll_mainguigetasts);
        
        // 面板宽度不超过屏幕宽度的四分之三
        int panelwidth = (int)this.getResources().getDimension(R.dimen.popupdialog_width);
        // E.g. screen_width 800 gives maxwidth 600; a 700-pixel panel dimension is narrowed to
        // 600, while a 500-pixel one is left as it is.
        int maxwidth = Math.round(GlobalVar.screen_width * 0.75f);
        if (panelwidth > maxwidth)
        {
        	ViewGroup.LayoutParams params = mainpanel.getLayoutParams();  
            params.width = maxwidth;
            mainpanel.setLayoutParams(params);
        }
        
        Intent intent = getIntent();
        foodItem = (FoodItem)intent.getSerializableExtra("fooditem");
        setTitle(foodItem.getName());
        
        TextView tv_guigetaststitle = (TextView)this.findViewById(R.id.tv_guigetaststitle);
        tv_guigetaststitle.setText(foodItem.getName());
   
        okayButton = (Button)this.findViewById(R.id.bt_panel_okay);
        okayButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Staying at -1 means no size is chosen, so the base price and an empty size name
				// are returned.
				int         choosedpos = -1;
				FoodGuige   foodGuige  = null;
				// 查看是否存在被选中的规格型号项目
				for (int i = 0; i < showguigeviews.size(); ++i)
				{
					if (showguigeviews.get(i).getChoosed())
					{
						choosedpos = i;
						break;
					}
				}
				
				// 基准价格
				float   price = foodItem.getPrice();
				String  guigeString = "";
				String  tastsString = "";
				if (choosedpos >= 0)		// 含有选择的规格型号
				{
					foodGuige = guigelist.get(choosedpos);
					guigeString = foodGuige.getName(); 
					// A chosen size's price replaces the item price rather than adding to it.
					price = foodGuige.getPrice();
				}
				
				// 把被选中的口味组合在一起
				for (int i = 0; i < showtastsviews.size(); ++i)
				{
					if (showtastsviews.get(i).getChoosed())
					{
						// E.g. with tastes A and C chosen the result is "A;C"; with none chosen
						// the string stays empty.
						if (tastsString.length() > 0)
							tastsString += ";";
						
						tastsString += tastslist.get(i);						
					}
				}
				
				Intent intent = new Intent();
				intent.putExtra("foodid", foodItem.getId());
				intent.putExtra("price", price);
				intent.putExtra("sizemodels", guigeString);
				intent.putExtra("tastes", tastsString);
				
				setResult(FanShuActivity.RESULTCODE_CHOOSEGUIGE, intent);  
				finish();        	
			}
        });
        
        // 规格型号表格视图
        GridView gv_guigetypes = (GridView)findViewById(R.id.gv_guigetypes);
        // The adapters copy nothing and read the view lists directly, so the views added further
        // down in onCreate are the ones the grids show.
        gv_guigetypes.setAdapter(new GuigeGridAdapter());      
        
        GridView gv_taststypes = (GridView)findViewById(R.id.gv_taststypes);
        gv_taststypes.setAdapter(new TastsGridAdapter());
        
        // Reassigns guigelist, so the views and the okay handler use the decoded list, not the
        // initial empty one.
        guigelist = GlobalVar.DecodeSizeModels(foodItem.getSizemodels());
        
        // 装载可选的规格列表
        if (guigelist.size() > 0)
        {
            // Each size view is added at the same index as its entry; after the loop the first one
            // is preselected, so okay returns that size unless the user picks another.
            for (int i = 0; i < guigelist.size(); ++i)
            {
                FoodGuige foodguige = guigelist.get(i);
                
                // The label is the size name, then ":￥", then the price as formatted by
                // GlobalVar.getSmartF.
                String mstr = foodguige.getName() + ":￥" + GlobalVar.getSmartF(foodguige.getPrice());
                SimpleView mview = new SimpleView(this, mstr);
                mview.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // 规格只能单选，先清除全部选中状态
                        for (SimpleView preview : showguigeviews)
                        {
                            preview.setChoosed(false);
                        }
                        ((SimpleView)v).setChoosed(!((SimpleView)v).getChoosed());                
                    }                    
                });
 
                showguigeviews.add(mview);            
            }
            
            // 预先选中其中的一个
            showguigeviews.get(0).setChoosed(true);
        }
        else
        {
        	TextView tv_guigelabel = (TextView)findViewById(R.id.tv_guigelabel);
        	tv_guigelabel.setVisibility(View.GONE);
        	gv_guigetypes.setVisibility(View.GONE);
        }

        // 风味口味列表
        tastslist = GlobalVar.DecodeTastes(foodItem.getTastes());        
        if (tastslist.size() > 0)
        {
            for (int i = 0; i < tastslist.size(); ++i)
            {
                String mstr = tastslist.get(i);
                SimpleView mview = new SimpleView(this, mstr);
                // Tastes toggle independently of each other, so any number may be chosen; chosen
                // ones are shown in magenta.
                mview.setChoosedColor(Color.MAGENTA);
                mview.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) 
                    {                 
                        ((SimpleView)v).setChoosed(!((SimpleView)v).getChoosed());                
                    }                    
                });
 
                showtastsviews.add(mview);            
            }        	
        }
        
        // With no tastes, the taste label and grid are hidden, just as the size section is hidden
        // when there are no sizes.
        if (tastslist.size() == 0)
        {
        	TextView tv_tastslabel = (TextView)findViewById(R.id.tv_tastslabel);
        	tv_tastslabel.setVisibility(View.GONE);
        	gv_taststypes.setVisibility(View.GONE);        	
        }
    }
	
	private class GuigeGridAdapter extends BaseAdapter 
    {
        GuigeGridAdapter() 
        {
        }

        public int getCount() 
        {
            return showguigeviews.size();
        }

        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // Returns the stored view and ignores convertView, so each position always shows its
            // own view with its current selection state.
            return showguigeviews.get(position);
        }
    }
	
	private class TastsGridAdapter extends BaseAdapter 
    {
        TastsGridAdapter() 
        {
        }

        public int getCount() 
        {
            return showtastsviews.size();
        }

        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            return showtastsviews.get(position);
        }
    }
}
