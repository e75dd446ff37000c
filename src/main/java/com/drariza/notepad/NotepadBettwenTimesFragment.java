/*
 * Shows the ledger records for one date range, lists them with income, expense and balance totals,
 * and keeps a plain-text copy of the report for printing. newInstance puts the start date, stop
 * date and title into the arguments, onCreate reads them back, and onCreateView binds the views
 * and starts QueryTimesWatersTask. That task parses the server's JSON into records, swaps them
 * into dataItems and calls showQueryDatas, which rebuilds the list adapter, the totals line and
 * printwriteBuffer together. A long press deletes a record through DelNpWaterTask, whose success
 * re-runs the same query so that the list, the totals and the print text stay in step.
 */
package com.drariza.notepad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotepadBettwenTimesFragment extends Fragment {
	
	private TextView tv_todaysaleView=null;
	private TextView tv_jieyuinfoView=null;
	private ListView listView = null;
	private TextView printImageButton = null;
	private String startdtString=null,stopdtString=null,titleString=null;
	/**
	 * Filled only by showQueryDatas, so it stays empty until the first query succeeds, and the
	 * print button does nothing before then.
	 */
	private StringBuffer printwriteBuffer = new StringBuffer();
	/**
	 * Passing the values through the arguments Bundle lets them survive fragment re-creation,
	 * because onCreate reads them back from there rather than from fields.
	 */
	static NotepadBettwenTimesFragment newInstance(String startdt,String stopdt,String title) {  
		NotepadBettwenTimesFragment f = new NotepadBettwenTimesFragment();  
		  
		Bundle args = new Bundle();
		args.putString("startdt", startdt);
		args.putString("stopdt", stopdt);
		args.putString("title", title);
		f.setArguments(args);  
		  
		return f;  
	}  
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		// Each value is null when no arguments were set, and the header then shows the text
		// "null".
		startdtString = getArguments() != null ? getArguments().getString("startdt") : null;  
		stopdtString = getArguments() != null ? getArguments().getString("stopdt") : null;
		titleString = getArguments() != null ? getArguments().getString("title") : null;	      	
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notepad_reports_times, null);
		
		tv_todaysaleView = (TextView)view.findViewById(R.id.tv_todaysale);
		tv_jieyuinfoView = (TextView)view.findViewById(R.id.tv_jieyuinfo);
		listView = (ListView)view.findViewById(R.id.notepadlistview);
		
		// This header text is later copied into the print buffer by showQueryDatas, so it must be
		// set before the query result arrives; the query is only started further down.
		tv_todaysaleView.setText(titleString+"\n["+startdtString+" 至 "+stopdtString+"]");
		
		//打印流水报表
    	printImageButton = (TextView)view.findViewById(R.id.tv_printhuiyuanreports);
    	printImageButton.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Printing runs only on the main device and only when a jabber server object
				// exists; otherwise a non-main device gets a toast and a main device without a
				// server gets no feedback.
				if(printwriteBuffer.length()>0){					
					if(GlobalVar._is_maindevice){
				    	if(GlobalVar.jabberserver!=null){
				    		GlobalVar.jabberserver.gotoBillPrintTask(getActivity(),printwriteBuffer.toString());
				    		Log.d("ServeOneJabber", "一个查询出品报表打印机任务投入到队列");
				    		
				    		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage("流水报表打印任务已提交!").setPositiveButton(R.string.okay,null).create();
				    		alertDialog.setCanceledOnTouchOutside(true);
				    		alertDialog.show();
				    	}
					}else{
						Toast.makeText(getActivity(), "请在主机上打印!", Toast.LENGTH_SHORT).show();
					}
				}
			}
	    });
    	
    	//注册一个长按的监听事件
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				// SimpleAdapter reports the position as the item id, and mapsDatas is built in
				// dataItems order, so this index selects the record shown in the tapped row.
				nptongjiReportItem ritem= dataItems.get((int)id);
				final int waterid = ritem.id;
				
				new AlertDialog.Builder(getActivity())
				.setMessage("是否删除此记录，删除后无法恢复? - ("+ritem.project+"，"+ritem.money+")")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String reqstr = "code=delete-water-item&phone="+GlobalVar.current_phone+"&id="+waterid;					
						DelNpWaterTask dnwater=new DelNpWaterTask();
			    		dnwater.execute(new String[]{reqstr});
					}
			     }).setNegativeButton("取消", null).setCancelable(true).show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
    	});
    	
    	// Runs on every view creation, so the list is fetched again whenever the view is rebuilt.
    	getTongjiDatas(startdtString,stopdtString);
		
		return view;
	}
		
	//显示查询结果
	List<nptongjiReportItem> dataItems = new ArrayList<nptongjiReportItem>();
	/**
	 * Rebuilds the whole print text from scratch, so repeated queries never append twice. It needs
	 * an attached activity; the callers only reach it after a getActivity() null check. Example:
	 * one income of 100 and one expense of 30 give "收入：100.00；支出：30.00；结余：70.00".
	 */
	private void showQueryDatas(){
		printwriteBuffer.setLength(0);
		printwriteBuffer.append(getActivity().getTitle().toString()+"\n\n");
		printwriteBuffer.append(tv_todaysaleView.getText().toString()+"\n");
		printwriteBuffer.append(GlobalVar.getEndSpaceString("序号",4)+GlobalVar.getEndSpaceString("金额",10)+GlobalVar.getEndSpaceString("项目",10)+"收入支出"+"\n");
		printwriteBuffer.append("--------------------------------"+"\n");
		
		List<Map<String, String>> mapsDatas = new ArrayList<Map<String,String>>();
		float moneyInTotal = 0,moneyOutTotal = 0;
		for(int ii=0;ii<dataItems.size();ii++){			
			nptongjiReportItem ritem = dataItems.get(ii);
			Map<String, String> mp = new HashMap<String, String>();
			// The number shown is the 1-based row position, not the server record id.
			mp.put("id", String.valueOf(ii+1));
			mp.put("money", String.valueOf(ritem.money));
			mp.put("project", ritem.project);
			mp.put("type",ritem.type==0?"收入":"支出");
			mp.put("info", ritem.info);
			mapsDatas.add(mp);
			
			// A type other than 0 or 1 is labelled as expense but added to neither total.
			if(ritem.type==0)
				moneyInTotal+=ritem.money;
			else if(1==ritem.type)
				moneyOutTotal+=ritem.money;
			
			// Column widths 4, 10 and 10 match the header row above, so the printed columns line
			// up.
			printwriteBuffer.append(GlobalVar.getEndSpaceString(String.valueOf(ii+1),4)+
					GlobalVar.getEndSpaceString(new DecimalFormat("0.00").format(ritem.money),10)+
							GlobalVar.getEndSpaceString(ritem.project,10)+
									(String.valueOf(ritem.type==0?"收入":"支出"))+
										"\n");
		}
		
		tv_jieyuinfoView.setText("收入："+new DecimalFormat("0.00").format(moneyInTotal)+"；支出："+
									new DecimalFormat("0.00").format(moneyOutTotal)+"；结余："+
									new DecimalFormat("0.00").format(moneyInTotal-moneyOutTotal));							
		
		printwriteBuffer.append("\n"+tv_jieyuinfoView.getText().toString()+"\n");
		
		SimpleAdapter listItemAdapter = new SimpleAdapter(getActivity(),  
				mapsDatas, 
				R.layout.notepad_reports_item,
					new String[] {"id","money","project","type","info"},  
					new int[] { R.id.tv_notepad_reportitem_xuhao,R.id.tv_notepad_reportitem_money,
								R.id.tv_notepad_reportitem_project,R.id.tv_notepad_reportitem_type,
								R.id.tv_notepad_reportitem_info}
		);

		listView.setAdapter(listItemAdapter);//设置好了adapter数据视图才能绑定上
	}
	
	/**
	 * id is the server record id used by the delete request; type 0 is income and 1 is expense.
	 */
	private class nptongjiReportItem{
		public int id = 0;
		public float money = 0;
		public int type = 0;	//0收入 1支出
		public String project = "";
		public String waterdt = "";
		public String info = "";
	}
	
	private class QueryTimesWatersTask extends AsyncTask<String, Void, Boolean> {
		private String errorString;
		private List<nptongjiReportItem> items = new ArrayList<nptongjiReportItem>();
		@Override
		protected void onPostExecute(final Boolean success) {
			// The fragment may have been detached while the request ran; the result is then
			// dropped.
			if(getActivity()==null)
				return;
			if (success) { 					    	
		    	// The list built in the background replaces the shown one whole; the task does not
		    	// touch it after this.
		    	dataItems = items;
		    	showQueryDatas();
		    }else{		    	
		    	Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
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
			// A null response becomes an empty string, which makes parsing throw, so it ends up in
			// the catch block as a failed query.
			resultString = ((webpostString==null)?"":webpostString);
			boolean operOK = true;
			items.clear();
			try{
				// A reply that is not a JSON object fails the cast, and that is caught below like
				// any parse error.
				JSONObject jb = (JSONObject) new JSONTokener(resultString).nextValue();
				String rescode = jb.getString("code");			
				if(rescode.compareTo("success")==0){
					JSONArray jarray = jb.getJSONArray("waters");
					for(int ii=0;ii<jarray.length();ii++){
						JSONObject jnode = jarray.getJSONObject(ii);
						int id = jnode.getInt("id");
						int type = jnode.getInt("type");
						float money = (float)jnode.getDouble("money");
						String project = jnode.getString("project");
						String waterdt = jnode.getString("waterdt");
						String info = jnode.getString("info");					
						
						// Records whose project is "_payment_" or "_payquit_" are left out, both
						// from the list and from the totals.
						if(project.compareTo("_payment_")==0||
								project.compareTo("_payquit_")==0)
							continue;
						
						nptongjiReportItem mnitem = new nptongjiReportItem();
						mnitem.id = id;
						mnitem.type = type;
						mnitem.money = money;
						mnitem.project = project;
						mnitem.waterdt = waterdt;
						mnitem.info = info;
						items.add(mnitem);
					}								
				}else if(rescode.compareTo("error")==0){
					errorString = jb.getString("error-string");
					operOK = false;
				}else{
					// Any code other than "success" or "error" counts as failure without setting a
					// message.
					operOK = false;
				}		 		
    		}catch(Exception e){
    			errorString = "查询失败："+e.getMessage();
    			operOK = false;
    		}
			return operOK;
		}
	}
	
	private class DelNpWaterTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(final String result) {
			if(getActivity()==null)
				return;
			// Only an exact "success" body counts; the range is then queried again so that the
			// deleted record disappears and the totals are recomputed.
			if (result!=null&&result.compareTo("success") == 0) { 					    	
		    	getTongjiDatas(startdtString,stopdtString);
		    }else{		    	
		    	Toast.makeText(getActivity(), "删除失败?", Toast.LENGTH_LONG).show();
		    }
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_notepadpage, params[0]);
		}
	}
	
	
	 //查询
	private void getTongjiDatas(String startdtString,String stopdtString){
		// The dates are sent in the form they were passed to newInstance.
		String reqStr = "code=query-notepad-waters-bydt&phone="+GlobalVar.current_phone+"&startdt="+startdtString+"&stopdt="+stopdtString;
    	QueryTimesWatersTask qytwTask = new QueryTimesWatersTask();
    	qytwTask.execute(new String[]{reqStr});			
	}
}
