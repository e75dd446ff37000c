/*
 * Shows member records (name, card number, phone, type, scores and balance) kept in two static
 * lists that both the activity and its nested list fragment read. On create, a background task
 * downloads and parses an XML file into those lists; if no URL is set or no file appears, a JSON
 * query to the server fills them instead. Either path then builds one radio button per type, plus
 * an "all" button with id 0, and loads the list. Each change of the checked type or of the search
 * text replaces the fragment with a new one, which filters the shared list and adds rows in pages
 * of 100. Adds, edits, deletions, top-ups, point changes and clears are posted as form strings to
 * one server page by small AsyncTasks, whose UI-thread handlers patch the shared item objects and
 * the row views in place.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HytypeItem;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.utils.ReadHuiyuanXMLFile;
import com.drariza.utils.SimbolUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers itself as the search view's query listener, so every keystroke arrives in
 * onQueryTextChange and rebuilds the list fragment.
 */
public class HuiyuanActivity extends SwyFragmentActivity implements SearchView.OnQueryTextListener {

  public static final String TAG = "HuiyuanActivity";
	
  /**
   * Static so the static nested fragment can read them without a reference to the activity; they
   * outlive any one activity instance, which is why onCreate clears them before loading again.
   */
  public static ArrayList<HytypeItem> hytypelist = new ArrayList<HytypeItem>();
  public static ArrayList<HuiyuanItem> hydatalist = new ArrayList<HuiyuanItem>();
	
