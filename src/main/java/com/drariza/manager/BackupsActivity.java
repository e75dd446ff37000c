/*
 * Shows when the phone's database was last backed up on the server, uploads the local SQLite
 * database as a new backup, and downloads the last backup to restore it. When the screen opens,
 * SyncTask asks the server for backup info. A success reply fills in the last-backup text, stores
 * the server file name in lastsyncString and enables the restore button. Both buttons start
 * background transfer tasks that report back through mHandler. mHandler shows a dialog for each
 * result, and on success the OK press closes the activity.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.updownload.HttpFileDownload;
import com.drariza.updownload.HttpMultipartPost;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BackupsActivity extends Activity {
	private TextView tv_lastbackupTextView = null; // 显示上次备份时间
	
	private Button   bt_backupButton = null; // 备份按钮
	private Button   bt_syncButton = null;   // 还原按钮
	
	/**
	 * Stays null until SyncTask gets a "success" reply, and is reset to null on any other outcome.
	 * The restore button is enabled only while this holds the server's file name.
	 */
	private String lastsyncString = null; // 上次同步的文件名
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.sync);
        setTitle("备份与还原");
        ActionBar ab = this.getActionBar();
        // The XOR flips the current home-as-up bit, and the mask limits the change to that bit, so
        // the up arrow ends up the opposite of its previous setting. The press itself is handled
        // in onOptionsItemSelected.
        ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
    		  ActionBar.DISPLAY_HOME_AS_UP);
        
        tv_lastbackupTextView = (TextView)this.findViewById(R.id.tv_lastbackup);
        
        bt_backupButton = (Button)this.findViewById(R.id.bt_backups);
        bt_backupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the upload and the restore use this same local database path under
				// GlobalVar.programpath.
				String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
				// The task gets mHandler so that its result reaches handleMessage on the UI
				// thread.
				HttpMultipartPost   httpMultipartPost = new HttpMultipartPost(BackupsActivity.this, mHandler, dbpath);
				// The backup name is built from the current phone value, so a phone value of 123
				// gives sync123.sqlite.
				String syncname = "sync" + GlobalVar.current_phone + ".sqlite";
				String[] paramers = new String[2];
				// Parameter order is phone first, then backup file name.
				paramers[0] = GlobalVar.current_phone;
				paramers[1] = syncname;
				httpMultipartPost.execute(paramers);
			}
		});
        
        bt_syncButton = (Button)this.findViewById(R.id.bt_sync);
        // Stays disabled until SyncTask.onPostExecute confirms that a backup exists, so a click
        // always has a file name to download.
        bt_syncButton.setEnabled(false);
        bt_syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
				// The download task is handed the same local database path that the backup reads
				// from.
				HttpFileDownload   httpFileDownload = new HttpFileDownload(BackupsActivity.this, mHandler, dbpath);
				String[] paramers = new String[1];
				paramers[0] = lastsyncString;
				httpFileDownload.execute(paramers);
				// The reload flag is set as soon as the download starts, before its result is
				// known.
				GlobalVar.would_to_reload_datas = true;
			}
		});
        
        // 执行异步任务,查询最后同步时间
        SyncTask syncTask = new SyncTask();
        // The last-backup query runs once each time the activity is created.
        syncTask.execute();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int _itemId = item.getItemId();
        switch (_itemId) {
            case android.R.id.home: // app icon in action bar clicked
            	// The up arrow just closes this screen. The item still goes on to super, and its
            	// return value is passed back.
            	finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Created as a field initializer, so it exists before onCreate attaches the click listeners
     * that pass it to the tasks.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        	
            switch (msg.what) {
            	case 106: // 备份上传结果
            		{
            		  // Both result cases expect the task to put its outcome text under the
            		  // "content" key of the message bundle.
            		  String webcontents = msg.getData().getString("content");
            		  // Only the exact text "success" counts as success. Any other text, including
            		  // an empty one, is shown inside the failure dialog.
            		  if(webcontents.compareTo("success") == 0) {
            			  final AlertDialog adDialog;
            			  LayoutInflater inflater = LayoutInflater.from(BackupsActivity.this);
            			  View okaydlgView = inflater.inflate(R.layout.okdlg, null);                       			  
            			  // The dialog cannot be dismissed with back or an outside touch, so the
            			  // user has to press OK, and OK also finishes the activity.
            			  adDialog = new AlertDialog.Builder(BackupsActivity.this)
                                       .setCancelable(false)
                                       .setView(okaydlgView)
                                       .create();
            			  adDialog.setCanceledOnTouchOutside(false);
            			  adDialog.show();
            			  // The width is applied after show(), so it sets the window that show()
            			  // created to the okaydialog_width dimension.
            			  adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), LayoutParams.WRAP_CONTENT);
            			  TextView okaytvTextView = (TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle);
            			  okaytvTextView.setText("数据备份成功");
            			  
        			      Button okaybtnButton = (Button)okaydlgView.findViewById(R.id.bt_okaydlgok);
            			  okaybtnButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								adDialog.cancel();
								
								BackupsActivity.this.finish();
							}
            			  });
            		  } else {
	            		  // The failure dialog can be dismissed, and its OK button only closes it,
	            		  // so the activity stays open to try again.
	            		  AlertDialog adDialog = new AlertDialog.Builder(BackupsActivity.this)
	            		                            .setMessage("备份失败? - " + webcontents)
	                                                .setPositiveButton(R.string.okay, null)
	                                                .setCancelable(true).create();
	            		  adDialog.setCanceledOnTouchOutside(true);
	                      adDialog.show();
            		  }
            		}
            		break;
            	case WebPostAndroidWorker.MESSAGE_DOWNLOAD_COMPLETE: // 还原下载结果
	        		{
	        		  String webcontents = msg.getData().getString("content");
	        		  // Follows the same success and failure dialogs as the upload case, with
	        		  // restore wording.
	        		  if(webcontents.compareTo("success") == 0) {
	        			  final AlertDialog adDialog;
	        			  LayoutInflater inflater = LayoutInflater.from(BackupsActivity.this);
	        			  View okaydlgView = inflater.inflate(R.layout.okdlg, null);                       			  
	        			  adDialog = new AlertDialog.Builder(BackupsActivity.this)
	                             .setCancelable(false)
	                             .setView(okaydlgView)
	                             .create();
	        			  adDialog.setCanceledOnTouchOutside(false);
	        			  adDialog.show();
	        			  adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), LayoutParams.WRAP_CONTENT);
	        			  TextView okaytvTextView = (TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle);
	        			  okaytvTextView.setText("数据还原成功");
	        			  
	    			      Button okaybtnButton = (Button)okaydlgView.findViewById(R.id.bt_okaydlgok);
	        			  okaybtnButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									adDialog.cancel();
									
									BackupsActivity.this.finish();
								}
	        			  });
	        		  } else {
	            		  AlertDialog adDialog = new AlertDialog.Builder(BackupsActivity.this)
	                                .setMessage("还原失败? - " + webcontents)
	                                .setPositiveButton(R.string.okay, null)
	                                .setCancelable(true).create();
	            		  adDialog.setCanceledOnTouchOutside(true);
	                      adDialog.show();
	        		  }
	        		}
	        		break;
	    	default:
	    		break;
            }
        }
    };
	
	/**
	 * Queries the server for the latest backup record, with a progress dialog shown for the whole
	 * request.
	 */
	private class SyncTask extends AsyncTask<Void, Void, String> {
	    private ProgressDialog  dialog;
	    
	    @Override
		protected void onPreExecute() {
			// The progress dialog covers the screen until onPostExecute dismisses it.
			dialog = ProgressDialog.show(BackupsActivity.this, "", "正在准备数据，请稍候...");			
		}
	    
		@Override
		protected void onPostExecute(String result) {
			if(dialog!=null) dialog.dismiss();
			
			try {
	            JSONTokener jsonTokener = new JSONTokener(result);
	            // A reply that is not a JSON object fails the cast and is caught below.
	            JSONObject  jsonObject = (JSONObject)jsonTokener.nextValue();
	            String syncresultString = jsonObject.getString("code");
	            // For a reply like {"code":"success","syncdt":"X","syncontents":"sync123.sqlite"},
	            // the label shows X, lastsyncString becomes sync123.sqlite, and restore is
	            // enabled.
	            if(syncresultString.compareTo("success") == 0) {
	            	String lastsyncdtString = jsonObject.getString("syncdt");
	            	lastsyncString = jsonObject.getString("syncontents");
	    			tv_lastbackupTextView.setText("上次备份时间：" + lastsyncdtString);
	    			bt_syncButton.setEnabled(true);
	            } else {
	            	// Any code other than "success" means no backup exists, so the restore target
	            	// is cleared.
	            	lastsyncString = null;
	            	bt_syncButton.setEnabled(false);
	    			tv_lastbackupTextView.setText("上次备份时间：还没有备份!");
	            }
			} catch(Exception ex) {
				lastsyncString = null;
				bt_syncButton.setEnabled(false);
				tv_lastbackupTextView.setText("上次备份时间：查询失败!");
			}
			
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Asks the server for the backup info of the current phone.
			String webparamstring = "code=syncinfo&phone=" + GlobalVar.current_phone;
			// Runs on the worker thread and returns the raw page text, which onPostExecute parses
			// on the UI thread.
			String webpagcontents = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_updownloadpage, webparamstring);
			return(webpagcontents);
		}
	}
}
