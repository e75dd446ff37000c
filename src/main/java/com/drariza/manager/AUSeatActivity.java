/*
 * Screen for adding a new seat or editing an existing one, chosen by the boolean "addorupdate"
 * intent extra. onCreate picks the landscape or portrait layout and fills the floor spinner from
 * GlobalVar.floorItems; in update mode it also fills the form from the cached SeatItem. The done
 * menu item validates the form and builds a query string with code insert-seat or update-seat,
 * which AUSeatToServerTask posts off the UI thread. On a parseable JSON reply the task replaces
 * the cached seat in GlobalVar and finishes with result code 11 or 12. The fields addorupdate and
 * _updateseatid are set in onCreate and read later by the task and by finishThisActivity.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.SeatItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AUSeatActivity extends SwyActivity {
	/**
	 * True means add mode; it stays true when the launching intent has no "addorupdate" extra.
	 */
	private boolean addorupdate = true;
	private Spinner spinner = null;
	/**
	 * Stays -1 in add mode; in update mode it is taken from the "seatid" extra and used for the
	 * cache lookup, the update request and the returned "updateid".
	 */
	private int _updateseatid = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//get parameters
		final Intent filter=getIntent();
		addorupdate=filter.getBooleanExtra("addorupdate", true);
		
		if(GlobalVar.is_landscape){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.add_seat_lan);    	
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.add_seat);
		}
		
		if(addorupdate){
			setTitle("添加台位");
		}else{
			setTitle("修改台位");
		}
		
		//set back button
		final ActionBar bar = this.getActionBar();
	    int flags = bar.getDisplayOptions();
	    // XOR flips DISPLAY_HOME_AS_UP relative to its current state, and the mask limits the
	    // change to that one bit, so a bar that already had the flag set would lose it.
	    flags ^= ActionBar.DISPLAY_HOME_AS_UP;	    
	    bar.setDisplayOptions(flags, ActionBar.DISPLAY_HOME_AS_UP);
		
		//get control
		spinner = (Spinner)findViewById(R.id.sp_floor);
		// The adapter must exist before setSelection is called, because selection positions index
		// into this adapter.
		loadFloorList();
		
		if(addorupdate){
			int floorid=filter.getIntExtra("floorid", -1);
			spinner.setSelection(getFloorIndex(floorid));
		}else{
			_updateseatid=filter.getIntExtra("seatid",-1);
			readSeatDetailsForUpdate();
		}
	}
	
    private void loadFloorList(){
        List<String> floorNames=new ArrayList<String>();

        for(int i=0;i<GlobalVar.floorItems.size();i++){        	
        	floorNames.add(GlobalVar.floorItems.get(i).getName());
        }
        
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, floorNames);
        adapter.setDropDownViewResource(R.layout.dropdown_stytle);
        spinner.setAdapter(adapter);
    }
    
    /**
     * Linear search by floor id. The result is also a spinner position because loadFloorList adds
     * names in the same order as floorItems. Returns -1 when no floor has that id.
     */
    private int getFloorIndex(int floorid){
    	for(int i=0;i<GlobalVar.floorItems.size();i++){
    		
    		if(GlobalVar.floorItems.get(i).getId()==floorid){
    			return i;
    		}
    	}
    	
    	return -1;
    }
    
    /**
     * Converts a spinner position back to a floor id. Any position outside the list, such as -1
     * when nothing is selected, yields 0.
     */
    private int getFloorId(int index){
    	if(index>=0 && index<GlobalVar.floorItems.size()){
    		return GlobalVar.floorItems.get(index).getId();
    	}
    	
    	return 0;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.donecancel_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Result code 11 marks an add and 12 an update; only the update result carries the seat id as
	 * "updateid".
	 */
	private void finishThisActivity(){
		Intent intent=new Intent();
		
		if(addorupdate){
			setResult(11,intent);
		}else{
			intent.putExtra("updateid", _updateseatid);
			setResult(12,intent);
		}
		
		finish();
	}
	
    @Override
	public boolean onOptionsItemSelected(final MenuItem item){
		switch(item.getItemId()){
	    case android.R.id.home:
	    case R.id.cancel_item:
	    	// Cancel and the home button finish without calling setResult, so the caller gets the
	    	// default result rather than 11 or 12.
	    	finish();
	        break;
	    case R.id.done_item:
	    	if(addorupdate){
	    		// Neither save method closes the screen; that happens only in the task's
	    		// onPostExecute after a successful reply. Their false return values are ignored
	    		// here.
	    		slotokay();
	    	}else{
	    		slotupdate();
	    	}
	        break;        
	    }

	    return(super.onOptionsItemSelected(item));
	}
	
	private boolean slotokay(){		
		final int floorid=getFloorId(spinner.getSelectedItemPosition());
		final String seatname=GlobalVar.clearSpecialSymbols(((EditText)findViewById(R.id.edit_seatname)).getText().toString());
		
		// The emptiness check runs on the name after clearSpecialSymbols, not on the raw text.
		if(seatname.length()<=0){
			Toast.makeText(AUSeatActivity.this, "请输入台位名称", Toast.LENGTH_LONG).show();
			return false;
		}
		
		final String strsites=((EditText)findViewById(R.id.edit_seatsites)).getText().toString().trim();
		int realsites=0;
		String strservicemoney=((EditText)findViewById(R.id.edit_seatservicemoney)).getText().toString().trim();
		float realservicemoney=0;
		// A blank field keeps its default of 0. For example, sites "" sends 0 and "4" sends 4,
		// while "4a" shows the number-error toast and sends nothing.
		try{
			if(strsites.length()>0){
				realsites=Integer.parseInt(strsites);
			}
			if(strservicemoney.length()>0){
				realservicemoney=Float.parseFloat(strservicemoney);
			}
		}catch(NumberFormatException ex){
			Toast.makeText(AUSeatActivity.this, "请输入正确的数字", Toast.LENGTH_LONG).show();
			return false;
		}
		
		final String info=GlobalVar.clearSpecialSymbols(((EditText)findViewById(R.id.edit_seatinfo)).getText().toString());
		
        // Only name and info pass through encodeUtf8. The numbers are appended as Java formats
        // them, so a service money of 5 is sent as "5.0".
        String action="code=insert-seat&phone="+GlobalVar.current_phone+
        		"&name="+GlobalVar.encodeUtf8(seatname)+
        		"&floorid="+floorid+
        		"&sites="+realsites+
        		"&servicemoney="+realservicemoney+
        		"&info="+GlobalVar.encodeUtf8(info);
		new AUSeatToServerTask().execute(action);
		
		return false;
	}
	
	/**
	 * Same validation and defaults as slotokay. The request also carries seatid so the existing
	 * seat is updated.
	 */
	private boolean slotupdate(){		
		final int floorid=getFloorId(spinner.getSelectedItemPosition());
		final String seatname=GlobalVar.clearSpecialSymbols(((EditText)findViewById(R.id.edit_seatname)).getText().toString());
		
		if(seatname.length()<=0){
			Toast.makeText(AUSeatActivity.this, "请输入台位名称", Toast.LENGTH_LONG).show();
			return false;
		}
		
		final String strsites=((EditText)findViewById(R.id.edit_seatsites)).getText().toString().trim();
		int realsites=0;
		String strservicemoney=((EditText)findViewById(R.id.edit_seatservicemoney)).getText().toString().trim();
		float realservicemoney=0;
		try{
			if(strsites.length()>0){
				realsites=Integer.parseInt(strsites);
			}
			if(strservicemoney.length()>0){
				realservicemoney=Float.parseFloat(strservicemoney);
			}
		}catch(NumberFormatException ex){
			Toast.makeText(AUSeatActivity.this, "请输入正确的数字", Toast.LENGTH_LONG).show();
			return false;
		}
		
		final String info=GlobalVar.clearSpecialSymbols(((EditText)findViewById(R.id.edit_seatinfo)).getText().toString());
		
        String action="code=update-seat&phone="+GlobalVar.current_phone+
        		"&seatid="+_updateseatid+
        		"&name="+GlobalVar.encodeUtf8(seatname)+
        		"&floorid="+floorid+
        		"&sites="+realsites+
        		"&servicemoney="+realservicemoney+
        		"&info="+GlobalVar.encodeUtf8(info);
		new AUSeatToServerTask().execute(action);
		
		return false;
	}
	
	private void readSeatDetailsForUpdate(){
		// When the id is not in the cache, the spinner and fields keep their layout defaults.
		SeatItem seatItem=GlobalVar.getSeatItemByid(_updateseatid);
		
		if(seatItem!=null){
			spinner.setSelection(getFloorIndex(seatItem.getFloorid()));			
			final String name=seatItem.getName();
			final int sites=seatItem.getSites();
			final float servicemoney=seatItem.getServicemoney();
			final String info=seatItem.getInfo();
			
			EditText edit_name=(EditText)findViewById(R.id.edit_seatname);
			edit_name.setSelectAllOnFocus(true);
			edit_name.setText(name);
			
			EditText edit_sites=(EditText)findViewById(R.id.edit_seatsites);
			edit_sites.setSelectAllOnFocus(true);
			edit_sites.setText(String.valueOf(sites));
			
			EditText edit_servicemoney=(EditText)findViewById(R.id.edit_seatservicemoney);
			edit_servicemoney.setSelectAllOnFocus(true);
			edit_servicemoney.setText(String.valueOf(servicemoney));
			
			EditText edit_info=(EditText)findViewById(R.id.edit_seatinfo);
			edit_info.setText(info);
		}
	}
	
	/**
	 * Shows a progress dialog, posts the query string in the background, then handles the JSON
	 * reply on the UI thread.
	 */
	private class AUSeatToServerTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(AUSeatActivity.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String resultJsonString) {
			ProgressDialogUtil.dismiss();
			
			if(resultJsonString!=null && resultJsonString.length()>0){
				
				// The reply carries no state. An update keeps the cached seat's state, and a new
				// seat starts at 0.
				int state=0;
				
				SeatItem seatItem=null;
				if(!addorupdate){
					seatItem=GlobalVar.getSeatItemByid(_updateseatid);
					if(seatItem!=null){
						state=seatItem.getState();
					}
				}
				
				// A reply that is not a JSON object, or lacks any of the seven keys, throws into
				// the catch. The screen then shows a toast and stays open, so the user can press
				// done again.
				try{
                    JSONTokener jsonParser=new JSONTokener(resultJsonString);
                    JSONObject popup=(JSONObject)jsonParser.nextValue();
                    
                    final int i_id=popup.getInt("id");
                    final String s_code=popup.getString("code");
                    final String s_name=popup.getString("name");
                    final int i_floorid=popup.getInt("floorid");
                    final int i_sites=popup.getInt("sites");
                    final double f_servicemoney=popup.getDouble("servicemoney");
                    final String s_info=popup.getString("info");
                    
                    SeatItem newItem=new SeatItem();					
					newItem.setId(i_id);
					newItem.setCodeid(s_code);
					newItem.setName(s_name);
					newItem.setFloorid(i_floorid);
					newItem.setSites(i_sites);
					newItem.setServicemoney((float)f_servicemoney);
					newItem.setInfo(s_info);
					newItem.setState(state);					
					// The old cached object is removed before inserting so the cache does not hold
					// both versions of the same seat.
					if(seatItem!=null){
						GlobalVar.seatItems.remove(seatItem);
					}
					GlobalVar.insertSeatLock(newItem);    				
    			}catch(Exception ex){
    				Toast.makeText(AUSeatActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
    				return;
    			}
				
				// Reached only after the reply parsed and the cache was updated.
				finishThisActivity();
			}else{
				Toast.makeText(AUSeatActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the action string built by slotokay or slotupdate. A null or empty
			// result leads onPostExecute to the failure toast.
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,params[0]);
		}		
	}
}
