/*
 * Runs the ordering screen. A category list and food grid (TitlesFragment) sit beside the selected
 * seat's bill (SelectFragment), with buttons for seat, payment, printing and cash-drawer actions.
 * Shared state lives in GlobalVar: the selected seat, the pending chooseItems list, and the food,
 * type and printer tables. Both fragments read that state; the activity changes it and then calls
 * updateTitleSelect or updateSubTitle to redraw. Server work runs in AsyncTask subclasses that
 * post query strings through WebPostAndroidWorker and update the UI in onPostExecute. Child
 * screens all use FanShuActivity.REQUESTCODE_FANSHU, and onActivityResult chains their result
 * codes into the seat, quick-meal and takeout payment flows, while a broadcast receiver applies
 * seat, bill, printer and data changes announced elsewhere.
 */
package com.drariza.cnswy;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.drariza.alipush.ActivityCollector;
import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.function.RoundImageView;
import com.drariza.function.ToggerView;
import com.drariza.hy.HuiyuanManage;
import com.drariza.manager.AUFTypeActivity;
import com.drariza.manager.AUFoodActivity;
import com.drariza.manager.AUTaochanActivity;
import com.drariza.manager.FoodsClass;
import com.drariza.manager.GotoLocking;
import com.drariza.manager.GuqingLand;
import com.drariza.manager.MainManager;
import com.drariza.ordermust.OrderLand;
import com.drariza.print.AllPrintersState;
import com.drariza.print.BluetoothPrinterConnect;
import com.drariza.print.LocalPrinterConnect;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.report.QueryBillActivity;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodOrder;
import com.drariza.structs.FoodPMust;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.OrderItem;
import com.drariza.structs.PayStructs;
import com.drariza.structs.PaymentItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.GlideUtil;
import com.drariza.utils.InputDataDialog;
import com.drariza.utils.InstallationUtils;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wgs.jiesuo.LockScreenUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Acts as its own SearchView query listener, so every keystroke in the search box refilters the
 * food grid without a submit step.
 */
