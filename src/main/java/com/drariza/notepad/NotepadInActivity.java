/*
 * Records one income entry: an amount, a project text and a note, posted to the server with type 0
 * and the date passed in the Intent. A grid of income-type buttons, loaded from the server into
 * intypesList, fills the project field; the adapter reads that list directly. The last button, "+"
 * with id -1, opens a dialog that adds a type, and a long press on any other button deletes that
 * type. Each add or delete task calls queryInTypeDatas again on success, so the grid is rebuilt
 * only from server data. A successful save returns result code 8901 and closes the screen.
 */
package com.drariza.notepad;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotepadInActivity extends SwyActivity {
	private List<twiceItem> intypesList = new ArrayList<twiceItem>();
	private EditText et_inmoney=null;
	private EditText et_inproject=null;
	private EditText et_ininfo=null;
	private ManagerGridAdapter mgAdapter=null;
	/**
	 * Set from the "waterdt" Intent extra and sent unchanged as the record date.
	 */
	private String _waterdt ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Four type buttons per row in portrait, eight in landscape.
		int gridColumnNum = 4;

		if(GlobalVar.is_landscape){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			gridColumnNum = 8;
		}
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//竖屏
		
		setContentView(R.layout.notepad_in);
		
        setTitle("收入一笔");
        
        //Home图标
     		ActionBar localActionBar = getActionBar();
     		int flag = ActionBar.DISPLAY_HOME_AS_UP;
     		// XOR flips the home-as-up bit of the current options, and passing flag as the mask
     		// limits the change to that bit, so the up arrow is turned on when it was off.
     		int mask = localActionBar.getDisplayOptions() ^ flag;
     		localActionBar.setDisplayOptions(mask, flag);
     	
	    _waterdt = this.getIntent().getStringExtra("waterdt");
	    
		et_inmoney = ((EditText)findViewById(R.id.et_inmoney));
		et_inproject = ((EditText)findViewById(R.id.et_inproject));
		et_ininfo = ((EditText)findViewById(R.id.et_ininfo));
		
		GridView gv_products = (GridView)findViewById(R.id.gv_notepadintypes); 
		gv_products.setNumColumns(gridColumnNum);
    	// The adapter shows nothing until QueryInTypesTask fills intypesList and notifies it.
    	mgAdapter = new ManagerGridAdapter(this);
    	gv_products.setAdapter(mgAdapter);					//设置适配器
        
    	//加载收入项目分类
    	queryInTypeDatas();    
	}
	
	//查询收入项目分类
	private void queryInTypeDatas(){
		String reqStr = "code=query-in-types&phone="+GlobalVar.current_phone;
	    	
	    QueryInTypesTask qytTask = new QueryInTypesTask();
	    qytTask.execute(new String[]{reqStr});
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();  
         menuInflater.inflate(R.menu.save_menu, menu);  
         return super.onCreateOptionsMenu(menu); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
	        case android.R.id.home:
	        	finish();
	            return true;
	        case R.id.save_item:
	        	// Falls through to the superclass result after starting the save.
	        	saveInDatas();
			break;			
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 保存收入记录
    private void saveInDatas(){
    	String moneyString = et_inmoney.getText().toString();
    	// An empty amount is rejected by the else branch at the end.
    	if(moneyString.length()>0){
    		float money;
    		try{
    			money = Float.parseFloat(moneyString);
    		}catch(NumberFormatException e){
    			Toast.makeText(this, "金额无效?", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		// Zero and negative amounts are refused as well as unparsable ones.
    		if(money<=0){
    			Toast.makeText(this, "金额无效?", Toast.LENGTH_SHORT).show();
    			return;
    		}

	    	// Emptiness is checked after special symbols are stripped, so input made only of such
	    	// symbols is rejected.
	    	String project = GlobalVar.clearSpecialSymbols(et_inproject.getText().toString());
	    	if(project.length()<=0){
	    		Toast.makeText(this, "项目不能为空?", Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	    	String info = GlobalVar.clearSpecialSymbols(et_ininfo.getText().toString());

	    	//提交到服务器
	    	String reqstr = "code=put-water-item&phone="+GlobalVar.current_phone+"&money="+money+"&project="+GlobalVar.encodeUtf8(project)+
	    			"&type=0&waterdt="+_waterdt+"&info="+GlobalVar.encodeUtf8(info);
	    	// type=0 marks the record as income; the amount is sent in Float's text form, e.g.
	    	// 12.5 becomes "12.5".
	    	PutInOneWaterTask piwtask = new PutInOneWaterTask();
	    	piwtask.execute(new String[]{reqstr});
    	}
    	else
    		Toast.makeText(this, "金额无效?", Toast.LENGTH_SHORT).show();
    } 
    
    
    //添加一个新的收入项目
    private void addNewInType(){
       	final EditText et = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle("请输入项目名称")
		.setView(et)
		.setIcon(R.drawable.a_content_new)
		.setPositiveButton("确定", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String inputName = GlobalVar.clearSpecialSymbols(et.getText().toString());
				// A name that is empty after cleaning is ignored and the dialog just closes.
				if(!inputName.isEmpty()){
					//提交到服务器
			    	String reqstr = "code=insert-in-type&phone="+GlobalVar.current_phone+"&name="+GlobalVar.encodeUtf8(inputName)+"&info=";
			    	PutInTypesTask pitTask = new PutInTypesTask();
			    	pitTask.execute(new String[]{reqstr});
				}
			}
		}).setNegativeButton("取消", null).setCancelable(false).show();
    }
		
	/**
	 * Each grid cell is a Button whose view id holds the type id, with -1 for the add button, and
	 * the click handlers read the id back from the view.
	 */
	private class ManagerGridAdapter extends BaseAdapter{
    	  
		private Context mContext;
		  
		public ManagerGridAdapter(Context context)   
		{  
			this.mContext = context;  
		}  
		  
		@Override
		public int getCount() {   
			return intypesList.size();   
		}  
		  
		@Override
		public Object getItem(int position) {   
			// Returns the position itself rather than the type entry.
			return position;   
		}  
		  
		@Override
		public long getItemId(int position) {   
			return position;   
		}  
		  
		@Override
		public View getView(int position, View convertView, ViewGroup parent)   
		{ 
			Button byBtn;   
			// A recycled button is reused, and its id, text and both listeners are replaced on
			// every bind.
			if (convertView == null)   
			{  
				byBtn = new Button(mContext);
			}   
			else   
			{   
				byBtn = (Button)convertView;
			}   
			byBtn.setId(intypesList.get(position).id);
			byBtn.setText(intypesList.get(position).name);
			
			byBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 获取点击的按钮id
					Button butn = (Button) v;
					int ntid = butn.getId();
					String tein= butn.getText().toString();
					if(-1==ntid){
						//添加按钮
						addNewInType();
					}
					else{						
						// Selected types pile up separated by ";", e.g. "Salary" and then a tap on
						// "Bonus" gives "Salary;Bonus".
						String inprojectString = et_inproject.getText().toString();
						if (inprojectString.length() > 0)
							et_inproject.setText(inprojectString + ";" + tein);
						else
							et_inproject.setText(tein);
					}
				}
			});
			
			byBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// 获取点击的按钮id
					Button butn = (Button) v;
					final int ntid = butn.getId();
					final String tein= butn.getText().toString();
					if(-1!=ntid){
						//删除此项目
						new AlertDialog.Builder(NotepadInActivity.this)
						.setMessage("是否删除此项目? - "+tein)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//提交到服务器
						    	String reqstr = "code=delete-in-type&phone="+GlobalVar.current_phone+"&id="+ntid;					
								DelInTypesTask dintTask = new DelInTypesTask();
					    		dintTask.execute(new String[]{reqstr});					
							}
					     }).setNegativeButton("取消", null).setCancelable(true).show();						
					}					
					// Only real types consume the long press; on the add button it is left
					// unconsumed.
					return -1!=ntid;
				}
			});
						
			return byBtn;   
		  }   
		  
	}  
	 
	
	private class QueryInTypesTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Shown when the failure is not a server "error" reply, such as a parse failure or an
		 * empty response.
		 */
		private String errorString="network error?";
		private List<twiceItem> loadedList = new ArrayList<twiceItem>();
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// The grid list is replaced even on failure; the "+" entry is added only on success,
			// so a failed load leaves no add button.
			intypesList.clear();
			intypesList.addAll(loadedList);
			mgAdapter.notifyDataSetChanged();
								    	
		    if(!success){		    	
		    	Toast.makeText(NotepadInActivity.this, errorString, Toast.LENGTH_LONG).show();
		    }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String webpostString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);
			
    		String resultString = "";
    		if(webpostString==null)
    			resultString="";
    		else
    			resultString=webpostString;
    		
    		boolean operOK = true;
    		loadedList.clear();
    		try{
				JSONObject jb = (JSONObject) new JSONTokener(resultString).nextValue();
				String rescode = jb.getString("code");			
				if(rescode.compareTo("success")==0){
					JSONArray jarray = jb.getJSONArray("types");
					for(int ii=0;ii<jarray.length();ii++){
						JSONObject jnode = jarray.getJSONObject(ii);
						int id = jnode.getInt("id");
						String name = jnode.getString("name");
												
						loadedList.add(new twiceItem(id,name));
					}					
				}else if(rescode.compareTo("error")==0){
					errorString = jb.getString("error-string");
					operOK= false;
				}else{
					operOK= false;
				}		 		
    		}catch(Exception e){
    			operOK= false;
    		}
    		
    		if(operOK){
    			// Appended after the server types so that the add button is always the last cell.
    			loadedList.add(new twiceItem(-1,"+"));	//-1 加入到最后
    		}   
    		
			return operOK;
		}
	}
	
	//保存一条收入流水
	private class PutInOneWaterTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPreExecute(){
			// The progress dialog stays up until onPostExecute dismisses it, on success and on
			// failure.
			ProgressDialogUtil.showProgressDialog(NotepadInActivity.this,"正在保存数据...");
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			ProgressDialogUtil.dismiss();
					    	
		    if(success){
		    	Toast.makeText(NotepadInActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
		    	
		    	 Intent data=new Intent();
				 // Code 8901 with an empty Intent goes back to the starting activity before the
				 // screen closes.
				 setResult(8901, data);
				 finish();
		    }else{		    	
		    	Toast.makeText(NotepadInActivity.this, "保存失败?", Toast.LENGTH_LONG).show();
		    }
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String webpostString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);
			
    		String resultString = "";
    		if(webpostString==null)
    			resultString="";
    		else
    			resultString=webpostString;
    		
    		// Only an exact "success" body counts as saved; a null response is turned into "" and
    		// fails.
    		return resultString.compareTo("success")==0;
		}
	}
	
	private class PutInTypesTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) { 					    	
		    	// Reloads the types so that the new one appears, followed again by the "+" button.
		    	queryInTypeDatas();
		    }else{		    	
		    	Toast.makeText(NotepadInActivity.this, "保存失败?", Toast.LENGTH_LONG).show();
		    }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String webpostString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);
			
    		String resultString = "";
    		if(webpostString==null)
    			resultString="";
    		else
    			resultString=webpostString;
    		
    		return resultString.compareTo("success")==0;
		}
	}
	
	//删除一分类
	private class DelInTypesTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(final String result) {
			// On success the types are reloaded so that the deleted button disappears from the
			// grid.
			if (result!=null&&result.compareTo("success") == 0) { 					    	
		    	queryInTypeDatas();
		    }else{		    	
		    	Toast.makeText(NotepadInActivity.this, "删除失败?", Toast.LENGTH_LONG).show();
		    }
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);			
		}
	}	
	
	/**
	 * An id and name pair for one grid button; id -1 marks the add button.
	 */
	private class twiceItem{
		public int id = -1;
		public String name = "";
		public twiceItem(int idx,String namex){
			this.id = idx;
			this.name = namex;
		}
	}
}