  private RadioGroup radioGroup = null;
  /**
   * Id of the checked radio button, which is also its position: 0 is "all" and i + 1 stands for
   * hytypelist.get(i). It stays -1 until a button is checked.
   */
  private int _currentitemindex = -1;
  /**
   * Latest fragment built by loadGTypesDatas; each reload replaces it with a new instance instead
   * of changing the existing one.
   */
  private HuiyuanFragment gfragment = null;
  private String searchTextString = "";
  private SearchView mSearchView;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Orientation follows GlobalVar.is_landscape, the same flag setHuiyuanViewData reads to choose
    // "/" or a line break between phone and card number.
    if (GlobalVar.is_landscape) {
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    else {
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	this.setContentView(R.layout.huiyuan);
	this.setTitle("会员档案");
	 
    ActionBar actionBar= getActionBar();
    // XOR flips only the home-as-up bit of the current options, and the mask limits the update to
    // that bit, so the flag ends up set to the opposite of its current state.
    actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP,ActionBar.DISPLAY_HOME_AS_UP);
    
    mSearchView = (SearchView) findViewById(R.id.search_view);
	// Not iconified by default, so the text field stays expanded instead of collapsing to an icon.
	mSearchView.setIconifiedByDefault(false);
    mSearchView.setOnQueryTextListener(this);
    mSearchView.setSubmitButtonEnabled(false);
    mSearchView.setQueryHint("输入会员卡号或手机号");
    // The header cells use the same ids, tv_content1 to tv_content4, as the columns that
    // setHuiyuanViewData fills in each row.
    TextView tv1 = (TextView) this.findViewById(R.id.tv_content1);
 	tv1.setTextColor(getResources().getColor(R.color.steelblue));
 	tv1.setText("名称");
 	TextView tv2 = (TextView) this.findViewById(R.id.tv_content2);
 	tv2.setTextColor(getResources().getColor(R.color.steelblue));
  	tv2.setText("分类");
  	TextView tv3 = (TextView) this.findViewById(R.id.tv_content3);
 	tv3.setTextColor(getResources().getColor(R.color.steelblue));
 	tv3.setText("手机号/卡号");
 	TextView tv4 = (TextView) this.findViewById(R.id.tv_content4);
 	tv4.setTextColor(getResources().getColor(R.color.steelblue));
 	tv4.setText("积分/余额");
 	
 	radioGroup = (RadioGroup) this.findViewById(R.id.rg_projects);
 	
	// Because each button's id equals its position, checkedId can be stored directly as
	// _currentitemindex and mapped to a type id by getSelectHyTypeId.
	radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
	  @Override
	  public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The guard skips a reload when the same id is reported again; an id of -1 from clearCheck
		// still counts as a change and causes a load for "all".
		if (_currentitemindex != checkedId) {
		  _currentitemindex = checkedId;
		  loadGTypesDatas();
		}
      }
    });
 	
    // Clears data left by an earlier instance, so nothing stale is shown while the sync task runs.
    hytypelist.clear();
    hydatalist.clear();
	// Its onPostExecute chooses the path: on success it builds the tabs from the parsed XML;
	// otherwise it starts the network query.
	new SyncHuiyuanTask().execute(); //先要下载数据到本地
  }
   
  /**
   * Rebuilds the tabs from hytypelist: id 0 for "all", then id i + 1 for the type at index i, and
   * finally checks "all" so the list shows every record.
   */
  private void showGtypeItems(){
    radioGroup.removeAllViews();
    createoneradiobutton(0, "全部");
    for (int i = 0; i < hytypelist.size(); i ++) {
      HytypeItem item = hytypelist.get(i);
      createoneradiobutton(i + 1, item.getName());
    }
    
    // RadioGroup.check ignores an id that is already checked, and removeAllViews does not reset
    // it, so clearing first makes check(0) take effect and reach the listener.
    radioGroup.clearCheck();
    radioGroup.check(0);
  }
  
  /**
   * Inflated from R.layout.radiobutton without a parent; the id set here is the position that
   * getSelectHyTypeId later maps back into hytypelist.
   */
  private void createoneradiobutton(int index, String buttonname) {
	RadioButton libButton = (RadioButton) LayoutInflater.from(HuiyuanActivity.this)
              .inflate(R.layout.radiobutton, null);
	libButton.setId(index);
    libButton.setText(buttonname);
    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
              RadioGroup.LayoutParams.WRAP_CONTENT,
              RadioGroup.LayoutParams.WRAP_CONTENT);
    radioGroup.addView(libButton, params);
  }
    
  /**
   * Returns 0 for "all" or for no selection, otherwise the id of the matching type. For example, a
   * checked id of 2 gives hytypelist.get(1).getId().
   */
  private int getSelectHyTypeId() {
 	int selectindex = this._currentitemindex;
    int hytypeid = 0;
	if (selectindex >= 1) {
	  hytypeid = hytypelist.get(selectindex - 1).getId();
	}
	return hytypeid;
  }
    
  /**
   * Builds a new fragment from the current type id and search text; the fragment does its own
   * filtering in onCreateView.
   */
  private void loadGTypesDatas() {
	int hytypeid = getSelectHyTypeId();
	Log.d("loadgtypesdatas", "index : " + _currentitemindex + ", hytypeid: " + hytypeid);
	this.gfragment = HuiyuanFragment.newInstance(hytypeid, searchTextString);
	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	transaction.replace(R.id.contentfragment, this.gfragment);
	// Allowing state loss lets this run from AsyncTask callbacks that may finish after the
	// activity saved its state, where a plain commit would throw.
	transaction.commitAllowingStateLoss();
  }
    
  @Override
  public boolean onQueryTextChange(String newText) {
	// Reloads only when the text differs from the last value used, so a repeated callback with the
	// same text does not rebuild the fragment.
	if (!newText.equals(this.searchTextString)) {
	  this.searchTextString = newText;
	  loadGTypesDatas();
	}
	return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
	// Filtering already happened while typing, so submit only drops focus; returning false leaves
	// the search view's default handling in place.
	mSearchView.clearFocus();
	return false;
   }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.add_menu, menu);
	// The first item of R.menu.add_menu gets a new title here; its id addtion_item is handled in
	// onOptionsItemSelected.
	MenuItem addmenuItem = menu.getItem(0);
	addmenuItem.setTitle("添加会员");
	return super.onCreateOptionsMenu(menu);
  }
	  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case android.R.id.home://actionbar 左上角
        finish();
        break;
      case R.id.addtion_item://添加按钮
    	// The add form needs at least one type to choose from, so the dialog is not opened when
    	// none exist.
    	if (hytypelist.size() <= 0) {
    	  //还没有会员分类，请先添加会员分类
          Toast.makeText(HuiyuanActivity.this, "请先添加一个会员分类!", Toast.LENGTH_SHORT).show();
          return false;
    	}
    	
    	// Names are listed in the same order as hytypelist, so the spinner position selected later
    	// indexes hytypelist directly.
    	final String typearrs[] = new String[hytypelist.size()];
    	for (int i = 0; i < hytypelist.size(); i ++) {
    	  typearrs[i] = hytypelist.get(i).getName();
    	}
    
    	final View formView = LayoutInflater.from(this).inflate(R.layout.add_huiyuan, null);
    
		//设置会员分类spinner
		final Spinner spinner = (Spinner) formView.findViewById(R.id.sp_huiyuantype);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_dropdown_item,
	            typearrs);
	    adapter.setDropDownViewResource(R.layout.dropdown_stytle);
	    spinner.setAdapter(adapter);
	    // Preselects the type of the current tab: tab k maps to spinner position k - 1, and the
	    // "all" tab gives -1, which leaves the spinner at its first entry.
	    int selectindex = this._currentitemindex - 1;
	    if (selectindex >= 0 && selectindex < hytypelist.size()) {
	      spinner.setSelection(selectindex);
	    }
	    //设置会员性别spinner
	    final Spinner spinnersex = (Spinner) formView.findViewById(R.id.sp_huiyuansex);
	    ArrayAdapter<String> adaptersex = new ArrayAdapter<String>(this,
	            android.R.layout.simple_spinner_item,
	            getResources().getStringArray(R.array.sexarrs));
	    adaptersex.setDropDownViewResource(R.layout.dropdown_stytle);
	    spinnersex.setAdapter(adaptersex);
	    
	    final Button birthdayButton = (Button)formView.findViewById(R.id.btn_choosebirthday);
	    birthdayButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	new DatePickerDialog(HuiyuanActivity.this, 
	    		new DatePickerDialog.OnDateSetListener() {
	               @Override
	               public void onDateSet(DatePicker view, int year,
	            		 int monthOfYear, int dayOfMonth) {
	            	 // The picker's month is zero-based, so it is shifted by one: 5 March 1990
	            	 // arrives as (1990, 2, 5) and becomes "1990-3-5".
	            	 String theday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
	            	 birthdayButton.setText(theday);
	               }
	              }, 1980, 0, 1).show();
	      }
	    });
	
	    new AlertDialog.Builder(this)
	      .setTitle("添加会员")
	      .setView(formView)
		  .setIcon(R.drawable.a_content_new)
	      .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	// -1 is sent as the type id only if hytypelist is empty when OK is pressed;
            	// otherwise the spinner position picks the id from hytypelist.
            	int seltypeid = -1;
    			if (hytypelist.size() > 0) {
    	          int selectitem = spinner.getSelectedItemPosition();
    		      seltypeid = hytypelist.get(selectitem).getId();
    			}
    			EditText edname = (EditText) formView.findViewById(R.id.et_huiyuanname);
    			// Only the name goes through GlobalVar.clearSpecialSymbols; card number and phone
    			// are taken as typed and encoded later in writeNewHuiyuanToDb.
    			String name = GlobalVar.clearSpecialSymbols(edname.getText().toString());
    			EditText edcardnumber = (EditText) formView.findViewById(R.id.et_huiyuancardnumber);
    			String cardnumber = edcardnumber.getText().toString();
    			EditText edphone = (EditText) formView.findViewById(R.id.et_huiyuanphone);
    			String phone = edphone.getText().toString();
    			
    			// The sex value sent is the spinner position in R.array.sexarrs; showOneItem reads
    			// the same code back as 0, 1 or 2.
    			int sex = spinnersex.getSelectedItemPosition();
    			String birthday = birthdayButton.getText().toString();
    			
                // A name is required, and at least one of card number or phone; either failure
                // shows a toast and sends nothing.
                if (name.isEmpty()) {
                  Toast.makeText(HuiyuanActivity.this, "会员名称不能为空!", Toast.LENGTH_SHORT).show();
                  return;
                }
                else if (cardnumber.isEmpty() && phone.isEmpty()) {
                  Toast.makeText(HuiyuanActivity.this, "会员卡号和手机号至少填一个!", Toast.LENGTH_SHORT).show();
                  return;
                }

                // The birthday is the button's text, so it stays at the layout's default text
                // unless a date was picked.
                writeNewHuiyuanToDb(name, cardnumber, phone, sex, birthday, seltypeid);
              }
            })
	        .setNegativeButton("取消", null)
	        .setCancelable(false)
	        .show();
		// Drops focus from the search field while the add dialog is up.
		clearSearchViewFocus();
		return true;
	  }
	  // Items not handled above, such as other menu ids, go to the superclass.
	  return super.onOptionsItemSelected(item);
	}
		  
	public void writeNewHuiyuanToDb(String name, String cardnumber, String phone, int sex, String birthday, int seltypeid) {

	  try {
        // URL-encodes the free-text fields for the form body; if encoding throws, the values left
        // unencoded are sent as they are.
        name = URLEncoder.encode(name, "utf-8");
        cardnumber = URLEncoder.encode(cardnumber, "utf-8");
        phone = URLEncoder.encode(phone, "utf-8");
      } catch (Exception e) {
	    e.printStackTrace();
      }
		
	  // Builds a form-encoded body for the server's insert action; birthday, sex and type id are
	  // added unencoded, and info is always empty.
	  final String postStrings = "code=insert-huiyuan&phone=" + GlobalVar.current_phone
        + "&name=" + name
        + "&cardnumber=" + cardnumber
        + "&hyphone=" + phone
        + "&sex=" + sex
        + "&birthday=" + birthday
        + "&hytypeid=" + seltypeid
        + "&info="
        ;
	  new InsertHuiyuanTask().execute(postStrings);
	}
		
	/**
	 * Posts an insert and, on success, adds the record the server returns to the shared list and
	 * refreshes the view if that record belongs to it.
	 */
	private class InsertHuiyuanTask extends AsyncTask<String, Void, Boolean> {
		  
      /**
       * Shown when the reply is missing or cannot be parsed; a reply with code "error" replaces it
       * with the server's error-string.
       */
      private String errorString = "network error?";
	  private String hyjsonString = "";
	  
	  @Override
      protected void onPostExecute(Boolean result) {
		if (result) {
		  Toast.makeText(HuiyuanActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
		  // The toast has already shown success, so a record that fails to decode is simply not
		  // added to the list.
		  HuiyuanItem obj = HuiyuanUtil.decodeOneHyJson(hyjsonString);
		  if (obj == null) return;
		  // Added at index 0 so the new record comes first in the next fragment built from
		  // hydatalist.
		  hydatalist.add(0, obj);
		  int curhytypeid = getSelectHyTypeId();
		  // Reloads only when the current tab is "all" or matches the new record's type; otherwise
		  // the record waits in hydatalist until its tab is chosen.
		  if (curhytypeid == 0 || curhytypeid == obj.getHytypeid()) {
		    loadGTypesDatas(); //刷新会员列表
		  }
		}
		else {
		  Toast.makeText(HuiyuanActivity.this, errorString, Toast.LENGTH_LONG).show();
		}
	  }
		

      @Override
      protected void onCancelled() {
	    super.onCancelled();
      }

      @Override
      protected Boolean doInBackground(String... uri) {
		  
		// A null reply becomes "", which the tokenizer cannot read as an object, so the catch
		// below returns false with the default error text.
		String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
		if (responsechat == null) {
		  responsechat = "";
		}
		boolean isokay = false;
		try {
		  // A reply that is empty or is not a JSON object throws here; the empty catch turns any
		  // such failure into a false result.
		  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
		  String code = jsonRootObject.getString("code");
          
		  if (code.compareTo("success") == 0) {
			this.hyjsonString = jsonRootObject.getString("hy");
			isokay = true;
		  }
		  else if (code.compareTo("error") == 0) {
			this.errorString = jsonRootObject.getString("error-string");
		  }
          
          
		} 
		catch (Exception e) {
		}
		  
		return isokay;
      }
	}
		
		
	/**
	 * Called by the fragment with the size of its filtered list, not the number of rows shown so
	 * far.
	 */
	public void showTongjiTotal(int totalcount) {
	  TextView tv = (TextView) findViewById(R.id.tv_total);
	  tv.setText("会员数量：" + totalcount);
	}

	
	public void clearSearchViewFocus() {
	  mSearchView.clearFocus();
	}
	
	/**
	 * Fallback used when the XML path fails: asks the server for all types and records of
	 * GlobalVar.current_phone.
	 */
	private void loadHuiyuansDatas() {
	  final String postStrings = "code=query-huiyuan-alldata" 
        + "&phone=" + GlobalVar.current_phone
        ; 
	
	  QueryHuiyuanTask querytask = new QueryHuiyuanTask();
	  querytask.execute(postStrings);
	}
		
	
	
	
	/**
	 * Fills the shared lists from an XML file downloaded to internal storage, behind a progress
	 * dialog.
	 */
	private class SyncHuiyuanTask extends AsyncTask<String, Void, Boolean> {
	 	  
      @Override
      protected void onPreExecute() {
		// Shown on the UI thread before the download; onPostExecute dismisses it whatever the
		// result.
		ProgressDialogUtil.showProgressDialog(HuiyuanActivity.this, "正在加载数据...");
	  }
	  
      @Override
      protected void onPostExecute(Boolean result) {
	    ProgressDialogUtil.dismiss();
		if (result) {
		  // The lists were filled in the background, so the tabs are built and the list loaded
		  // here on the UI thread.
		  showGtypeItems();
		  loadGTypesDatas();
		}
		else {
		  // The query task replaces the lists and builds the tabs itself, so nothing else is done
		  // here.
		  loadHuiyuansDatas(); //找本地文件失败，就请求网络数据
		}
		  
	  }

      @Override
	  protected Boolean doInBackground(String... uri) {
		  
		// The file name includes GlobalVar.current_phone, so each value of it gets its own file.
		String filesavename = "huiyuan" + GlobalVar.current_phone + ".xml";//下载保存到本地的xml文件名
		String savepathfilename = GlobalVar.getInsideStorageUri() + File.separator + filesavename;
		String xmlpathurl = GlobalVar.huiyuan_xmlfile_url; //网络上xml文件的url

		Log.d(TAG, "xml url: " + xmlpathurl);
		Log.d(TAG, "save path: " + savepathfilename);
		
		// Clears the lists from the worker thread before parsing, so a failed attempt leaves them
		// empty for the network query.
		hytypelist.clear();
    	hydatalist.clear();
		boolean isokay = false;
		// An empty URL skips the download and returns false, which sends onPostExecute to the
		// network query.
		if (! xmlpathurl.equals("")) {
		  WebPostAndroidWorker.downloadXMLFile(xmlpathurl, savepathfilename);
		  File xmlfile = new File(savepathfilename);
          // Success is judged by the file being present after the download call, not by a result
          // from that call.
          if (xmlfile.exists()) {
        	//xml下载完成，开始读xml文件
        	ReadHuiyuanXMLFile.decodeHuiyuanData(GlobalVar.applicationContext, savepathfilename, hytypelist, hydatalist);
        	isokay = true;
          }
		}
		  
		return isokay;
	  }
	}
		
		
		
	//从服务器下载所有数据
	private class QueryHuiyuanTask extends AsyncTask<String, Void, Boolean> {
		  
	  /**
	   * Default message, replaced by the server's error-string when the reply has code "error".
	   */
	  private String errorString = "network error?";
	  /**
	   * Results are collected in these task-owned lists off the UI thread and moved into the
	   * static lists only in onPostExecute.
	   */
	  private ArrayList<HytypeItem> typeitems = new ArrayList<HytypeItem>();
	  private ArrayList<HuiyuanItem> dataitems = new ArrayList<HuiyuanItem>();
		  
	  @Override
      protected void onPostExecute(Boolean result) {
		// Replaces the shared lists on the UI thread whether or not parsing succeeded.
		hytypelist.clear();
		hydatalist.clear();
		hytypelist.addAll(typeitems);
		hydatalist.addAll(dataitems);
		// The tabs and the list are rebuilt even on failure, from whatever was parsed before the
		// exception, possibly nothing, and then the error toast is shown.
		showGtypeItems();
		loadGTypesDatas();
		if (! result) {
		  Toast.makeText(HuiyuanActivity.this, this.errorString, Toast.LENGTH_LONG).show();
		}
      }
		
	  @Override
      protected Boolean doInBackground(String... uri) {
		  
		String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
		if (responsechat == null) {
		  responsechat = "";
		}
		
		boolean isokay = false;
		
		try {
		  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
		  String code = jsonRootObject.getString("code");
          
          
		  if (code.compareTo("success") == 0) {
			
			// Each type needs id, name, rebate and score; a missing key throws and aborts the
			// whole parse.
			JSONArray jsonarr = jsonRootObject.getJSONArray("hytypes");
		    for (int i = 0; i < jsonarr.length(); i ++) {
			  JSONObject json = jsonarr.getJSONObject(i);
			  int id = json.getInt("id");
			  String name = json.getString("name");
			  int rabte = json.getInt("rebate");
			  int score = json.getInt("score");
			  
     		  HytypeItem item = new HytypeItem();
			  item.setId(id);
			  item.setName(name);
			  item.setRebate(rabte);
			  item.setScore(score);
			  typeitems.add(item);
		    }
            
			
			// Records are read in server order, and loadShowingDatas keeps that order in every
			// filtered view.
			JSONArray jsonarrhy = jsonRootObject.getJSONArray("huiyuans");
			for (int i = 0; i < jsonarrhy.length(); i ++) {
		      JSONObject json = jsonarrhy.getJSONObject(i);
		      int id = json.getInt("id");
		      String name = json.getString("name");
		      String cardnumber = json.getString("cardnumber");
		      String phone = json.getString("phone");
		      int sex = json.getInt("sex");
		      String birthday = json.getString("birthday"); 
		      int hytypeid = json.getInt("hytypeid");
		      int scores = json.getInt("scores");
		      // The balance arrives as a double and is stored as a float.
		      float moneys = (float) json.getDouble("moneys");
		      String registerdt = json.getString("registerdt"); 
            
	          HuiyuanItem item = new HuiyuanItem();
			  item.setId(id);
			  item.setName(name);
			  item.setCardnumber(cardnumber);
			  item.setPhone(phone);
			  item.setSex(sex);
			  item.setBirthday(birthday);
			  item.setHytypeid(hytypeid);
			  item.setMoneys(moneys);
			  item.setScores(scores);
			  item.setRegisterdt(registerdt);
			  dataitems.add(item);
		   }
			// Set only after both arrays parsed completely, so any exception leaves the result
			// false.
			isokay = true;
		  }
          else if (code.compareTo("error") == 0) {
            this.errorString = jsonRootObject.getString("error-string");
          }
		} 
		catch (Exception e) {
		}
		return isokay;
      }
	}

		
		
		
	/**
	 * Lists the records of one type, or of all types, that match a search key, adding rows in
	 * pages and handling the per-record actions menu.
	 */
	public static class HuiyuanFragment extends ListFragment {
		  
      private LayoutInflater factory = null;
	  private int gttypeid = 0;
	  private String querykey = "";
	  
	  /**
	   * Prebuilt row views in display order; while more records remain, the last entry is the
	   * load-more row, which appendThisGItem relies on.
	   */
	  private List<View> m_jxcList = new ArrayList<View>();
	  private JxcBaseAdapter adapter = null;
		
	  /**
	   * Index into huiyuanlist of the next record to turn into a row; it also counts the record
	   * rows already built.
	   */
	  private int loadposition = 0;
	  /**
	   * Largest number of rows that one run of LoadGoodsTask adds.
	   */
	  private int step = 100;//加载步长
	  /**
	   * Set once every filtered record has a row; it stops further page loads and marks the
	   * load-more row as removed.
	   */
	  private boolean loadcompleted = false;
	  /**
	   * Time of the last scroll callback that reached the end of the list, used to space out page
	   * loads.
	   */
	  private long loadTimemillis = 0;
	  /**
	   * Filtered references to the same HuiyuanItem objects as hydatalist, so changing an item
	   * here also changes it there.
	   */
	  private List<HuiyuanItem> huiyuanlist = new ArrayList<HuiyuanItem>();
	  
	  //Fragment 通过参数而不是构造函数传递数据
	  static HuiyuanFragment newInstance(int gttypeid, String qkey) {
	    HuiyuanFragment newfragment = new HuiyuanFragment();
		  
	    Bundle b = new Bundle();
	    // The same keys are read back in onCreate; using arguments lets a recreated fragment get
	    // its filter again.
	    b.putInt("hytypeid", gttypeid);
	    b.putString("querykey", qkey);
	    newfragment.setArguments(b);
		  
	    return newfragment;
	  }
	    
      @Override
      public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
 		// Without arguments the fragment falls back to type 0, meaning all types, and an empty
 		// key, which matches every record.
 		gttypeid = getArguments() != null ? getArguments().getInt("hytypeid") : 0;
 		querykey = getArguments() != null ? getArguments().getString("querykey") : "";
 		
      }
		  
      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            
		// Order matters: the filtered list is built, then the load-more row is added, then the
		// first page is queued, so that appended rows land before that row.
		factory = LayoutInflater.from(this.getActivity());
		loadShowingDatas();
		// Must come before any appendThisGItem call, which inserts at size() - 1 and would throw
		// on an empty list.
		appendLoadmoreItem();
		new LoadGoodsTask().execute();
		// Shows the total number of matching records, including rows not yet built.
		refrshTongjiCounts();
		// Rows are supplied through setListAdapter in LoadGoodsTask, so the default ListFragment
		// view is enough.
		return super.onCreateView(inflater, container, savedInstanceState);
      }
		  
      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		  
	    // Set here because getListView only works once the fragment's view exists.
	    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//防止重复加载数据
				if (totalItemCount > 0) {
				  // True when the last visible row is the last row, that is, the user has scrolled
				  // to the end.
				  if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				    // A new page starts only if more than 1700 ms passed since the previous
				    // end-reaching callback; for example, a load at 0 ms followed by a callback at
				    // 500 ms moves the earliest next load to after 2200 ms.
				    if ((System.currentTimeMillis() - loadTimemillis) > 1700 && ! loadcompleted) {
					  new LoadGoodsTask().execute();
				    }
				    // Updated on every end-reaching callback, not only when a load starts, so
				    // repeated callbacks at the bottom keep pushing the next load back.
				    loadTimemillis = System.currentTimeMillis();				  
				  }
				}
			}
		});
      }
	    
	    
      private void loadShowingDatas() {
	    // Keeps a record when the type filter is 0 or equals the record's type, and the key is a
	    // substring of card number, phone or name.
	    for (int i = 0; i < HuiyuanActivity.hydatalist.size(); i ++) {
	      HuiyuanItem item = HuiyuanActivity.hydatalist.get(i);
		  // String.contains("") is true, so an empty search key keeps every record of the chosen
		  // type.
		  if ((this.gttypeid == 0 || this.gttypeid == item.getHytypeid())
			 && (
			   item.getCardnumber().contains(querykey)
			   || item.getPhone().contains(querykey)
			   || item.getName().contains(querykey)
			 )
		  ) {
		    // Adds the same object held in hydatalist, not a copy, so the success handlers' edits
		    // show in both lists.
		    this.huiyuanlist.add(item);
		  }
		}
      }
      
		
      /**
       * Reports the filtered count to the host; the cast assumes the fragment is attached to a
       * HuiyuanActivity.
       */
      private void refrshTongjiCounts() {
		((HuiyuanActivity) getActivity()).showTongjiTotal(this.huiyuanlist.size());
	  }
		
	  //添加一条新项目到列表
	  private void appendThisGItem(HuiyuanItem item){
		// Inflated without a parent because the row is kept in m_jxcList and returned directly by
		// the adapter.
		View view = factory.inflate (R.layout.hy_column_value_aligen, null);
		// The record id is stored as the tag; refreshThisGItem, removeThisGItem and
		// onListItemClick find rows by comparing its string form.
		view.setTag(Integer.valueOf(item.getId()));
		setHuiyuanViewData(view, item);
		// Inserting at size() - 1 keeps the load-more row last; after that row is removed, an
		// insert would go before the last record row instead.
		this.m_jxcList.add(this.m_jxcList.size() - 1, view);//把新项目加到列表最后，“加载更多”之前
	  }
		
		
	  //刷新某条项目在列表中显示内容
	  private void refreshThisGItem(HuiyuanItem item) {
  		  // Only rows already built can be found, so a record beyond loadposition has no row and
  		  // is skipped.
  		  for (View view : this.m_jxcList) {
		    if (view.getTag().toString().equals(String.valueOf(item.getId()))) {
			  setHuiyuanViewData(view, item);
			  break;
		    }
		  }
	  }	 
	 	  
	  /**
	   * Fills the four columns: name, type name from its id, phone and card number, and scores
	   * with the balance formatted by GlobalVar.getSmartF, joined by "/".
	   */
	  private void setHuiyuanViewData(View view, HuiyuanItem item){
		((TextView) view.findViewById(R.id.tv_content1)).setText(item.getName());
		((TextView) view.findViewById(R.id.tv_content2)).setText(getHuiyuanTypeNameFromId(item.getHytypeid()));
		
	    TextView cardtextview = ((TextView) view.findViewById(R.id.tv_content3));
		// With phone A and card B this shows "A/B" in landscape or A and B on two lines in
		// portrait; with only one of them, that value alone is shown.
		String cardandphone = item.getPhone();
		if (! item.getCardnumber().isEmpty()) {
		  if (cardandphone.isEmpty())
			cardandphone = item.getCardnumber();
		  else {
			if (GlobalVar.is_landscape) cardandphone += "/" + item.getCardnumber();
			else cardandphone += "\n" + item.getCardnumber();
		  }
		}
		cardtextview.setText(cardandphone);
		  
		((TextView) view.findViewById(R.id.tv_content4)).setText(
			item.getScores() + "/" + GlobalVar.getSmartF(item.getMoneys()));
	  }
	 
	  
	  private void removeThisGItem(int gid) {
  		  // Removing during the for-each loop is followed at once by break, so the iterator is not
  		  // used again after the list changes.
  		  for (View view : this.m_jxcList) {
		    if (view.getTag().toString().equals(String.valueOf(gid))) {
		  	  this.m_jxcList.remove(view);
			  break;
		    }
		  }
	  }

	  //添加“加载更多”项目到列表
	  private void appendLoadmoreItem() {
        // Tagged with the string "loadmore", which onListItemClick checks to tell it apart from
        // record rows tagged with an Integer id.
        View view = factory.inflate (R.layout.loadmore, null);
		view.setTag("loadmore");
		this.m_jxcList.add(view); //把“加载更多”加到列表最后
	  }
	  
	  //单击会员列表事件
	  @Override
	  public void onListItemClick(ListView l, View v, final int position, long id) {
		// A tap on the load-more row loads the next page unless everything is already shown.
		if (v.getTag().toString().compareTo("loadmore") == 0) { //加载更多
		  if (! this.loadcompleted) {
	        new LoadGoodsTask().execute();
		  }
		}
		else {
		  // Looks the record up by the row's tag in huiyuanlist; a record missing there gets no
		  // menu.
		  final HuiyuanItem huiyuanitem = this.getHuiyuanItemById(v.getTag().toString());
		  if (huiyuanitem != null) {
			  
	      // The menu entries of R.array.show_huiyuan_menus are matched by index 0 to 7 below.
	      new AlertDialog.Builder(getActivity())
	      .setTitle(huiyuanitem.getName())
	      .setItems(R.array.show_huiyuan_menus,
            new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
		         // The 'which' argument contains the index position of the selected item
			     if (which == 0) {
			       // The handlers index huiyuanlist with the list position; this holds because
			       // rows are built in huiyuanlist order, and every removal takes the record out
			       // of both lists.
			       showOneItem(position);
			     }
			     else if (1 == which) {
				   rechargeAccount(position);
			     }
			     else if (2 == which) {
				   integralUpDown(position);
			     }
				 else if (3 == which) {
			       // The record object itself is put into the intent for HyPersonnelWaterActivity.
			       Intent intent = new Intent(getActivity(), HyPersonnelWaterActivity.class);
			       intent.putExtra("huiyuan", huiyuanitem);
			       startActivity(intent);
				 }
				 else if (4 == which) {
				   duihuanJifen(position);
				 }
				 else if (5 == which) {
				   //输入密码
				   final View tableOneView = getLayoutInflater().inflate(R.layout.delpayments, null);
				   TextView tvprompt = (TextView) tableOneView.findViewById(R.id.tv_promit);
				   tvprompt.setText("警告：此功能只能管理员操作！");
				   new AlertDialog.Builder(getActivity())
				   .setTitle("请输入管理员登录密码")
				   .setView(tableOneView)
				   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
					   EditText ed_loginpass = (EditText) tableOneView.findViewById(R.id.et_loginpass);
					   String passwordString = ed_loginpass.getText().toString();
					   // An empty password closes the dialog without sending anything.
					   if (passwordString.length() > 0) {
						 clearWaterOneItem(position, passwordString);
					   }
					 }
				   }).setNegativeButton("取消", null).setCancelable(true).show();

				 }
				 else if (6 == which) {
				   updateOneItem(position);
				 }
			     else if (7 == which) {
				   deleteOneItem(position);
			     }

			   }
		   }).create().show();
		  }
		  }
	      ((HuiyuanActivity)getActivity()).clearSearchViewFocus();
		  // The menu dialog is only shown here, so the superclass handling runs straight away,
		  // before the user picks an entry.
		  super.onListItemClick(l, v, position, id);
	    }
		 
		
		
	  
      //清空一条会员记录
	  private void clearWaterOneItem(int position, final String passwordString) {
		// Asks for confirmation, then posts the clear action with the record id and the UTF-8
		// encoded password.
		final HuiyuanItem huiyuanitem = this.huiyuanlist.get(position);
		  
	    new AlertDialog.Builder(getActivity())
	     .setTitle("你是否确定清空会员 [" + huiyuanitem.getName() + "] 的积分，余额和所有交易记录?")
	     .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
			  //执行清空会员记录操作;
			  final String postStrings = "code=huiyuan-clearrecoreds" 
	            + "&phone=" + GlobalVar.current_phone
	            + "&huiyuanid=" + huiyuanitem.getId()
	            + "&password=" + GlobalVar.encodeUtf8(passwordString)
	            ; 
			  // The task keeps the id so its success handler can find the record again and zero
			  // it.
			  ClearRecordsHuiyuanTask crhytask = new ClearRecordsHuiyuanTask(huiyuanitem.getId());
			  crhytask.execute(postStrings);
	        }
	    }).setNegativeButton(R.string.cancel, null).create().show();
	  }
	  
		
		
	  //异步装载数据
	  private class LoadGoodsTask extends AsyncTask<String, Void, String> {
	    /**
	     * Nothing to prepare; the work happens on the UI thread in onPostExecute.
	     */
	    @Override
		protected void onPreExecute() {
			
	    }
		  
	    @Override
        protected void onPostExecute(String result) {
		    // Builds up to step rows from loadposition. With 250 matches, runs add rows 0 to 99,
		    // then 100 to 199, then 200 to 249.
		    if (result.compareTo("okay") == 0) {
		      int stepcount = 0;
		      while (HuiyuanFragment.this.loadposition < HuiyuanFragment.this.huiyuanlist.size()) {
			    HuiyuanItem item = HuiyuanFragment.this.huiyuanlist.get(HuiyuanFragment.this.loadposition++);
			    HuiyuanFragment.this.appendThisGItem(item);
			    stepcount ++;
			    if (stepcount == HuiyuanFragment.this.step) break;
		      }
		      // Once loadposition reaches the list size, the load-more row at the end is dropped,
		      // and only once, because the flag is set. An empty list completes on the first run.
		      if (! HuiyuanFragment.this.loadcompleted && HuiyuanFragment.this.loadposition >= HuiyuanFragment.this.huiyuanlist.size()) {
	    	    HuiyuanFragment.this.loadcompleted = true;
	    	    HuiyuanFragment.this.m_jxcList.remove(HuiyuanFragment.this.m_jxcList.size() - 1); //去掉“加载更多”
		      }
			  // The first run installs the adapter; later runs only notify it, since the adapter
			  // reads m_jxcList live.
			  if (HuiyuanFragment.this.adapter == null) {
			    HuiyuanFragment.this.adapter = new JxcBaseAdapter();
			    HuiyuanFragment.this.setListAdapter(HuiyuanFragment.this.adapter);
			  }
			  else {
				HuiyuanFragment.this.adapter.notifyDataSetChanged();
			  }
			}
			Log.d("LoadGoodsTask", "onPostExecute");
	    }
	    
		@Override
        protected String doInBackground(String... params) {
		  
		  // Does no background work; it only defers the row building to a later UI-thread
		  // callback.
		  return "okay";
	    }
      }
		  
		
		
	  /**
	   * Serves the prebuilt views in m_jxcList; positions are used as item ids.
	   */
	  private class JxcBaseAdapter extends BaseAdapter {
          @Override
          public int getCount() {
     	    return HuiyuanFragment.this.m_jxcList.size();
     	  }
          
		  @Override
          public View getItem(int position) {
    	    return HuiyuanFragment.this.m_jxcList.get(position);
     	  }

          @Override
          public long getItemId(int position) {
            return position;
		  }

		  @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the stored view and never uses convertView, so every built row stays in
            // memory.
            return HuiyuanFragment.this.m_jxcList.get(position);
          }
      }
      

      
      /******************删除会员子类*************************/
      private class DelHuiyuanTask extends AsyncTask<String, Void, Boolean> {
		  
		/**
		 * Default message, replaced by the server's error-string when the reply has code "error".
		 */
		private String errorString = "network error?";
		private int delhuiyuanid = -1;
		  
        /**
         * Keeps the id of the record being deleted, since the server reply does not return it.
         */
        public DelHuiyuanTask(int huiyuanid) {
		  this.delhuiyuanid = huiyuanid;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
		  // Stops if the fragment was detached while the request ran, since toasts and list
		  // updates need an activity.
		  if (HuiyuanFragment.this.getActivity() == null) return;
		  if (result) {
			Toast.makeText(HuiyuanFragment.this.getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
			
			//在列表中查找要删除的项目
            HuiyuanItem item = HuiyuanFragment.this.getHuiyuanItemById(this.delhuiyuanid);
			// If the record was already shown (index below loadposition), loadposition is reduced
			// so it still equals the number of built rows after the removal.
			if (item != null) {
			  //从全部会员数据中删除;
			  HuiyuanActivity.hydatalist.remove(item);
			  //从当前列表数据中删除;
			  if (HuiyuanFragment.this.huiyuanlist.indexOf(item) < HuiyuanFragment.this.loadposition) HuiyuanFragment.this.loadposition--;
			  HuiyuanFragment.this.huiyuanlist.remove(item);
			  //删除现在列表的显示
			  HuiyuanFragment.this.removeThisGItem(this.delhuiyuanid);
			  // The count label is not refreshed here, only the rows.
			  HuiyuanFragment.this.adapter.notifyDataSetChanged();
			}
		  }
		  else {
		    Toast.makeText(HuiyuanFragment.this.getActivity(), this.errorString, Toast.LENGTH_LONG).show();
		  }
		}
		

		@Override
        protected void onCancelled() {
		  super.onCancelled();
		}


		/**
		 * Same reply handling as the other tasks: any parse failure or non-success code gives
		 * false.
		 */
		@Override
        protected Boolean doInBackground(String... uri) {
			  
			String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
			if (responsechat == null) {
				responsechat = "";
			}
			boolean isokay = false;
			try {
			  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
			  String code = jsonRootObject.getString("code");
	          
			  if (code.compareTo("success") == 0) {
		        isokay = true;
			  }
	          else if (code.compareTo("error") == 0) {
	            this.errorString = jsonRootObject.getString("error-string");
	          }
	          
			   
			} 
			catch (Exception e) {
			}
			  
			return isokay;
        }
      }
      /******************删除会员子类-完-*************************/
      
      
      /******************刷新更新会员子类*********************************/
      private class UpdateHuiyuanTask extends AsyncTask<String, Void, Boolean> {
		  
		  /**
		   * Holds the record JSON from a successful reply, decoded in onPostExecute.
		   */
		  private String errorString = "network error?";
		  private String hyjsonString = "";
		  
		  @Override
		  protected void onPostExecute(Boolean result) {
			// Stops if the fragment was detached while the request ran.
			if (HuiyuanFragment.this.getActivity() == null) return;
			if (result) {
			  Toast.makeText(HuiyuanFragment.this.getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
			  // Nothing further happens after the toast if the returned record cannot be decoded.
			  HuiyuanItem new_hyitem = HuiyuanUtil.decodeOneHyJson(hyjsonString);
			  if (new_hyitem == null) return;
			  // Looks only in this fragment's filtered list, which holds the record whose menu
			  // started the edit.
			  HuiyuanItem old_hyitem = getHuiyuanItemById(new_hyitem.getId());
			  
			  // The old type is kept before the copy overwrites it. With filter 3, old type 3 and
			  // new type 5, the record is removed from this view; with filter 0 or an unchanged
			  // type, only its row is redrawn.
			  int oldhytypeid = old_hyitem.getHytypeid();
			  //旧数据拷贝为刚从服务器更新来的数据
			  HuiyuanUtil.copyHuiyuanItem(new_hyitem, old_hyitem);
			  //会员分类改变了，此子项目从当前大类别现在列表中删除
			  if (!(HuiyuanFragment.this.gttypeid == 0 || oldhytypeid == new_hyitem.getHytypeid())) {
				//刷新现在列表
				if (HuiyuanFragment.this.huiyuanlist.indexOf(old_hyitem) < HuiyuanFragment.this.loadposition) HuiyuanFragment.this.loadposition--;
				HuiyuanFragment.this.huiyuanlist.remove(old_hyitem);
				HuiyuanFragment.this.removeThisGItem(old_hyitem.getId());
			  }
			  else {
				//刷新现在列表
				refreshThisGItem(old_hyitem);
			  }
			  // One notify covers both branches, since the adapter reads m_jxcList directly.
			  HuiyuanFragment.this.adapter.notifyDataSetChanged();
			}
			else {
			  Toast.makeText(HuiyuanFragment.this.getActivity(), errorString, Toast.LENGTH_LONG).show();
			}
		  }
		  

	      @Override
          protected void onCancelled() {
	    	super.onCancelled();
          }

	      @Override
          protected Boolean doInBackground(String... uri) {
			  
			String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
			if (responsechat == null) {
				responsechat = "";
			}
			
			boolean isokay = false;
			try {
			  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
			  String code = jsonRootObject.getString("code");
	          
			  if (code.compareTo("success") == 0) {
				this.hyjsonString = jsonRootObject.getString("hy");
			    isokay = true;
			  }
	          else if (code.compareTo("error") == 0) {
	            this.errorString = jsonRootObject.getString("error-string");
	          }
			   
			} 
			catch (Exception e) {
			}
			  
			return isokay;
          }
      }		  
	  /******************刷新更新会员子类*********************************/ 
      
      
      
      /******************会员兑换积分数据子类-start******************************/
      //兑换积分
	  private class DuihuanScoreTask extends AsyncTask<String, Void, Boolean> {
		  
		/**
		 * Default message, replaced by the server's error-string when the reply has code "error".
		 */
		private String errorString = "network error?";
		private String hyjsonString = "";
	  
        @Override
        protected void onPostExecute(Boolean result) {
          if (HuiyuanFragment.this.getActivity() == null) return;
          if (result) {
            Toast.makeText(HuiyuanFragment.this.getActivity(), "兑换积分成功", Toast.LENGTH_SHORT).show();
            HuiyuanItem hyused = HuiyuanUtil.decodeOneHyJson(hyjsonString);
            // The returned record is matched by id in huiyuanlist; if it is missing or
            // undecodable, the view is left unchanged.
            HuiyuanItem hyold = hyused == null ? null : HuiyuanFragment.this.getHuiyuanItemById(hyused.getId());
            if (hyold != null) {
              // Only the scores are taken from the reply; other fields of the local record stay as
              // they were.
              hyold.setScores(hyused.getScores());
              HuiyuanFragment.this.refreshThisGItem(hyold);
              HuiyuanFragment.this.adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(HuiyuanFragment.this.getActivity(), errorString, Toast.LENGTH_LONG).show();
          }
        }

      
        @Override
        protected void onCancelled() {
          super.onCancelled();
        }
      
      
        @Override
        protected Boolean doInBackground(String... uri) {
			  
          String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
          if (responsechat == null) {
            responsechat = "";
          }
			
          boolean isokay = false;
          try {
            JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
            String code = jsonRootObject.getString("code");
	          
            if (code.compareTo("success") == 0) {
              this.hyjsonString = jsonRootObject.getString("hy");
              isokay = true;
            }
            else if (code.compareTo("error") == 0) {
              this.errorString = jsonRootObject.getString("error-string");
            }
			   
          } 
          catch (Exception e) {
          }
			  
          return isokay;
        }
      }	  
      /******************会员积分兑换数据子类-end******************************/
      
      
      
      
      
      /******************增加减少会员积分子类******************************/
	  //修改积分数
	  private class IntegralScoreTask extends AsyncTask<String, Void, Boolean> {
		  
		  /**
		   * Same reply handling as DuihuanScoreTask: on success, only the scores of the matching
		   * record are updated.
		   */
		  private String errorString = "network error?";
		  private String hyjsonString = "";
		  
		  @Override
		  protected void onPostExecute(Boolean result) {
			if (HuiyuanFragment.this.getActivity() == null) return;
			if (result) {
			  Toast.makeText(HuiyuanFragment.this.getActivity(), "充减积分成功", Toast.LENGTH_SHORT).show();
			  HuiyuanItem hyused = HuiyuanUtil.decodeOneHyJson(hyjsonString);
			  HuiyuanItem hyold = hyused == null ? null : HuiyuanFragment.this.getHuiyuanItemById(hyused.getId());
			  if (hyold != null) {
				hyold.setScores(hyused.getScores());
				HuiyuanFragment.this.refreshThisGItem(hyold);
				HuiyuanFragment.this.adapter.notifyDataSetChanged();
			  }
			}
			else {
			  Toast.makeText(HuiyuanFragment.this.getActivity(), errorString, Toast.LENGTH_LONG).show();
			}
		  }

	      @Override
          protected void onCancelled() {
		    super.onCancelled();
		  }

	      @Override
          protected Boolean doInBackground(String... uri) {
			  
			String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
			if (responsechat == null) {
				responsechat = "";
			}
			
			boolean isokay = false;
			try {
			  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
			  String code = jsonRootObject.getString("code");
	        
			  if (code.compareTo("success") == 0) {
				this.hyjsonString = jsonRootObject.getString("hy");
			    isokay = true;
			  }
	        	else if (code.compareTo("error") == 0) {
	          		this.errorString = jsonRootObject.getString("error-string");
	        	}
			   
			} 
			catch (Exception e) {
			}
			  
			return isokay;
	      }
      }		  
	  /******************增加减少会员积分子类*********************************/ 
      
      
      
      
      /******************会员充值数据子类******************************/
	  private class RechargeMoneyTask extends AsyncTask<String, Void, Boolean> {
	  	  
    	private String errorString = "network error?";
    	private String hyjsonString = "";
    	/**
    	 * Filled by rechargeAccount before execute and used only to print the receipt after a
    	 * successful reply.
    	 */
    	private HuiyuanItem receiptItem = null;
    	private float receiptMoney = 0;
    	private float receiptSongmoney = 0;
    	private float receiptBalance = 0;
    	  
		@Override
        protected void onPostExecute(Boolean result) {
		  if (HuiyuanFragment.this.getActivity() == null) return;
		  if (result) {
			Toast.makeText(HuiyuanFragment.this.getActivity(), "充值成功", Toast.LENGTH_SHORT).show();
			// The receipt is printed before the list update, using the balance worked out locally
			// in rechargeAccount, not the balance in the reply.
			if (receiptItem != null) printRechargePingzheng(receiptItem, receiptMoney, receiptSongmoney, receiptBalance);
			HuiyuanItem hyused = HuiyuanUtil.decodeOneHyJson(hyjsonString);
			HuiyuanItem hyold = hyused == null ? null : HuiyuanFragment.this.getHuiyuanItemById(hyused.getId());
			if (hyold != null) {
				// Only the balance is copied from the server's record.
				hyold.setMoneys(hyused.getMoneys());
				HuiyuanFragment.this.refreshThisGItem(hyold);
				HuiyuanFragment.this.adapter.notifyDataSetChanged();
			}
		  }
		  else {
			Toast.makeText(HuiyuanFragment.this.getActivity(), errorString, Toast.LENGTH_LONG).show();
		  }
	    }
    	

		@Override
        protected void onCancelled() {
		  super.onCancelled();
		}


		@Override
        protected Boolean doInBackground(String... uri) {
			  
			String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
			if (responsechat == null) {
				responsechat = "";
			}
			
			boolean isokay = false;
			try {
			  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
			  String code = jsonRootObject.getString("code");
			  
			  if (code.compareTo("success") == 0) {
				this.hyjsonString = jsonRootObject.getString("hy");
			    isokay = true;
			  }
			  else if (code.compareTo("error") == 0) {
	            this.errorString = jsonRootObject.getString("error-string");
			  }
			   
			} 
			catch (Exception e) {
			}
			  
			return isokay;
	    }
	  } 
      /******************会员充值数据子类-完-*************************/
     
     		
		
		
	  /******************清除会员所有积分余额*****************************/
	  private class ClearRecordsHuiyuanTask extends AsyncTask<String, Void, Boolean> {
		  
		/**
		 * Default message, replaced by the server's error-string when the reply has code "error".
		 */
		private String errorString = "network error?";
		private int clearhuiyuanid = -1;
		  
        public ClearRecordsHuiyuanTask(int huiyuanid) {
		  this.clearhuiyuanid = huiyuanid;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
		  if (HuiyuanFragment.this.getActivity() == null) return;
		  if (result) {
			Toast.makeText(HuiyuanFragment.this.getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
			
			HuiyuanItem item = HuiyuanFragment.this.getHuiyuanItemById(this.clearhuiyuanid);
			// The server reply carries no record, so balance and scores are set to zero locally to
			// match the cleared state.
			if (item != null) {
			  //会员的余额和积分清零;
			  item.setMoneys(0);
			  item.setScores(0);
			  //刷新列表的显示
			  HuiyuanFragment.this.refreshThisGItem(item);
			  HuiyuanFragment.this.adapter.notifyDataSetChanged();
			}
		  }
		  else {
		    Toast.makeText(HuiyuanFragment.this.getActivity(), this.errorString, Toast.LENGTH_LONG).show();
		  }
		}
		

		@Override
        protected void onCancelled() {
		  super.onCancelled();
		}


		@Override
        protected Boolean doInBackground(String... uri) {
			  
			String responsechat = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage, uri[0]);
			if (responsechat == null) {
				responsechat = "";
			}
			boolean isokay = false;
			try {
			  JSONObject jsonRootObject =  (JSONObject) new JSONTokener(responsechat).nextValue();
			  String code = jsonRootObject.getString("code");
	          
			  if (code.compareTo("success") == 0) {
		        isokay = true;
			  }
	          else if (code.compareTo("error") == 0) {
	            this.errorString = jsonRootObject.getString("error-string");
	          }
	          
			   
			} 
			catch (Exception e) {
			}
			  
			return isokay;
        }
      }
	  /******************清除会员所有积分余额**************************/
      
     
      //查找
      private HuiyuanItem getHuiyuanItemById(String id) {
		// Matches the string form of each id against a row tag; returns the first match in
		// huiyuanlist, or null.
		HuiyuanItem foundItem = null;
		for (HuiyuanItem item : this.huiyuanlist) {
	      if (String.valueOf(item.getId()).equals(id)) {
			foundItem = item;
			break;
		  }
		}
		
		return foundItem;
	  }

      //查找
      private HuiyuanItem getHuiyuanItemById(int id) {
		// Searches only the filtered list, so a record outside this fragment's filter gives null.
		HuiyuanItem foundItem = null;
		for (HuiyuanItem item : this.huiyuanlist) {
	      if (item.getId() == id) {
			foundItem = item;
			break;
		  }
		}
		return foundItem;
	  }

      
      //从id获取会员分类名称
      private String getHuiyuanTypeNameFromId(int hytypeid) {
		   // Returns an empty string when no type has that id, so the type column shows blank.
		   String typename = "";
		   for (int i = 0; i < HuiyuanActivity.hytypelist.size(); i ++) {
			   if (HuiyuanActivity.hytypelist.get(i).getId() == hytypeid) {
				   typename = HuiyuanActivity.hytypelist.get(i).getName();
				   break;
			   }
		   }
		   return typename;
	  }
      

      //从id获取下标
      public int getHyTypeIndexById(int hytypeid) {
		  // Returns 0 when no type matches, so updateOneItem's spinner falls back to the first
		  // type.
		  int foundindex = 0;
  		  for (int i = 0; i < HuiyuanActivity.hytypelist.size(); i ++) {
  			  if (HuiyuanActivity.hytypelist.get(i).getId() == hytypeid) {
  				  foundindex = i;
				  break;
			  }
		  }
		  return foundindex;
	   }
      
      /***********************会员充值****************************/
      private void rechargeAccount(final int itemposition) {
    	// The position indexes huiyuanlist, matching the row that was tapped.
    	final HuiyuanItem huiyuanitem = this.huiyuanlist.get(itemposition);
    	final View formView = LayoutInflater.from(getActivity()).inflate(R.layout.chongzhi, null);
    	
    	final EditText et = (EditText) formView.findViewById(R.id.et_chongzhimoneys);
    	// Resets the text and selects all of it on tap, so typing replaces the old amount.
    	et.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    		  et.setText(et.getText().toString());
    		  Selection.selectAll(et.getText());
    		}
    	});
    	String promptstr = "请输入充值的金额，单位元，输入负数可以扣余额：";
        new AlertDialog.Builder(getActivity())
          .setTitle("充值")
          .setView(formView)
          .setMessage(promptstr)
          .setIcon(R.drawable.android_pratice)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
              // Empty or unparsable input counts as 0.
              String moneystr = et.getText().toString();
              float moneyvalue = 0;
              if (moneystr.length() > 0) {
            	try {
            	  moneyvalue = Float.parseFloat(moneystr);
            	} catch (NumberFormatException e) {
            	  moneyvalue = 0;
            	}
              }
              
              //处理赠送金额
              float originMongey = huiyuanitem.getMoneys();
              EditText et_zhengsongmoney = (EditText) formView.findViewById(R.id.et_chongzhizhengsong);
              String zsmoneystr = et_zhengsongmoney.getText().toString();
              float zsmoneyvalue = 0;
              if (zsmoneystr.length() > 0) {
            	try {
            	  zsmoneyvalue = Float.parseFloat(zsmoneystr);
            	} catch (NumberFormatException e) {
            	  zsmoneyvalue = 0;
            	}
              }
              
              // A zero amount sends nothing, even when a bonus was entered; a negative amount
              // deducts.
              if (moneyvalue != 0) {
            	final String postStrings = "code=huiyuan-chongzhi" 
                    + "&phone=" + GlobalVar.current_phone
                    + "&huiyuanid=" + huiyuanitem.getId()
                    + "&money=" + moneyvalue
                    + "&songmoney=" + zsmoneyvalue
                    ; 	
            	RechargeMoneyTask rmtask = new RechargeMoneyTask();
            	
            	// Works out the receipt balance: 50 with a deduction of 80 gives -30, clamped to
            	// 0, and a bonus of 10 then gives 10; 50 plus 100 with a bonus of 20 gives 170.
            	float nowbalanceMoney = originMongey + moneyvalue;
            	if (nowbalanceMoney < 0) nowbalanceMoney = 0; //扣余额也不能扣成负数
            	if (zsmoneyvalue > 0) nowbalanceMoney += zsmoneyvalue; //加上赠送金额
            	rmtask.receiptItem = huiyuanitem;
            	rmtask.receiptMoney = moneyvalue;
            	rmtask.receiptSongmoney = zsmoneyvalue;
            	rmtask.receiptBalance = nowbalanceMoney;
            	rmtask.execute(postStrings);
              }
            }
         }).setNegativeButton("取消", null).setCancelable(false).show();
      }
      /***********************会员充值****************************/
      
      //打印会员充值信息
      private void printRechargePingzheng(HuiyuanItem huiyuanitem, float chongmoney, float zsmoney, float nowbalanceM) {
    	// Builds the receipt text: member name with card number and phone when present, amount,
    	// any positive bonus, balance and current time.
    	StringBuffer sb = new StringBuffer();
  	    sb.append("会员充值凭证" + "\n\n");
  	    String cardphone = huiyuanitem.getName();
  	    if (! huiyuanitem.getCardnumber().isEmpty()) {
  		  cardphone += "," + huiyuanitem.getCardnumber();
  	    }
  	    String hphone = huiyuanitem.getPhone();
  	    if (! hphone.isEmpty()) {
  		  cardphone += "," + hphone;
  	    }
  	    sb.append("会员:" + cardphone + "\n");
  	    sb.append("充值:" + chongmoney + "元" + "\n");
  	    if (zsmoney > 0) sb.append("赠送:" + zsmoney + "元" + "\n");
  	    sb.append("余额:" + nowbalanceM + "元" + "\n");
  	    sb.append("时间:" + SimbolUtils.getCurrentDataTimeStringGlobal() + "\n");
  	    // Printing only happens when GlobalVar.jabberserver exists: the main device sends the text
  	    // to the bill print task; other devices queue it locally when a local queue exists.
  	    if (GlobalVar.jabberserver != null) {
    	  if (GlobalVar._is_maindevice) {
    		//加入到打印主队列
  	        GlobalVar.jabberserver.gotoBillPrintTask(getActivity(), sb.toString());
    	  }
    	  else {
    		//加入到本地打印队列
    		PrintFunctionSilence printfunc = new PrintFunctionSilence(getActivity(), sb.toString());
      	    LocalPrintQunueBt queue = GlobalVar.jabberserver.getLocalQunueBT();
      	    if (queue != null) {
              queue.addToQunue(printfunc);
      	    }
    	  }
    	}
      }
      
   
      
      /**************修改会员充值积分*******************/
      private void integralUpDown(final int itemposition) {
    	// The position indexes huiyuanlist, matching the row that was tapped.
    	final HuiyuanItem huiyuanitem = this.huiyuanlist.get(itemposition);
    	final View formView = LayoutInflater.from(getActivity()).inflate(R.layout.jiajianscores, null);
    	
    	final EditText et = (EditText) formView.findViewById(R.id.et_jifenscores);
    	et.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v) {
    		  et.setText(et.getText().toString());
    		  Selection.selectAll(et.getText());
    		}
    	});
    	
        new AlertDialog.Builder(getActivity())
          .setTitle("积分充减")
          .setView(formView)
          .setIcon(R.drawable.android_pratice)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	RadioButton rbadd = (RadioButton) formView.findViewById(R.id.rb_jiascores);
              
            	String scotstr = et.getText().toString();
                int scotvalue = 0;
                if (scotstr.length() > 0) {
              	  try {
              	    scotvalue = Integer.parseInt(scotstr);
              	  } catch (NumberFormatException e) {
              	    scotvalue = 0;
              	  }
                }
                // Only positive whole numbers are sent; the direction comes from the radio button,
                // not from a sign.
                if (scotvalue > 0) {
                  // isjia is 1 when the add button is checked and 0 otherwise; entering 20 with
                  // add unchecked sends isjia=0&jifen=20.
                  int isjia = rbadd.isChecked() ? 1 : 0;
            	
            	  final String postStrings = "code=huiyuan-chongjifen" 
                      + "&phone=" + GlobalVar.current_phone
                      + "&huiyuanid=" + huiyuanitem.getId()
                      + "&isjia=" + isjia
                      + "&jifen=" + scotvalue
                      ; 	
            	  IntegralScoreTask istask = new IntegralScoreTask();
            	  istask.execute(postStrings);
                }
              }
         }).setNegativeButton("取消", null).setCancelable(false).show();
      }
      /**************修改会员充值积分*******************************/
      
      
      
      
      /*****************兑换积分************************/
      private void duihuanJifen(final int itemposition) {
  		// The position indexes huiyuanlist, matching the row that was tapped.
  		final HuiyuanItem huiyuanitem = this.huiyuanlist.get(itemposition);
  		final View formView = LayoutInflater.from(getActivity()).inflate(R.layout.jifenduihuan, null);
  		  
        new AlertDialog.Builder(getActivity())
          .setTitle("积分兑换")
          .setView(formView)
          .setIcon(R.drawable.android_pratice)
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	EditText et_duihuanscots = (EditText) formView.findViewById(R.id.et_duihuanscores);
                String scotstr = et_duihuanscots.getText().toString();
                int scotvalue = 0;
                if (scotstr.length() > 0) {
              	  try {
              	    scotvalue = Integer.parseInt(scotstr);
              	  } catch (NumberFormatException e) {
              	    scotvalue = 0;
              	  }
                }
                EditText et_duihuaninfo = (EditText) formView.findViewById(R.id.et_duihuaninfo);
                // The note is cleaned with GlobalVar.clearSpecialSymbols, then UTF-8 encoded for
                // the form body; points must be a positive whole number or nothing is sent.
                String duihuaninfo = GlobalVar.clearSpecialSymbols(et_duihuaninfo.getText().toString());
                if (scotvalue > 0) {
            	
            	  final String postStrings = "code=huiyuan-duihuanjifen" 
                      + "&phone=" + GlobalVar.current_phone
                      + "&huiyuanid=" + huiyuanitem.getId()
                      + "&jifen=" + scotvalue
                      + "&info=" + GlobalVar.encodeUtf8(duihuaninfo)
                      ; 	
            	  DuihuanScoreTask dhtask = new DuihuanScoreTask();
            	  dhtask.execute(postStrings);
                }
              }
         }).setNegativeButton("取消", null).setCancelable(false).show();
      }
      /*****************兑换积分************************/
      
      
      
      private void showOneItem(int position) {
		// Sex codes 0, 1 and 2 map to text; any other value shows blank.
		HuiyuanItem item = this.huiyuanlist.get(position);
	    String sex = "";
	    if (0 == item.getSex()) sex = "男";
	    else if (1 == item.getSex()) sex = "女";
	    else if (2 == item.getSex()) sex = "保密";
	    
	    String showmsg = "会员分类：" + getHuiyuanTypeNameFromId(item.getHytypeid())
	       + "\n卡号：" + item.getCardnumber()
	       + "\n手机号：" + item.getPhone()
	       + "\n积分：" + item.getScores()
	       + "\n余额：" + item.getMoneys()
	       + "\n性别：" + sex
	       + "\n生日：" + item.getBirthday()
	       + "\n注册时间：" + item.getRegisterdt()
	       + "\n描述：" + item.getInfo()
	       ;
		  
	  	new AlertDialog.Builder(getActivity())
	  	.setTitle(item.getName())
	  	.setMessage(showmsg)
	  	.setPositiveButton(R.string.okay, null).create().show();

      }
      
      
      //删除一条会员
	  private void deleteOneItem(int position) {
		// Only the confirmation is shown here; the row leaves the list when DelHuiyuanTask reports
		// success.
		final HuiyuanItem huiyuanitem = this.huiyuanlist.get(position);
		  
	    new AlertDialog.Builder(getActivity())
	     .setTitle("你是否确定删除 [" + huiyuanitem.getName() + "] 此会员?")
	     .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
			  //执行删除会员操作;
			  final String postStrings = "code=del-huiyuan" 
	            + "&phone=" + GlobalVar.current_phone
	            + "&huiyuanid=" + huiyuanitem.getId()
	            ; 
			  DelHuiyuanTask deltask = new DelHuiyuanTask(huiyuanitem.getId());
			  deltask.execute(postStrings);
	        }
	    }).setNegativeButton(R.string.cancel, null).create().show();
	  }
		
	  
	  private void updateOneItem(int itemposition) {
		//修改数据
		final HuiyuanItem huiyuanitem = this.huiyuanlist.get(itemposition);
	  	
	    // Spinner entries follow hytypelist order, so the selected position maps straight back to
	    // a type id on OK.
	    final String typearrs[] = new String[HuiyuanActivity.hytypelist.size()];
	    for (int i = 0; i < HuiyuanActivity.hytypelist.size(); i ++) {
	      typearrs[i] = HuiyuanActivity.hytypelist.get(i).getName();
	    }
	  
	    final View formView = LayoutInflater.from(getActivity()).inflate(R.layout.add_huiyuan, null);
	  
	    //设置spinner
  		final Spinner spinner = (Spinner) formView.findViewById(R.id.sp_huiyuantype);
  	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
  	            android.R.layout.simple_spinner_dropdown_item,
  	            typearrs);
  	    adapter.setDropDownViewResource(R.layout.dropdown_stytle);
  	    spinner.setAdapter(adapter);
  	    // getHyTypeIndexById never returns a negative index, so the spinner is always set, falling
  	    // back to the first type when the id is unknown.
  	    int selectindex = HuiyuanFragment.this.getHyTypeIndexById(huiyuanitem.getHytypeid());
  	    if (selectindex >= 0) {
  	      spinner.setSelection(selectindex);
  	    }
  	    
  	    //修改会员名称
  	    final  EditText et_huiyuanname = (EditText) formView.findViewById(R.id.et_huiyuanname);
  	    et_huiyuanname.setText(huiyuanitem.getName());
  	    //修改会员卡号
  	    final  EditText et_huiyuancardnumber = (EditText) formView.findViewById(R.id.et_huiyuancardnumber);
  	    et_huiyuancardnumber.setText(huiyuanitem.getCardnumber());
  	    //修改手机号
  	    final  EditText et_huiyuanphone = (EditText) formView.findViewById(R.id.et_huiyuanphone);
  	    et_huiyuanphone.setText(huiyuanitem.getPhone());
  	    
  	    //修改会员性别
  	    final Spinner spinnersex = (Spinner) formView.findViewById(R.id.sp_huiyuansex);
	    ArrayAdapter<String> adaptersex = new ArrayAdapter<String>(getActivity(),
	            android.R.layout.simple_spinner_item,
	            getResources().getStringArray(R.array.sexarrs));
	    adaptersex.setDropDownViewResource(R.layout.dropdown_stytle);
	    spinnersex.setAdapter(adaptersex);
	    // The stored sex code is used as the spinner position, the same code the add form sends.
	    spinnersex.setSelection(huiyuanitem.getSex());
	    
	    //修改会员生日
	    final Button birthdayButton = (Button)formView.findViewById(R.id.btn_choosebirthday);
	    birthdayButton.setText(huiyuanitem.getBirthday());
	    birthdayButton.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	// Seeds the picker from the record's stored birthday in year-month-day form:
	    	// "1990-3-5" opens at month index 2. A date picked earlier in this dialog is not
	    	// reused, and without a birthday the picker opens at 1 January 1980.
	    	int year = 1980, monthofyear = 1, dayofmonth= 1;
	    	if (huiyuanitem.getBirthday().length() > 0) {
	    	  String[] arr_birthday = huiyuanitem.getBirthday().split("-");
	    	  year = Integer.parseInt(arr_birthday[0]);
	    	  monthofyear = Integer.parseInt(arr_birthday[1]);
	    	  dayofmonth = Integer.parseInt(arr_birthday[2]);
	    	}
	    	new DatePickerDialog(getActivity(), 
	    		new DatePickerDialog.OnDateSetListener() {
	              @Override
	              public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	               String theday = year + "-" + (monthOfYear  + 1) + "-" + dayOfMonth;
	               birthdayButton.setText(theday);
	              }
	             }, year, monthofyear - 1, dayofmonth).show();
	      }
	    });
  	   
  	    
  	    new AlertDialog.Builder(getActivity())
  	      .setTitle("修改会员")
  	      .setView(formView)
  		  .setIcon(R.drawable.android_pratice)
  	      .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              	
              	// As in the add form, -1 is sent only when no types exist when OK is pressed.
              	int seltypeid = -1;
      			if (HuiyuanActivity.hytypelist.size() > 0) {
      	          int selectitem = spinner.getSelectedItemPosition();
      	          seltypeid = HuiyuanActivity.hytypelist.get(selectitem).getId();
      			}
      			
      			String name = GlobalVar.clearSpecialSymbols(et_huiyuanname.getText().toString());
      			String cardnumber = et_huiyuancardnumber.getText().toString();
      			String phone = et_huiyuanphone.getText().toString();
      			int sex = spinnersex.getSelectedItemPosition();
      			String birthday =  birthdayButton.getText().toString();
                if (name.isEmpty()) {
                  Toast.makeText(getActivity(), "会员名称不能为空!", Toast.LENGTH_SHORT).show();
                  return;
                }
                else if (cardnumber.isEmpty() && phone.isEmpty()) {
                  Toast.makeText(getActivity(), "会员卡号和手机号至少填一个!", Toast.LENGTH_SHORT).show();
                  return;
                }

                // Validation matches the add form: a name, plus a card number or a phone.
                updateHuiyuanToDb(huiyuanitem.getId(), name, cardnumber, phone, sex, birthday, seltypeid);
              }
            })
  	        .setNegativeButton("取消", null)
  	        .setCancelable(false)
  	        .show();
	  }
	  
	  /**
	   * URL-encodes the free-text fields the same way as writeNewHuiyuanToDb and adds the record
	   * id to the update body.
	   */
	  private void updateHuiyuanToDb(int huiyuanid, String name, String cardnumber, String phone, int sex, String birthday, int seltypeid) {
		try {
          name = URLEncoder.encode(name, "utf-8");
          cardnumber = URLEncoder.encode(cardnumber, "utf-8");
          phone = URLEncoder.encode(phone, "utf-8");
        } catch (Exception e) {
	      e.printStackTrace();
        }
		
		final String postStrings = "code=update-huiyuan&phone=" + GlobalVar.current_phone
          + "&huiyuanid=" + huiyuanid
          + "&name=" + name
          + "&cardnumber=" + cardnumber
          + "&hyphone=" + phone
          + "&sex=" + sex
          + "&birthday=" + birthday
          + "&hytypeid=" + seltypeid
          + "&info="
          ;
	    UpdateHuiyuanTask uptask = new UpdateHuiyuanTask();
	    uptask.execute(postStrings);
		
      }
      
      
    } //--完--HuiyuanFragment--//
		  
  
  
  
  
} //--完--HuiyuanActivity--//
