/*
 * Lists the cloud printers held in GlobalVar.yprinterItems and lets the user check, test-print,
 * edit, delete or add them. The list adapter reads that shared list directly, so each change to it
 * is followed by notifyDataSetChanged. State checks run on one background thread per printer, and
 * each thread posts a message to mHandler, which redraws the list on the main thread. Adds and
 * edits go through AUYPrinterToServerTask and deletes through DelYPrinterToServerTask. Each task
 * first registers or removes the printer with the remote printer service, then posts a form string
 * through WebPostAndroidWorker and updates the shared list from the reply.
 */
package com.drariza.print;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.YPrinterItem;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudPrintersBefore extends SwyActivity {
/**
 * Adapter over GlobalVar.yprinterItems; it must be set on the list before getCloudPrinters runs,
 * because refreshPrinterState notifies it.
 */
private YPAdapter mAdapter=null;
private ListView mlistView=null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  //横向
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //竖向	
		}
		setContentView(R.layout.cloudprinter);		
		setTitle("云打印机");
		ActionBar actionBar=getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); 		
		
	   mAdapter=new YPAdapter(this);
       mlistView=(ListView)findViewById(R.id.listview);
       mlistView.setTextFilterEnabled(true);  		
       mlistView.setAdapter(mAdapter);
       
       // Polls every printer's state once when the screen opens; rows show the fetching text until
       // each thread reports back.
       getCloudPrinters();   
       
       mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int currentposition, long id) {	
		    // The tapped position indexes GlobalVar.yprinterItems, the same list the adapter
		    // draws. Menu indexes map to actions: 0 shows state, 1 test print, 2 edit, 3 delete.
		    // This order must match the entries of the string array show_delete_update6.
		    new android.app.AlertDialog.Builder(CloudPrintersBefore.this)// 在这里添加一些下拉列表选项框的内容
		    .setItems(R.array.show_delete_update6,new DialogInterface.OnClickListener() { 
		        @Override 
		        public void onClick(DialogInterface dialog, int which) {
		           if(which==0)   // 显示状态
		      		{      		
		        	   // Re-queries only this one printer's state rather than the whole list.
		        	   YPrinterItem zprinter=GlobalVar.yprinterItems.get(currentposition);
		               refreshPrinterState(zprinter);     
		      		}else if(1==which)  // 测试打印
		      		{
		      			checkPrintItem(currentposition);  
		      		}else if(2==which)  // 更新
		      		{
		      			updateOneItem(currentposition);
		      		}else if(3==which)  // 删除
		      		{
		      			deleteOneItem(currentposition);
		      		}       	
		        } 
		    }) 
		    .create()
		    .show();
		}});              
	}
	
	/**
	 * Builds a two-line test page and sends it only when the printer's last known online value is
	 * 1. A printer still being checked (-1) gets the offline toast too. If jabberserver is null,
	 * nothing is sent and no toast appears.
	 */
	private void checkPrintItem(int currentposition)
	{
		  String first_str="测试打印页\n";
		  String end_str="如果你能看到这样的打印，表示云打印机工作正常\n";  		  
		  
		  StringBuffer sb=new StringBuffer();
		  YPrinterItem zprinter=GlobalVar.yprinterItems.get(currentposition);  		  
		  if(zprinter.getOnline()==1)
		  {
			     sb.append(first_str);
			     
			     sb.append(end_str);  
				 
			     if(GlobalVar.jabberserver!=null)
			     {
				    GlobalVar.jabberserver.gotoBillPrintTask(CloudPrintersBefore.this,sb.toString(), zprinter); 
				    Toast.makeText(CloudPrintersBefore.this, "测试打印已经提交", Toast.LENGTH_SHORT).show();
			     }  			      
		  }else{
			       Toast.makeText(CloudPrintersBefore.this, "云打印机不在线!", Toast.LENGTH_SHORT).show();
		  }						
	}
	
	/**
	 * Pre-fills the add dialog layout with the printer's current name, sn and key. On confirm,
	 * each field passes through clearSpecialSymbols, and the update goes ahead only when all three
	 * are non-empty. Otherwise the dialog just closes.
	 */
	private void updateOneItem(int currentposition) 
	{
        final YPrinterItem printerItem=GlobalVar.yprinterItems.get(currentposition);		
		
  	    final LayoutInflater inflater = LayoutInflater.from(this);  
  	    final View ftypeView=inflater.inflate(R.layout.add_cloudprinter, null);  
		final EditText et=(EditText)ftypeView.findViewById(R.id.et_printername);
   	    et.setText(printerItem.getName());
   	    
   	    final EditText sn=(EditText)ftypeView.findViewById(R.id.et_printersn);
   	    sn.setText(printerItem.getSn());
   	    
   	    final EditText key=(EditText)ftypeView.findViewById(R.id.et_printerkey);
   	    key.setText(printerItem.getKey());
   	    
  	    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("修改打印机").setView(ftypeView).setIcon(R.drawable.android_pratice).setPositiveButton("确定",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) 
		    {  												   										
				String et_string=et.getText().toString(); 
				String sn_string=sn.getText().toString(); 
				String key_string=key.getText().toString();
				et_string=GlobalVar.clearSpecialSymbols(et_string);
				sn_string=GlobalVar.clearSpecialSymbols(sn_string);
				key_string=GlobalVar.clearSpecialSymbols(key_string);
				if(et_string.isEmpty()==false && sn_string.isEmpty()==false && key_string.isEmpty()==false)   // 有数据
				{
					// 序列号第4位为8表示80mm打印机
					String sn_left58=sn_string.length()>3 ? sn_string.substring(3,4) : "";
					int width=58;
					{
						int kind=sn_left58.compareTo("8");
						if(kind==0)
						{
							width=80;
						}else{
							width=58;
						}
					}  
				
					// 更新到服务器
				    updateCloudPrinterToDb(printerItem.getId(),et_string, sn_string, key_string,width);     					
				}		
		    } 
        }).setNegativeButton("取消", null).setCancelable(false).show(); 		
	}
		
	private void deleteOneItem(int currentposition) 
	{		
		YPrinterItem printerItem=GlobalVar.yprinterItems.get(currentposition);
		// The id, not the list position, is handed to the task, so the item is found by id when
		// the task finishes.
		final int yprinterid=printerItem.getId();
		
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle("你是否确定删除 [" + GlobalVar.yprinterItems.get(currentposition).getName() +"] 此打印机?")
		.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // Server form request for the delete; it is sent only after the remote
                        // printer removal succeeds in doInBackground.
                        String loadstring="code=del-yprinter&phone="+GlobalVar.current_phone+"&yprinterid="+yprinterid;           		
                        new DelYPrinterToServerTask(yprinterid).execute(loadstring); 						
					}
				}).setNegativeButton(R.string.cancel, null).create();
       alertDialog.show();		
	}	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.kitchen_menu, menu);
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
		// Adding consumes the event; the home case breaks out and still falls through to super.
		case R.id.addtion_item:    // 添加打印机
			// 打开添加弹框
			addNewPrinter();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
		
	/**
	 * Fields are read from the inflated view when OK is pressed. Validation and the width rule are
	 * the same as in updateOneItem.
	 */
	private void addNewPrinter() 
	{
  	    final LayoutInflater inflater = LayoutInflater.from(this);  
  	    final View ftypeView=inflater.inflate(R.layout.add_cloudprinter, null);  
  	    
  	    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("添加打印机").setView(ftypeView).setIcon(R.drawable.a_content_new).setPositiveButton("确定",
 		new DialogInterface.OnClickListener() {
 			
 			public void onClick(DialogInterface dialoginterface, int i) 
 		    {  			
   				final EditText et=(EditText)ftypeView.findViewById(R.id.et_printername);
   		   	    final EditText sn=(EditText)ftypeView.findViewById(R.id.et_printersn);
   		   	    final EditText key=(EditText)ftypeView.findViewById(R.id.et_printerkey);  			 					
				String et_string=et.getText().toString(); 
				String sn_string=sn.getText().toString(); 
				String key_string=key.getText().toString();
				et_string=GlobalVar.clearSpecialSymbols(et_string);
				sn_string=GlobalVar.clearSpecialSymbols(sn_string);
				key_string=GlobalVar.clearSpecialSymbols(key_string);
				if(et_string.isEmpty()==false && sn_string.isEmpty()==false && key_string.isEmpty()==false)   // 有数据
				{
					// 序列号第4位为8表示80mm打印机
					String sn_left58=sn_string.length()>3 ? sn_string.substring(3,4) : "";
					int width=58;
					{
						int kind=sn_left58.compareTo("8");
						if(kind==0)
						{
							width=80;
						}else{
							width=58;
						}
					}  
				
					// 添加到服务器
					writeNewCloudPrinterToDb(et_string, sn_string, key_string,width);       
				}			
 		    } 
         }).setNegativeButton("取消", null).setCancelable(false).show();		
	}
	
	protected boolean writeNewCloudPrinterToDb(String et_string,
			String sn_string, String key_string, int width) {
		// Only the name is UTF-8 encoded; sn and key go out as cleaned. The record starts with
		// online=0 until a state check runs.
		String loadstring="code=insert-yprinter&phone="+GlobalVar.current_phone+
   			   "&name="+GlobalVar.encodeUtf8(et_string)+
   			   "&sn="+sn_string+"&key="+key_string+
   			   "&width="+width+"&online=0&ppai=fe"+
   			   "&info=";	
   	    		
        // Passes -1 as the id because there is no existing printer to replace. The false return is
        // fixed; the real outcome arrives in the task's onPostExecute.
        new AUYPrinterToServerTask(true, et_string, sn_string, key_string, -1).execute(loadstring);	   	    	
		return false;
	}
	
	protected boolean updateCloudPrinterToDb(int id,String et_string,
				String sn_string, String key_string, int width) {
			String loadstring="code=update-yprinter&phone="+GlobalVar.current_phone+
					"&yprinterid="+id+
	   			   "&name="+GlobalVar.encodeUtf8(et_string)+
	   			   "&sn="+sn_string+"&key="+key_string+
	   			   "&width="+width+"&online=0&ppai=fe"+
	   			   "&info=";	
	   	    		
	        new AUYPrinterToServerTask(false,et_string, sn_string, key_string, id).execute(loadstring);	   	    	
			return false;
	}	
	
	// 获取云端的打印机
    private void getCloudPrinters() 
    {
    	// Redraws first so added or removed rows appear at once, then re-polls every printer.
    	mAdapter.notifyDataSetChanged();
    	getCloudPrintersStates();
    }
    
    private void getCloudPrintersStates()
    {
    	for(int i=0;i<GlobalVar.yprinterItems.size();i++)
		{
			YPrinterItem zprinter=GlobalVar.yprinterItems.get(i);
		    refreshPrinterState(zprinter);   		
		}		
    }
        
    /**
     * Sets online to -1 so the row shows the blue fetching text. judmentPrinterState then runs off
     * the main thread and updates the same item object, and the message makes the handler redraw
     * it.
     */
    private void refreshPrinterState(final YPrinterItem yPItem)
    {
    	// 显示 正在获取 的状态
    	yPItem.setOnline(-1);
        mAdapter.notifyDataSetChanged();
    	    	
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
			   // 在这里获取当前的状态			   	   
				yPItem.judmentPrinterState();
				// The message carries only its what code; the handler redraws the whole list, not
				// one row.
				Message message = new Message();     
				message.what = WHAT_REFRESH_PRINTSTATE;    
				mHandler.sendMessage(message);								
			}
		}).start();
    	
    }
      
   private final static int WHAT_REFRESH_PRINTSTATE = 10017;  
       
	/**
	 * Built with the looper of the thread constructing the activity, which is the main thread.
	 * This keeps notifyDataSetChanged on the UI thread even when the message comes from a worker
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {  
        public void handleMessage(Message msg) {  
            switch (msg.what) {    
            case WHAT_REFRESH_PRINTSTATE:    //  获取到了云打印机的新状态
         	    
        	    // 更新数据
        	    mAdapter.notifyDataSetChanged();
                break;  
            default:  
                break;  
            }  
        }  
    };     
          
	    /**
	     * Row ids are positions. Recycled row views are reused, and every field is rewritten on
	     * each call.
	     */
	    private class YPAdapter extends BaseAdapter
	    {
	    	private LayoutInflater factory=null;
	    	private final Context mContext;  
	    	
	        public YPAdapter( Context context) {  
	            super();  
	            mContext = context;  
	            factory=LayoutInflater.from(context);
	        }  
	    	
			@Override
			public int getCount() {
				return GlobalVar.yprinterItems.size();
			}

			@Override
			public Object getItem(int position) {
				return GlobalVar.yprinterItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				YPrinterItem zprinter=GlobalVar.yprinterItems.get(position);
				if(convertView==null)
				{									            
		            convertView=factory.inflate(R.layout.kprinter_item, null);
				}			

				// The row view's id is set to the printer's server id, not its position.
				convertView.setId(zprinter.getId());
				// Only a width of exactly 80 is labelled 80mm; any other value is labelled 58mm.
				String width_string="58mm";
				if(80==zprinter.getWidth())
				{
					width_string="80mm";
				}				
	
		        TextView textName=(TextView)convertView.findViewById(R.id.tv_kpname);    	        
		        // For example, "Kitchen (80mm)" on the first line and "SN123 (KEY9)" on the
		        // second.
		        textName.setText(zprinter.getName()+" ("+width_string+")"+"\n"+zprinter.getSn()+" ("+zprinter.getKey()+")");
		        
		        TextView textState=(TextView)convertView.findViewById(R.id.tv_kpstate);  
		        // Online value -1 shows blue "fetching", 1 shows green "online", and any other
		        // value shows red "offline".
		        if(-1==zprinter.getOnline())
		        {
			        textState.setTextColor(Color.BLUE);		        	
		        	textState.setText("获取中...");
		        }else{
		        	// 获取到了打印机  设置状态颜色    
		        	if(1==zprinter.getOnline())
		        	{
				        textState.setTextColor(getResources().getColor(R.color.applegreen));		        	
		        		textState.setText("在线");
		        	}else{		        	
				        textState.setTextColor(Color.RED);		        	
		        		textState.setText("离线");
		        	}
		        }	        		        
				
				return convertView;
			}	    	    	
	    }	    
	   
	    /**
	     * doInBackground returns "del" when the remote printer removal fails, and it then skips
	     * the server post. Otherwise it returns the server's reply.
	     */
	    private class DelYPrinterToServerTask extends AsyncTask<String,Void,String>
	    {
	    	private int _yprinterid=-1;
	    	
	    	public DelYPrinterToServerTask(int yprinterid)
	    	{
	    		_yprinterid=yprinterid;
	    	}
	    	
			@Override
			protected void onPreExecute() {
				ProgressDialogUtil.showProgressDialog(CloudPrintersBefore.this, "正在删除数据...");
			}

			@Override
			protected void onPostExecute(String result) 
			{
				ProgressDialogUtil.dismiss();
				// "del" means remote removal failed. A reply containing "success" removes the
				// item. Anything else, including null or empty, shows the failure toast.
				if(result!=null && result.length()>0)
				{
					if(result.compareTo("del")==0)
					{
						Toast.makeText(CloudPrintersBefore.this, "从云服务器上删除失败？如果使用有问题请联系我们",Toast.LENGTH_LONG).show();
					}else if(result.contains("success"))
					{
						YPrinterItem ypItem=GlobalVar.getYPrinterItemByPrinterId(_yprinterid);
					    if(ypItem!=null)
					    {
					    	// Removes by id lookup, so a list reordered since the tap still loses
					    	// the right printer.
					    	GlobalVar.yprinterItems.remove(ypItem);
					    }
					    // Redraws without the removed row and re-polls the remaining printers.
					    getCloudPrinters();						
					}else{
						Toast.makeText(CloudPrintersBefore.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(CloudPrintersBefore.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
				}				
			}

			@Override
			protected String doInBackground(String... loadinfos) {
				YPrinterItem ypItem=GlobalVar.getYPrinterItemByPrinterId(_yprinterid);
				if(FeiECloudPrinter.delPrinterFromFeiECloudServer(ypItem.getSn()))
				{
				    return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, loadinfos[0]);
				}
				return "del";
			}    	
	    }

	    /**
	     * Handles both add (_isadd true) and update, which replaces the remote registration by
	     * deleting the old serial and adding the new one.
	     */
	    private class AUYPrinterToServerTask extends AsyncTask<String,Void,String>
	    {		
	    	private boolean _isadd=true;
	    	private String _name="";
	    	private String _sn="";
	    	private String _key="";
	    	private int _updateprinterid=-1;
	    	
	    	public AUYPrinterToServerTask(boolean _isaddorupdate,String name,String sn,String key,int updateprinterid)
	    	{
	    		_isadd=_isaddorupdate;
	    		_name=name;
	    		_sn=sn;
	    		_key=key;
	    		_updateprinterid=updateprinterid;
	    	}
	    	
			@Override
			protected void onPreExecute() {
				ProgressDialogUtil.showProgressDialog(CloudPrintersBefore.this, "正在保存数据...");
			}

			@Override
			protected void onPostExecute(String result) {
				ProgressDialogUtil.dismiss();
				// "del" means removal of the old registration failed during an update. An empty
				// string means the remote add failed. Anything else is parsed as the saved
				// printer's JSON.
				if(result.length()>0)
				{
					// 解析数据
					// 返回 id 与创建新增内容
					if(result.compareTo("del")==0)
					{
						Toast.makeText(CloudPrintersBefore.this, "修改云服务器失败？你可以先删除打印机再添加",Toast.LENGTH_LONG).show();
					}else{
						try
						{
							// The reply must carry id, name, sn, key, online, width and info. A
							// missing field or wrong type throws into the catch, which toasts and
							// leaves the list unchanged.
							JSONTokener jsonTokener = new JSONTokener(result);
					      	JSONObject object = (JSONObject) jsonTokener.nextValue();
					      	int ID = object.getInt("id");
					      	String Name=object.getString("name");
					      	String DeviceNumber = object.getString("sn");
					      	String DeviceKey=object.getString("key");
					      	int OnLine=object.getInt("online");
					      	int Width=object.getInt("width");
					      	String Info=object.getString("info");
				      	
					      	YPrinterItem yprinter=new YPrinterItem();
					      	yprinter.setId(ID);
					      	yprinter.setName(Name);
					      	yprinter.setSn(DeviceNumber);
					      	yprinter.setKey(DeviceKey);
					      	yprinter.setOnline(OnLine);
					      	yprinter.setWidth(Width); 
					      	yprinter.setInfo(Info);
					      	
					      	if(_isadd==false)  // 更新
					      	{
					      		YPrinterItem ypItem=GlobalVar.getYPrinterItemByPrinterId(ID);
					      		if(ypItem!=null)
					      		{
					      			// cloneFrom updates the existing object in place, so the list
					      			// keeps the same item at the same position.
					      			ypItem.cloneFrom(yprinter);
					      		}
					      	}else{
				      	      GlobalVar.yprinterItems.add(yprinter);
					      	}
						}catch(Exception e)
						{
							Toast.makeText(CloudPrintersBefore.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
						}
						
						// 获取新打印机的状态
						getCloudPrinters();	
					}
				}else{
					Toast.makeText(CloudPrintersBefore.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				}					
			}

			@Override
			protected String doInBackground(String... loadinfos) {
				// For updates, the order is: remove the old serial remotely, add the new one, then
				// post to the server. If the remote add fails, the old registration is added back
				// so the printer is not left unregistered, and "" is returned.
				YPrinterItem ypItem=null;
				if(_isadd==false)  // 更新
				{
					ypItem=GlobalVar.getYPrinterItemByPrinterId(_updateprinterid);
					if(ypItem!=null)
					{
						if(FeiECloudPrinter.delPrinterFromFeiECloudServer(ypItem.getSn()))
						{
							
						}else{
							// Stops before adding anything, so the old registration is kept.
							return "del";
						}
					}
				}
				
				if(FeiECloudPrinter.addPrinterToFeiECloudServer(_sn, _key, _name,GlobalVar.current_phone)) 
				{
				    return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, loadinfos[0]);
				}
				if(ypItem!=null)  // 恢复原打印机
				{
					FeiECloudPrinter.addPrinterToFeiECloudServer(ypItem.getSn(), ypItem.getKey(), ypItem.getName(), GlobalVar.current_phone);
				}
				return "";
			}	    	
	    }

}
