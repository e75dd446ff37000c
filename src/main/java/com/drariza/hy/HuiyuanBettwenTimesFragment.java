/*
 * Shows, for one time range, a list of member names with one value each, plus a total row, and
 * keeps a plain-text copy of that report for printing. newInstance packs the range, title and type
 * into the arguments, and onCreate unpacks them. onCreateView fills the header, wires the print
 * button and starts QueryTimesWatersTask. The task posts the query on a worker thread, parses the
 * JSON reply and keeps only records whose magic matches _type. Its onPostExecute passes the rows
 * to showQueryDatas, which fills the ListView and rebuilds printwriteBuffer, the text the print
 * button sends.
 */
package com.drariza.hy;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HuiyuanBettwenTimesFragment extends Fragment 
{
	/**
	 * One report row: the member name and its value. For type 2 the value may be negated during
	 * parsing.
	 */
	private class hytongjiReportItem
	{
		public String huiyuan="";
		public float chongzhi=0.0f;
	}
	
	private TextView tv_todaysaleView=null;
	private ListView listView=null;
	private TextView printImageButton=null;
	
	/**
	 * These four fields are set once in onCreate. _type is also read by the background task on its
	 * worker thread.
	 */
	private String startdtString=null;
	private String stopdtString=null;
	private String titleString=null;
	private int _type=0;
	
	
	/**
	 * Holds the last report that was rendered. It is empty until the first successful query, so
	 * pressing print before then does nothing.
	 */
	private StringBuffer printwriteBuffer = new StringBuffer();
	
	/**
	 * Storing the values in the arguments Bundle lets the framework recreate the fragment with the
	 * same range and type.
	 */
	static HuiyuanBettwenTimesFragment newInstance(String startdt,String stopdt,String title,int type) 
    {
		HuiyuanBettwenTimesFragment f = new HuiyuanBettwenTimesFragment();  
	 
        Bundle args = new Bundle();  
        args.putString("startdt", startdt);  
        args.putString("stopdt", stopdt);
        args.putString("title", title);
        args.putInt("type",type);
        f.setArguments(args);  
        return f;  
    }
	
	@Override  
    public void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
        // Each read checks for missing arguments, falling back to null strings and type 0.
        startdtString = getArguments() != null ? getArguments().getString("startdt") : null;  
        stopdtString  = getArguments() != null ? getArguments().getString("stopdt") : null;
        titleString   = getArguments() != null ? getArguments().getString("title") : null;
        _type         = getArguments() != null ? getArguments().getInt("type") : 0;
	}  
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState)  
    {  
    	View view = inflater.inflate(R.layout.huiyuan_reports_times, null);
    	tv_todaysaleView=(TextView)view.findViewById(R.id.tv_todaysale);
    	listView=(ListView)view.findViewById(R.id.huiyuanlistview);
    	
    	TextView  tv_item_conzhi_title=(TextView)view.findViewById(R.id.tv_huiyuanreports_title_data);
    	// Type 0 keeps the value-column label set in the layout.
    	if(1==_type)tv_item_conzhi_title.setText("金额");
    	else if(2==_type)tv_item_conzhi_title.setText("积分");
    	
    	// showQueryDatas later copies this exact text into the print buffer, so the header printed
    	// matches the one on screen.
    	tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 " + stopdtString+"]");
    	
    	printImageButton =(TextView)view.findViewById(R.id.tv_printhuiyuanreports);
    	printImageButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				if(printwriteBuffer.length()>0)
				{
					// A main device hands the text to jabberserver and confirms with a dialog.
					// Other devices queue it on the local print queue, and only when the stored
					// print switch is on.
					if(GlobalVar._is_maindevice)
					{
						if(null!= GlobalVar.jabberserver)
						{
							GlobalVar.jabberserver.gotoBillPrintTask(getActivity(),printwriteBuffer.toString());
							Log.d("ServeOneJabber","一个查询出品报表打印机任务投入到队列");
							AlertDialog dialog=new AlertDialog.Builder(getActivity()).setMessage("流水报表打印任务已提交!").setPositiveButton(R.string.okay, null).create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
					}
					else
					{
						PreferenceUtils prefUtil=new PreferenceUtils(getActivity());
						boolean bPrintBillFirstInLocalPS=prefUtil.readPrintBillFirstInLocalPSwitchState();

						// When the switch is off, the click prints nothing and shows no message.
						if(bPrintBillFirstInLocalPS)
						{
							PrintFunctionSilence printFS=new PrintFunctionSilence(getActivity(),printwriteBuffer.toString());
							LocalPrintQunueBt localQunueBT=GlobalVar.jabberserver.getLocalQunueBT();
							if(null!=localQunueBT)
							{
								localQunueBT.addToQunue(printFS);
								Log.d("ServeOneJabber","一个查询出品报表打印机任务投入到队列");
								
							}
						}
					}
				}
			}			
		});
    	
    	// The query runs each time the view is created, so a recreated view fetches the data
    	// again.
    	getTongjiDatas(this.startdtString,this.stopdtString);
    	return view;
    }
  
    /**
     * Builds the list rows and the print text from the same items in one pass, then appends a
     * total row to both. Example: items (A, 10.0) and (B, -2.5) produce rows "1 A 10.0", "2 B
     * -2.5" and the total "合计: 7.5".
     */
    private void showQueryDatas(List<hytongjiReportItem> report_items)
    {
    	String ctrl_string="";
    	String title_typeString="金额";
		if(2==this._type) title_typeString="积分";
		
    	//处理结果
    	printwriteBuffer.setLength(0);
    	// Requires an attached activity. onPostExecute returns early when getActivity() is null,
    	// so this call never sees null.
    	printwriteBuffer.append(getActivity().getTitle().toString() + "\n\n");
    	printwriteBuffer.append(this.tv_todaysaleView.getText().toString() + "\n");
    	// The header uses the same widths, 8 and 16, that each row below passes to
    	// getEndSpaceString, so the printed columns line up.
    	ctrl_string=GlobalVar.getEndSpaceString("序号", 8) + GlobalVar.getEndSpaceString("会员", 16) + title_typeString +  "\n";
    	printwriteBuffer.append(ctrl_string);
    	printwriteBuffer.append("--------------------------------\n");
    	
    	
    	ArrayList<Map<String, String>> data_items=new ArrayList<Map<String, String>>();
    	
    	// The running total is a float, so String.valueOf can show rounding residue on sums of
    	// fractional values.
    	float fzj=0.0f;
		for(int i=0;i<report_items.size();i++)
		{
			hytongjiReportItem it=report_items.get(i);
			
			Map<String, String> map = new HashMap<String, String>(); 
			
			map.put("id", String.valueOf(i+1));
			map.put("name", it.huiyuan);
			map.put("data", String.valueOf(it.chongzhi));

			fzj+=it.chongzhi;
			data_items.add(map);
			
			ctrl_string=GlobalVar.getEndSpaceString(String.valueOf(i+1), 8) + GlobalVar.getEndSpaceString(it.huiyuan, 16) + (String.valueOf(it.chongzhi)+"\n");
			printwriteBuffer.append(ctrl_string);
		}
		
		// The total row has an empty id. It is added after the loop, so it is always last, even
		// when no items matched.
		Map<String, String> map = new HashMap<String, String>(); 
		map.put("id", "");
		map.put("name", "合计:");
		map.put("data", String.valueOf(fzj));
		data_items.add(map);
		
		ctrl_string=GlobalVar.getEndSpaceString("", 8) + GlobalVar.getEndSpaceString("合计:", 16) + (String.valueOf(fzj)+"\n");
		printwriteBuffer.append(ctrl_string);
		
		// Keys map to view ids by position: id goes to the sequence-number view, name to the
		// member view and data to the value view.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				data_items, R.layout.huiyuan_reports_item,
				//数据id
				new String[] { "id", "name", "data"},
				//界面控件id
				new int[] { R.id.tv_huiyuan_reportitem_xuhao,
						    R.id.tv_huiyuan_reportitem_hyname,
						    R.id.tv_huiyuan_reportitem_chongzhi});
		
		listView.setAdapter(adapter);
    }
    
    private void getTongjiDatas(String strarTimeString,String stopTimeString)
    {
    	QueryTimesWatersTask task = new QueryTimesWatersTask();
    	String[] params=new String[1];
		// The whole form body goes in as one string in params[0]. The dates are inserted exactly
		// as received.
		params[0]="code=query-huiyuan-waters-bydt&phone=" + GlobalVar.current_phone +"&startdt="+strarTimeString +"&stopdt=" + stopTimeString;
		task.execute(params);
    }
    
    private class QueryTimesWatersTask extends AsyncTask<String, Void, Boolean>
	{
    	/**
    	 * Filled on the worker thread and read in onPostExecute, which runs only after
    	 * doInBackground has returned.
    	 */
    	List<hytongjiReportItem> dataItems=new ArrayList<hytongjiReportItem>();
    	/**
    	 * Stays null when the reply's code is neither "success" nor "error".
    	 */
    	private String errorString  ;
    	
    	@Override
		protected Boolean doInBackground(final String... inputs) 
		{
			boolean bSuccess = false;
			String urlString ;
			String inputString;
			
			urlString = WebPostAndroidWorker.weburl_huiyuanpage;
			inputString = inputs[0];

			String resultString = WebPostAndroidWorker.doInBackground(urlString, inputString);
			// An empty reply makes nextValue throw, so the catch block stores the exception text
			// as the error.
			if (null == resultString) resultString = "";
			
			try 
			{
				//解析json
				JSONTokener jsonParser = new JSONTokener(resultString);
				// A top-level value that is not an object throws ClassCastException, which the
				// catch block also handles.
				JSONObject  returnObject = (JSONObject) jsonParser.nextValue();
				String codeString = returnObject.getString("code");
				
				if (codeString.compareTo("success") == 0) 
				{
					JSONArray waters_array = returnObject.getJSONArray("waters");
					for(int i = 0; i < waters_array.length(); i ++) 
					{
						JSONObject waterObj = waters_array.getJSONObject(i);
						// Every field is fetched with a getter that throws if the field is
						// missing. One incomplete record aborts the whole parse, and the report
						// shows the error instead.
						String hname = waterObj.getString("hname");
						int    ID = waterObj.getInt("id");
						int    magic=waterObj.getInt("magic");
						float  data =(float) waterObj.getDouble("data");
						String waterdt=waterObj.getString("waterdt");
						String info=waterObj.getString("info");
						
						// Type 0 keeps magic 0, and type 1 keeps magic 6. Type 2 keeps magic 1, 2,
						// 3, 5 and 7, negating 2, 5 and 7. Example: type 2, magic 5, data 30 gives
						// -30. Any other type keeps nothing.
						boolean bFit=false;
						if(0==_type)
						{
							if(0==magic) bFit=true;
						}
						else if(1==_type)
						{
							if(6==magic) bFit=true;
						}
						else if(2==_type)
						{
							if((1==magic)||(2==magic)||(3==magic)||(5==magic)||(7==magic)) bFit=true;
							if((2==magic)||(5==magic)||(7==magic)) data*=-1.0f;
						}
						
						if(bFit)
						{
							hytongjiReportItem it = new hytongjiReportItem();
							it.huiyuan=hname;
							it.chongzhi=data;
							dataItems.add(it);
						}
					}
					
					// Success is set even when no record matched, in which case the list shows
					// only a total of 0.0.
					bSuccess = true;
				} 
				else if (codeString.compareTo("error") == 0) 
				{
					errorString = returnObject.getString("error-string");
				} 
			} 
			catch (Exception exc) 
			{
				errorString = exc.toString();
				Log.e("HuiyuanBettwenTimes", "query parse failed", exc);
			}

			return bSuccess;
		}
    	
    	@Override
		protected void onPostExecute(final Boolean success)
		{
    		if(getActivity() == null) return;
    		if(success)
    		{
    			showQueryDatas(this.dataItems);
    		}
    		else
    		{
    			Toast.makeText(getActivity(), this.errorString, Toast.LENGTH_LONG).show();
    		}
		}
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
		}
	}
}
