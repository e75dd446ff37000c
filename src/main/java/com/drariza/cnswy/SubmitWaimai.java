/*
 * Collects a delivery phone number and address in a dialog-styled activity and returns them to the
 * caller with setResult. Stored phone/address pairs from the Waimais table are loaded into two
 * parallel lists, which feed the two autocomplete fields. Picking a known phone fills in its
 * address. On submit, the cleaned phone either adds a new row or updates that phone's address, and
 * the result intent also tells whether kitchen printing is possible. Ten suffix buttons append
 * common address words, and Back/Home/Settings keys are consumed so only the buttons close the
 * screen.
 */
package com.drariza.cnswy;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.db.PaymentDatabase;

import java.util.ArrayList;
import java.util.List;

public class SubmitWaimai extends SwyActivity {

	private Button submitok = null;
	private Button submitcacel = null;
	private AutoCompleteTextView phoneAutoCompleteTextView = null;
	private AutoCompleteTextView addressAutoCompleteTextView = null;
	private TextView tv_pritnerstateView = null;

	/**
	 * Turned false in onCreate when there are no kitchen printers, and returned to the caller as
	 * "canprintbill".
	 */
	private boolean canprintbill = true;
	/**
	 * Parallel lists: wmaddress at index i is the address stored with wmphones at index i. The
	 * adapters are built on these same lists.
	 */
	private List<String> wmphones = new ArrayList<String>();
	private List<String> wmaddress = new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.submit_waimai);
		// Touching outside the dialog window does not close it.
		setFinishOnTouchOutside(false);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_mainwaimai);
		int dialogwidth = (int) getResources().getDimension(
				R.dimen.popupdialog_width);
		// Width is capped at 75% of the screen. With screen_width 1080 the cap is 810, so a 900px
		// dimen shrinks to 810 and a 700px one is left alone.
		int maxdialogwidth = Math.round(GlobalVar.screen_width * 0.75f);
		if (dialogwidth > maxdialogwidth) {
			ViewGroup.LayoutParams lParams = layout.getLayoutParams();
			lParams.width = maxdialogwidth;
			layout.setLayoutParams(lParams);
		}

		this.setTitle("外卖" + getResources().getString(R.string.submitdlg_title));
		// Must run before the adapters are created so both suggestion lists start filled.
		loadWaimaiDatas();

		ArrayAdapter<String> wmphoneadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, wmphones);
		phoneAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.wm_telphone_id);
		phoneAutoCompleteTextView.setSelectAllOnFocus(true);
		phoneAutoCompleteTextView.setAdapter(wmphoneadapter);
		// Choosing a suggested phone fills in the address stored with it.
		phoneAutoCompleteTextView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String sPhoneNO = phoneAutoCompleteTextView.getText()
								.toString();
						completedWmInfoByPhone(sPhoneNO);
					}
				});

		ArrayAdapter<String> wmaddressadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, wmaddress);
		addressAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.wm_address_id);
		addressAutoCompleteTextView.setSelectAllOnFocus(true);
		addressAutoCompleteTextView.setAdapter(wmaddressadapter);

		submitok = (Button) findViewById(R.id.bt_submitok);
		submitok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sPhoneNo = phoneAutoCompleteTextView.getText()
						.toString();
				// Symbols are removed before the empty check and the list lookup, so the saved and
				// returned phone is the cleaned text.
				sPhoneNo = GlobalVar.clearSpecialSymbols(sPhoneNo);
				String sAddress = addressAutoCompleteTextView.getText()
						.toString();
				sAddress = GlobalVar.clearSpecialSymbols(sAddress);
				if (sPhoneNo.length() <= 0) {
					Toast.makeText(SubmitWaimai.this, "电话号码无效?",
							Toast.LENGTH_LONG).show();
					return;
				}
				// The lookup uses the list loaded in onCreate. A known phone has its address
				// overwritten, and an unknown one gets a new row.
				boolean isInList = wmphones.contains(sPhoneNo);

				if (isInList == false) {
					// 写入数据库, 供下次调用。
					writeNewWminfoToDb(sPhoneNo, sAddress);
				} else {
					// 更新数据库。
					updateWmAddressByPhone(sPhoneNo, sAddress);
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("canprintbill", canprintbill);
				resultIntent.putExtra("wmphone", sPhoneNo);
				resultIntent.putExtra("wmaddress", sAddress);
				// Sends the printer flag, phone and address back to the caller under this result
				// code.
				setResult(FanShuActivity.RESULTCODE_SUBMITASKING_WM, resultIntent);
				finish();
			}
		});

		submitcacel = (Button) findViewById(R.id.bt_submitcancel);
		submitcacel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_pritnerstateView = (TextView) findViewById(R.id.tv_printerstate);
		Button bt_addr1Button = (Button) findViewById(R.id.bt_addr1);
		bt_addr1Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr2Button = (Button) findViewById(R.id.bt_addr2);
		bt_addr2Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr3Button = (Button) findViewById(R.id.bt_addr3);
		bt_addr3Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr4Button = (Button) findViewById(R.id.bt_addr4);
		bt_addr4Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr5Button = (Button) findViewById(R.id.bt_addr5);
		bt_addr5Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr6Button = (Button) findViewById(R.id.bt_addr6);
		bt_addr6Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr7Button = (Button) findViewById(R.id.bt_addr7);
		bt_addr7Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr8Button = (Button) findViewById(R.id.bt_addr8);
		bt_addr8Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr9Button = (Button) findViewById(R.id.bt_addr9);
		bt_addr9Button.setOnClickListener(new OnAutoAddressTishiListener());
		Button bt_addr10Button = (Button) findViewById(R.id.bt_addr10);
		bt_addr10Button.setOnClickListener(new OnAutoAddressTishiListener());

		// With no kitchen printers, the warning text is shown and canprintbill goes false.
		// Otherwise the warning view stays as the layout defines it.
		int kprintnumber = GlobalVar.kprinterItems.size();
		if (kprintnumber <= 0) {
			tv_pritnerstateView.setVisibility(View.VISIBLE);
			String txt = "注意：你还没有厨房打印机，应该先到数据管理器「厨房打印机」中添加打印机！不然，你的下单数据和外卖信息无法打印，不方便告知厨房和送餐!";
			tv_pritnerstateView.setText(txt);
			canprintbill = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Linear search over wmphones, and the first equal entry fills both fields, so if a phone
	 * appears twice the earliest row wins. With no match the phone is kept and the address
	 * cleared, and an empty phone changes nothing.
	 */
	private void completedWmInfoByPhone(String sPhoneNO) {
		boolean hadinMyList = false;
		if (sPhoneNO.length() > 0) {
			for (int listi = 0; listi < wmphones.toArray().length; listi++) {
				String str = wmphones.get(listi);
				if (sPhoneNO.compareTo(str) == 0) {
					hadinMyList = true;
					phoneAutoCompleteTextView.setText(wmphones.get(listi));
					addressAutoCompleteTextView.setText(wmaddress.get(listi));
					break;
				}
			}
		}

		if (hadinMyList == false) {
			if (sPhoneNO.length() > 0) {
				phoneAutoCompleteTextView.setText(sPhoneNO);
				addressAutoCompleteTextView.setText("");
			}
		}
	}

	/**
	 * Returning true consumes these three key codes, so the dialog is closed only through its
	 * buttons. All other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOKCancleKey = ((keyCode == KeyEvent.KEYCODE_SETTINGS)
				| (keyCode == KeyEvent.KEYCODE_BACK) | (keyCode == KeyEvent.KEYCODE_HOME));
		if (isOKCancleKey) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Opens payment_db.sqlite under programpath, inserts one Waimais row with empty name and info,
	 * and closes it. It does not check for duplicates; the submit handler calls it only for phones
	 * not in wmphones.
	 */
	protected void writeNewWminfoToDb(String sPhoneNO, String sAddress) {
		String path = GlobalVar.programpath;
		String dbp = path + "/payment_db.sqlite";
		PaymentDatabase pdb = new PaymentDatabase(this, dbp);
		SQLiteDatabase db = pdb.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("phone", sPhoneNO);
		values.put("name", "");
		values.put("address", sAddress);
		values.put("info", "");
		db.insert("Waimais", null, values);
		db.close();
	}

	/**
	 * Overwrites the address of every Waimais row whose phone equals sPhoneNO, leaving the other
	 * columns as they were.
	 */
	private void updateWmAddressByPhone(String sPhoneNO, String sAddress) {
		String path = GlobalVar.programpath;
		String dbp = path + "/payment_db.sqlite";
		PaymentDatabase pdb = new PaymentDatabase(this, dbp);
		SQLiteDatabase db = pdb.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("address", sAddress);
		db.update("Waimais", values, "phone=?", new String[] { sPhoneNO });
		db.close();

	}

	/**
	 * Reads all Waimais rows in query order into the parallel lists. It is called once, from
	 * onCreate.
	 */
	private void loadWaimaiDatas() {
		String path = GlobalVar.programpath;
		String dbp = path + "/payment_db.sqlite";
		PaymentDatabase pdb = new PaymentDatabase(this, dbp);
		SQLiteDatabase db = pdb.getReadableDatabase();
		Cursor cursor = db.rawQuery("select phone, address from Waimais", null);
		while (cursor.moveToNext()) {
			String phone = cursor.getString(cursor.getColumnIndex("phone"));
			String address = cursor.getString(cursor.getColumnIndex("address"));
			wmphones.add(phone);
			wmaddress.add(address);
		}
		cursor.close();
		db.close();
	}

	/**
	 * One instance per suffix button. The clicked view's id picks the word, which is appended to
	 * the end of the address text, and an unknown id appends nothing.
	 */
	private class OnAutoAddressTishiListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String strkey = "";
			switch (v.getId()) {
			case R.id.bt_addr1:
				strkey = "街";
				break;
			case R.id.bt_addr2:
				strkey = "路";
				break;
			case R.id.bt_addr3:
				strkey = "楼";
				break;
			case R.id.bt_addr4:
				strkey = "巷";
				break;
			case R.id.bt_addr5:
				strkey = "栋";
				break;
			case R.id.bt_addr6:
				strkey = "号";
				break;
			case R.id.bt_addr7:
				strkey = "单元";
				break;
			case R.id.bt_addr8:
				strkey = "室";
				break;
			case R.id.bt_addr9:
				strkey = "房";
				break;
			case R.id.bt_addr10:
				strkey = "公司";
				break;
			default:
				strkey = "";
				break;
			}
			if (strkey.length() > 0) {
				addressAutoCompleteTextView.append(strkey);
			}
		}

	}

}
