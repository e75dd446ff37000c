/*
 * Shows the signed-in phone's bookings as a selectable list on the left, with an OrderFragment on
 * the right that shows the selected booking in detail. GetOrderDatasTask fills ordersItems from
 * the server, and loadOrderDatas then redraws both panes. ordersItems and _currentitemindex are
 * the shared state: the list rows, the fragment and every result handler read or change them and
 * then redraw. Adding or editing a booking goes through AUOrderActivity, and seating one goes
 * through ChoosedSeatsActivity; their results come back to onActivityResult. Seating then ends in
 * OpenOrderTask, and deleting ends in the fragment's DeleteOrderTask.
 */
package com.drariza.ordermust;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.ChoosedSeatsActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodOrder;
import com.drariza.structs.OrderItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderLand extends SwyFragmentActivity {
	/**
	 * Add and edit both use this request code, so onActivityResult tells them apart only by the
	 * result code that AUOrderActivity returns.
	 */
	public static final int REQUESTCODE_NEWORDER = 0;
	public final static int RESULT_NEWORDER_OKAY = 1;
	public final static int RESULT_UPDATEORDER_OKAY = 2;
	
	/**
	 * Bookings in display order. A row's position here is also its view id and the index that the
	 * fragment looks up.
	 */
	private List<OrderItem> ordersItems = new ArrayList<OrderItem>();
	/**
	 * Row labels rebuilt from ordersItems on each redraw, one per booking at the same index.
	 */
	private List<String> showstringlist = new ArrayList<String>();
	/**
	 * Index of the highlighted booking, or -1 when there are none. loadOrderDatas moves it back
	 * into range.
	 */
	private int _currentitemindex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.order_land);
		setTitle("预订管理");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		main_listLayout = (LinearLayout)findViewById(R.id.ftypes_list_layout);
		
		// Loading starts only after the layout is set, because onPostExecute redraws
		// main_listLayout and the fragment.
		new GetOrderDatasTask().execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Redraws both panes from ordersItems, so every change to the list must be followed by a call
	 * here.
	 */
	private void loadOrderDatas(){
		
		showstringlist.clear();
		for(int i=0; i<ordersItems.size(); ++i){
			OrderItem orderitem = ordersItems.get(i);
			// Each label is the 1-based position, the name, then the phone number on a second
			// line, e.g. "(2) name\ntel" for the second booking.
			showstringlist.add("("+(i+1)+") "+orderitem.name+"\n"+orderitem.tel);
		}
		
		// Resets a selection that fell out of range after a removal. Example: with three bookings
		// and index 2 selected, deleting one leaves size 2, so index 2 is out of range and
		// selection moves to 0. An empty list gives -1.
		if(_currentitemindex<0 || _currentitemindex>=ordersItems.size()){
			if(ordersItems.size()>0) _currentitemindex=0;
			else _currentitemindex = -1;
		}
	
		main_listLayout.removeAllViews();
		for(int i=0; i<ordersItems.size(); ++i){
			addItemToTablelayout(main_listLayout,i,_currentitemindex==i);
		}
		// Looks up the detail fragment by its id in the layout each time instead of keeping a
		// reference to it.
		OrderFragment orderfg = (OrderFragment)getSupportFragmentManager().findFragmentById(R.id.orderfragment);
		// With -1 the fragment finds no booking and leaves its pane empty.
		orderfg.loadDatasByIndex(_currentitemindex);
	}
	
	private LinearLayout main_listLayout = null;
	private void addItemToTablelayout(LinearLayout mainlayout, int i, boolean isselect) {
		View columnsView = getLayoutInflater().inflate(R.layout.columns_one, null);
		columnsView.setClickable(true);
		// The view id doubles as the list index, which lets onLeftItemClickListener read the
		// selection back from the clicked view.
		columnsView.setId(i);
		columnsView.setOnClickListener(new onLeftItemClickListener());
		
		TextView tv_data1 = (TextView)columnsView.findViewById(R.id.tv_data1);
		tv_data1.setText(showstringlist.get(i));
		if(isselect){
			columnsView.setBackgroundColor(getResources().getColor(R.color.steelblue));
			tv_data1.setTextColor(Color.WHITE);
		}
		else{
			// Unselected rows get a selector drawable for press feedback, while the selected row
			// uses a solid colour with white text.
			columnsView.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
			tv_data1.setTextColor(Color.BLACK);
		}
		mainlayout.addView(columnsView);
		
		// A 1-pixel grey divider follows each row.
		View thinLineView = new View(this);
		thinLineView.setBackgroundColor(Color.GRAY);
		thinLineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
		mainlayout.addView(thinLineView);
	}
	
	private class GetOrderDatasTask extends AsyncTask<String, Void, String> {
	    protected void onPreExecute() {
    		ProgressDialogUtil.showProgressDialog(OrderLand.this,"正在获取数据...");
	    }
	    protected void onPostExecute(String result) {
	    	ProgressDialogUtil.dismiss();
	    	
	    	// The list is cleared first. If parsing fails partway, the bookings parsed before the
	    	// bad entry stay in the list and are still shown.
	    	ordersItems.clear();
	    	if(result!=null && result!=""){
	    		try{
	    			JSONObject nodejson = (JSONObject)new JSONTokener(result).nextValue();
	    			// The reply must be a JSON object with an "orders" array. Each entry needs
	    			// every field read below, because a missing one throws, shows the toast and
	    			// stops the loop.
	    			JSONArray orderlist = nodejson.getJSONArray("orders");
	    			for(int i=0; i<orderlist.length(); ++i){
	    				JSONObject item = orderlist.getJSONObject(i);
	    				OrderItem orderitem = new OrderItem();
	    				orderitem.id = item.getInt("id");
	    				orderitem.name = item.getString("name");
	    				orderitem.tel = item.getString("tel");
	    				orderitem.orderdt = item.getString("orderdt");
	    				orderitem.eatdt = item.getString("eatdt");
	    				orderitem.info = item.getString("info");
	    				String s_foodlist = item.getString("foodlist");
	    	    		// The food list comes as one encoded string, which
	    	    		// GlobalVar.DecodeOrderList turns into FoodOrder entries.
	    	    		List<FoodOrder> orderFoods = GlobalVar.DecodeOrderList(s_foodlist);
	    	    		orderitem.foodlist.addAll(orderFoods);	    			
	    				
	    				ordersItems.add(orderitem);
	    			}
	    		} catch(Exception ex){
	    			Toast.makeText(OrderLand.this, "获取数据失败", Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    	
	    	// Runs even on a failed or empty reply, so the panes are cleared rather than left with
	    	// stale data.
	    	loadOrderDatas();
	    }
	    protected String doInBackground(String... urls) {
		    String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_orderpage,
		    		"code=query-orders&phone="+GlobalVar.current_phone+"&key=");
			return result;
		}
	}
	
	private class onLeftItemClickListener implements View.OnClickListener{
    	@Override
    	public void onClick(View v) {
    		// The clicked row's id is its position in ordersItems, set in addItemToTablelayout.
    		_currentitemindex = v.getId();
    		OrderFragment orderfg = (OrderFragment)getSupportFragmentManager().findFragmentById(R.id.orderfragment);
    		orderfg.loadDatasByIndex(_currentitemindex);
    		
    		// Rows are rebuilt instead of recoloured so that only the new selection is
    		// highlighted.
    		main_listLayout.removeAllViews();
    		for(int i=0; i<ordersItems.size(); ++i){
    			addItemToTablelayout(main_listLayout,i,_currentitemindex==i);
    		}
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			return true;
			
		case R.id.neworder_item:
			// The "isadd" extra tells AUOrderActivity to create a booking. updateOrder sends false
			// together with the booking.
			Intent i = new Intent(OrderLand.this,AUOrderActivity.class);
			i.putExtra("isadd",true);
			startActivityForResult(i, REQUESTCODE_NEWORDER);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void updateOrder(OrderItem orderitem){
		Intent inx = new Intent(OrderLand.this,AUOrderActivity.class);
		inx.putExtra("isadd",false);
		inx.putExtra("orderitem",orderitem);
		startActivityForResult(inx, REQUESTCODE_NEWORDER);
	}
	
	public void removeOrder(int oid){
		OrderItem orderitem = getOrderItemById(oid);
		if(orderitem!=null){
			ordersItems.remove(orderitem);
			loadOrderDatas();
		}
	}
	
	public void openOrderSeat(OrderItem orderitem) {
		Intent i = new Intent(OrderLand.this,ChoosedSeatsActivity.class);
		i.putExtra("orderid", orderitem.id);
		// Uses FanShuActivity's request code, so the seat choice comes back through the third
		// branch of onActivityResult.
		startActivityForResult(i, FanShuActivity.REQUESTCODE_FANSHU);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.order_menu, menu);
	    return true;
	}
	
	/**
	 * Returns null for any index out of range, including -1, which callers use to mean that
	 * nothing is selected.
	 */
	public OrderItem getOrderItem(int index){
		if(index>=0 && index<ordersItems.size()){
			return ordersItems.get(index);
		}
		else return null;
	}
	
	public OrderItem getOrderItemById(int oid){
		for(OrderItem item: ordersItems){
			if(oid==item.id) return item;
		}
		return null;
	}
	
	/**
	 * Returns the position of the booking with this id, or -1 when there is none. The first match
	 * wins.
	 */
	public int getOrderIndex(int id){
		for(int i=0; i<ordersItems.size(); ++i){
			if(id==ordersItems.get(i).id) return i;
		}
		return -1;
	}

	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		if(requestcode==REQUESTCODE_NEWORDER && resultcode==RESULT_NEWORDER_OKAY && data!=null){
			Toast.makeText(OrderLand.this, "添加成功", Toast.LENGTH_SHORT).show();
			OrderItem orderitem = (OrderItem) data.getSerializableExtra("orderitem");
			// A new booking goes at the end and becomes the selection, so the detail pane shows it
			// right away.
			ordersItems.add(orderitem);
			_currentitemindex = ordersItems.size()-1;
			loadOrderDatas();
		}
		else if(requestcode==REQUESTCODE_NEWORDER && resultcode==RESULT_UPDATEORDER_OKAY && data!=null){
			Toast.makeText(OrderLand.this, "修改成功", Toast.LENGTH_SHORT).show();
			OrderItem orderitem = (OrderItem) data.getSerializableExtra("orderitem");
			// An edited booking replaces the old entry at the same position, so the list order and
			// the selection stay put. If the id is no longer in the list, nothing is replaced, but
			// the panes are still redrawn.
			int index = getOrderIndex(orderitem.id);
			if(index>=0){
				ordersItems.remove(index);
				ordersItems.add(index, orderitem);
			}
			loadOrderDatas();
		}
		else if(FanShuActivity.REQUESTCODE_FANSHU==requestcode && FanShuActivity.RESULTCODE_CHOOSEDSEAT==resultcode){
			// The seat id defaults to -1 and the other values to 0 when the extra is absent.
			int openedseatid = data.getIntExtra("selectid", -1);
			int openedpeoples = data.getIntExtra("peoples", 0);
			int openedorderid = data.getIntExtra("orderid", 0);
			new OpenOrderTask(openedorderid,openedseatid,openedpeoples).execute();
		}
	
		super.onActivityResult(requestcode, resultcode, data);
	}
	
	/**
	 * Tells the server to seat a booking at the chosen table. The ids are captured in fields
	 * because doInBackground runs off the UI thread.
	 */
	private class OpenOrderTask extends AsyncTask<String, Void, String> {
		private int wantorderid = 0;
		private int wantopenseatid = -1;
		private int wantpeoples = 0;
		
		public OpenOrderTask(int orderid, int openseatid, int peoples){
			wantorderid = orderid;
			wantopenseatid = openseatid;
			wantpeoples = peoples;
		}
		protected void onPreExecute() {
    		ProgressDialogUtil.showProgressDialog(OrderLand.this,"正在处理预订...");
	    }
	    protected void onPostExecute(String result) {
	    	ProgressDialogUtil.dismiss();
	    	// Any non-null reply counts as success here. The deletion and save tasks in this
	    	// package require the exact reply "success".
	    	if(result!=null){
	    		OrderItem orderitem = getOrderItemById(wantorderid);
	    		if(orderitem!=null){
	    			// The booking leaves the list because it has been seated. The removed object
	    			// is still changed and passed on below.
	    			ordersItems.remove(orderitem);
	    			loadOrderDatas();
	    			orderitem.seatid = wantopenseatid;
	    			orderitem.peoples = wantpeoples;
	    			// In landscape mode the seated booking goes back to the caller as the result
	    			// and this screen closes. Otherwise ordering opens directly with the head
	    			// count.
	    			if(GlobalVar.is_landscape){
	    				Intent inx = new Intent();
	    				inx.putExtra("orderitem", orderitem);
	    				setResult(FanShuActivity.RESULTCODE_OPENORDERSEAT,inx);
	    				finish();
	    			}
	    			else{
	    				Intent i = new Intent(OrderLand.this,FragmentGridDianCaiActivity.class);
	    				i.putExtra("orderitem", orderitem);
	    				i.putExtra("peoples", wantpeoples);
	    				startActivity(i);
	    			}
	    		}
	    	}
	    }
	    protected String doInBackground(String... urls) {
		    String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_orderpage,
		    		"code=openseat-order&orderid="+wantorderid+"&seatid="+wantopenseatid);
			return result;
		}
	}
	
	/**
	 * Detail pane for one booking. It talks to its host only by casting getActivity() to
	 * OrderLand, so it works only inside that activity.
	 */
	public static class OrderFragment extends Fragment{
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		private LayoutInflater layoutInflater;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			this.layoutInflater = inflater;
			View fgview = inflater.inflate(R.layout.foods, container, false);
			// Must run before loadDatasByIndex, because that method clears this layout.
			main_listLayout = (LinearLayout)fgview.findViewById(R.id.foods_list_layout);
			return fgview;
		}
		
		/**
		 * Last index shown. The delete button reads it when clicked, instead of using the booking
		 * the view was built for.
		 */
		private int _selectindex = 0;
		public int getSelectIndex(){ return _selectindex; }
		private LinearLayout main_listLayout = null;
		public void loadDatasByIndex(int index){
			_selectindex = index;
			main_listLayout.removeAllViews();
        	OrderLand orderland = (OrderLand)getActivity();
        	OrderItem orderitem = orderland.getOrderItem(index);
        	if(orderitem!=null){
        		addItemToTablelayout(main_listLayout,orderitem);
        	}
		}
		
		private void addItemToTablelayout(LinearLayout mainlayout, final OrderItem orderitem) {
			// Landscape mode uses a different detail layout, which must contain the same view ids.
			int resid = GlobalVar.is_landscape ? R.layout.order_detail_lan : R.layout.order_detail;
			View detailView = layoutInflater.inflate(resid, null);
			
			TextView tv_orderfiles = (TextView)detailView.findViewById(R.id.tv_orderfiles);
			StringBuffer files_buffer = new StringBuffer();
			// Total of all food counts in the booking, worked out the same way on every API level.
			// The stream branch only runs on API 26 and later. Because this is a double, counts of
			// 2 and 3 are shown as "5.0".
			double peoples = 0.0;
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
				for(FoodOrder fsb: orderitem.foodlist){
					peoples+=fsb.count;
				}
			}else{
				peoples = orderitem.foodlist.stream().mapToDouble(FoodOrder::getcount).sum();
			}
			files_buffer.append("预订人："+orderitem.name)
						.append("\n联系电话："+orderitem.tel)
						.append("\n预订数量："+peoples)
						.append("\n预订时间："+orderitem.orderdt.substring(0, 16))
						.append("\n消费时间："+orderitem.eatdt.substring(0, 16))
						.append("\n预订说明："+orderitem.info);
			tv_orderfiles.setText(files_buffer.toString());
			
			TextView tv_orderfoods =(TextView) detailView.findViewById(R.id.tv_orderfoods);
			StringBuffer foods_buffer = new StringBuffer();
			for(int i=0; i<orderitem.foodlist.size(); ++i){
				FoodOrder fsb = orderitem.foodlist.get(i);
				if(i>0) foods_buffer.append("\n");
				// Food lines are numbered from 1 and separated by line breaks, with none after the
				// last.
				foods_buffer.append("("+(i+1)+")"+fsb.toString());
			}
			tv_orderfoods.setText(foods_buffer.toString());
			
			Button bt_openseat = (Button)detailView.findViewById(R.id.bt_order_openseat);
			bt_openseat.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					OrderLand orderland = (OrderLand)getActivity();
					orderland.openOrderSeat(orderitem);
				}
			});
			
			Button bt_update = (Button)detailView.findViewById(R.id.bt_order_update);
			bt_update.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					OrderLand orderland = (OrderLand)getActivity();
					orderland.updateOrder(orderitem);
				}
			});
			
			Button bt_delete = (Button)detailView.findViewById(R.id.bt_order_delete);
			bt_delete.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					OrderLand orderland = (OrderLand)getActivity();
					// The booking is fetched again by index when clicked, and the confirmation
					// dialog shows its name and phone number.
					final OrderItem orderitem2 = orderland.getOrderItem(_selectindex);
					if(orderitem2!=null){
						new AlertDialog.Builder(getActivity())
			    		.setTitle("确定删除 ["+orderitem2.name+","+orderitem2.tel+"] 的预订?")
			    		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				// The booking is deleted on the server first. The local list
			    				// changes only after the server replies "success".
			    				new DeleteOrderTask(orderitem2.id).execute();
			    			}
			    		})
			    		.setNegativeButton(R.string.cancel, null)
			    		.create().show();
					}
				}
			});
			
			mainlayout.addView(detailView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			View thinLineView = new View(getActivity());
			thinLineView.setBackgroundColor(Color.GRAY);
			thinLineView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
			mainlayout.addView(thinLineView);
		}
		
		private class DeleteOrderTask extends AsyncTask<String, Void, String> {
			private int _orderid = 0;
			
			public DeleteOrderTask(int oid){
				_orderid = oid;
			}
			protected void onPreExecute() {
	    		ProgressDialogUtil.showProgressDialog(getActivity(),"正在删除...");
		    }
		    protected void onPostExecute(String result) {
		    	ProgressDialogUtil.dismiss();
		    	if(result!=null && result.equals("success")){
		    		OrderLand orderland = (OrderLand)getActivity();
		    		// Removes the booking by id, which also redraws the list and moves the
		    		// selection back into range.
		    		orderland.removeOrder(_orderid);
		    	}
		    }
		    protected String doInBackground(String... urls) {
			    String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_orderpage,
			    		"code=del-order&orderid="+_orderid);
				return result;
			}
		}
		
	}//OrderFragment
}