public class FragmentGridDianCaiActivity extends SwyFragmentActivity
		implements SearchView.OnQueryTextListener 
{
	public static final String TAG = "FragmentGridDianCaiActivity";
	/**
	 * Static so the static nested TitlesFragment and its grid adapter can read it without an
	 * activity reference. refreshUiSize reloads it from preferences, and loadFoodTypes applies it
	 * to the GridView.
	 */
	private static int gridNumColumns =  4;
	/**
	 * Pixel height given to each food photo in the grid, derived in refreshUiSize from the grid
	 * width, the column count and the horizontal spacing.
	 */
	private static int photo_gridview_realheight;
	/**
	 * Grid display mode read from preferences; the grid adapter shows photos and the large
	 * add-tile image only when it equals 1.
	 */
	private static int _sheet;
	
	private SearchView mSearchView = null;
	private ImageButton ib_refreshbill = null;
	/**
	 * Badge on the send-order button that shows the total quantity of pending, unsent items;
	 * refreshChooseNumberToggle keeps it current.
	 */
	private BadgeView  choosebadgemenu = null;
	private BadgeView  printerbadgemenu = null;
	private BadgeView  xdcounterbadgemenu = null;
	private BadgeView  ordercountbadgemenu = null;
	/**
	 * Created with the activity, registered in onCreate through registerBoradcastReceiver and
	 * unregistered in onDestroy, so it only delivers while this screen exists.
	 */
	private ServerBroadcastReceiver mBroadcastReceiver = new ServerBroadcastReceiver();
	
	private TextView   tv_ordermanage = null;
	private TextView   tv_gotoxcxxiadan = null;
	private TextView   tv_gotoguqing = null;
	private TextView   tv_showprintstate = null;
	private TextView   tv_showlockui = null;
	private TextView   tv_gotomanage = null;
	private Button 	   btn_choosedseat = null;
	private Button 	   btn_downfood = null;
	private Button 	   btn_exchangeseat = null;
	private Button 	   btn_collipseseat = null;
	private Button 	   btn_gotohuiyuan = null;
	private Button 	   btn_closebill = null;
	private Button 	   btn_preprintbill = null;
	private Button 	   btn_querybill = null;
	private Button 	   btn_opencashbox = null;
	private Button 	   btn_clearundownfood = null;
	private Button 	   btn_remarksbill = null;
	private Button 	   btn_paymentButton = null;
	private TextView   tv_currentselectseat = null;
	
	/**
	 * Per-order values that chooosedSeat resets to empty on every seat change. _paihaoString is
	 * filled by preparePaihaoForKuaichan and the wm strings by the takeout flow, and DownBillTask
	 * and kitchen printing read all of them.
	 */
	private String  _paihaoString = "";
	private String  _wmusernameString = "";
	private String  _wmphoneString = "";
	private String  _wmaddressString = "";
	private String  _wmtimeString = "";
	/**
	 * Payment result kept between the RESULTCODE_PAYMENT and RESULTCODE_PAYMENTCOMPLETED
	 * callbacks; its paymoney becomes the amount DownBillTask sends for quick-meal and takeout
	 * orders.
	 */
	private PayStructs  _pStructs = null;
	/**
	 * Order remark typed through the remarks button; each change is mirrored into
	 * SelectFragment.SetRemarks, sent with DownBillTask, and cleared by completedDownBill and on
	 * seat change.
	 */
	private String  m_billremarksString = ""; 
	//竖屏时由台位页面或预订页面打开，只为 GlobalVar.select_seatitem 台位点菜，关闭后返回
	private boolean _openforseat = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Portrait launch means a single-seat session that returns to its caller; landscape is the
		// standalone mode. The flag changes the back key, closeSeat and the delayed startup below.
		_openforseat = !GlobalVar.is_landscape;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.fragment_diancai_support_grid);
		// Starts with an empty pending list so items from an earlier instance of this screen are
		// never carried into the newly opened seat.
		GlobalVar.chooseItems.clear();
		
		// Must run before any food types load, because loadFoodTypes applies gridNumColumns to the
		// grid and the adapter sizes photos from photo_gridview_realheight.
		refreshUiSize();
		
		//查找组件
		mSearchView = (SearchView)findViewById(R.id.search_view);
		//设置SearchView
		setupSearchView();
		mSearchView.setFocusable(false);
		// Closing the search box switches the grid from search results (category index -1) back to
		// the first category and drops focus from the field.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose()
			{
				TitlesFragment titlesFragment = (TitlesFragment) getSupportFragmentManager()
						.findFragmentById(R.id.titles);
				titlesFragment.showDetails(0);
				FragmentGridDianCaiActivity.this.mSearchView.clearFocus();
				return false;
			}
		});
		
		ib_refreshbill = (ImageButton)findViewById(R.id.ib_refreshbill);
		// Manual refresh that reloads the selected seat's sent bill and open time from the server;
		// SyncBillDataOnceTime does nothing when no seat is selected.
		ib_refreshbill.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
						.findFragmentById(R.id.selected);
				selectfragment.SyncBillDataOnceTime();
			}
		});
		btn_downfood = (Button)findViewById(R.id.btn_downchoosefood);
		btn_downfood.setOnClickListener(new onWorkButtonClickListener());
		choosebadgemenu = new BadgeView(this, btn_downfood);
		choosebadgemenu.setBadgePosition(4);
		
		tv_ordermanage = (TextView)findViewById(R.id.tv_ordermanage);
		tv_ordermanage.setOnClickListener(new onImageViewClickListener());
		// Badge for the order count; RefreshOrderTask sets its number and hides it at zero.
		ordercountbadgemenu = new BadgeView(this, tv_ordermanage);
		ordercountbadgemenu.setBadgePosition(4);
		
		tv_gotoxcxxiadan = (TextView)findViewById(R.id.tv_xcxxiadan);
		tv_gotoxcxxiadan.setOnClickListener(new onImageViewClickListener());
		// Badge for the xiadan count; RefreshXiadanTask sets it, and it is refreshed again after
		// each successful send and on every changebill broadcast.
		xdcounterbadgemenu = new BadgeView(this, tv_gotoxcxxiadan);
		xdcounterbadgemenu.setBadgePosition(4);
		
		tv_gotoguqing = (TextView)findViewById(R.id.tv_gotoguqing);
		tv_gotoguqing.setOnClickListener(new onImageViewClickListener());
		tv_showprintstate = (TextView)findViewById(R.id.tv_showprintstates);
		tv_showprintstate.setOnClickListener(new onImageViewClickListener());
		// Badge that judementPrinterStateChange fills with the number of printers not reported
		// online; it only counts on the main device.
		printerbadgemenu = new BadgeView(this, tv_showprintstate);
		printerbadgemenu.setBadgePosition(4);
		tv_showlockui = (TextView)findViewById(R.id.tv_showlockui);
		tv_showlockui.setOnClickListener(new onImageViewClickListener());
		tv_gotomanage = (TextView)findViewById(R.id.tv_gotomanage);
		tv_gotomanage.setOnClickListener(new onImageViewClickListener());
		
		btn_choosedseat = (Button)findViewById(R.id.btn_choosedseat);
		btn_choosedseat.setOnClickListener(new onWorkButtonClickListener());
		btn_exchangeseat = (Button)findViewById(R.id.btn_exchangeseat);
		btn_exchangeseat.setOnClickListener(new onWorkButtonClickListener());
		btn_collipseseat = (Button)findViewById(R.id.btn_colipseseats);
		btn_collipseseat.setOnClickListener(new onWorkButtonClickListener());
		btn_gotohuiyuan = (Button)findViewById(R.id.btn_gotohuiyuanmanage);
		btn_gotohuiyuan.setOnClickListener(new onWorkButtonClickListener());
		
		btn_closebill = (Button)findViewById(R.id.btn_closedbill);
		btn_closebill.setOnClickListener(new onWorkButtonClickListener());
		btn_preprintbill = (Button)findViewById(R.id.btn_preprintbill);
		btn_preprintbill.setOnClickListener(new onWorkButtonClickListener());
		btn_querybill = (Button)findViewById(R.id.btn_querybill);
		btn_querybill.setOnClickListener(new onWorkButtonClickListener());
		btn_opencashbox = (Button)findViewById(R.id.btn_opencashbox);
		btn_opencashbox.setOnClickListener(new onWorkButtonClickListener());
		btn_clearundownfood = (Button)findViewById(R.id.btn_clearundownfood);
		btn_clearundownfood.setOnClickListener(new onWorkButtonClickListener());
		btn_remarksbill = (Button)findViewById(R.id.btn_remarksbill);
		btn_remarksbill.setOnClickListener(new onWorkButtonClickListener());
		btn_paymentButton = (Button)findViewById(R.id.btn_payment);
		btn_paymentButton.setOnClickListener(new onWorkButtonClickListener());
		tv_currentselectseat = (TextView)findViewById(R.id.tv_currentseatname);
		
		if (GlobalVar._is_maindevice) {
			ImageView iv_maindevice = (ImageView)findViewById(R.id.iv_maindevice);
			iv_maindevice.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.zhuji));
		}
		
		// The printer-status entry is hidden on other devices, since the offline-printer count is
		// only computed on the main device.
		if (!GlobalVar._is_maindevice) {
			tv_showprintstate.setVisibility(View.GONE);
		}
		
		// Must run after every control above has been looked up, because it hides several of them
		// for restricted staff.
		unEnableFuwuyuanControls();
		
		// Registered before the delayed data load, so seat, bill and printer broadcasts sent while
		// loading are not missed.
		registerBoradcastReceiver();
		
		// A non-main device warns when the main POS login state is anything other than "on"; the
		// dialog is informational and can be dismissed by touching outside.
		if (!GlobalVar._is_maindevice) {
			if (GlobalVar.mainpos_login_state.compareTo("on") != 0) {
				AlertDialog mainposloginoffdlgs = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(getResources().getString(R.string.mainposloginoffpromit))
				.setCancelable(true)
				.setPositiveButton(R.string.okay,null)
				.create();
				mainposloginoffdlgs.setCanceledOnTouchOutside(true);
				mainposloginoffdlgs.show();
			}
		}
		
		// Deferred by 170 ms so it runs after onCreate has returned and the fragments have
		// finished onActivityCreated, where TitlesFragment creates the grid and adapter that
		// loadFoodTypes uses.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run()
			{
				LoadDatasForUi();
				// In single-seat mode, opens the seat or reservation passed by the caller only
				// after the food data has been loaded.
				if (_openforseat) {
					openSeatForCaller();
				}
			}
		}, 170);
	}
	/**
	 * Prefers a reservation passed in the "orderitem" extra, which opens its seat and preloads its
	 * foods. Otherwise it reopens GlobalVar.select_seatitem with the "peoples" extra; the default
	 * of 0 skips adding required foods.
	 */
	private void openSeatForCaller()
	{
		OrderItem orderitem = (OrderItem)getIntent().getSerializableExtra("orderitem");
		if (orderitem != null) {
			openOrder(orderitem);
		}
		else if (GlobalVar.select_seatitem != null) {
			openSeat(GlobalVar.select_seatitem.getId(), getIntent().getIntExtra("peoples", 0));
		}
	}
	/**
	 * Only non-administrators whose staff_type is 1 lose these controls. The click handlers for
	 * close bill, merge, payment and bill query repeat the same check and show a no-permission
	 * toast.
	 */
	private void unEnableFuwuyuanControls()
	{
		if (!GlobalVar._is_administrator) {
			if (1 == GlobalVar.staff_type) {
				tv_gotoguqing.setVisibility(View.GONE);
				btn_querybill.setVisibility(View.GONE);
				btn_closebill.setVisibility(View.GONE);
				btn_collipseseat.setVisibility(View.GONE);
				btn_opencashbox.setVisibility(View.GONE);
				btn_gotohuiyuan.setVisibility(View.GONE);
				btn_paymentButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Example: gridvew_width 800 with 4 columns and 10 px spacing gives 800 / 4 = 200 and 200 - 10
	 * = 190 px. Integer division truncates, so a width of 803 also gives 190, and a column count
	 * of 0 would throw ArithmeticException.
	 */
	private void refreshUiSize()
	{
		PreferenceUtils prefUtils = new PreferenceUtils(this);
		gridNumColumns = prefUtils.readFragmentGridColumns();
		_sheet = prefUtils.readDefaultSheet();
		int gridspace = getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_space);
		int gridwidth = GlobalVar.gridvew_width / gridNumColumns;
		photo_gridview_realheight = gridwidth - gridspace;
	}
	/**
	 * The main device asks jabberserver to run bill print task 0 directly; other devices queue a
	 * PrintFunctionSilence in mode 0 on the local Bluetooth queue. The toast appears only after
	 * the request has been handed on.
	 */
	private void openCashBox()
	{
		if (GlobalVar._is_maindevice) {
			if (GlobalVar.jabberserver != null){
				GlobalVar.jabberserver.gotoBillPrintTask(FragmentGridDianCaiActivity.this, 0);
				Toast.makeText(FragmentGridDianCaiActivity.this, "已打开钱箱", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			PrintFunctionSilence findRunnable = new PrintFunctionSilence(this, 0);
			LocalPrintQunueBt localQunueBT = GlobalVar.jabberserver.getLocalQunueBT();
			if (localQunueBT != null) {
				localQunueBT.addToQunue(findRunnable);
				Toast.makeText(FragmentGridDianCaiActivity.this, "已打开钱箱", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * The manual mode (2) asks for the number first, the automatic mode (1) fetches it from the
	 * server, and any other value goes straight to payment with an empty number. Every path ends
	 * at PaymentActivity, whose result returns as RESULTCODE_PAYMENT.
	 */
	private void preparePaihaoForKuaichan()
	{
		_paihaoString = "";
		PreferenceUtils prfUtils = new PreferenceUtils(this);
		int paihaoType = prfUtils.readPaihaoType();
		if (2 == paihaoType) {//手动输入
			InputDataDialog dlg = new InputDataDialog();
			dlg.setInputOkListener(new InputDataDialog.OnInputOkListener() {
				
				@Override
				public void onInputData(String content) {
					_paihaoString = content;
					Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
					startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
				}
			});
			dlg.Begin(this, "牌号", 0, "", "");
		}
		else if (1 == paihaoType) {//自动获得
			// "auto" holds the place until the server replies. AskAutoPaihaoTask replaces it on
			// success; on failure it stays "auto" and payment is not opened.
			_paihaoString = "auto";
			AskAutoPaihaoTask askAutoPaihaoTask = new AskAutoPaihaoTask();
			askAutoPaihaoTask.execute();
		}
		else {
			Intent intent =  new Intent(this,PaymentActivity.class);
			startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
		}
	}
	
	/**
	 * Refuses to switch while pending items exist, because chooosedSeat clears chooseItems.
	 * Pending items only exist with a seat selected, since the grid click handlers route here when
	 * none is, so the seat dereference below has a seat to read.
	 */
	public void startChooseNewSeat()
	{
		if (GlobalVar.chooseItems.size() > 0) {
			if (-1001 == GlobalVar.select_seatitem.getId()
				|| -1002 == GlobalVar.select_seatitem.getId()) {
				Toast.makeText(FragmentGridDianCaiActivity.this, "快餐或外卖，请结账！", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(FragmentGridDianCaiActivity.this, "有未下单数据，请先下单！", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// The current seat's floor is passed so the seat chooser can start on that floor; the
		// chosen id returns as RESULTCODE_CHOOSEDSEAT.
		Intent intent=new Intent(FragmentGridDianCaiActivity.this,ChoosedSeatsActivity.class);
		if (GlobalVar.select_seatitem != null) {
			intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
		}
		startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
	}
	/**
	 * Returns false and changes nothing when the id is unknown. Otherwise it makes the seat
	 * current and resets the per-order strings, pending items, sent bill list and remarks before
	 * redrawing.
	 */
	private boolean chooosedSeat(int selectid)
	{
		boolean selectok = false;
		SeatItem findSeat = GlobalVar.getSeatItemByid(selectid);
		if (findSeat != null) {
			_paihaoString = "";
			_wmusernameString = "";
			_wmphoneString = "";
			_wmaddressString = "";
			_wmtimeString = "";
			GlobalVar.select_seatitem = findSeat;
			GlobalVar.chooseItems.clear();
			tv_currentselectseat.setText(findSeat.getName());
			SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
					.findFragmentById(R.id.selected);
			selectfragment.clearDownBillList();
			m_billremarksString = "";
			selectfragment.SetRemarks(m_billremarksString);
			updateTitleSelect();
			// The quick-meal (-1001) and takeout (-1002) counters disable sending, seat exchange,
			// merge, close and pre-print, because their orders are sent only after payment
			// completes. Ordinary seats re-enable all five.
			if (-1001 == GlobalVar.select_seatitem.getId()
				|| -1002 == GlobalVar.select_seatitem.getId()) {
				btn_downfood.setEnabled(false);
				btn_exchangeseat.setEnabled(false);
				btn_collipseseat.setEnabled(false);
				btn_closebill.setEnabled(false);
				btn_preprintbill.setEnabled(false);
			}
			else {
				btn_downfood.setEnabled(true);
				btn_exchangeseat.setEnabled(true);
				btn_collipseseat.setEnabled(true);
				btn_closebill.setEnabled(true);
				btn_preprintbill.setEnabled(true);
			}
			selectok = true;
		}
		return selectok;
	}
	/**
	 * Required foods are added only when pmust_enable is set and a positive head count was given.
	 */
	private void openSeat(int selectid,int peoples)
	{
		if (chooosedSeat(selectid)) {
			if (GlobalVar.pmust_enable) {
				if (peoples > 0) {
					loadMustFoodlist(peoples);
					updateTitleSelect();
				}
			}
			SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
					.findFragmentById(R.id.selected);
			// Only positive seat ids fetch a server bill, so the -1001 and -1002 counters open
			// with an empty sent list.
			if (selectid > 0) {
				selectfragment.SyncBillDataOnceTime();
			}
		}
	}
	/**
	 * Sends the changebill broadcast for the current seat's codeid. This activity's own receiver
	 * also gets it, resyncing the matching seat's bill and refreshing the xiadan count, as does
	 * any other registered component.
	 */
	private void emitRequestBillSignal()
	{
		Intent intent =new Intent();
        intent.setAction("com.drariza.broadcast.msg.changebill");
        intent.putExtra("seatcodeid", GlobalVar.select_seatitem.getCodeid());
        GlobalVar.applicationContext.sendBroadcast(intent);//发送广播
	}
	/**
	 * Callers must capture the bill string and remarks before calling this, because it clears
	 * both. Only ordinary seats broadcast a bill change; the two counters just show their own
	 * completion toast.
	 */
	private void completedDownBill()
	{
		GlobalVar.chooseItems.clear();
		m_billremarksString = "";
		SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
				.findFragmentById(R.id.selected);
		selectfragment.SetRemarks(m_billremarksString);
		updateTitleSelect();
		if (-1002 == GlobalVar.select_seatitem.getId()) {
			Toast.makeText(FragmentGridDianCaiActivity.this, "外卖下单完成!", Toast.LENGTH_LONG).show();
		}
		else if (-1001 == GlobalVar.select_seatitem.getId()) {
			Toast.makeText(FragmentGridDianCaiActivity.this, "快餐付款完成!", Toast.LENGTH_LONG).show();
		}
		else {
			emitRequestBillSignal();
			Toast.makeText(FragmentGridDianCaiActivity.this, "下单完成!", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Does nothing when isprint is false. Type 0, 1 or 2 is chosen by gotoKicthenPrint from the
	 * seat code, and the request is posted from PrintForKitchenBillTask in the background.
	 */
	private void uploadKitchenPrinterTask(int type,boolean isprint,String downbillstring,String remarks)
	{
		if(isprint){
        	PrintForKitchenBillTask printKitchenBillTask = new PrintForKitchenBillTask(type);
        	String select_seatcode = GlobalVar.select_seatitem.getCodeid();
        	printKitchenBillTask.execute(select_seatcode,downbillstring,remarks);
        }
	}
	/**
	 * When issync is true the seat has sent lines, so a full payment string built from them is
	 * posted to the payment page. Otherwise an empty string makes CloseBillTask issue a plain
	 * close-bill request, and both paths call closeSeat on success.
	 */
	void closeBill(boolean issync)
	{
		CloseBillTask closeBillTask = new CloseBillTask();
		
		if (issync) {
			SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
					.findFragmentById(R.id.selected);
			String paystring = selectfragment.getPayStringForCloseBill();
			closeBillTask.execute(paystring);
		}
		else {
			closeBillTask.execute("");
		}
	}
	/**
	 * Discards only the pending, unsent items; the sent bill shown below them is untouched.
	 */
	void clearUnDownFoodList() 
	{
		GlobalVar.chooseItems.clear();
		updateTitleSelect();
	}
	/**
	 * Returns the screen to the no-seat state: clears the selection, pending items, sent list and
	 * remarks, then redraws through updateTitleSelect.
	 */
	private void clearChooseSeat() {
		GlobalVar.select_seatitem = null;
		GlobalVar.chooseItems.clear();
		tv_currentselectseat.setText("云食点餐");
		
		SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
				.findFragmentById(R.id.selected);
		selectfragment.clearDownBillList();
		m_billremarksString = "";
		selectfragment.SetRemarks(m_billremarksString);
		updateTitleSelect();
	}
	/**
	 * Marks the seat state 0 locally and clears the selection if it was the current seat. In
	 * single-seat mode it then returns RESULTCODE_CLOSEBILL with the seat id and name and
	 * finishes. An unknown id does nothing, not even the toast.
	 */
	void closeSeat(int selectid)
	{
		SeatItem findseat = GlobalVar.getSeatItemByid(selectid);
		if (findseat != null) {
			findseat.setState(0);	
			
			if (GlobalVar.select_seatitem != null) {
				if (GlobalVar.select_seatitem.getId() == selectid) {
					clearChooseSeat();
				}
			}
			Toast.makeText(FragmentGridDianCaiActivity.this, "台位["+findseat.getName()+"]关闭!", Toast.LENGTH_LONG).show();
			if (_openforseat) {
				Intent intent = new Intent();
				intent.putExtra("id", selectid);
				intent.putExtra("name", findseat.getName());
				setResult(FanShuActivity.RESULTCODE_CLOSEBILL, intent);
				finish();
			}
		}
	}
	/**
	 * Moves only the local selection and title to the target seat when both ids resolve. The
	 * receiver that calls this then reloads the bill through SyncBillDataOnceTime.
	 */
	void exchangeSeat(int fromid,int toid)
	{
		SeatItem fromseatitem = GlobalVar.getSeatItemByid(fromid);
		SeatItem toseatitem = GlobalVar.getSeatItemByid(toid);
		
		if (fromseatitem != null && toseatitem != null) {
			GlobalVar.select_seatitem = toseatitem;
			tv_currentselectseat.setText(toseatitem.getName());
			Toast.makeText(FragmentGridDianCaiActivity.this, "台位["+fromseatitem.getName()+"]与["+toseatitem.getName()+"]交换!", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only announces the merge; the selection stays on the target seat, and the receiver resyncs
	 * its bill afterwards.
	 */
	void collipseSeat(int fromid,int coid)
	{
		SeatItem fromseatitem = GlobalVar.getSeatItemByid(fromid);
		SeatItem coseatitem = GlobalVar.getSeatItemByid(coid);
		
		if (fromseatitem != null && coseatitem != null) {
			Toast.makeText(FragmentGridDianCaiActivity.this, "台位["+coseatitem.getName()+"]并入["+fromseatitem.getName()+"]!", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Submit is disabled because filtering already happens on every keystroke in
	 * onQueryTextChange.
	 */
	private void setupSearchView()
	{
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		
		// The SearchView's inner text field and magnifier icon have no public ids, so they are
		// looked up by resource name to recolour the text and swap the icon.
		int searchViewId =mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchTextView = (TextView)mSearchView.findViewById(searchViewId);
		searchTextView.setTextColor(Color.BLACK);//BLACK
		searchTextView.setHintTextColor(Color.parseColor("#4fffffff"));
		
		int iconid = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
		ImageView imageIcon =(ImageView)mSearchView.findViewById(iconid);
		imageIcon.setImageResource(R.drawable.search);
	}
	/**
	 * Rebuilds GlobalVar.findFoodItems on every keystroke, and showDetails(-1) makes
	 * TitlesFragment show that list instead of a category. An empty query goes back to category 0.
	 * With no TitlesFragment nothing is shown, but the list is still cleared.
	 */
	@Override
	public boolean onQueryTextChange(String query)
	{
		GlobalVar.findFoodItems.clear();
		TitlesFragment titlesFragment = (TitlesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);
		if (titlesFragment != null) {
			if (query.isEmpty()) {
				titlesFragment.showDetails(0);
			}
			else {
				// Only the query is lowercased (with Locale.CHINA), and the item fields are
				// compared as stored. So "ab" matches codeid "ab12" but not "AB12".
				String srcFoodNameString = query.toLowerCase(Locale.CHINA);
				for (FoodItem p : GlobalVar.foodItems) {
					// Items of the TAOCHAN_FTYPE_ID type are searchable only while
					// GlobalVar.taochanPItem has state 1.
					if (GlobalVar.TAOCHAN_FTYPE_ID == p.getFtypeid()) {
						if (1 != GlobalVar.taochanPItem.getState()) {
							continue;
						}
					}
					int pos1 = "".indexOf(srcFoodNameString);
					int pos2 = p.getCodeid().indexOf(srcFoodNameString);
					int pos3 = p.getName().indexOf(srcFoodNameString);
					int pos4 = p.getHelpcode().indexOf(srcFoodNameString);
					// An item is added when any of the compared fields contains the query.
					if (-1 == pos1 && -1 == pos2 && -1 == pos3 && -1 == pos4) {
						;
					}
					else {
						GlobalVar.findFoodItems.add(p);
					}
				}
				titlesFragment.showDetails(-1);
			}
		}
		return true;
	}

	/**
	 * Returning false lets the SearchView handle a submit its default way; filtering has already
	 * happened in onQueryTextChange.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		return false;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.d(TAG, "onWindowFocusChanged");
		}
	}

	/**
	 * Sums the pending quantities, which may be fractional; for example 2 + 0.5 gives 2.5,
	 * formatted by getSmartF. The badge hides when the total is 0 and still receives the text.
	 */
	public void refreshChooseNumberToggle()
	{
		if (choosebadgemenu != null) {
			float allcounts = 0;
			for (final ChooseItem item : GlobalVar.chooseItems) {
				allcounts += item.getCounts();
			}
			if (allcounts > 0) {
				choosebadgemenu.show();
			} 
			else {
				choosebadgemenu.hide();
			}
			choosebadgemenu.setText(GlobalVar.getSmartF(allcounts));
		}
	}
	/**
	 * Lighter refresh for quantity-only changes: updates the badge and grid counters without
	 * rebuilding the bill panel, which the caller has already redrawn.
	 */
	public void updateSubTitle()
	{
		refreshChooseNumberToggle();
		TitlesFragment titlesFragment = (TitlesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);
		titlesFragment.refreshGridView();
	}
	/**
	 * Full refresh after the pending list changes: the badge, the per-food grid counters, and the
	 * bill panel rebuilt from chooseItems and downbilllist.
	 */
	public void updateTitleSelect()
	{
		refreshChooseNumberToggle();
		TitlesFragment titlesFragment = (TitlesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.titles);
		titlesFragment.refreshGridView();
		SelectFragment selectFragment = (SelectFragment)getSupportFragmentManager()
				.findFragmentById(R.id.selected);
		selectFragment.showSeatBillFoods();
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// destroyed activity.
		unregisterReceiver(mBroadcastReceiver);
	}
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Other screens shown on top may have changed the order and xiadan counts, so both badges
		// are refetched on return.
		refreshOrderCounts();
		refreshXiadanBills();
		Log.d(TAG, "onRestart");
	}
	
	/**
	 * Every child screen is started with REQUESTCODE_FANSHU, so the result code (arg1) selects the
	 * branch; data is read without a null check, so each branch relies on its child setting a
	 * result Intent.
	 */
	@Override
	protected void onActivityResult(int arg0,int arg1,Intent data)   
	{
		if(FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_MANAGER==arg1)
		{
			// The management screen can request a full quit, which clears the saved login before
			// ending the program.
			boolean tuichuxitongboolean = (data.getBooleanExtra("quit", false));
			if (tuichuxitongboolean) {
				GlobalVar.applicationContext.clearLoginAccount();
				GlobalVar.applicationContext.brokenThisProgram();
			}
			else {
				SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
						.findFragmentById(R.id.selected);
				//处理可能被删除的台位
				if (GlobalVar.select_seatitem != null) {
					// Management may have deleted the selected seat; a null lookup means it is
					// gone, so the selection, pending items and sent list are dropped.
					SeatItem seatitem = GlobalVar.getSeatItemByid(GlobalVar.select_seatitem.getId());
					if (null == seatitem) {
						GlobalVar.select_seatitem = null;
						GlobalVar.chooseItems.clear();
						tv_currentselectseat.setText("云食点餐");
						selectfragment.clearDownBillList();
					}
				}
				
				//刷新UI
				refreshUiSize();
				// Column count, display mode and food types may have changed in management, so the
				// sizes are recomputed before types are reloaded with the new column count.
				TitlesFragment titlesFragment = (TitlesFragment) getSupportFragmentManager()
						.findFragmentById(R.id.titles);
				titlesFragment.loadFoodTypes();
				refreshChooseNumberToggle();
				selectfragment.showSeatBillFoods();
			}
			return;
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_MANAGER_DEVICE==arg1){
			GlobalVar.applicationContext.brokenThisProgram();
			return;
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_CHOOSEDSEAT==arg1){
			// A missing selectid defaults to -1, which chooosedSeat rejects, so nothing opens.
			int selectid = data.getIntExtra("selectid",-1);
			int peoples = data.getIntExtra("peoples",0);
			openSeat(selectid,peoples);
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_EXCHANGESEAT==arg1){
			// Only the server call happens here. ExchangeSeatTask reports failures, and the local
			// selection moves when the statechange receiver calls exchangeSeat.
			int toid = data.getIntExtra("toid", -1);
			final SeatItem toseatitem = GlobalVar.getSeatItemByid(toid);
			ExchangeSeatTask exchangeSeatTask = new ExchangeSeatTask(toid);
			exchangeSeatTask.execute(toseatitem.getCodeid());
			
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_COLLIPSESEAT==arg1){
			int coid = data.getIntExtra("coid", -1);
			final SeatItem coseatitem = GlobalVar.getSeatItemByid(coid);
			CollipseSeatTask collipseSeatTask = new CollipseSeatTask(coid);
			collipseSeatTask.execute(coseatitem.getCodeid());
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_SUBMITASKING_WM==arg1){
			// SubmitWaimai returns the takeout phone and address, which are stored for
			// DownBillTask and kitchen printing before payment opens.
			_wmphoneString = data.getStringExtra("wmphone");
			_wmaddressString = data.getStringExtra("wmaddress");
			Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
			startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_PAYMENT==arg1){
			// The payment result is kept in _pStructs for the completion step. Each of the three
			// seat kinds then opens PaymentCompleteDlg through its own upload method.
			_pStructs = (PayStructs) data.getSerializableExtra("payment");
			if(-1001 == GlobalVar.select_seatitem.getId()) {
				uploadKuaichanBillDatas();
			}
			else if(-1002 == GlobalVar.select_seatitem.getId()) {
				uploadWaimaiBillDatas();
			}
			else {
				// For ordinary seats PaymentActivity also returns the paid food list, which is
				// shown in the bill panel and passed to the completion dialog.
				String paydownfoodlist = data.getStringExtra("paydownfoodlist");
				uploadSeatBillDatas(_pStructs,paydownfoodlist);
			}
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU==arg0 && FanShuActivity.RESULTCODE_PAYMENTCOMPLETED==arg1){
			// Once payment completes, the quick-meal and takeout counters now send their pending
			// items with the paid amount, while an ordinary seat is closed because its bill was
			// already sent.
			if (GlobalVar.select_seatitem != null) {
				if(-1001 == GlobalVar.select_seatitem.getId() ||
						-1002 == GlobalVar.select_seatitem.getId()) {
					DownBillTask downBillTask = new DownBillTask(_pStructs.paymoney);
					String downsting = GlobalVar.getXiadanBillString();
					downBillTask.execute(downsting);
				}
				else {
					closeSeat(GlobalVar.select_seatitem.getId());
				}
			}
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && AskingDialog.RESULTCODE_ASKING_DIALOG_EXITPROGRAM == arg1) {
			GlobalVar.applicationContext.brokenThisProgram();
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && AskingDialog.RESULTCODE_ASKING_DIALOG_TOBACKGROUND == arg1) {
			moveTaskToBack(true);
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_CHOOSETAOCHAN == arg1) {
			// The package chooser returns the configured item, which is merged or appended at its
			// own price with no options.
			FoodItem fooditem = (FoodItem)data.getSerializableExtra("fooditem");
			AppendToChooseList(fooditem.getId(),fooditem.getPrice(),"","");
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_CHOOSEGUIGE == arg1) {
			// The option chooser returns the food id, price, size and taste; missing extras
			// default to 0 and null.
			int foodid = data.getIntExtra("foodid", 0);
			float fprice = data.getFloatExtra("price", 0);
			String sizemodels = data.getStringExtra("sizemodels");
			String tastes = data.getStringExtra("tastes");
			AppendToChooseList(foodid,fprice,sizemodels,tastes);
		}
		else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_OPENORDERSEAT == arg1) {
			OrderItem orderitem = (OrderItem)data.getSerializableExtra("orderitem");
			openOrder(orderitem);
		}
		else {
			super.onActivityResult(arg0, arg1, data);
		}
	}
	/**
	 * Works like openSeat but loads the reservation's foods before any required foods, then
	 * redraws once and syncs the bill only for a positive seat id.
	 */
	private void openOrder(OrderItem oi )
	{
		int seatid = oi.seatid;
		if (chooosedSeat(seatid)) {
			loadOrderFoodlist(oi);
			int peoples = oi.peoples;
			int selectid = oi.seatid;
			if (GlobalVar.pmust_enable) {
				if (peoples > 0) {
					loadMustFoodlist(peoples);
				}
			}
			updateTitleSelect();
			SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
					.findFragmentById(R.id.selected);
			if (selectid > 0) {
				selectfragment.SyncBillDataOnceTime();
			}
		}
	}
	/**
	 * Adds one line for each required food that exists and is not guqing. A jjtype of 1 gives
	 * count 1; any other gives the head count, so 4 people give count 4. Lines are appended
	 * without merging into identical existing lines.
	 */
	private void loadMustFoodlist(int peoples)
	{
		for (final FoodPMust pstr : GlobalVar.pmustFoods) {
			FoodItem fooditem = GlobalVar.getFoodItemByid(pstr.foodid);
			if (null == fooditem) {
				continue;
			}
			if (fooditem.isGuqing()) {//如果是固清的话，就不添加
				continue;
			}
			float itemcounts = 1;
			if (pstr.jjtype == 1) {
				itemcounts = 1;
			}
			else {
				itemcounts =  (float)peoples;
			}
			float fprice = fooditem.getPrice();
			final ChooseItem choooseitem = new ChooseItem();
			choooseitem.setFoodItem(fooditem);
			choooseitem.setCounts(itemcounts);
			choooseitem.setPratice("");
			choooseitem.setState(0);
			choooseitem.setPrice(fprice);
			choooseitem.setSizemodels("");
			choooseitem.setTastes("");
			GlobalVar.chooseItems.add(choooseitem);
		}
	}
	/**
	 * Copies count, price, size and taste from the reservation, so the line keeps the reserved
	 * price rather than the current menu price. Unknown or guqing foods are skipped.
	 */
	private void loadOrderFoodlist(OrderItem oi)
	{
		for (final FoodOrder fo : oi.foodlist) {
			FoodItem fooditem = GlobalVar.getFoodItemByid(fo.foodid);
			if (null == fooditem) {
				continue;
			}
			if (fooditem.isGuqing()) {//如果是固清的话，就不添加
				continue;
			}
			
			final ChooseItem choooseitem = new ChooseItem();
			choooseitem.setFoodItem(fooditem);
			choooseitem.setCounts((float)fo.count);
			choooseitem.setPratice("");
			choooseitem.setState(0);
			choooseitem.setPrice((float)fo.price);
			choooseitem.setSizemodels(fo.sizemodel);
			choooseitem.setTastes(fo.taste);
			GlobalVar.chooseItems.add(choooseitem);
		}
	}
	/**
	 * In single-seat mode back simply returns to the caller. Otherwise AskingDialog asks whether
	 * to exit or go to the background, and onActivityResult acts on its result codes.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_openforseat) {
				finish();
				return true;
			}
			final Intent intent = new Intent(this, AskingDialog.class);
			intent.putExtra("onlyshow", false);
			intent.putExtra("content", "关闭程序或退到后台？");
			startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Merges by food id, price, size and taste. Tapping the same food at 12 with size "大" twice
	 * gives one line of 2, while the same food at another price or size gets a separate line. It
	 * always ends with a full redraw.
	 */
	public void AppendToChooseList(int foodid,float fprice,String sizemodels,String tastes)
	{
		FoodItem fooditem =GlobalVar.getFoodItemByid(foodid);
		final ChooseItem findItem = GlobalVar.getSampleChooseItem(foodid, fprice, sizemodels, tastes, "");
		if(findItem != null) 
		{
			findItem.setCounts(findItem.getCounts()+1);
		}
		else {
			final ChooseItem choooseitem = new ChooseItem();
			choooseitem.setFoodItem(fooditem);
			choooseitem.setCounts(1);
			choooseitem.setPratice("");
			choooseitem.setState(0);
			choooseitem.setPrice(fprice);
			choooseitem.setSizemodels(sizemodels);
			choooseitem.setTastes(tastes);
			GlobalVar.chooseItems.add(choooseitem);
        }
		updateTitleSelect();
	}
	/**
	 * guqing foods are ignored without a message. The food must exist, since its fields are read
	 * unchecked.
	 */
	public void ChooseCurrentFood(int foodid) {
		FoodItem fooditem =GlobalVar.getFoodItemByid(foodid);
		if (fooditem.isGuqing()) {//如果是沽清的话，就不添加
			return;
		}
		//先添加是否需要规格和做法，如果需要规格或做法，是否能必须指定
		float fprice = fooditem.getPrice();
		// For the package type the chooser opens only while no plain line at the base price
		// exists; later taps increase that line.
		if (GlobalVar.TAOCHAN_FTYPE_ID == fooditem.getFtypeid()) {
			ChooseItem findItem = GlobalVar.getSampleChooseItem(fooditem.getId(), fprice, "", "", "");
			if(findItem == null) {
				Intent intent = new Intent(this, ChooseTaochanPanel.class);
				intent.putExtra("fooditem", fooditem);
				startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
			}
			else { 
				AppendToChooseList(foodid,fprice,"","");
	        }
		}
		else {
			// Any size or taste options open ChooseGuigePanel, whose choice returns as
			// RESULTCODE_CHOOSEGUIGE to AppendToChooseList.
			if (fooditem.getSizemodels().length() > 0 || fooditem.getTastes().length() > 0) {
				Intent intent = new Intent(this, ChooseGuigePanel.class);
				intent.putExtra("fooditem", fooditem);
				startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
			}
			else {
				AppendToChooseList(foodid,fprice,"","");
			}
		}
	}
	
	/**
	 * Removes every pending line of the food, whatever its price or options. The lines are
	 * collected first because removing inside the for-each loop would throw
	 * ConcurrentModificationException, and redraw happens only when something was removed.
	 */
	public void LoseFromChooseList(int foodid)
	{
		List<ChooseItem> findChooseItem = new ArrayList<ChooseItem>();
		for(final ChooseItem item : GlobalVar.chooseItems) {
			if (foodid == item.getFoodItem().getId()) {
				findChooseItem.add(item);
			}
        }
		if (findChooseItem.size() > 0) {
			GlobalVar.chooseItems.removeAll(findChooseItem);
			updateTitleSelect();
		}
	}
	/**
	 * Copies the takeout fields into the payment record before showing the completion dialog; a
	 * null record (no payment result) does nothing.
	 */
	private void uploadWaimaiBillDatas()
	{
		if (_pStructs != null) {
			_pStructs.wmusername = _wmusernameString;
			_pStructs.wmphone = _wmphoneString;
			_pStructs.wmaddress = _wmaddressString;
			_pStructs.wmtime = _wmtimeString;
			Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentCompleteDlg.class);
			intent.putExtra("payment", _pStructs);
			startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
		}
	}
	/**
	 * Attaches the quick-meal number to the payment record before the completion dialog; a null
	 * record does nothing.
	 */
	private void uploadKuaichanBillDatas()
	{
		if (_pStructs != null) {
			_pStructs.paihao = _paihaoString;
			Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentCompleteDlg.class);
			intent.putExtra("payment", _pStructs);
			startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
		}
	}
	/**
	 * Shows the paid food list in the bill panel first, so the screen matches what the completion
	 * dialog receives.
	 */
	private void uploadSeatBillDatas(PayStructs ps,String paydownfoodlist)
	{
		SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
				.findFragmentById(R.id.selected);
		selectfragment.ReadBillFromXml(paydownfoodlist);
		
		Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentCompleteDlg.class);
		intent.putExtra("payment", ps);
		intent.putExtra("foodlist", paydownfoodlist);
		startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
	}
	
	/**
	 * All ten actions share one receiver. RECEIVER_NOT_EXPORTED means broadcasts from other apps
	 * are not delivered to it.
	 */
	public void registerBoradcastReceiver() {  
        IntentFilter myIntentFilter = new IntentFilter();  
        myIntentFilter.addAction("com.drariza.broadcast.msg.statechange");
        myIntentFilter.addAction("com.drariza.broadcast.msg.changebill");
        myIntentFilter.addAction("com.drariza.broadcast.network.opened");
        myIntentFilter.addAction("com.drariza.broadcast.msg.tryconnectprinter");
        myIntentFilter.addAction("com.drariza.broadcast.msg.printerstatechange");
        myIntentFilter.addAction("com.drariza.broadcast.msg.mainposstate");
        myIntentFilter.addAction("com.drariza.broadcast.msg.guqingchange");
        myIntentFilter.addAction("com.drariza.broadcast.msg.staffpermission");
        myIntentFilter.addAction("com.drariza.broadcast.msg.innbase");
        myIntentFilter.addAction("com.drariza.broadcast.msg.forcequit");
        //注册广播        
        ContextCompat.registerReceiver(this, mBroadcastReceiver, myIntentFilter,
        		ContextCompat.RECEIVER_NOT_EXPORTED);  
    } 
	/**
	 * Runs on the main thread, so it may touch views and fragments directly. Each action is
	 * matched by exact string comparison.
	 */
	private class ServerBroadcastReceiver extends BroadcastReceiver 
	{  
        @Override  
        public void onReceive(Context context, Intent intent) 
        {
	        	// statechange carries a type plus two seat ids, maybeseatid and magicseatid, both
	        	// defaulting to -1; the branches act only when one of them is the current seat.
	        	if (intent.getAction().compareTo("com.drariza.broadcast.msg.statechange") == 0) {
	        		String statetype = intent.getStringExtra("statetype");
	        		int maybeid = intent.getIntExtra("maybeseatid", -1);
	        		int magicid = intent.getIntExtra("magicseatid", -1);
		        	//更新或刷新Cached数据,注意包含当前当前选中台位的处理
		        	if (statetype.equals("closebill")) {
		        		if (GlobalVar.select_seatitem != null) {
		        			if (GlobalVar.select_seatitem.getId() == maybeid) {
		        				closeSeat(maybeid);
		        			}
		        		}
		        	}
		        	else if (statetype.equals("exchangeseat")) {
		        		if (GlobalVar.select_seatitem != null) {
		        			if (GlobalVar.select_seatitem.getId() == maybeid) {
		        				exchangeSeat(maybeid, magicid);
		        				SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
		        						.findFragmentById(R.id.selected);
		        				selectfragment.SyncBillDataOnceTime();
		        			}
		        		}
		        	}
		        	else if (statetype.equals("collipseseat")) {
		        		if (GlobalVar.select_seatitem != null) {
		        			if (GlobalVar.select_seatitem.getId() == maybeid) {
		        				closeSeat(maybeid);
		        			}
		        		}
		        		if (GlobalVar.select_seatitem != null) {
		        			if (GlobalVar.select_seatitem.getId() == magicid) {
		        				collipseSeat(magicid, maybeid);
		        				SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
		        						.findFragmentById(R.id.selected);
		        				selectfragment.SyncBillDataOnceTime();
		        			}
		        		}
		        	}
		        	
		        	// Every statechange refreshes all seat states from the server, whether or not
		        	// the current seat was involved.
		        	SyncSeatStateTask syncTask = new SyncSeatStateTask();
		        	syncTask.execute();
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.changebill") == 0) {
		        	String cur_seatcodeid = intent.getStringExtra("seatcodeid");
		        	if (GlobalVar.select_seatitem != null) {
			        	if (GlobalVar.select_seatitem.getCodeid().compareTo(cur_seatcodeid) == 0) {
			        		SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
			        				.findFragmentById(R.id.selected);
			        		selectfragment.SyncBillDataOnceTime();
			        	}
		        	}
		        	refreshXiadanBills();
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.network.opened") == 0) {
		        	
		        	SyncSeatStateTask syncTask = new SyncSeatStateTask();
		        	syncTask.execute();
		        	if (GlobalVar.select_seatitem != null) {
		        		SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
		        				.findFragmentById(R.id.selected);
		        		selectfragment.SyncBillDataOnceTime();
		        	}
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.tryconnectprinter") == 0) {
		        	if (GlobalVar._is_maindevice) {
		        		int printerid = intent.getIntExtra("bprinterid",-1);
		        		checkLinkBluetoothPrinter(printerid);
		        	}
		        	else {
		        		checkLinkBluetoothPrinter_Local();
		        	}
		        	
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.printerstatechange") == 0) {
		        	judementPrinterStateChange();
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.mainposstate") == 0) {
		        	String statecontent = intent.getStringExtra("content");
		        	Toast.makeText(GlobalVar.applicationContext, statecontent, Toast.LENGTH_LONG).show();
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.guqingchange") == 0) {
		        	String guqing = intent.getStringExtra("guqing");
		        	GlobalVar.updateAllFoodGuqingState(guqing);
		        	TitlesFragment titlesFragment = (TitlesFragment)getSupportFragmentManager()
		        			.findFragmentById(R.id.titles);
		        	titlesFragment.refreshGridView();
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.staffpermission") == 0) {
		        	String staffcontent = intent.getStringExtra("staffcontent");
		        	final Intent intent_toast = new Intent(FragmentGridDianCaiActivity.this, ToastDialog.class);
					intent_toast.putExtra("content", staffcontent);
					startActivity(intent_toast);
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.innbase") == 0) {
		        	String inntype = intent.getStringExtra("inntype");
		        	String magic = intent.getStringExtra("magic");
		        	int objectid = intent.getIntExtra("objectid",0);
		        	if (inntype.equals("ftype") || inntype.equals("food")) {
		        		TitlesFragment titlesFragment = (TitlesFragment)getSupportFragmentManager()
			        			.findFragmentById(R.id.titles);
		        		titlesFragment.loadFoodTypes();
		        		judementChooseFood(magic,objectid);
		        	}
		        	else if (inntype.equals("floor") || inntype.equals("seat")) {
		        		judementChooseSeat(magic,objectid);
		        	}
		        }
		        else if (intent.getAction().compareTo("com.drariza.broadcast.msg.forcequit") == 0) {
		        	GlobalVar.applicationContext.brokenThisProgram();
		        }
        }
	}
	/**
	 * Skips starting the connect screen while one already exists, so repeated broadcasts do not
	 * stack copies.
	 */
	private void checkLinkBluetoothPrinter(int printerid)
	{
		boolean isrunbprint = ActivityCollector.isActivityExist(BluetoothPrinterConnect.class);
		if (!isrunbprint) {
			Intent intentprinter=new Intent(this,BluetoothPrinterConnect.class);
			intentprinter.putExtra("bprinterid", printerid);
			startActivity(intentprinter);
		}
	}
	/**
	 * Counts every printer in the three lists whose online flag is not 1. Two Bluetooth printers
	 * with one offline plus one offline kitchen printer gives 2, and 0 hides the badge.
	 */
	private void judementPrinterStateChange()
	{
		if (GlobalVar._is_maindevice) {
			if (printerbadgemenu == null) {
				return;
			}
			int badgeprinters = 0;
			for (int i = 0;i < GlobalVar.bprinterItems.size();i++) {
				if (GlobalVar.bprinterItems.get(i).getOnline() != 1) {
					badgeprinters+=1;
				}
			}
			for (int i = 0;i < GlobalVar.yprinterItems.size();i++) {
				if (GlobalVar.yprinterItems.get(i).getOnline() != 1) {
					badgeprinters+=1;
				}
			}
			for (int i = 0;i < GlobalVar.kprinterItems.size();i++) {
				if (GlobalVar.kprinterItems.get(i).getOnline() != 1) {
					badgeprinters+=1;
				}
			}
		
			if (badgeprinters > 0) {
				printerbadgemenu.show();
			}
			else {
				printerbadgemenu.hide();
			}
			printerbadgemenu.setText(String.valueOf(badgeprinters));
		}
	}
	/**
	 * Stops without a saved address or Bluetooth permission. With the adapter on, it opens
	 * LocalPrinterConnect only if the local queue has no linked printer.
	 */
	private void checkLinkBluetoothPrinter_Local()
	{
		PreferenceUtils prfUtls = new PreferenceUtils(this);
		String bluetoothAdress = prfUtls.readBlutToothAddress();
		if(bluetoothAdress == null) {
			return;
		}
		if(!DevicePermissionUtil.checkHadBluetoothPermission(FragmentGridDianCaiActivity.this)){
			return;
		}
		
		BluetoothAdapter bluetoothada = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothada.isEnabled()) {
			LocalPrintQunueBt localbTQunue = GlobalVar.jabberserver.getLocalQunueBT();
			boolean is_linked = localbTQunue.isLinkedPerinter();
			if (!is_linked) {
				Intent localbprinter=new Intent(FragmentGridDianCaiActivity.this,LocalPrinterConnect.class);
				startActivity(localbprinter);
			}
		}
		else {
			// Only asks the system to turn Bluetooth on; no connection is attempted in this call,
			// and a later tryconnectprinter broadcast would retry.
			if (bluetoothada.enable()) {
				Log.v(TAG, "Enable BluetoothAdapter");
			}
		}
	}
	/**
	 * Updates only the first seat with the id; ids not in GlobalVar.seatItems are ignored.
	 */
	private void matchStateToSeat(int seatid,int state)
	{
		for (final SeatItem item : GlobalVar.seatItems) {
			if (item.getId() == seatid) {
				item.setState(state);
				break;
			}
        }
	}
	/**
	 * Shows the tip on each launch until the user presses "not show again", which stores false in
	 * preferences.
	 */
	private void FriendlyPromit()
	{
		final PreferenceUtils prfUtils = new PreferenceUtils(this);
		if (prfUtils.readShowMeAgin()) {
			AlertDialog friendlypromitdlgs = new AlertDialog.Builder(this)
			.setTitle("友情提示")
			.setMessage(getResources().getString(R.string.firendlypromitcontents))
			.setCancelable(true)
			.setNegativeButton(R.string.close,null)
			.setNeutralButton(R.string.notshowmeagin, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					prfUtils.saveShowMeAgin(false);
				}
			})
			.create();
			friendlypromitdlgs.setCanceledOnTouchOutside(true);
			friendlypromitdlgs.show();
		}
	}
	/**
	 * Starts the seat-state sync and both badge requests, whose results arrive later, and shows
	 * the printer badge from cached printer data.
	 */
	private void LoadDatasForUi()
	{
		SyncSeatStateTask syncTask = new SyncSeatStateTask();
    	syncTask.execute();
    	refreshOrderCounts();
    	refreshXiadanBills();
    	judementPrinterStateChange();
    	
    	if (GlobalVar.foodItems.size() <= 0) {
    		AlertDialog noDatadlg = new AlertDialog.Builder(FragmentGridDianCaiActivity.this)
			.setMessage("你的出品数据为空，无法点菜，请去「后台管理-出品」中添加吧!")
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, null)
			.create();
			noDatadlg.setCanceledOnTouchOutside(true);
			noDatadlg.show();
			// Width is applied after show() so the dialog window exists; the dialog spans a third
			// of the screen width.
			WindowManager.LayoutParams lp = noDatadlg.getWindow().getAttributes();
			lp.width=GlobalVar.screen_width/3;
			lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
			noDatadlg.getWindow().setAttributes(lp);
    	}
    	
		// Ensures at most one of the permission prompt and the admin notices appears at startup.
		boolean hadAlermingPermission = false;
		TitlesFragment titlesFragment = (TitlesFragment)getSupportFragmentManager()
    			.findFragmentById(R.id.titles);
		if (titlesFragment != null) {
			titlesFragment.loadFoodTypes();
		}
		
		//判断是否有蓝牙权限的情况
		if (GlobalVar._is_maindevice) {
			// Only the main device asks for Bluetooth permission, and only when Bluetooth printers
			// are configured.
			if(GlobalVar.bprinterItems.size() > 0){
				if(!DevicePermissionUtil.checkHadBluetoothPermission(FragmentGridDianCaiActivity.this)){
					AlertDialog oAlertDialog =new AlertDialog.Builder(FragmentGridDianCaiActivity.this)
					.setTitle("蓝牙使用授权")   
			        .setMessage(getResources().getString(R.string.unbluetoothpermission))
			        .setCancelable(false)
			        .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) 
			        	{
		            		ActivityCompat.requestPermissions(FragmentGridDianCaiActivity.this, 
		            				new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
			        	}
			        })
			        .setNegativeButton(R.string.unagree,null)
			        .create();
					oAlertDialog.setCanceledOnTouchOutside(false);
					oAlertDialog.show();
					hadAlermingPermission = true;
				}
			}
		}
		//判断用户是否还有余怒天数，如果快到期，给于提示
		if (!hadAlermingPermission && GlobalVar._is_administrator) {
			// Any value of 7 or less, including 0 or negative, triggers the notice.
			if(GlobalVar.left_used_days <= 7) {
				Intent intent=new Intent(this,AskingDialog.class);
				intent.putExtra("onlyshow", true);
				intent.putExtra("content", "你的账号还有"+GlobalVar.left_used_days+"天到期。\n请尽快续费！");
				startActivity(intent);
			}
			
			FriendlyPromit();
		}
	}
	/**
	 * Fire and forget; RefreshXiadanTask sets the badge when the reply arrives.
	 */
	private void refreshXiadanBills()
	{
		RefreshXiadanTask t = new RefreshXiadanTask();
		t.execute();
	}
	private void refreshOrderCounts()
	{
		RefreshOrderTask t = new RefreshOrderTask();
		t.execute();
	}
	/**
	 * Only update and delete of the selected seat reset the screen; other operations and other
	 * seats are ignored.
	 */
	private void judementChooseSeat(String magic,int objectid)
	{
		if ((magic.equals("update") || magic.equals("delete"))) {
    		if (GlobalVar.select_seatitem != null) {
        		if (GlobalVar.select_seatitem.getId() == objectid) {
        			clearChooseSeat();
        		}
    		}
    	}
	}
	/**
	 * Drops pending lines of a food that was updated or deleted elsewhere so stale data is not
	 * sent. The sent bill is redrawn but not refetched.
	 */
	private void judementChooseFood(String magic,int objectid)
	{
		if (magic.equals("update") || magic.equals("delete")) {
			final List<ChooseItem> filteredChooseItems = GlobalVar.chooseItems.stream()
    				.filter(item -> item.getFoodItem().getId() == objectid)
    				.collect(Collectors.toList());
			GlobalVar.chooseItems.removeAll(filteredChooseItems);
			SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
					.findFragmentById(R.id.selected);
			selectfragment.showSeatBillFoods();
		}
	}
	/**
	 * The server replies with a plain integer; null, empty or unparsable text counts as 0 and
	 * hides the badge.
	 */
	private class RefreshOrderTask extends AsyncTask<String,Void,String>
    {
		@Override
        protected void onPostExecute(String result) 
        {
			int ordercounts = 0;
			if (result != null && result.length() > 0) {
				try {
					ordercounts = Integer.parseInt(result);
				}
				catch (Exception e) {
					ordercounts = 0;
				}
			}
			if (ordercountbadgemenu != null) {
				if (ordercounts > 0) {
					ordercountbadgemenu.show();
				}
				else {
					ordercountbadgemenu.hide();
				}
				ordercountbadgemenu.setText(String.valueOf(ordercounts));
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String para = "code=get-order-count&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_orderpage,para);
		}
	}
	/**
	 * Same parsing as RefreshOrderTask, for the xiadan count badge.
	 */
	private class RefreshXiadanTask extends AsyncTask<String,Void,String>
    {
		@Override
        protected void onPostExecute(String result) 
        {
			int xiadancounts = 0;
			if (result != null && result.length() > 0) {
				try {
					xiadancounts = Integer.parseInt(result);
				}
				catch (Exception e) {
					xiadancounts = 0;
				}
			}
			if (xdcounterbadgemenu != null) {
				if (xiadancounts > 0) {
					xdcounterbadgemenu.show();
				}
				else {
					xdcounterbadgemenu.hide();
				}
				xdcounterbadgemenu.setText(String.valueOf(xiadancounts));
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String para = "code=get-xcxxiadan-counts&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_xcxxiadanpage,para);
		}
	}
	/**
	 * Blocks the screen with a progress dialog until the server returns a number.
	 */
	private class AskAutoPaihaoTask extends AsyncTask<String,Void,String>
    {
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在获取牌号...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			// Any non-empty reply is taken as the number and payment opens; an empty or null reply
			// leaves _paihaoString as "auto" and only shows a toast.
			if (result != null && result.length() > 0) {
				_paihaoString = result;
				Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
				startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
			}
			else {
				Toast.makeText(FragmentGridDianCaiActivity.this, "请求失败?", Toast.LENGTH_SHORT).show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String para = "code=get-auto-paihao&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
	}
    /**
     * Each view gets its own listener instance, so the one-second guard applies per view.
     */
    private class onImageViewClickListener implements View.OnClickListener {
    	private long lastclickTime = 0;

		@Override
		public void onClick(View v)
		{
			long tempTimeStamp = System.currentTimeMillis();
			// The timestamp updates on every tap, including ignored ones, so taps at 0, 800 and
			// 1600 ms run only the first: each later gap is 800 ms.
			if ((tempTimeStamp - lastclickTime) > 1000)
			{
				// Locking starts only when a gesture pattern has been saved; otherwise the user is
				// told where to set one.
				if (v == tv_showlockui) {
					LockScreenUtils lockScreenUtils = new LockScreenUtils(FragmentGridDianCaiActivity.this);
					String string = lockScreenUtils.getLockPaternString();
					if (string.compareTo("") != 0) {
						Intent intent =  new Intent(FragmentGridDianCaiActivity.this,GotoLocking.class);
						startActivity(intent);
					}
					else {
						Toast.makeText(FragmentGridDianCaiActivity.this, "请去「后台」手势中设置!", Toast.LENGTH_LONG).show();
					}
				}
				else if (v == tv_gotomanage) {
					Intent intent=new Intent(FragmentGridDianCaiActivity.this,MainManager.class);
					startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
				}
				else if (v == tv_showprintstate) {
					Intent intent=new Intent(FragmentGridDianCaiActivity.this,AllPrintersState.class);
					startActivity(intent);
				}
				else if (v == tv_gotoguqing) {
					Intent intent=new Intent(FragmentGridDianCaiActivity.this,GuqingLand.class);
					startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
				}
				else if (v == tv_gotoxcxxiadan) {
					Intent intent=new Intent(FragmentGridDianCaiActivity.this,XcxXiadanForm.class);
					startActivity(intent);
				}
				else if (v == tv_ordermanage) {
					Intent intent=new Intent(FragmentGridDianCaiActivity.this,OrderLand.class);
					startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
				}
			}
			lastclickTime  = tempTimeStamp;
		}
    	
    }
    /**
     * Same per-instance one-second tap guard as onImageViewClickListener, applied to the work
     * buttons.
     */
    private class onWorkButtonClickListener implements View.OnClickListener {
    	private long lastclickTime = 0;
		@Override
		public void onClick(View v)
		{
			long tempTimeStamp = System.currentTimeMillis();
			if ((tempTimeStamp - lastclickTime) > 1000)
			{
				if (v == btn_choosedseat) {
					startChooseNewSeat();
				}
				else if (v == btn_closebill) {
					// Does nothing without a selected seat; the no-permission check repeats
					// unEnableFuwuyuanControls for the case where the button is still reachable.
					if (GlobalVar.select_seatitem != null) {
						if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
							Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
						}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(FragmentGridDianCaiActivity.this);
							builder.setMessage("关闭此账单，确定后当前的消费数据会丢失？但账单会保存到服务器")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
											.findFragmentById(R.id.selected);
									// Any sent lines make the close a payment-style upload of
									// those lines; a seat with none is closed plainly.
									closeBill(selectfragment.HadDownFoodCounts()>0);
								}
							})
							.setNegativeButton("取消", null)
							.setCancelable(true)
							.show();
						}
					}
				}
				else if (v == btn_exchangeseat) {
					if (GlobalVar.select_seatitem != null) {
						if (-1001 == GlobalVar.select_seatitem.getId() ||
							-1002 == GlobalVar.select_seatitem.getId()) {
							Toast.makeText(FragmentGridDianCaiActivity.this, "快餐和外卖不能换台!", Toast.LENGTH_SHORT).show();
						}
						else {
							Intent intent =  new Intent(FragmentGridDianCaiActivity.this,ChangedSeatActivity.class);
							intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
							intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
							startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
						}
					}
					else {
						Toast.makeText(FragmentGridDianCaiActivity.this, "请先打开一个台位!", Toast.LENGTH_SHORT).show();
					}
				}
				else if (v == btn_collipseseat) {
					if (GlobalVar.select_seatitem != null) {
						if (-1001 == GlobalVar.select_seatitem.getId() ||
							-1002 == GlobalVar.select_seatitem.getId()) {
							Toast.makeText(FragmentGridDianCaiActivity.this, "快餐和外卖不能并台!", Toast.LENGTH_SHORT).show();
						}
						else if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
							Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent =  new Intent(FragmentGridDianCaiActivity.this,CollipseSeatActivity.class);
							intent.putExtra("fromid", GlobalVar.select_seatitem.getId());
							intent.putExtra("floorid", GlobalVar.select_seatitem.getFloorid());
							startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
						}
					}
					else {
						Toast.makeText(FragmentGridDianCaiActivity.this, "请先打开一个台位!", Toast.LENGTH_SHORT).show();
					}
				}
				else if (v == btn_gotohuiyuan) {
					Intent intent = new Intent(FragmentGridDianCaiActivity.this,HuiyuanManage.class);
					startActivity(intent);
				}
				else if (v == btn_clearundownfood) {
					clearUnDownFoodList();
				}
				else if (v == btn_remarksbill) {
					// OK trims and stores the text, Clear empties it, and Cancel keeps the
					// previous remark; each change is mirrored into the bill panel.
					final EditText et = new EditText(FragmentGridDianCaiActivity.this);
					et.setText(m_billremarksString);
					new AlertDialog.Builder(FragmentGridDianCaiActivity.this)
		            .setTitle("输入下单备注").setView(et).setIcon(R.drawable.android_make)
		            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String billremarks = et.getText().toString().trim();
							SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
									.findFragmentById(R.id.selected);
							selectfragment.SetRemarks(billremarks);
							m_billremarksString = billremarks;
						}
					})
					.setNeutralButton("清除",new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
									.findFragmentById(R.id.selected);
							selectfragment.SetRemarks("");
							m_billremarksString = "";
						}
					})
		            .setNegativeButton("取消",null)
		            .setCancelable(false)
		            .show() ;
				}
				else if (v == btn_downfood) {
					// Needs pending items. The quick-meal and takeout counters send nothing here,
					// because their orders go out after payment completes.
					if (GlobalVar.chooseItems.size() > 0) {
						if (-1001 == GlobalVar.select_seatitem.getId() ||
							-1002 == GlobalVar.select_seatitem.getId()) {
							;
						}
						else {
							if (1 == GlobalVar.select_seatitem.getState()) {//张的状态为1，表示已下过单
								// Seat orders send paymoney 0; only the quick-meal and takeout
								// completion path passes the paid amount.
								DownBillTask downBillTask = new DownBillTask(0);
								String downsting = GlobalVar.getXiadanBillString();
								downBillTask.execute(downsting);
							}
							else {//张的状态为0，表示第一次下单
								closeSeat(GlobalVar.select_seatitem.getId());
							}
						}
					}
				}
				else if (v == btn_paymentButton) {
					// Quick-meal goes through number selection, takeout through SubmitWaimai and
					// then payment, and an ordinary seat straight to PaymentActivity. Every case
					// checks permission, and the counters also require pending items.
					if (GlobalVar.select_seatitem != null) {
						if (-1001 == GlobalVar.select_seatitem.getId()) {
							if (GlobalVar.chooseItems.size() > 0) {
								if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
									Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
								}
								else {
									preparePaihaoForKuaichan();
								}
							}
							else {
								Toast.makeText(FragmentGridDianCaiActivity.this, "先点选出品!", Toast.LENGTH_SHORT).show();
							}
						}
						else if (-1002 == GlobalVar.select_seatitem.getId()) {
							if (GlobalVar.chooseItems.size() > 0) {
								if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
									Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
								}
								else {
									Intent intent =  new Intent(FragmentGridDianCaiActivity.this,SubmitWaimai.class);
									startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
								}
							}
							else {
								Toast.makeText(FragmentGridDianCaiActivity.this, "先点选出品!", Toast.LENGTH_SHORT).show();
							}
						}
						else {
							// An ordinary seat cannot pay while unsent items exist, because
							// payment works from the sent bill.
							if (GlobalVar.chooseItems.size() > 0) {
								Toast.makeText(FragmentGridDianCaiActivity.this, "有未下单出品，请先下单!", Toast.LENGTH_SHORT).show();
							}
							else if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
								Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
							}
							else {
								Intent intent =  new Intent(FragmentGridDianCaiActivity.this,PaymentActivity.class);
								startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
							}
						}
					}
				}
				else if (v == btn_preprintbill) {
					if (GlobalVar.select_seatitem != null) {
						SelectFragment selectfragment = (SelectFragment)getSupportFragmentManager()
								.findFragmentById(R.id.selected);
						selectfragment.PrePrintBill();
					}
				}
				else if (v == btn_querybill) {
					if (!GlobalVar._is_administrator && 1 == GlobalVar.staff_type) {
						Toast.makeText(FragmentGridDianCaiActivity.this, "没有权限!", Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(FragmentGridDianCaiActivity.this,QueryBillActivity.class);
						startActivity(intent);
					}
				}
				else if (v == btn_opencashbox) {
					// With the password switch on, the drawer opens only if the typed text equals
					// the stored login password. A wrong entry closes the dialog without a
					// message.
					PreferenceUtils prfUtils = new PreferenceUtils(FragmentGridDianCaiActivity.this);
					boolean readOpenCashBoxUsedPassSwitchState = prfUtils.readOpenCashBoxUsedPassSwitchState();
					if(readOpenCashBoxUsedPassSwitchState){
						final String loginpassword = prfUtils.readLastLogoPhonePassword();
						LayoutInflater factory = getLayoutInflater();
						final View tableOneView = factory.inflate(R.layout.delpayments, null);
						TextView tv_promit = (TextView)tableOneView.findViewById(R.id.tv_promit);
						tv_promit.setText("打开钱箱需要验证权限");
						AlertDialog addbillmenu = new AlertDialog.Builder(FragmentGridDianCaiActivity.this)
						.setTitle("请输入账号登录密码")
						.setView(tableOneView)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								final EditText et_loginpass = (EditText)tableOneView.findViewById(R.id.et_loginpass);
								String thisinputpassword = et_loginpass.getText().toString();
								
								if (thisinputpassword.compareTo(loginpassword) == 0) {
									openCashBox();
								}
							}
						})
						.setNegativeButton("取消", null)
						.create();
						addbillmenu.setCancelable(false);
						addbillmenu.setCanceledOnTouchOutside(false);
						addbillmenu.show();
					}
					else {
						openCashBox();
					}
				}
			}
			lastclickTime  = tempTimeStamp;
		}
    }
    /**
     * The source id and codeid are read from the current selection at background time, and the
     * target codeid comes as the single parameter.
     */
    private class ExchangeSeatTask extends AsyncTask<String,Void,String>
    {
    	private int _toid=-1;
    	public ExchangeSeatTask(int toid) {
    		_toid = toid;
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在交换台位...");
		}
		@Override
		protected void onPostExecute(String result) 
		{
			ProgressDialogUtil.dismiss();
			// Only failure is reported here; any reply other than exactly "success", including
			// null, shows the toast.
			if (result == null || result.compareTo("success") != 0) {
				Toast.makeText(FragmentGridDianCaiActivity.this, "换台失败?", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
			String selectseatcodeid = params[0];
			int fromid = GlobalVar.select_seatitem.getId();
			String para = "code=exchange-seat&phone="+GlobalVar.current_phone
					+"&fromid="+fromid+"&toid="+_toid+"&fromseatcodeid="+GlobalVar.select_seatitem.getCodeid()
					+"&toseatcodeid="+selectseatcodeid+"&staffname="+GlobalVar.getUtf8StaffName();
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
    }
    /**
     * Mirrors ExchangeSeatTask for merging: the source is the current seat and coid with its
     * codeid is the seat merged in.
     */
    private class CollipseSeatTask extends AsyncTask<String,Void,String>
    {
    	private int _coid=-1;
    	public CollipseSeatTask(int coid) {
    		_coid = coid;
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在合并台位...");
		}
		@Override
		protected void onPostExecute(String result) 
		{
			ProgressDialogUtil.dismiss();
			if (result == null || result.compareTo("success") != 0) {
				Toast.makeText(FragmentGridDianCaiActivity.this, "并台失败?", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected String doInBackground(String... params) 
		{
			String selectseatcodeid = params[0];
			int fromid = GlobalVar.select_seatitem.getId();
			String para = "code=collipse-seat&phone="+GlobalVar.current_phone
					+"&fromid="+fromid+"&coid="+_coid+"&fromseatcodeid="+GlobalVar.select_seatitem.getCodeid()
					+"&coseatcodeid="+selectseatcodeid+"&staffname="+GlobalVar.getUtf8StaffName();
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
    }
 	/**
 	 * Fetches every seat's state and applies it to the cached seats, without a progress dialog.
 	 */
 	private class SyncSeatStateTask extends AsyncTask<String,Void,String>
    {
		@Override
        protected void onPostExecute(String result) 
        {
			if (result != null && result.length() > 0){
				// The reply alternates ids and states, so "5:1:7:0" sets seat 5 to 1 and seat 7 to
				// 0. A trailing unpaired token is ignored by i + 1 < length, and a non-numeric
				// pair is skipped.
				String[] pString = result.split(":");
				if (pString.length >0){
					for (int i=0;i+1<pString.length;i+=2) {
						try {
							int seatid=Integer.parseInt(pString[i]);
							int seatstate=Integer.parseInt(pString[i+1]);
							matchStateToSeat(seatid, seatstate);
						}
						catch (NumberFormatException e) {
							continue;
						}
					}
				}
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String para = "code=get-seatstate&phone="+GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
	}
	/**
	 * Success is any reply containing "success"; it closes the current seat through closeSeat,
	 * while anything else only shows a toast.
	 */
	private class CloseBillTask extends AsyncTask<String,Void,String>
    {
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在关闭账单...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			if (result != null && result.contains("success")) {
				closeSeat(GlobalVar.select_seatitem.getId());
			}
			else {
				Toast.makeText(FragmentGridDianCaiActivity.this, "关闭账单失败?", Toast.LENGTH_SHORT).show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			// The parameter decides the request: a non-empty pay string goes to the payment page,
			// and an empty one sends close-bill for the current seat.
			String paystring = params[0];
			String strResult = "";
			if (paystring.length() > 0) {
				strResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_paymentpage,paystring);
			}
			else {
				String para = "code=close-bill&phone="+GlobalVar.current_phone
						+ "&seatid="+GlobalVar.select_seatitem.getId()
						+ "&seatcodeid="+GlobalVar.select_seatitem.getCodeid();
				strResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
			}
			return strResult;
		}
	}
    /**
     * Sends the pending items as an order; m_paymoney is 0 for seats and the paid amount for the
     * two counters.
     */
    private class DownBillTask extends AsyncTask<String,Void,String>
    {
    	private float m_paymoney = 0;
    	public DownBillTask(float paymoney) {
    		m_paymoney = paymoney;
		}
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在提交数据...");
		}
		/**
		 * The seat code string picks the kitchen ticket type: "-1001" gives type 1 with the
		 * number, "-1002" gives type 2 with the takeout fields, and any other seat gives type 0.
		 * The main device queues on jabberserver, and others post through
		 * uploadKitchenPrinterTask.
		 */
		private void gotoKicthenPrint(final String downbillstring,final String remarks,boolean bPrintKitchen)
		{
			String select_seatcode = GlobalVar.select_seatitem.getCodeid();
			if (select_seatcode.compareTo("-1001") == 0) {
				if (GlobalVar._is_maindevice) {
		    		if(GlobalVar.jabberserver != null && bPrintKitchen){
		            	GlobalVar.jabberserver.addKitchenPrintTask(downbillstring, select_seatcode, 1, "", "", "", "", 
		            			_paihaoString, GlobalVar.staff_name, remarks);
		            	Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
		            }
				}
				else {
					uploadKitchenPrinterTask(1,bPrintKitchen,downbillstring,remarks);
				}
        	}
        	else if (select_seatcode.compareTo("-1002") == 0) {
        		if (GlobalVar._is_maindevice) {
		    		if(GlobalVar.jabberserver != null && bPrintKitchen){
		            	GlobalVar.jabberserver.addKitchenPrintTask(downbillstring, select_seatcode, 2, 
		            			_wmusernameString, _wmphoneString, _wmaddressString, _wmtimeString, "", GlobalVar.staff_name, remarks);
		            	Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
		            }
				}
				else {
					uploadKitchenPrinterTask(2,bPrintKitchen,downbillstring,remarks);
				}
        	}
			else {
				if (GlobalVar._is_maindevice) {
		    		if(GlobalVar.jabberserver != null && bPrintKitchen){
		            	GlobalVar.jabberserver.addKitchenPrintTask(downbillstring, select_seatcode, 0, "", "", "", "", "", GlobalVar.staff_name, remarks);
		            	Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
		            }
				}
				else {
					uploadKitchenPrinterTask(0,bPrintKitchen,downbillstring,remarks);
				}
			}
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			
			if (result != null && result.compareTo("success") == 0) {
				// The bill string and remarks are captured before completedDownBill, which clears
				// chooseItems and the remark that they are built from.
				final String downbillstring = GlobalVar.getXiadanBillString();
				final String remarks = m_billremarksString;
				completedDownBill();
				refreshXiadanBills();
				
				//增加一个提示是否打印厨单
				PreferenceUtils prfUtils = new PreferenceUtils(FragmentGridDianCaiActivity.this);
		        // With the preference on, the user decides whether kitchen tickets print;
		        // otherwise they always print.
		        boolean isShow = prfUtils.readAskingPrintKitchenWhenXiadan();
		        if(isShow){
		        	AlertDialog friendlypromitdlgs = new AlertDialog.Builder(FragmentGridDianCaiActivity.this, R.style.customDialog)
					.setTitle("是否打印厨单？")
					.setCancelable(false)
					.setPositiveButton(R.string.btnprintkitchen,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							gotoKicthenPrint(downbillstring,remarks,true);
						}
					})
					.setNegativeButton(R.string.btnunprint,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							gotoKicthenPrint(downbillstring,remarks,false);
						}
					})
					.create();
					friendlypromitdlgs.setCanceledOnTouchOutside(false);
					friendlypromitdlgs.show();
		        }
		        else{
		        	gotoKicthenPrint(downbillstring,remarks,true);
		        }
			}
			else {
				Toast.makeText(FragmentGridDianCaiActivity.this, "下单失败?", Toast.LENGTH_SHORT).show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			// billstring, wmphone, wmaddress and remarks pass through GlobalVar.encodeUtf8, the
			// staff name through getUtf8StaffName, and the other values are appended as they are.
			String xiadanbillString = params[0];
			String encodewmaddress = GlobalVar.encodeUtf8(_wmaddressString);
			String para = "code=down-bill-x&phone="+GlobalVar.current_phone
					+ "&seatcodeid="+GlobalVar.select_seatitem.getCodeid()
					+ "&billstring="+GlobalVar.encodeUtf8(xiadanbillString)
					+ "&downtime="+GlobalVar.getCurrentFullDateTime()
					+ "&paymoney="+m_paymoney
					+ "&paihao="+_paihaoString
					+ "&wmphone="+GlobalVar.encodeUtf8(_wmphoneString)
					+ "&wmaddress="+encodewmaddress
					+ "&wmtime="+_wmtimeString
					+ "&staffname="+GlobalVar.getUtf8StaffName()
					+ "&remarks="+GlobalVar.encodeUtf8(m_billremarksString);
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
	}
    /**
     * Posts the kitchen ticket through the server from a non-main device; _type is the 0, 1 or 2
     * chosen in gotoKicthenPrint.
     */
    private class PrintForKitchenBillTask extends AsyncTask<String,Void,String>
    {
    	private String _xiadanBillstring = "";
    	private String _remarks = "";
    	private int _type = 0;
    	public PrintForKitchenBillTask(int type) {
    		_type = type;
		}
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(FragmentGridDianCaiActivity.this, "正在打印厨单...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			
			// Only an exact "success" reply counts; anything else offers to print the same ticket
			// on the local Bluetooth printers.
			if (result != null && result.equals("success")) {
				Toast.makeText(FragmentGridDianCaiActivity.this, "厨单打印已提交", Toast.LENGTH_SHORT).show();
			}
			else {
				AlertDialog oAlertDialog =new AlertDialog.Builder(FragmentGridDianCaiActivity.this)
				.setTitle("打印失败")   
		        .setMessage(getResources().getString(R.string.printerrorpromit))
		        .setCancelable(false)
		        .setPositiveButton(R.string.printlocal, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		if(GlobalVar.jabberserver != null){
			            	// Reuses the bill string and remarks saved in doInBackground, so the
			            	// local copy matches what was sent to the server.
			            	GlobalVar.jabberserver.addKitchenPrintTask_ToBluetooth(_xiadanBillstring, 
			            			GlobalVar.select_seatitem.getCodeid(), _type, _wmusernameString, _wmphoneString, 
			            			_wmaddressString, _wmtimeString, _paihaoString, GlobalVar.staff_name,_remarks);
			            	Log.d("ServeOneJabber", "一个Server厨房打印机任务投入到队列");
			            }
		            }
		        })
		        .setNegativeButton(R.string.close,null)
		        .create();
				oAlertDialog.setCanceledOnTouchOutside(false);
				oAlertDialog.show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String paramseatcodeid = params[0];
			String xiadanBillstring = params[1];
			String remarks = params[2];
			// Saved in fields so the failure dialog in onPostExecute can resend the same content
			// locally.
			_xiadanBillstring = xiadanBillstring;
			_remarks = remarks;
			String encodeBillstring = GlobalVar.encodeUtf8(xiadanBillstring);
			String encodeWmaddress = GlobalVar.encodeUtf8(_wmaddressString);
			String para = "code=print-kitchen&phone="+GlobalVar.current_phone
					+ "&seatcodeid="+paramseatcodeid
					+ "&billstring="+encodeBillstring
					+ "&type="+_type
					+ "&wmphone="+GlobalVar.encodeUtf8(_wmphoneString)
					+ "&wmaddress="+encodeWmaddress
					+ "&wmtime="+_wmtimeString
					+ "&paihao="+_paihaoString
					+ "&staffname="+GlobalVar.getUtf8StaffName()
					+ "&remarks="+GlobalVar.encodeUtf8(remarks);
			return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
	}
    /**
     * Shows the pending items (red, editable with plus and minus) above the sent bill, which is
     * grouped by food type. downbilllist is replaced wholesale on each server read.
     */
    public static class SelectFragment extends Fragment
    {
    	private LinearLayout main_listLayout = null;
    	private LayoutInflater factory = null;
    	private TextView tv_promitView = null;
    	private TextView tv_opentimeView= null;
    	private TextView tv_remarksView= null;
    	private List<ChooseItem> downbilllist =  new ArrayList<ChooseItem>();
    	/**
    	 * Total money and quantity of the sent bill, recomputed by LoadDownBillList; the pre-print
    	 * and close-bill payment strings use them.
    	 */
    	public float  _foodmoney = 0; 
    	public float  _foodcounts = 0;
    	/**
    	 * Seat open time fetched by SyncBillTask; it is shown in the panel and sent with
    	 * pre-prints.
    	 */
    	private String seatopentime = "";
    	
    	@Override  
        public void onActivityCreated(Bundle savedInstanceState) 
    	{
        	super.onActivityCreated(savedInstanceState);
    	}
    	@Override  
  	    public void onSaveInstanceState(Bundle outState) 
  	    {
  	        super.onSaveInstanceState(outState);
  	    }
  	    @Override  
  	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   
  	    {  
  	    	// The inflater is kept because rows are inflated later, outside onCreateView.
  	    	factory = inflater;
  	        View v = inflater.inflate(R.layout.select_food_list, container, false);
  	        
  	        main_listLayout = (LinearLayout)v.findViewById(R.id.choose_list_layout);
  	        tv_promitView = (TextView)v.findViewById(R.id.tv_promitlist);
  	        tv_opentimeView = (TextView)v.findViewById(R.id.tv_opentime);
  	        tv_remarksView = (TextView)v.findViewById(R.id.tv_remarks);
  	        return v;
  	    }
	   
  	  /**
  	   * The button id is the item's index in chooseItems, set by addItemToTablelayout, so the
  	   * listener looks it up by position.
  	   */
  	  private class onFoodUpCountsListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int itemIndex = v.getId();
			final ChooseItem item = GlobalVar.chooseItems.get(itemIndex);
			if(item != null ) {
				float counts = item.getCounts();
				item.setCounts(counts+1.0F);
				showSeatBillFoods();
				((FragmentGridDianCaiActivity) getActivity()).updateSubTitle();
			}
		}
    }
  	  /**
  	   * Stops at 1: a count of 1 stays 1 and 1.5 stays 1.5, so removal happens only through the
  	   * row dialog or a long press in the grid.
  	   */
  	  private class onFoodDownCountsListener implements View.OnClickListener {
  		@Override
  		public void onClick(View v) {
  			int itemIndex = v.getId();
  			final ChooseItem item = GlobalVar.chooseItems.get(itemIndex);
  			if (item != null) {
  				float counts = item.getCounts();
  				if (counts > 1) {
  					item.setCounts(counts - 1.0F);
  					showSeatBillFoods();
  					((FragmentGridDianCaiActivity) getActivity()).updateSubTitle();
  				}
  			}
  		}
  	}
  	/**
  	 * Posts a cancelled line to the kitchen printers through the server from a non-main device.
  	 */
  	private class PrintTuiTask extends AsyncTask<String,Void,String>
    {
		private String tuiString = "";
		private ChooseItem _chooseItem = null;
		
		public PrintTuiTask(ChooseItem chooseitem){
			_chooseItem = chooseitem;
			// Empty fields become a single space so the slash-separated fields are never empty.
			// Food 12, count 1, price 8 with no options gives "12/1.0/ /-1/8.0/ / ".
			String practiceString = " ";
			String sizemodelsString = " ";
    		String tastesString = " ";
			if (_chooseItem.getPratice().length() > 0) {
				practiceString = _chooseItem.getPratice();
			}
			if (_chooseItem.getSizemodels().length() > 0) {
				sizemodelsString = _chooseItem.getSizemodels();
			}
			if (_chooseItem.getTastes().length() > 0) {
				tastesString = _chooseItem.getTastes();
			}
	    	tuiString =_chooseItem.getFoodItem().getId()
	    			+"/"+_chooseItem.getCounts()+"/"+practiceString+"/-1" +
	    			"/"+_chooseItem.getPrice()+"/"+sizemodelsString+"/"+tastesString; 
		}
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(getActivity(), "正在打印退品...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			// Any reply other than "success" offers to queue the same line, type 3, on the local
			// Bluetooth printers.
			if (result == null || !result.equals("success")) {
				AlertDialog oAlertDialog =new AlertDialog.Builder(getActivity())
				.setTitle("打印失败")   
		        .setMessage(getResources().getString(R.string.printerrorpromit))
		        .setCancelable(false)
		        .setPositiveButton(R.string.printlocal, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		String select_seatcode = GlobalVar.select_seatitem.getCodeid();
		        		if(GlobalVar.jabberserver != null){
			            	GlobalVar.jabberserver.addKitchenPrintTask_ToBluetooth(tuiString, select_seatcode, 3, 
			            			"", "", "", "", "", GlobalVar.staff_name,"");
			            	Log.d("ServeOneJabber", "一个退品厨房打印机任务投入到队列");
			            }
		            }
		        })
		        .setNegativeButton(R.string.close,null)
		        .create();
				oAlertDialog.setCanceledOnTouchOutside(false);
				oAlertDialog.show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String encodeBillstring = GlobalVar.encodeUtf8(tuiString);
			String para = "code=print-tui&phone="+GlobalVar.current_phone
					+ "&seatcodeid="+GlobalVar.select_seatitem.getCodeid()
					+ "&tuistring="+encodeBillstring
					+ "&staffname="+GlobalVar.getUtf8StaffName();
			return WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
		}
	}
  	/**
  	 * The rebuild type comes from onActivityResult: 0 for a count or practice edit, 1 and 2 for
  	 * the TUI and SONG results, 3 for a price change, and 11 or 22 from the cancel prompt.
  	 */
  	private class RebuildOneFoodTask extends AsyncTask<String,Void,String>
    {
    	private int _rebuildtype = 0;
    	private ChooseItem _chooseItem = null;
    	public RebuildOneFoodTask(int rebuildtype,ChooseItem chooseitem) {
    		_rebuildtype = rebuildtype;
    		_chooseItem = chooseitem;
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(getActivity(), "正在重构账单...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			
			// The server returns the rebuilt bill XML, which replaces the displayed sent list at
			// once. An empty reply only shows a toast.
			if (result != null && result.length() > 0) {
				ReadBillFromXml(result);
				// Only type 1 triggers a kitchen print of the line: queued directly on the main
				// device, posted through PrintTuiTask elsewhere.
				if (1 == _rebuildtype) {
					if(GlobalVar._is_maindevice){
						printTuiFoodForKitchen(_chooseItem);
					}
					else{
						PrintTuiTask printTuiTask = new PrintTuiTask(_chooseItem);
						printTuiTask.execute();
					}
				}
			}
			else {
				Toast.makeText(getActivity(), "重构账单失败?", Toast.LENGTH_SHORT).show();
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			String strResult = "";
			// A price change sends both the old and the new price so the server can find the line;
			// every other type sends the counts and istui.
			if (3 == _rebuildtype) {
				String para = "code=rebuild-one-price&phone="+GlobalVar.current_phone
						+ "&seatcodeid="+GlobalVar.select_seatitem.getCodeid()
						+ "&foodid="+_chooseItem.getFoodItem().getId()
						+ "&practice="+GlobalVar.encodeUtf8(_chooseItem.getPratice())
						+ "&price="+_chooseItem.getPrice()
						+ "&newprice="+_chooseItem.getNewprice()
						+ "&sizemodels="+GlobalVar.encodeUtf8(_chooseItem.getSizemodels())
						+ "&tastes="+GlobalVar.encodeUtf8(_chooseItem.getTastes());
				strResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
			}
			else {
				String para = "code=rebuild-one-food&phone="+GlobalVar.current_phone
						+ "&seatcodeid="+GlobalVar.select_seatitem.getCodeid()
						+ "&foodid="+_chooseItem.getFoodItem().getId()
						+ "&counts="+_chooseItem.getCounts()
						+ "&istui="+_rebuildtype
						+ "&practice="+GlobalVar.encodeUtf8(_chooseItem.getPratice())
						+ "&price="+_chooseItem.getPrice()
						+ "&sizemodels="+GlobalVar.encodeUtf8(_chooseItem.getSizemodels())
						+ "&tastes="+GlobalVar.encodeUtf8(_chooseItem.getTastes());
				strResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
			}
			return strResult;
		}
	}
  	/**
  	 * Reloads the selected seat's sent bill and open time; it runs without a progress dialog so it
  	 * can be triggered often.
  	 */
  	private class SyncBillTask extends AsyncTask<String,Void,String>
    {
		
		@Override
        protected void onPostExecute(String result) 
        {
			// Runs first so the open time is shown even when the bill request failed.
			if (seatopentime != null && seatopentime.length() > 0) {
				tv_opentimeView.setText(seatopentime);
			}
			else {
				tv_opentimeView.setText("");
			}
			// getActivity is checked because the fragment may have been detached before the reply
			// arrived.
			if (result != null && result.length() > 0 && getActivity() != null) {
				ReadBillFromXml(result);
			}
        }
		
		@Override
		protected String doInBackground(String... params) 
		{
			// Two requests in sequence on the background thread. seatopentime is written here and
			// read in onPostExecute after it.
			String select_seatcode = GlobalVar.select_seatitem.getCodeid();
			String para = "code=get-bill&phone="+GlobalVar.current_phone+"&seatcodeid="+select_seatcode;
			String strResult = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
			int selectid = GlobalVar.select_seatitem.getId();
			para = "code=get-seat-opentime&phone="+GlobalVar.current_phone+"&seatid="+selectid;
			seatopentime = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
			return strResult;
		}
	}
  	/**
  	 * Opens PracticeNewDialog for a pending line with isdown false. It is started from the
  	 * fragment, so the result returns to this fragment's onActivityResult.
  	 */
  	private class OnTableRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int itemIndex = v.getId();
			final ChooseItem item = GlobalVar.chooseItems.get(itemIndex);
			if (item != null) {
				Intent intent = new Intent(getActivity(), PracticeNewDialog.class);
				intent.putExtra("choose", item);
				intent.putExtra("isdown", false);
				intent.putExtra("itemid", itemIndex);
				startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
			}
		}
    }
  	private class OnHadTableRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Restricted staff cannot edit sent lines; the same staff_type 1 check hides other
			// controls in the activity.
			if (!GlobalVar._is_administrator) {
				if (1 == GlobalVar.staff_type) {
					Toast.makeText(getActivity(), "没有权限!", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// The row id is the line's index in downbilllist, assigned as typeindex in
			// LoadDownBillList.
			final int rowid = v.getId();
			final ChooseItem item = downbilllist.get(rowid);
			if (item != null) {
				
				// Lines in state 1 open the price and count dialog. Lines in other states are
				// offered cancellation, labelled by state: -1 shows one label, anything else the
				// other.
				if (1 == item.getState()) {
					Intent intent = new Intent(getActivity(), PriceCountDialog.class);
					intent.putExtra("choose", item);
					intent.putExtra("isdown", true);
					intent.putExtra("itemid", rowid);
					startActivityForResult(intent,FanShuActivity.REQUESTCODE_FANSHU);
				}
				else {
					String message = "赠送";
					if(item.getState() == -1) {
						message = "退品";
					}
					new AlertDialog.Builder(getActivity(), R.style.customDialog)
					.setTitle("是否取消"+message+"？")
					.setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A line in state -1 rebuilds with style 11 and any other with 22;
							// both go through the rebuild-one-food request as istui.
							int rebuldstyle = 11;
							if(item.getState() == -1) {
								rebuldstyle = 11;
							}
							else {
								rebuldstyle = 22;
							}
							rebuildBillListString(rebuldstyle,item);
						}
					})
					.setNegativeButton(R.string.btnstrcancel,null)
					.create()
					.show();
				}
			}
		}
    }
  	/**
  	 * Builds the same slash-separated line format as PrintTuiTask and queues it directly on
  	 * jabberserver as type 3; used on the main device.
  	 */
  	private void printTuiFoodForKitchen(ChooseItem tuiitem)
	{
		String select_seatcode = GlobalVar.select_seatitem.getCodeid();
		String practiceString = " ";
		String sizemodelsString = " ";
		String tastesString = " ";
		if (tuiitem.getPratice().length() > 0) {
			practiceString = tuiitem.getPratice();
		}
		if (tuiitem.getSizemodels().length() > 0) {
			sizemodelsString = tuiitem.getSizemodels();
		}
		if (tuiitem.getTastes().length() > 0) {
			tastesString = tuiitem.getTastes();
		}
    	String fooditemitemString =tuiitem.getFoodItem().getId()
			+"/"+tuiitem.getCounts()+"/"+practiceString+"/-1" +
			"/"+tuiitem.getPrice()+"/"+sizemodelsString+"/"+tastesString; 
    	if(GlobalVar.jabberserver != null){
        	GlobalVar.jabberserver.addKitchenPrintTask(fooditemitemString, select_seatcode, 3, 
        			"", "", "", "", "", GlobalVar.staff_name,"");
        	Log.d("ServeOneJabber", "一个退品厨房打印机任务投入到队列");
        }
	}
	private void rebuildBillListString(int rebuildtype,ChooseItem chooitem)
	{
		RebuildOneFoodTask rebuildOneFoodTask = new RebuildOneFoodTask(rebuildtype,chooitem);
		rebuildOneFoodTask.execute();
	}
    /**
     * Posts a pre-print of the sent bill through the server from a non-main device.
     */
    private class PrePrintBillTask extends AsyncTask<String,Void,String>
    {
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(getActivity(), "正在提交预打印...");
		}
		@Override
        protected void onPostExecute(String result) 
        {
			ProgressDialogUtil.dismiss();
			
			if (result != null && result.compareTo("success") == 0) {
				AlertDialog prprintbillmenu = new AlertDialog.Builder(getActivity())
				.setMessage("账单预打印任务已提交!")
				.setPositiveButton(R.string.okay, null)
				.create();
				prprintbillmenu.setCanceledOnTouchOutside(true);
				prprintbillmenu.show();
			}
			else {
				AlertDialog oAlertDialog =new AlertDialog.Builder(getActivity())
				.setTitle("打印失败")   
                .setMessage(getResources().getString(R.string.printerrorpromit))
                .setCancelable(false)
                .setPositiveButton(R.string.printlocal, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		preprintBill_Local();
                    }
                })
                .setNegativeButton(R.string.close,null)
	            .create();
				oAlertDialog.setCanceledOnTouchOutside(false);
				oAlertDialog.show();
			}
        }
        @Override
    	protected void onCancelled()
    	{
    		super.onCancelled();
    	}
    	@Override
    	protected String doInBackground(String... params) 
    	{
    		String strResult = "";
    		String strfoodlist = params[0];
    		String strfoodlist_urlencode="";
    		String seatname_urlencode="";
    		String opentime_urlencode="";
    		// Encoding failures are only logged; the empty strings are still sent.
    		try {
    			strfoodlist_urlencode = URLEncoder.encode(strfoodlist, "utf-8");
    			seatname_urlencode = URLEncoder.encode(GlobalVar.select_seatitem.getName(), "utf-8");
    			opentime_urlencode = URLEncoder.encode(seatopentime,"utf-8");
			} 
    		catch (Exception e) {
				e.printStackTrace();
			}
    		String para = "code=preprint-bill&phone="+GlobalVar.current_phone
    				+ "&seatname="+seatname_urlencode
    				+ "&billstring="+strfoodlist_urlencode
    				+ "&foodcounts="+_foodcounts
    				+ "&foodmoney="+_foodmoney
    				+ "&servicemoney="+GlobalVar.select_seatitem.getServicemoney()
    				+ "&staffname="+GlobalVar.getUtf8StaffName()
    				+ "&seatopentime="+opentime_urlencode;
    		strResult = WebPostAndroidWorker.printerdoInBackground(WebPostAndroidWorker.weburl_dynamicpage,para);
    		
    		return strResult;
    	}

    }
    /**
     * Prints the pre-bill on this device's Bluetooth queue. Paymoney is food money plus the seat's
     * service money, so 120 + 10 gives 130, and the paid amounts are zero. Nothing happens without
     * a local queue.
     */
    private void preprintBill_Local()
    {
    	String strfoodlist = GlobalVar.getFoodListStringForBill(downbilllist);
    	String curfulldateString = GlobalVar.getCurrentFullDateTime();
    	BillItem billitem = new BillItem();
		PaymentItem payitem = new PaymentItem();
		payitem.setBillid("预打账单");
		payitem.setFoodlist(strfoodlist);
		payitem.setPaymoney(_foodmoney + GlobalVar.select_seatitem.getServicemoney());
		payitem.setServicemoney(GlobalVar.select_seatitem.getServicemoney());
		payitem.setClearmoney(0);
		payitem.setKouchumoney(0);
		payitem.setRealpaymoney(0);
		payitem.setPaydt(curfulldateString);
		payitem.setPaytype(-1);
		billitem.setPaymentItem(payitem);
		billitem.setFoodcounts(_foodcounts);
		billitem.setSeatname(GlobalVar.select_seatitem.getName());
		billitem.setStaffname(GlobalVar.staff_name);
		
		PrintFunctionSilence findRunnable = new PrintFunctionSilence(getActivity(), billitem,2,false);
		LocalPrintQunueBt localQunueBT = GlobalVar.jabberserver.getLocalQunueBT();
		if(localQunueBT!=null){
			localQunueBT.addToQunue(findRunnable);
			Log.d("ServeOneJabber", "一个Server收银单打印机任务投入到队列");
		}
    }
    /**
     * Same bill as preprintBill_Local plus the seat open time, handed to jabberserver; the
     * confirmation dialog appears only when jabberserver exists.
     */
    void preprintBill()
    {
    	String strfoodlist = GlobalVar.getFoodListStringForBill(downbilllist);
    	String curfulldateString = GlobalVar.getCurrentFullDateTime();
    	BillItem billitem = new BillItem();
		PaymentItem payitem = new PaymentItem();
		payitem.setBillid("预打账单");
		payitem.setFoodlist(strfoodlist);
		payitem.setPaymoney(_foodmoney + GlobalVar.select_seatitem.getServicemoney());
		payitem.setServicemoney(GlobalVar.select_seatitem.getServicemoney());
		payitem.setClearmoney(0);
		payitem.setKouchumoney(0);
		payitem.setRealpaymoney(0);
		payitem.setPaydt(curfulldateString);
		payitem.setPaytype(-1);
		billitem.setPaymentItem(payitem);
		billitem.setFoodcounts(_foodcounts);
		billitem.setSeatname(GlobalVar.select_seatitem.getName());
		billitem.setStaffname(GlobalVar.staff_name);
		billitem.setSeatopentime(seatopentime);
		
    	if(GlobalVar.jabberserver != null){
        	GlobalVar.jabberserver.gotoBillPrintTask(getActivity(),billitem, 2,false);
        	Log.d("ServeOneJabber", "一个Server收银单打印机任务投入到队列");
        	
        	
        	AlertDialog prprintbillmenu = new AlertDialog.Builder(getActivity())
			.setMessage("账单预打印任务已提交!")
			.setPositiveButton(R.string.okay, null)
			.create();
			prprintbillmenu.setCanceledOnTouchOutside(true);
			prprintbillmenu.show();
        }
    }
    /**
     * Receives results from the row dialogs started in this fragment; isdown says whether the
     * edited line was a sent line or a pending one.
     */
    @Override
    public void onActivityResult(int arg0,int arg1,Intent data)
    {
    	if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_COUNTSPRACTICE == arg1) {
    		boolean isdown = data.getBooleanExtra("isdown", false);
    		ChooseItem chooseitem = (ChooseItem)data.getSerializableExtra("choose");
    		// itemid is the pending line's index in chooseItems. Only count and practice are
    		// copied back; price, size and taste are kept.
    		int itemid = data.getIntExtra("itemid", -1);
    		if (isdown) {
    			rebuildBillListString(0, chooseitem);
    		}
    		else if (itemid >= 0) {
    			ChooseItem item = GlobalVar.chooseItems.get(itemid);
    			if (item != null) {
    				item.setCounts(chooseitem.getCounts());
    				item.setPratice(chooseitem.getPratice());
    				showSeatBillFoods();
    				((FragmentGridDianCaiActivity) getActivity()).updateSubTitle();
    			}
    		}
    	}
    	else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_COUNTSPRACTICE_DELETE == arg1) {
    		int itemid = data.getIntExtra("itemid", -1);
    		if (itemid >= 0) {
    			// Removes the pending line at the returned index and redraws both the panel and
    			// the grid counters.
    			ChooseItem item = GlobalVar.chooseItems.get(itemid);
    			GlobalVar.chooseItems.remove(item);
    			showSeatBillFoods();
    			((FragmentGridDianCaiActivity) getActivity()).updateSubTitle();
    		}
    	}
    	else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_COUNTSPRACTICE_TUI == arg1) {
    		// TUI, SONG and PRICE results act only on sent lines; for pending lines they do
    		// nothing.
    		boolean isdown = data.getBooleanExtra("isdown", false);
    		ChooseItem chooseitem = (ChooseItem)data.getSerializableExtra("choose");
    		if (isdown) {
    			rebuildBillListString(1, chooseitem);
    		}
    	}
    	else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_COUNTSPRACTICE_SONG == arg1) {
    		boolean isdown = data.getBooleanExtra("isdown", false);
    		ChooseItem chooseitem = (ChooseItem)data.getSerializableExtra("choose");
    		if (isdown) {
    			rebuildBillListString(2, chooseitem);
    		}
    	}
    	else if (FanShuActivity.REQUESTCODE_FANSHU == arg0 && FanShuActivity.RESULTCODE_COUNTSPRACTICE_PRICE == arg1) {
    		boolean isdown = data.getBooleanExtra("isdown", false);
    		ChooseItem chooseitem = (ChooseItem)data.getSerializableExtra("choose");
    		if (isdown) {
    			rebuildBillListString(3, chooseitem);
    		}
    	}
    	else {
    		super.onActivityResult(arg0, arg1, data);
    	}
    }
    /**
     * Does nothing without a selected seat, so callers need not check.
     */
    public void SyncBillDataOnceTime()
    {
    	if (GlobalVar.select_seatitem != null) {
    		SyncBillTask syncTask = new SyncBillTask();
        	syncTask.execute();
        	Log.d(TAG, "=============SyncBillDataOnceTime============");
    	}
    }
    /**
     * The main device queues the pre-print itself; other devices print locally or through the
     * server, depending on a preference.
     */
    public void PrePrintBill()
    {
    	if(GlobalVar._is_maindevice){
			preprintBill();
		}
		else{
			PreferenceUtils prfUtils = new PreferenceUtils(getActivity());
	        boolean printbillnow = prfUtils.readPrintBillFirstInLocalPSwitchState();
	        if (printbillnow) {
				preprintBill_Local();
			}
	        else {
	        	String strfoodlist = GlobalVar.getFoodListStringForBill(downbilllist);
		    	PrePrintBillTask prePrintBillTask = new PrePrintBillTask();
				prePrintBillTask.execute(strfoodlist);
			}
		}
    }
    /**
     * Replaces the sent list with the decoded XML and redraws, so any earlier server state is
     * discarded.
     */
    public void ReadBillFromXml(String strXml)
    {
        Log.d("ShowBillActivity", strXml);
        downbilllist = GlobalVar.DecodeBillFromXml(strXml);
        showSeatBillFoods();
    }
    /**
     * Rebuilds the panel from scratch. Pending lines come first; a 30 px gap separates them from
     * the sent lines when both exist; the sent total is shown in green only when nothing is
     * pending.
     */
    public void showSeatBillFoods()
    {
    	main_listLayout.removeAllViews();
    	if (GlobalVar.chooseItems.size() > 0) {
    		LoadChooseList();
    	}
    	if (downbilllist.size() > 0) {
    		if (GlobalVar.chooseItems.size() > 0) {
    			View splitview = new View(getActivity());
    			android.view.ViewGroup.LayoutParams svplayoutpa = new android.view.ViewGroup.LayoutParams(
    					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
    					30);
    			splitview.setLayoutParams(svplayoutpa);
    			main_listLayout.addView(splitview);
    		}
    		LoadDownBillList();
    		
    		if (GlobalVar.chooseItems.size() == 0) {
    			tv_promitView.setTextColor(getResources().getColor(R.color.green));
    			tv_promitView.setText("共计："+GlobalVar.getSmartF(_foodcounts)+" 份；"+GlobalVar.getSmartF(_foodmoney)+" 元");
        	}
		}
    	if (GlobalVar.chooseItems.size() == 0 && downbilllist.size() == 0) {
    		tv_promitView.setTextColor(Color.RED);
    		tv_promitView.setText(getResources().getString(R.string.nochoosepromit));
        }
    }
    /**
     * index becomes the row and button ids that the click listeners use to look up the line, and
     * rowcounts + 1 is the row number shown. Pending rows are red and get plus and minus buttons;
     * sent rows are coloured by state.
     */
    public void addItemToTablelayout(LinearLayout tabLayout,int rowcounts,int index,final ChooseItem item,boolean isDown,boolean isFirst)
    {
    	View splitview = new View(getActivity());
		splitview.setBackgroundColor(Color.GRAY);
		android.view.ViewGroup.LayoutParams svplayoutpa = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				1);
		splitview.setLayoutParams(svplayoutpa);
		tabLayout.addView(splitview);
    	
        View tableRow = factory.inflate(R.layout.choosebill_grid_item, null);
        tableRow.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
        tableRow.setClickable(true);
        tableRow.setId(index);
        
        TextView tv_row = (TextView)tableRow.findViewById(R.id.tv_showbillitem_id);
        TextView tv_name = (TextView)tableRow.findViewById(R.id.tv_showbillitem_name);
        TextView tv_counts = (TextView)tableRow.findViewById(R.id.tv_showbillitem_counts);
        ImageButton ib_down = (ImageButton)tableRow.findViewById(R.id.bt_downfcounts);
        ib_down.setId(index);
        ImageButton ib_up = (ImageButton)tableRow.findViewById(R.id.bt_upfcounts);
        ib_up.setId(index);
        
        if (!isDown) {
        	tv_row.setTextColor(Color.RED);
        	tv_name.setTextColor(Color.RED);
            tv_counts.setTextColor(Color.RED);
            
            tableRow.setOnClickListener(new OnTableRowClickListener());
            ib_down.setOnClickListener(new onFoodDownCountsListener());
            ib_up.setOnClickListener(new onFoodUpCountsListener());
        }
        else {
        	ib_down.setVisibility(View.GONE);
    		ib_up.setVisibility(View.GONE);
    		
        	if(-1 == item.getState()){
        		tv_row.setTextColor(Color.RED);
            	tv_name.setTextColor(Color.RED);
                tv_counts.setTextColor(Color.RED);
        	}
        	else if(2 == item.getState()){
        		tv_row.setTextColor(Color.MAGENTA);
            	tv_name.setTextColor(Color.MAGENTA);
                tv_counts.setTextColor(Color.MAGENTA);
        	}
        	tableRow.setOnClickListener(new OnHadTableRowClickListener());
		}
        tv_row.setText(String.valueOf(rowcounts + 1));
        // Name, size, taste and practice are joined as "Name/size/taste[practice]", and empty
        // parts are left out.
        String foodnameString = item.getFoodItem().getName();
        if (item.getSizemodels().length() > 0) {
			foodnameString += "/"+item.getSizemodels();
		}
        if (item.getTastes().length() > 0) {
			foodnameString += "/"+item.getTastes();
		}
        String practiceString = item.getPratice();
        if (practiceString.length() > 0) {
			foodnameString += "["+practiceString+"]";
		}
        tv_name.setText(foodnameString);
        String countsunitstring = "";
        // Sent lines show price times count plus unit, for example "￥12*2份"; state -1 adds "(退)"
        // and state 2 adds "(赠)".
        if(isDown){
        	countsunitstring = "￥"+GlobalVar.getSmartF(item.getPrice())+"*"+GlobalVar.getSmartF(item.getCounts())+item.getFoodItem().getUnit();
        	
        	if(-1 == item.getState()){
        		countsunitstring += "(退)";
        	}
        	else if(2 == item.getState()){
        		countsunitstring += "(赠)";
        	}
        }
        else {
        	countsunitstring = GlobalVar.getSmartF(item.getCounts()) + item.getFoodItem().getUnit();
        }
        tv_counts.setText(countsunitstring);
        
        tabLayout.addView(tableRow);
 	}
    /**
     * Adds the pending block and writes the red pending summary. For example, 2 at 12 plus 1 at 8
     * gives 3 items and 32.
     */
    public void LoadChooseList()
    {
    	View newview = factory.inflate(R.layout.choosed_list_item, null);
        TextView tv_title = (TextView)newview.findViewById(R.id.tv_choosename);
        tv_title.setText("未下单出品");
        tv_title.setTextColor(Color.RED);
        
        LinearLayout tabll_layout = (LinearLayout)newview.findViewById(R.id.tb_choosetable);
        int rowindex = 0;
        float  foodcounts = 0;
        float  foodmoney = 0;
        for (final ChooseItem item : GlobalVar.chooseItems) {
        	addItemToTablelayout(tabll_layout, rowindex, rowindex, item, false, rowindex == 0);
        	rowindex++;
        	foodcounts += item.getCounts();
        	foodmoney += item.getCounts()*item.getPrice();
        }
        if (rowindex > 0) {
        	main_listLayout.addView(newview);
		}
        tv_promitView.setTextColor(Color.RED);
        tv_promitView.setText("未下单："+GlobalVar.getSmartF(foodcounts)+" 份；"+GlobalVar.getSmartF(foodmoney)+" 元");
    }
    /**
     * Walks the food types in order and groups sent lines under each. Money counts only state 1
     * lines and quantity skips state -1, so a given line counts quantity but no money. Lines whose
     * type is not in ftypeItems are not shown.
     */
    public void LoadDownBillList()
    {
    	float  foodcounts = 0;
    	float  foodmoney = 0;
    	int rowindex = 0;
    	for (final FtypeItem ft : GlobalVar.ftypeItems) {
    		int ftypeid = ft.getId();
    		TextView tv_ftitle = null;
    		LinearLayout tabll_layout = null;
    		View newview = null;
    		float typecounts = 0;
    		float typemoney = 0;
    		//位置对应downbilllist中的下标，行点击时以此取出出品
    		int typeindex = 0;
    		for (final ChooseItem item : downbilllist) {
    			int choose_ftypeid = item.getFoodItem().getFtypeid();
    			if (ftypeid  == choose_ftypeid) {
    				boolean isFirst = false;
    				if (newview == null) {
    					newview = factory.inflate(R.layout.choosed_list_item, null);
    					tv_ftitle = (TextView)newview.findViewById(R.id.tv_choosename);
    			        tv_ftitle.setText(ft.getName());
    			        tabll_layout = (LinearLayout)newview.findViewById(R.id.tb_choosetable);
    			        isFirst = true;
    				}
    				addItemToTablelayout(tabll_layout, rowindex, typeindex, item, true, isFirst);
    				rowindex++;
    				if(1 == item.getState()){
    					foodmoney += item.getCounts()*item.getPrice();
    					typemoney += item.getCounts()*item.getPrice();
    				}
    				if (-1 != item.getState()) {
    					foodcounts += item.getCounts();
    					typecounts += item.getCounts();
					}
    			}
    			// Advances for every line, matched or not, so typeindex stays the line's position
    			// in downbilllist.
    			typeindex++;
            }
    		if (newview != null) {
    			tv_ftitle.append("("+GlobalVar.getSmartF(typecounts)+",￥"+GlobalVar.getSmartF(typemoney)+")");
    			main_listLayout.addView(newview);
			}
        }
    	// Stored only after all groups are summed; pre-print and close-bill read these totals.
    	_foodmoney = foodmoney;
    	_foodcounts = foodcounts;
    }
	/**
	 * Counts sent lines, not quantities: one line of 3 returns 1.
	 */
	public int HadDownFoodCounts()
	{
		return downbilllist.size();
	}
	/**
	 * Clears the data and open time but does not redraw; callers follow with updateTitleSelect or
	 * showSeatBillFoods.
	 */
	public void clearDownBillList()
	{
		tv_opentimeView.setText("");
		downbilllist.clear();
	}
	/**
	 * An empty remark hides the view instead of showing a blank line.
	 */
	public void SetRemarks(String remarks)
	{
		if (remarks.length() > 0) {
			tv_remarksView.setText(remarks);
			tv_remarksView.setVisibility(View.VISIBLE);
		}
		else {
			tv_remarksView.setText("");
			tv_remarksView.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds a payment request from the sent lines with zero amounts, discount 100, paytype -1 and
	 * state -2. It is called by the activity's closeBill, which a nested class's private method
	 * allows.
	 */
	private String getPayStringForCloseBill()
	{
		String datetimeString = GlobalVar.getCurrentFullDateTime();
		String select_seatname = GlobalVar.encodeUtf8(GlobalVar.select_seatitem.getName());
		int seatid = GlobalVar.select_seatitem.getId();
		String select_seatcode = GlobalVar.select_seatitem.getCodeid();
		
		//生成需要发送的帐单字符串
		String billstring = GlobalVar.getFoodListStringForBill(downbilllist);
		return "code=payment&phone="+GlobalVar.current_phone
				+"&foodlist="+GlobalVar.encodeUtf8(billstring)
				+"&foodcounts="+String.valueOf(_foodcounts)
				+"&paymoney="+String.valueOf(_foodmoney)
				+"&servicemoney="+String.valueOf(0)
				+"&clearmoney="+String.valueOf(0)
				+"&kouchumoney="+String.valueOf(0)
				+"&realpaymoney="+String.valueOf(0)
				+"&zhekoulv="+String.valueOf(100)
				+"&paytype="+String.valueOf(-1)
				+"&paydt="+datetimeString
				+"&seatname="+select_seatname
				+"&seatid="+String.valueOf(seatid)
				+"&seatcodeid="+select_seatcode
				+"&cb=0"
				+ "&state=-2"
				+ "&staffname="+GlobalVar.getUtf8StaffName()
				+ "&clientcode="+InstallationUtils.Id(getContext());
	}
    }
    /**
     * Shows the food-type list and the food grid. The grid lives in the activity layout and is
     * found through getActivity().
     */
    public static class TitlesFragment extends ListFragment
    {
    	private FtypesAdapter ftypesAdapter;
    	private GridView gridView;
    	private GridImageAdapter mAdapter;
    	private List<FoodItem> foodItemList =  new ArrayList<FoodItem>();
    	private List<Integer> ftypeidlist= new ArrayList<Integer>();
        /**
         * Selected list position, where -1 means search results; saved and restored under
         * "curChoice".
         */
        int mId = 0;

        private List<String> ftypeNames =  new ArrayList<String>();
        @Override  
        public void onActivityCreated(Bundle savedInstanceState) 
        {
        	super.onActivityCreated(savedInstanceState);
        	if (savedInstanceState != null) {
                mId = savedInstanceState.getInt("curChoice", 0);
            }
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setVerticalScrollBarEnabled(false); 
            getListView().setBackgroundColor(getResources().getColor(R.color.applegray));
            ftypesAdapter = new FtypesAdapter(getActivity());
            setListAdapter(ftypesAdapter);
            
            gridView = (GridView) getActivity().findViewById(R.id.gv_pager);
        	gridView.setOnItemClickListener(new OnGridViewItemClickListener());
        	gridView.setOnItemLongClickListener(new OnGridViewItemLongClickListener());
        	mAdapter = new GridImageAdapter(getActivity());
        	gridView.setAdapter(mAdapter);
        }
        /**
         * Administrators get a trailing "+" entry that opens the new-type screen. The selection is
         * kept when still valid, and the grid is then refilled.
         */
        public void loadFoodTypes()
        {
        	gridView.setNumColumns(gridNumColumns);
        	ftypeidlist.clear();
        	ftypeNames.clear();
        	if (GlobalVar._is_administrator) {
        		for (final FtypeItem ft : GlobalVar.ftypeItems) {
        			ftypeNames.add(ft.getName());
        			ftypeidlist.add(ft.getId());
        		}
        		ftypeNames.add("+");
			}
			else {
				for (final FtypeItem ft : GlobalVar.ftypeItems) {
	    			ftypeNames.add(ft.getName());
	    			ftypeidlist.add(ft.getId());
	    		}
			}
        	ftypesAdapter.notifyDataSetChanged();
        	
        	// Resets to the first type when the saved position no longer exists, such as after a
        	// type was deleted; -1 is kept so search results survive.
        	if (mId < -1 || mId >= GlobalVar.ftypeItems.size()) {
        		mId = 0;
        	}
        	showDetails(mId);
        }
        @Override  
    	public void onSaveInstanceState(Bundle outState) 
    	{
        	super.onSaveInstanceState(outState);
        	outState.putInt("curChoice", mId);
    	}
        /**
         * Serves the type names from ftypeNames, including the administrator's "+" entry.
         */
        private class FtypesAdapter extends BaseAdapter { 
        	private final Context mContext;
        	private LayoutInflater factory = null;
            public FtypesAdapter(Context c) {  
                mContext = c;  
                factory = LayoutInflater.from(mContext);
            }  
  
            public int getCount() {  
                return ftypeNames.size();  
            }  
  
            public Object getItem(int position) {  
                return ftypeNames.get(position);  
            }  
  
            public long getItemId(int position) {  
                return position;  
            }  
  
            public View getView(int position, View convertView, ViewGroup parent) {  
                String ftypeName = ftypeNames.get(position);
                if (convertView == null) {  
                	convertView = factory.inflate(R.layout.simple_list_item_activated_lgyj, null);
                	convertView.setTag(ftypeName);
                }
                
                CheckedTextView checktextview = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                checktextview.setText(ftypeName);
                return convertView;  
            } 
        } 
        /**
         * Makes every tile in a row as tall as the tallest item in it. With 4 columns, position 6
         * is row 1, covering items 4 to 7. The loop starts from WRAP_CONTENT and stops at the end
         * of the list.
         */
        private int getLineMaxHeight(int position)
        {
        	final int line_index = position / gridNumColumns;
        	int max_height = LinearLayout.LayoutParams.WRAP_CONTENT;
        	for (int i=0;i<gridNumColumns;i++) {
        		int thisindex = line_index * gridNumColumns + i;
        		if (thisindex >= foodItemList.size()) {
    				break;
    			}
        		int thisheight = foodItemList.get(thisindex).getHeight();
        		if (thisheight > max_height) {
					max_height = thisheight;
				}
        	}
        	return max_height;
        }
        /**
         * The result returns to this fragment's onActivityResult with
         * REQUESTCODE_DYNAMIC_NEWFTYPE.
         */
        private void addDynamicNewFoodTypeItem()
        {
        	final Intent intent =  new Intent(getActivity(),AUFTypeActivity.class);      
            intent.putExtra("addorupdate", true);
            startActivityForResult(intent,FanShuActivity.REQUESTCODE_DYNAMIC_NEWFTYPE);
        }
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) 
        {
        	// The position equal to ftypeItems.size() is the administrator's "+" entry.
        	if (position == GlobalVar.ftypeItems.size()) {
				addDynamicNewFoodTypeItem();
			}
            else {
            	showDetails(position);
			}
        }

        /**
         * Index -1 copies the search results; any other index shows that type's foods followed by
         * GlobalVar.addnewFoodItem, if one is set.
         */
        void showDetails(int index) 
        {
            mId = index;
            getListView().setItemChecked(mId, true);
            foodItemList.clear();
            if (-1 == mId) {
				for (int i=0;i<GlobalVar.findFoodItems.size();i++) {
					foodItemList.add(GlobalVar.findFoodItems.get(i));
				}
			}
            else {
            	int ftypeid =0;
        		if (GlobalVar.ftypeItems.size() > 0) {
        			// The list position maps to a type id through ftypeidlist, which loadFoodTypes
        			// fills in the same order as the names.
        			ftypeid = ftypeidlist.get(mId);
        			for (final FoodItem f : GlobalVar.foodItems) {
            			if (ftypeid == f.getFtypeid()) {
            				foodItemList.add(f);
            			}
                    }
        			if (GlobalVar.addnewFoodItem != null) {
                		foodItemList.add(GlobalVar.addnewFoodItem);
                	}
				}
			}
            refreshGridView();
        }
        public void refreshGridView()
        {
        	mAdapter.notifyDataSetChanged();
        }
    	@Override
        public void onActivityResult(int arg0,int arg1,Intent data) 
		{
    		// Adding a food refreshes the current category. Adding a type reloads the list, and
    		// cancelling only refreshes.
    		if(FanShuActivity.REQUESTCODE_DYNAMIC_NEWFOOD == arg0 && (FoodsClass.RESULT_NEWFOOD_OKAY == arg1 || 1 == arg1) && data != null){
	    		showDetails(mId);
    		}
    		else if (FanShuActivity.REQUESTCODE_DYNAMIC_NEWFTYPE == arg0 && FoodsClass.RESULT_NEWFTYPE_OKAY == arg1) {
    			loadFoodTypes();
			}
    		else if (FanShuActivity.REQUESTCODE_DYNAMIC_NEWFTYPE == arg0 && FoodsClass.RESULT_NEWFTYPE_CANCEL == arg1) {
    			showDetails(mId);
    		}
    		else {
    			super.onActivityResult(arg0, arg1, data);
			}
		}
    	/**
    	 * Draws one tile per item in foodItemList. An item whose id is Integer.MAX_VALUE is the
    	 * add-new tile.
    	 */
    	private class GridImageAdapter extends BaseAdapter { 
    		private final Context mContext;
    		private LayoutInflater factory = null;
            public GridImageAdapter(Context c) {  
                // Reference to context  
                mContext = c;  
                factory = LayoutInflater.from(mContext);
            }  
    		@Override
    		public int getCount() {
    			return foodItemList.size();
    		}

    		@Override
    		public Object getItem(int position) {
    			return foodItemList.get(position);  
    		}

    		@Override
    		public long getItemId(int position) {
    			return position;  
    		}
    		class ViewHolder {  
                RoundImageView markImageView;
                FrameLayout llfoodLayout;
                ToggerView toggerView;
                TextView textnameView;
                TextView textpriceView;
            } 
            @Override  
            public View getView(int position, View convertView, ViewGroup parent)  
            {
            	View newView = convertView;
            	FoodItem fooditem = foodItemList.get(position);
            	ViewHolder holder;  
            	// The add-new tile always gets a freshly inflated view and never reuses a recycled
            	// one; other items reuse convertView with its stored ViewHolder.
            	if (convertView == null || Integer.MAX_VALUE ==fooditem.getId()) {
            		newView = factory.inflate(R.layout.diancai_grid_fragment, null);
            		newView.setId(fooditem.getId());
            		holder = new ViewHolder();
            		holder.markImageView = (RoundImageView)newView.findViewById(R.id.news_picture);
            		holder.llfoodLayout = (FrameLayout)newView.findViewById(R.id.ll_foodcontent);
            		holder.toggerView =  (ToggerView)holder.llfoodLayout.findViewById(R.id.view_diancai);
            		holder.textnameView = (TextView)holder.llfoodLayout.findViewById(R.id.food_name);
            		holder.textpriceView = (TextView)holder.llfoodLayout.findViewById(R.id.food_price);
            		
            		newView.setTag(holder); 
            	}
            	else {
            		if (convertView.getId() != fooditem.getId()) {
            			convertView.setId(fooditem.getId());
            			Log.d("getViewgetViewgetView", "convertView is okay!");
            		}
            		holder = (ViewHolder) convertView.getTag();  
					newView = convertView;
            	}
            	// Only items with a positive type id get the selectable background.
            	if (fooditem.getFtypeid() > 0) {
            		newView.setBackgroundResource(R.drawable.popupselector);
				}
            	else {
            		newView.setBackgroundResource(R.color.transparent);
				}
            	RoundImageView markImageView = holder.markImageView;
            	if (1 == _sheet) {
        			markImageView.setVisibility(View.VISIBLE);
        			ViewGroup.LayoutParams  rimageviewrLayoutParams = markImageView.getLayoutParams();
        			rimageviewrLayoutParams.height = photo_gridview_realheight;
        			markImageView.setLayoutParams(rimageviewrLayoutParams);
        		}
            	else {
					markImageView.setVisibility(View.GONE);
				}
            	
            	FrameLayout llfoodLayout = holder.llfoodLayout;
            	// The content height is the row's tallest item, so tiles in a row line up.
            	LinearLayout.LayoutParams layoutp = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			getLineMaxHeight(position));
            	llfoodLayout.setLayoutParams(layoutp);
            	llfoodLayout.setBackgroundResource(R.color.transparent);
            	
            	TextView textnameView = holder.textnameView;
            	int foodcolor = getResources().getColor(R.color.applewhite);
            	textnameView.setTextColor(fooditem.isGuqing()?getResources().getColor(R.color.yellow):foodcolor);
            	textnameView.setText(fooditem.getName());
            	
            	int pricecolor = getResources().getColor(R.color.whitesmoke);
            	TextView textpriceView = holder.textpriceView;
            	String pricevalue = "";
            	// guqing items show a yellow marker instead of a price; items with sizes show how
            	// many sizes they have; the rest show price and unit.
            	if (fooditem.isGuqing()) {
					pricevalue="[沽清]";
					pricecolor = getResources().getColor(R.color.yellow);
				}
            	else {
            		if (fooditem.getSizemodels().length() > 0) {
            			List listSizeModels = GlobalVar.DecodeSizeModels(fooditem.getSizemodels());
            			pricevalue = "["+listSizeModels.size()+"种规格]";
            			pricecolor = getResources().getColor(R.color.lime);
            		}
            		else {
            			pricevalue = "￥"+GlobalVar.getSmartF(fooditem.getPrice())+"/"+fooditem.getUnit();
					}
				}
            	textpriceView.setTextColor(pricecolor);
            	textpriceView.setText(pricevalue);
            	
            	ToggerView toggerView = holder.toggerView;
            	//弹出badgeview
            	if (toggerView.getBadge() == null) {
            		BadgeView badgeview = new BadgeView(getActivity(), toggerView);
                	badgeview.setBadgePosition(4);
                	badgeview.setTextSize(12);
                	badgeview.setText("");
                	
                	toggerView.setBadge(badgeview);
				}
            	
        		// Shows the pending quantity for this food across all of its lines; 0 hides both
        		// the badge and the ToggerView.
        		float choosecounts = GlobalVar.hadChoosedCounts(fooditem.getId());
        		if (choosecounts > 0) {
        			toggerView.getBadge().setText(GlobalVar.getSmartF(choosecounts));
        			toggerView.getBadge().show();
        			toggerView.setVisibility(View.VISIBLE);
    			} 
        		else {
        			toggerView.getBadge().setText("");
        			toggerView.getBadge().hide();
        			toggerView.setVisibility(View.GONE);
        		}
        		// The add-new tile shows no text and an add image sized to the display mode.
        		if (fooditem.getId() == Integer.MAX_VALUE) {
        			textnameView.setText("");
            		textpriceView.setText("");
            		if(1 == _sheet){
            			markImageView.setImageBitmap(null);
            			markImageView.setBackgroundResource(R.drawable.dyaddmax);
            		}
            		else {
            			llfoodLayout.setBackgroundResource(R.drawable.dyaddmin);
            		}
				}
            	else if (1 == _sheet) {
            		// Photos load through GlideUtil only in photo mode.
            		String strUri = GlobalVar.getFoodPhotoPath(fooditem.getId());
                	GlideUtil.loadImage(mContext, strUri, markImageView);
            	}
				return newView;  
            }
    	} 
    	
    	/**
    	 * 判断那个Grid的item被点击了
    	 * 
    	 */
    	public class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
    		/**
    		 * getItemId returns the position, so id indexes foodItemList directly.
    		 */
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			FoodItem commitem = foodItemList.get((int) id);
    			int foodid = commitem.getId();
    			// The add-new tile opens the package editor in the TAOCHAN_FTYPE_ID type and the
    			// food editor otherwise. Either result returns as REQUESTCODE_DYNAMIC_NEWFOOD and
    			// refreshes the category.
    			if (Integer.MAX_VALUE == foodid) {
    				int cur_ftypeid=ftypeidlist.get(mId);
    				if (GlobalVar.TAOCHAN_FTYPE_ID == cur_ftypeid) {
    					final Intent intent=new Intent(getActivity(),AUTaochanActivity.class);
    	                intent.putExtra("addorupdate", true);
    	                intent.putExtra("ftypeid", GlobalVar.TAOCHAN_FTYPE_ID);
    	                startActivityForResult(intent,FanShuActivity.REQUESTCODE_DYNAMIC_NEWFOOD);
					}
    				else {                       
                        final Intent intent =  new Intent(getActivity(),AUFoodActivity.class);
                        intent.putExtra("addorupdate", true);
                        intent.putExtra("ftypeid", cur_ftypeid);
                        startActivityForResult(intent,FanShuActivity.REQUESTCODE_DYNAMIC_NEWFOOD);
                    }
				}
    			else {
    				// With no seat selected, a food tap starts seat selection instead of adding
    				// the food.
    				if (null == GlobalVar.select_seatitem) {
    					FragmentGridDianCaiActivity parentActivity = (FragmentGridDianCaiActivity)getActivity();
        				parentActivity.startChooseNewSeat();
    				}
    				else {
        				FragmentGridDianCaiActivity parentActivity = (FragmentGridDianCaiActivity)getActivity();
        				parentActivity.ChooseCurrentFood(foodid);
    				}
				}
    		}
    	}
    	/**
    	 * 判断那个Grid的item被长长点击了
    	 */
    	public class OnGridViewItemLongClickListener implements AdapterView.OnItemLongClickListener {
    		/**
    		 * A long press removes every pending line of the food; the add-new tile is ignored.
    		 */
    		@Override
    		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    			FoodItem commitem = foodItemList.get((int) id);
    			int foodid = commitem.getId();
    			if (Integer.MAX_VALUE != foodid) {
    				if (null == GlobalVar.select_seatitem) {
    					FragmentGridDianCaiActivity parentActivity = (FragmentGridDianCaiActivity) getActivity();
						parentActivity.startChooseNewSeat();
					}
					else {
	    				FragmentGridDianCaiActivity parentActivity = (FragmentGridDianCaiActivity) getActivity();
	    				parentActivity.LoseFromChooseList(foodid);
					}
				}
    			// Returns true so the long press is consumed and no click follows.
    			return true;
    		}
    	}
    }
}
