/*
 * Lets the user pick a free target seat for moving a table. The action bar's list navigation
 * offers the floors from GlobalVar.floorItems, and the grid shows that floor's seats whose state
 * is 0 and whose id differs from the "fromid" seat. Tapping such a seat finishes with
 * FanShuActivity.RESULTCODE_EXCHANGESEAT and the seat id in "toid". Seat states live in the shared
 * GlobalVar.seatItems: SyncSeatStateTask overwrites them from the server, and the broadcast
 * receiver reruns that sync or reloads the lists when state, network or base-data messages arrive.
 * seatItems is only a filtered copy that LoadSeatsList rebuilds and the adapter reads.
 */
package com.drariza.cnswy;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.FloorAdapter;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class ChangedSeatActivity extends SwyActivity 
{
    private GridView      gridView         = null;

    /**
     * Floor id and source seat id come from the starting intent and are -1 when absent; floorid
     * then follows the floor selected in the navigation list.
     */
    private int           floorid          = -1;
    private int           _id              = -1;
    
    /**
     * Replaced in onCreate by the saved preference; it also divides the screen width to give each
     * cell's height.
     */
    private int           gridNumColumns   = 12;
    private SeatGridAdapter seatGridAdapter= null;

    /**
     * The adapter reads this list directly, so it must be rebuilt before notifyDataSetChanged is
     * called.
     */
    private List<SeatItem> seatItems       = new ArrayList<SeatItem>();

    
    private RefrshStateBroadcastReceiver mBroadcastReceiver = new RefrshStateBroadcastReceiver();    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        
        if (GlobalVar.is_landscape)	// 横屏显示
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       
        setContentView(R.layout.seatsmain);


        setTitle("换台");

        Intent intent = getIntent();
        floorid = intent.getIntExtra("floorid", -1);
        _id = intent.getIntExtra("fromid", -1);
      
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
 
        PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        gridNumColumns = preferenceUtils.readSeatGridColumns();

        gridView = (GridView)findViewById(R.id.gv_seats);
        gridView.setNumColumns(gridNumColumns);
        // The adapter is attached before LoadFloorsList and the floor selection below, because
        // selecting a floor reloads the seats and notifies this adapter.
        seatGridAdapter = new SeatGridAdapter(this);
        gridView.setAdapter(seatGridAdapter);
        gridView.setOnItemClickListener(new onSeatItemClickListener());

        LoadFloorsList();       
        
        // 找到当前楼层在列表中的位置，找不到时选第一个
        int floorpos = 0;
        for (int i = 0, isize = GlobalVar.floorItems.size(); i < isize; ++i)
        {
        	FloorItem item = GlobalVar.floorItems.get(i);
        	if (item.getId() == floorid)
        	{
        		floorpos = i;
        		break;
        	}
        }
        
        // Selecting the entry goes through OnFloorNavigationListener, which loads that floor's
        // seats; e.g. floorid 7 found at index 2 selects the third entry, and an unknown floorid
        // selects the first.
        getActionBar().setSelectedNavigationItem(floorpos);    
        
        registerBoradcastReceiver();
        
        // 启动同步任务
        SyncSeatStateTask syncSeatTask = new SyncSeatStateTask();
        // The grid is first filled from the cached states and is refiltered when the server
        // replies.
        syncSeatTask.execute();
    }
    
    @Override    
    protected void onDestroy()
    {    
        // Pairs with registerBoradcastReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(mBroadcastReceiver);    
        super.onDestroy();    
    }
    
    // 装载餐桌所在的楼层列表
    public void LoadFloorsList()
    {
        int isize = GlobalVar.floorItems.size();
        String[] stringArray = new String[isize];
        for (int i = 0; i < isize; ++i)
        {
            stringArray[i] = "厅楼：" + GlobalVar.floorItems.get(i).getName();
        }
        // Entry positions match GlobalVar.floorItems indexes, which OnFloorNavigationListener
        // relies on to map a position back to a floor.
        FloorAdapter adapter = new FloorAdapter(getLayoutInflater(), stringArray);
        
        getActionBar().setListNavigationCallbacks(adapter, new OnFloorNavigationListener());   	
    }
     
    /**
     * The parameter is compared with each seat's floor id, not with a list position. A seat is
     * kept only if it is on that floor, has state 0 and is not the source seat; e.g. with _id 5 on
     * floor 2, LoadSeatsList(2) skips seat 5 and every seat whose state is not 0.
     */
    public void LoadSeatsList(int position)
    {
    	// Clearing first keeps repeated reloads from duplicating seats.
    	seatItems.clear();
        int id;
        for (SeatItem sitem : GlobalVar.seatItems)
        {
            id = sitem.getFloorid();
            
            if (position == id && 0 == sitem.getState() && _id != sitem.getId())
            	seatItems.add(sitem);
        }
        
    	seatGridAdapter.notifyDataSetChanged();
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) 
    {
         switch (item.getItemId()) 
         {
         case android.R.id.home:
         case R.id.mback_item:
        	 finish();
             return true;

         default:
             return super.onOptionsItemSelected(item);
         }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
       MenuInflater menuInflater = getMenuInflater();
       menuInflater.inflate(R.menu.back_menu, menu);
       
       return true;
    }    
    
    public void registerBoradcastReceiver()
    {
        IntentFilter myIntentFilter = new IntentFilter();
        // These three actions are exactly the ones RefrshStateBroadcastReceiver.onReceive tells
        // apart.
        myIntentFilter.addAction("com.drariza.broadcast.msg.statechange");
        myIntentFilter.addAction("com.drariza.broadcast.network.opened");
        myIntentFilter.addAction("com.drariza.broadcast.msg.innbase");

        registerReceiver(mBroadcastReceiver, myIntentFilter);    
    }
    
    
    public class onSeatItemClickListener implements AdapterView.OnItemClickListener
    {
    @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            // getItemId returns the position, so id is the index into seatItems.
            SeatItem seatItem = seatItems.get((int) id);
            int seat_id = seatItem.getId();
            
            // Only a free seat other than the source seat and the ids -1001 and -1002 returns a
            // result; any other tap is ignored and the activity stays open.
            if (0 == seatItem.getState() && -1001 != seat_id && -1002 != seat_id && _id != seat_id)
            {
                Intent intent = new Intent();
                intent.putExtra("toid", seat_id);
                setResult(FanShuActivity.RESULTCODE_EXCHANGESEAT, intent);  
                finish();
            }
       }
   }

   // 餐桌表格的适配器
   private class SeatGridAdapter extends BaseAdapter 
   {
       private Context mContext; 
        
       private LayoutInflater factory = null;

       public SeatGridAdapter(Context context) 
       {
           mContext = context;
           this.factory = LayoutInflater.from(mContext);
       }

       public int getCount() 
       {
           return seatItems.size();
       }

       public Object getItem(int item) 
       {
        return item;
       }

       public long getItemId(int id) 
       {
        return id;
       }

       public View getView(int position, View convertView, ViewGroup parent) 
       {
        SeatItem seatItem = seatItems.get(position);
        
           // A recycled view may carry another seat's text, color and background, so all three are
           // set again below for every position.
           if (convertView == null)
               convertView = factory.inflate(R.layout.oneseat_layout, null);
           
           TextView tv_name = (TextView)convertView.findViewById(R.id.tv_seatname);
           // A seat with id Integer.MAX_VALUE is drawn as an empty add-seat cell instead of a
           // named seat.
           if (Integer.MAX_VALUE == seatItem.getId())
        	   tv_name.setText("");
           else
        	   tv_name.setText(seatItem.getName());

           ViewGroup.LayoutParams params = tv_name.getLayoutParams();  
           // The height equals one column's share of the screen width, so cells come out about
           // square; e.g. screen_width 1080 with 12 columns gives 90 pixels.
           params.height = GlobalVar.screen_width / gridNumColumns;
           tv_name.setLayoutParams(params);
          
           // State 1 gets the used style; every other state gets the free style.
           if (Integer.MAX_VALUE == seatItem.getId())
        	   convertView.setBackgroundResource(R.drawable.dyaddseat);
           else if (1 == seatItem.getState())
           {
        	   tv_name.setTextColor(getResources().getColor(R.color.applewhite));
        	   convertView.setBackgroundResource(R.drawable.seatbutton_selector_used);
           }
           else
           {
        	   tv_name.setTextColor(getResources().getColor(R.color.lightmoji));
        	   convertView.setBackgroundResource(R.drawable.seatbutton_selector_free);
           }
          
           return convertView;
       }
   }
    
   public class OnFloorNavigationListener implements ActionBar.OnNavigationListener 
   {
       @Override
       public boolean onNavigationItemSelected(int itemPosition, long itemId) 
       {
           FloorItem item = GlobalVar.floorItems.get(itemPosition);
           floorid = item.getId();
    	   // Passes the floor id, which LoadSeatsList matches against each seat's floor.
    	   LoadSeatsList(floorid);
    	   
           // Returning false reports the event as not handled; the selection and reload above have
           // already happened.
           return false;
       }
   }
   
   // 刷新监听器广播事件控制类
   private class RefrshStateBroadcastReceiver extends BroadcastReceiver
   {
       @Override
       public void onReceive(Context context, Intent intent) 
       {
           // compareTo returning 0 is an equality test on the action string.
           if(intent.getAction().compareTo("com.drariza.broadcast.msg.statechange") == 0) 
           {
               SyncSeatStateTask syncSeatTask = new SyncSeatStateTask();
               syncSeatTask.execute();
           }
           else if(intent.getAction().compareTo("com.drariza.broadcast.network.opened") == 0) 
           {
               SyncSeatStateTask syncSeatTask = new SyncSeatStateTask();
               syncSeatTask.execute();
           }
           else if(intent.getAction().compareTo("com.drariza.broadcast.msg.innbase") == 0) 
           {
               String inntype = intent.getStringExtra("inntype");
               
               // Only seat or floor base-data changes rebuild the floor list and the seat grid;
               // other types are ignored.
               if (inntype.equals("seat") || inntype.equals("floor"))
               {
                   LoadFloorsList();    
                   LoadSeatsList(floorid);                    
               }
           }
       }
   }
   
   // 从服务器同步餐桌状态的任务
   private class SyncSeatStateTask extends AsyncTask<String,Void,String> 
   {
        @Override
        protected String doInBackground(String... args) 
        {
             // Posts "code=get-seatstate&phone=" plus the current phone to the dynamic page off
             // the UI thread; the reply is handled on the UI thread in onPostExecute.
             String urlText = WebPostAndroidWorker.weburl_dynamicpage;
             String text = "code=get-seatstate";
             text += "&phone=" + GlobalVar.current_phone;

             return WebPostAndroidWorker.doInBackground(urlText, text);
        }

        @Override
        protected void onPostExecute(String result) 
        {
             if (result != null && result.length() > 0)
             {
                 // 返回格式为 餐桌id:状态:餐桌id:状态...
                 String[] tokens = result.split(":");
                 if (tokens.length > 0)
                 {
                     // Reads id and state pairs, so a trailing unpaired token is ignored; e.g.
                     // "12:1:15:0:9" sets seat 12 to 1 and seat 15 to 0 and drops 9.
                     for (int i = 0; i + 1 < tokens.length; i += 2)
                     {
                         int      seat_id;
                         int      state;
                         try
                         {
                             seat_id   = Integer.parseInt(tokens[i]);
                             state     = Integer.parseInt(tokens[i + 1]);
                         }
                         catch (NumberFormatException e)
                         {
                             // A pair holding a non-number skips only that pair; the rest of the
                             // reply is still applied.
                             continue;
                         }
                         
                         matchStateToSeat(seat_id, state);
                     }            
                 }
                 
                 // Refilters the current floor so newly occupied seats drop out and freed ones
                 // appear; an empty or null reply leaves the grid as it was.
                 LoadSeatsList(floorid);  
             }
        }
   }
   
   // 匹配服务器传上来的状态到餐桌
   private void matchStateToSeat(int id, int state)
   {
       // Updates the first seat with this id in place in the shared GlobalVar.seatItems, so other
       // readers of that list see the new state; an unknown id changes nothing.
       for (SeatItem seatItem : GlobalVar.seatItems)
       {
           if (seatItem.getId() == id)
           {
               seatItem.setState(state);
               break;
           }
       }
   }
}
