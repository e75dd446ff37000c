/*
 * Submits a finished checkout to the server and then lets the cashier print the receipt. onCreate
 * reads the PayStructs extra and the globally selected seat. It builds the food list, the item
 * count and the set-meal breakdown from GlobalVar.chooseItems for seat ids -1001 and -1002, or
 * from the decoded "foodlist" extra for other seats, and posts a form-style parameter string
 * through WebPostAndroidWorker. mHandler receives the outcome, updates the status line and shows
 * the button row. Printing then takes one of three routes: the jabber server's bill task on the
 * main device, the local print queue, or a remote print-bill request via PrintBillTask.
 */
package com.drariza.cnswy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.print.PrinterXyActivity;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodTaochan;
import com.drariza.structs.PayStructs;
import com.drariza.structs.PaymentItem;
import com.drariza.utils.InstallationUtils;
import com.drariza.utils.PlatformUtil;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentCompleteDlg extends SwyActivity {
	private TextView tv_printupdateView = null;//只用于提示上传情况
	private Button bt_completeButton = null;
	private Button bt_printbillButton = null;
	private LinearLayout layout_completeprint = null;
	private ProgressBar progressBar = null;

	/**
	 * Starts as a temporary id of the form yyyyMMdd-0000 and is replaced by the server's bill
	 * number when SUBMIT_PAYMENT_SUCCESS arrives, so prints made after that carry the returned
	 * number.
	 */
	private String _billidString = null;
	/**
	 * Formatted once in onCreate and reused by the request and by every print path, so the
	 * submitted time and the printed time match.
	 */
	private String _paydtString = null;
	/**
	 * Parameter string for the payment submission, built only in onCreate and then extended by the
	 * optional queue-number, delivery, member and set-meal fields.
	 */
	private String _parstring = null;

	private PayStructs _payStructs = null;

	/**
	 * Decoded bill lines for ordinary seats; it stays null for seat ids -1001 and -1002, so any
	 * reader must check the seat id first, as getFoodChooseCounts does.
	 */
	private List<ChooseItem> downbilllist = null;

	/**
	 * Food lines joined by "//" with fields split by "/"; the same string is sent to the server
	 * and placed on every printed bill.
	 */
	private String foodlistString = "";
	private String taochanfoodlist = "";//只用于提交时，保存套餐的信息

	/**
	 * Copied from GlobalVar.select_seatitem at creation; -1001 and -1002 select the choose-list
	 * branch, and -1002 alone adds delivery details and marks prints as home delivery.
	 */
	private int _selectSeatId = -1;
	private String _selectSeatName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

		setContentView(R.layout.paycomplete);
		// Together with onKeyDown swallowing back, home and settings, this leaves the on-screen
		// buttons as the only way out of the dialog.
		this.setFinishOnTouchOutside(false);
		// get the Intent that started this activity
		Intent intent = getIntent();
		//传递过来的信息，主要是支付信息
		_payStructs = (PayStructs)intent.getSerializableExtra("payment");

		// GlobalVar.select_seatitem must already be set before this activity starts, or these
		// calls fail.
		_selectSeatId = GlobalVar.select_seatitem.getId();
		_selectSeatName = GlobalVar.select_seatitem.getName();
		String selectSeatcodeid = GlobalVar.select_seatitem.getCodeid();

		if(-1001 == _selectSeatId || -1002 == _selectSeatId){//外卖，代煮
			foodlistString = getFoodListStringFromChooseList();//准备工作数数据

			taochanfoodlist = combineTaochanFoods(GlobalVar.chooseItems);

		}
		else{//非外卖、代煮

			String stringbillString = intent.getStringExtra("foodlist");
			// The "foodlist" extra is XML; after decoding, the same list feeds the food string,
			// the item count and the set-meal breakdown.
			downbilllist = GlobalVar.DecodeBillFromXml(stringbillString);
			foodlistString = GlobalVar.getFoodListStringForBill(downbilllist);

			taochanfoodlist = combineTaochanFoods(downbilllist);

		}

		TextView tv_zhanglingmoney = (TextView)findViewById(R.id.tv_zhanglingmoney);
		tv_zhanglingmoney.setText(GlobalVar.getSmartF(_payStructs.zhaolingmoney)+" 元");

		tv_printupdateView = (TextView)findViewById(R.id.tv_printupdate);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		layout_completeprint = (LinearLayout) findViewById(R.id.layout_completeprint);

		bt_completeButton = (Button)findViewById(R.id.bt_completed);
		bt_completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button's label doubles as state: the failure handler relabels it "取消", and
				// then the activity closes without setting a result, so the caller gets no
				// completed code.
				if(bt_completeButton.getText().toString().compareTo("取消") == 0){
					PaymentCompleteDlg.this.finish();
				}else{
					Intent intent = new Intent();
					PaymentCompleteDlg.this.setResult(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, intent);
					PaymentCompleteDlg.this.finish();
				}
			}
		});

		bt_printbillButton = (Button)findViewById(R.id.bt_printbill);
		bt_printbillButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(GlobalVar._is_maindevice){
					// Zero printers across the three lists means printing was never configured, so
					// the setup screen opens with request code 820 and printing resumes in
					// onActivityResult once the settings are saved.
					if(GlobalVar.bprinterItems.size() + GlobalVar.yprinterItems.size() + GlobalVar.kprinterItems.size() == 0){
						//从未进行打印机设置
						Intent intent = new Intent(PaymentCompleteDlg.this,PrinterXyActivity.class);
						intent.putExtra("addorupdate", true);
						startActivityForResult(intent, 820);
					}else{
						insertBillPrintWorkToWrokQunue();//本地直接打印
					}
				}
				else{
					PreferenceUtils prfPreferenceUtils = new PreferenceUtils(PaymentCompleteDlg.this);
					// With local-first checked, the bill goes to the local queue and the dialog
					// closes at once; otherwise the JSON bill is sent to the server by
					// PrintBillTask, which decides how to close after the reply.
					if(prfPreferenceUtils.readPrintBillFirstInLocalPSwitchState()){//勾选“本地打印优先”
						insertBillPrintWorkToWrokQunue_Local();
						gotoNextWork();
					}else{
						try {
							String printjsonobject = getPrinterJsonString();
							new PrintBillTask().execute(printjsonobject);
						} catch (Exception e) {
							// If building or starting the task throws, the exception is only
							// printed and the dialog stays open.
							e.printStackTrace();
						}
					}

				}
			}
		});

		tv_printupdateView.setText("正在提交数据...");
		Date paydate = Calendar.getInstance(Locale.CHINA).getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
		_billidString = formatter.format(paydate)+"-0000";//临时编号，结账成功后由服务器返回的编号替换
		SimpleDateFormat formatterdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
		// Uses the same Date as the temporary id, so the id's date part and paydt always agree.
		_paydtString = formatterdt.format(paydate);

		// Free-text fields go through GlobalVar.encodeUtf8. Amounts, IDs and paylist are appended
		// as they are.
		_parstring = "code=payment" +
				"&phone="+GlobalVar.current_phone+
				"&foodlist="+GlobalVar.encodeUtf8(foodlistString)+
				"&foodcounts="+getFoodChooseCounts()+
				"&paymoney="+_payStructs.paymoney+
				"&servicemoney="+_payStructs.servicemoney+
				"&clearmoney="+_payStructs.clearmoney+
				"&kouchumoney="+_payStructs.kouchumoney+
				"&realpaymoney="+_payStructs.realpaymoney+
				"&zhekoulv="+_payStructs.zhekoulv+
				"&paytype="+_payStructs.paytype+
				"&paydt="+_paydtString+
				"&seatname="+GlobalVar.encodeUtf8(_selectSeatName)+
				"&seatid="+_selectSeatId+
				"&seatcodeid="+selectSeatcodeid+
				"&cb=android-"+PlatformUtil.getVersion(getApplicationContext()) +//获取应用真实版本名
				"&state=0"+
				"&staffname="+GlobalVar.getUtf8StaffName()+
				"&paylist="+_payStructs.paylist+
				"&clientcode="+InstallationUtils.Id(this);

		// The queue number is added only for seat -1001, and only when it is non-empty.
		if(-1001 == _selectSeatId && _payStructs.paihao.length() > 0){
			_parstring += "&paihao="+GlobalVar.encodeUtf8(_payStructs.paihao);
		}

		// Delivery details travel as one field,
		// name/phone/address/time/packagefee/basefee/peisongfee; empty text parts become a single
		// space so no slot is blank, e.g. a missing phone gives "name/ /address/time/…".
		if(-1002 == _selectSeatId){

			String wmstringx = "";
			wmstringx += _payStructs.wmusername.length() > 0 ? _payStructs.wmusername : " ";
			wmstringx += "/";
			wmstringx += _payStructs.wmphone.length() > 0 ? _payStructs.wmphone : " ";
			wmstringx += "/";
			wmstringx += _payStructs.wmaddress.length() > 0 ? _payStructs.wmaddress : " ";
			wmstringx += "/";
			wmstringx += _payStructs.wmtime.length() > 0 ? _payStructs.wmtime : " ";
			wmstringx += "/";
			wmstringx += _payStructs.wmpackagefee;
			wmstringx += "/";
			wmstringx += _payStructs.wmbasefee;
			wmstringx += "/";
			wmstringx += _payStructs.wmpeisongfee;


			_parstring += ("&waimai="+GlobalVar.encodeUtf8(wmstringx));
		}
		/*判断是否有会员
		 * huiyuan=name/jifen/number
		 * */
		if(_payStructs.usedhuiyuan){
			String wmstringx = "";
			wmstringx += _payStructs.huiyuanname;
			wmstringx += "/";
			wmstringx += _payStructs.huiyuanjifen;
			wmstringx += "/";
			wmstringx += _payStructs.huiyuannumber;
			_parstring += ("&huiyuan="+GlobalVar.encodeUtf8(wmstringx));
		}
		/*判断是否有套餐
		 * 即格式taochanlist=tcname1/2//tcname2/1
		 * */
		if(taochanfoodlist.length() > 0){
			_parstring += ("&taochanlist="+GlobalVar.encodeUtf8(taochanfoodlist));
		}

		// When current_phone is null, no request is sent and no message reaches mHandler, so the
		// screen stays on the submitting text.
		if(null != GlobalVar.current_phone)
			new WebPostAndroidWorker(mHandler, WebPostAndroidWorker.SUBMIT_PAYMNET, _parstring).start();
	}

	/**
	 * Remote print for devices that are not the main device: posts the bill JSON as a print-bill
	 * request and treats only the exact reply "success" as done.
	 */
	private class PrintBillTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(PaymentCompleteDlg.this,"正在提交打印...");
		}
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();

			// Any other reply, including null, opens a non-cancelable dialog offering local print
			// or close; both choices finish with RESULTCODE_PAYMENTCOMPLETED.
			if (result != null && result.compareTo("success") == 0) {

				gotoNextWork();

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PaymentCompleteDlg.this)
						.setTitle("打印失败")
						.setMessage(getResources().getString(R.string.printerrorpromit))
						.setCancelable(false)
						.setPositiveButton(R.string.printlocal,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								//本机打印
								insertBillPrintWorkToWrokQunue_Local();
								gotoNextWork();
							}
						}).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								gotoNextWork();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String printjsonobject = params[0];

			String xxxString = WebPostAndroidWorker.weburl_dynamicpage;
			// The JSON is passed through GlobalVar.encodeUtf8, like the free-text fields of the
			// payment request, because it is embedded in a parameter string.
			String parString = "code=print-bill&phone="+GlobalVar.current_phone+
					"&printstring="+GlobalVar.encodeUtf8(printjsonobject);
			return WebPostAndroidWorker.printerdoInBackground(xxxString,parString);//打印的提交
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and may change
	 * views directly when the submission result arrives.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Transport errors and server rejections are shown the same way: a cancel label, the
			// print button hidden, and a red message taken from msg.obj, or else from the
			// "content" entry of the message data.
			case WebPostAndroidWorker.MESSAGE_ERROR:
			case WebPostAndroidWorker.SUBMIT_PAYMENT_UNSUCCESS:
				bt_completeButton.setText("取消");
				bt_printbillButton.setVisibility(View.GONE);

				progressBar.setVisibility(View.GONE);
				tv_printupdateView.setTextColor(Color.RED);
				tv_printupdateView.setText("结账失败?-"+(msg.obj != null ? msg.obj : msg.getData().getString("content")));

				layout_completeprint.setVisibility(View.VISIBLE);
				break;
			case WebPostAndroidWorker.SUBMIT_PAYMENT_SUCCESS:
				//获得返回的账单编号
				_billidString = msg.obj.toString();
				completedPayment();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Success changes only the UI; the result code is set later by the complete button or by a
	 * print path.
	 */
	private void completedPayment(){
		progressBar.setVisibility(View.GONE);
		tv_printupdateView.setTextColor(Color.BLUE);
		tv_printupdateView.setText("结账完成!");
		layout_completeprint.setVisibility(View.VISIBLE);
	}


	/**
	 * Main-device print: copies the payment and seat data into a BillItem and hands it to the
	 * jabber server's bill print task, with 1 as the delivery flag for seat -1002. It then sets
	 * RESULTCODE_PAYMENTCOMPLETED and finishes even when jabberserver is null and nothing was
	 * queued.
	 */
	private void insertBillPrintWorkToWrokQunue(){
		BillItem billItem = new BillItem();
		PaymentItem paymentItem = new PaymentItem();
		paymentItem.setBillid(_billidString);
		paymentItem.setFoodlist(foodlistString);
		paymentItem.setPaymoney(_payStructs.paymoney);
		paymentItem.setServicemoney(_payStructs.servicemoney);
		paymentItem.setClearmoney(_payStructs.clearmoney);
		paymentItem.setKouchumoney(_payStructs.kouchumoney);
		paymentItem.setRealpaymoney(_payStructs.realpaymoney);
		paymentItem.setPaydt(_paydtString);
		paymentItem.setZhekoulv(_payStructs.zhekoulv);
		paymentItem.setPaytype(_payStructs.paytype);
		paymentItem.setPaylist(_payStructs.paylist);
		paymentItem.setUsedhuiyuan(_payStructs.usedhuiyuan);
		paymentItem.setHuiyuanname(_payStructs.huiyuanname);
		paymentItem.setHuiyuanrebate(_payStructs.huiyuanrebate);
		paymentItem.setHuiyuanjifen(_payStructs.huiyuanjifen);
		paymentItem.setHuiyuanscores(_payStructs.huiyuanscores);
		paymentItem.setHuiyuanmoneys(_payStructs.huiyuanmoneys);
		paymentItem.setWmusername(_payStructs.wmusername);
		paymentItem.setWmphone(_payStructs.wmphone);
		paymentItem.setWmaddress(_payStructs.wmaddress);
		paymentItem.setWmtime(_payStructs.wmtime);
		paymentItem.setPaihao(_payStructs.paihao);
		//外卖费用
		paymentItem.setWmpackagefee(_payStructs.wmpackagefee);
		paymentItem.setWmbasefee(_payStructs.wmbasefee);
		paymentItem.setWmpeisongfee(_payStructs.wmpeisongfee);
		//帐单
		billItem.setPaymentItem(paymentItem);
		billItem.setFoodcounts(getFoodChooseCounts());
		billItem.setSeatname(_selectSeatName);
		billItem.setStaffname(GlobalVar.staff_name);
		billItem.setSeatopentime(_payStructs.seatopentime);

		int _ishomedelivery = 0;//外卖为1
		if(-1002 == _selectSeatId)
			_ishomedelivery = 1;

		if(GlobalVar.jabberserver != null)
		{
			GlobalVar.jabberserver.gotoBillPrintTask(this,billItem,_ishomedelivery,true);
			Log.d("ServeOneJabber","一个Server收银单打印机任务投入到队列");
		}

		//结账完成直接退出
		Intent intent = new Intent();
		PaymentCompleteDlg.this.setResult(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, intent);

		finish();
	}

	/**
	 * Builds the print JSON for the server. Keys p0 to p5 carry paymoney, servicemoney,
	 * clearmoney, kouchumoney, realpaymoney and zhekoulv in that order, and "type" is 1 for seat
	 * -1002 and 0 otherwise. If a put throws, the catch keeps the empty string, so an empty
	 * printstring is sent.
	 */
	public String getPrinterJsonString(){
		int signId = (-1002 == _selectSeatId)?1:0;
		String printestring = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", signId);
			obj.put("wmphone", _payStructs.wmphone);
			obj.put("wmaddress", _payStructs.wmaddress);
			obj.put("wmtime", _payStructs.wmtime);
			obj.put("billid", _billidString);
			obj.put("billstring", foodlistString);
			obj.put("p0", _payStructs.paymoney);
			obj.put("p1", _payStructs.servicemoney);
			obj.put("p2", _payStructs.clearmoney);
			obj.put("p3", _payStructs.kouchumoney);
			obj.put("p4", _payStructs.realpaymoney);
			obj.put("p5", _payStructs.zhekoulv);
			obj.put("paytype", _payStructs.paytype);
			obj.put("paylist", _payStructs.paylist);
			obj.put("paydt", _paydtString);
			obj.put("foodcounts", getFoodChooseCounts());
			obj.put("seatname", _selectSeatName);
			obj.put("paihao", _payStructs.paihao);
			obj.put("staffname", GlobalVar.staff_name);
			obj.put("seatopentime",_payStructs.seatopentime);
			obj.put("wmpackagefee", _payStructs.wmpackagefee);
			obj.put("wmbasefee", _payStructs.wmbasefee);
			obj.put("wmpeisongfee", _payStructs.wmpeisongfee);
			obj.put("usedhuiyuan", _payStructs.usedhuiyuan);
			obj.put("huiyuanname", _payStructs.huiyuanname);
			obj.put("huiyuanrebate", _payStructs.huiyuanrebate);
			obj.put("huiyuanjifen", _payStructs.huiyuanjifen);
			obj.put("huiyuanscores", _payStructs.huiyuanscores);
			obj.put("huiyuanmoneys", _payStructs.huiyuanmoneys);
			printestring = obj.toString();
		} catch (Exception e) {
		}
		return printestring;
	}

	/**
	 * Builds the same BillItem as the main-device path, but wraps it in a PrintFunctionSilence and
	 * adds it to the local queue taken from GlobalVar.jabberserver; nothing is queued when that
	 * queue is null. It does not finish the activity, so callers follow it with gotoNextWork.
	 */
	private void insertBillPrintWorkToWrokQunue_Local(){//在本地采用
		BillItem billItem = new BillItem();
		PaymentItem paymentItem = new PaymentItem();
		paymentItem.setBillid(_billidString);
		paymentItem.setFoodlist(foodlistString);
		paymentItem.setPaymoney(_payStructs.paymoney);
		paymentItem.setServicemoney(_payStructs.servicemoney);
		paymentItem.setClearmoney(_payStructs.clearmoney);
		paymentItem.setKouchumoney(_payStructs.kouchumoney);
		paymentItem.setRealpaymoney(_payStructs.realpaymoney);
		paymentItem.setPaydt(_paydtString);
		paymentItem.setZhekoulv(_payStructs.zhekoulv);
		paymentItem.setPaytype(_payStructs.paytype);
		paymentItem.setPaylist(_payStructs.paylist);
		paymentItem.setUsedhuiyuan(_payStructs.usedhuiyuan);
		paymentItem.setHuiyuanname(_payStructs.huiyuanname);
		paymentItem.setHuiyuanrebate(_payStructs.huiyuanrebate);
		paymentItem.setHuiyuanjifen(_payStructs.huiyuanjifen);
		paymentItem.setHuiyuanscores(_payStructs.huiyuanscores);
		paymentItem.setHuiyuanmoneys(_payStructs.huiyuanmoneys);
		paymentItem.setWmusername(_payStructs.wmusername);
		paymentItem.setWmphone(_payStructs.wmphone);
		paymentItem.setWmaddress(_payStructs.wmaddress);
		paymentItem.setWmtime(_payStructs.wmtime);
		//排号信息
		paymentItem.setPaihao(_payStructs.paihao);
		//外卖费用
		paymentItem.setWmpackagefee(_payStructs.wmpackagefee);
		paymentItem.setWmbasefee(_payStructs.wmbasefee);
		paymentItem.setWmpeisongfee(_payStructs.wmpeisongfee);
		//帐单
		billItem.setPaymentItem(paymentItem);
		billItem.setFoodcounts(getFoodChooseCounts());
		billItem.setSeatname(_selectSeatName);
		billItem.setStaffname(GlobalVar.staff_name);
		billItem.setSeatopentime(_payStructs.seatopentime);

		int _ishomedelivery = 0;//外卖为1
		if(-1002 == _selectSeatId)
			_ishomedelivery = 1;

		PrintFunctionSilence printer = new PrintFunctionSilence(this,billItem,_ishomedelivery,true);
		LocalPrintQunueBt localPrintQunueBt = GlobalVar.jabberserver.getLocalQunueBT();
		if(localPrintQunueBt != null)
		{
			localPrintQunueBt.addToQunue(printer);
			Log.d("ServeOneJabber","一个Server收银单打印机任务投入到队列");
		}
	}

	//返回之后的处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a saved printer setup for request 820 triggers printing, which also closes the
		// dialog; any other result leaves the dialog open for another try.
		if(requestCode == 820 && resultCode == PrinterXyActivity.RESULT_PRINTER_SAVED)
		{//设置完成，直接退出返回主页面
			insertBillPrintWorkToWrokQunue();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 按下返回键、Home键、设置键无反应
	 * */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for home, settings and back consumes those keys so the dialog cannot be
		// left that way; every other key gets the default handling.
		boolean nodown = false;
		nodown |= keyCode == KeyEvent.KEYCODE_HOME
				||keyCode == KeyEvent.KEYCODE_SETTINGS;
		nodown |= keyCode == KeyEvent.KEYCODE_BACK;
		if(nodown){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 根据新的账单结构，生产相应的字符串
	 * */

	//以string形式生产餐单的内容
	private String getFoodListStringFromChooseList(){
		// Builds one line per chosen item as name/count/price/1/size/isSet and joins the lines
		// with "//". An empty size becomes a single space, and isSet is "1" only for the set-meal
		// food type. For example, two items give "Rice/2/3.5/1/ /0//Set A/1/20/1/large/1". It
		// reads GlobalVar.chooseItems and is called only for seat ids -1001 and -1002.
		String tempCString = "";
		for (ChooseItem chooseItem : GlobalVar.chooseItems) {
			String lineitemString="";
			lineitemString+=chooseItem.getFoodItem().getName();
			lineitemString+="/";
			lineitemString+=(chooseItem.getCounts());
			lineitemString+="/";
			lineitemString+=chooseItem.getPrice();
			lineitemString+="/";
			lineitemString+=1;
			lineitemString+="/";
			/*小份、码头*/
			String sizemodels = "";
			sizemodels += chooseItem.getSizemodels().length() > 0 ? chooseItem.getSizemodels() : " ";
			lineitemString += sizemodels;
			lineitemString+="/";
			/*是否是套餐*/
			String istaochan = "0";
			if(GlobalVar.TAOCHAN_FTYPE_ID == chooseItem.getFoodItem().getFtypeid())
				istaochan = "1";
			lineitemString += istaochan;

			if(tempCString.length() > 0)
				tempCString += "//";

			tempCString += lineitemString;
		}
		return tempCString;
	}


	//返回选中的餐品分数

	private float getFoodChooseCounts(){
		// Float sum of item counts; for ordinary seats, items in state -1 are skipped, e.g. counts
		// 2 and 1.5 plus a state -1 item of 3 give 3.5.
		float foodCounts = 0;
		if(-1001 == _selectSeatId || -1002 == _selectSeatId)//外卖，代煮
		{
			for (ChooseItem chooseItem : GlobalVar.chooseItems) {
				foodCounts += chooseItem.getCounts();
			}
		}
		else
		{
			for (ChooseItem chooseItem : downbilllist) {
				if(-1 != chooseItem.getState())//对于预点的
					foodCounts += chooseItem.getCounts();
			}
		}
		return foodCounts;
	}

	/*获取该账单的套餐集合*/
	private String combineTaochanFoods(List<ChooseItem> _chooseItems){
		List<FoodTaochan> rstlist = new ArrayList<FoodTaochan>();
		for (ChooseItem chooseItem : _chooseItems) {
			//先确定是套餐&&确定该项是有效的
			if(GlobalVar.TAOCHAN_FTYPE_ID == chooseItem.getFoodItem().getFtypeid() && chooseItem.getState() >= 0){
				//得到套餐内单菜的集合
				List<FoodTaochan> taochanFoods = GlobalVar.DecodeTaochanList(chooseItem.getFoodItem().getTaochanlist());
				for (int i = 0; i < taochanFoods.size(); i++) {
					FoodTaochan foodTaochan = taochanFoods.get(i);
					//每个个数*对应套餐个数
					foodTaochan.setCount(foodTaochan.getCount() * chooseItem.getCounts());
					//查找是否有重复项
					FoodTaochan foundTaochan = null;
					for (FoodTaochan foodTaochan2 : rstlist) {
						if(foodTaochan.getName().compareTo(foodTaochan2.getName()) == 0){
							foundTaochan = foodTaochan2;
							break;
						}
					}
					if(foundTaochan != null){
						foundTaochan.setCount(foundTaochan.getCount()+foodTaochan.getCount());//个数增加
					}else{
						rstlist.add(foodTaochan);
					}
				}
			}
		}
		/*结果处理成String->split( "//");*/
		String rstString = "";
		for (FoodTaochan foodTaochan2 : rstlist) {
			if(rstString.length() > 0)
				rstString += "//";
			rstString += (foodTaochan2.getName()+"/"+foodTaochan2.getCount());
		}

		return rstString;
	}

	/*结账完成，回退到上一级*/
	private void gotoNextWork(){
		Intent intent = new Intent();
		PaymentCompleteDlg.this.setResult(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, intent);
		PaymentCompleteDlg.this.finish();
	}

}
