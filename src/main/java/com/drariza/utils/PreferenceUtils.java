/*
 * Persists the app's settings as single keys in the application's default SharedPreferences:
 * server address and port, shop details, last login values, printer choices, feature switches,
 * business times and a counter. Each value has a private key constant and a save/read pair. A save
 * opens an editor, puts one value and commits it. A read returns the stored value or a fixed
 * default. The constructor fills two static fields that every instance and method shares, so one
 * instance must be built before any method is called.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class PreferenceUtils
{
	/**
	 * The string values of these keys are the names written to storage, so renaming one leaves
	 * values saved under the old name unread. Each key must keep one value type, because reading
	 * it with a getter of another type throws ClassCastException.
	 */
	private static final String KEY_BTNAME = "bluetooth_name";
	private static final String KEY_BTADDRESS = "bluetooth_address";
	private static final String KEY_BTSTATE="bluetooth_state";
	private static final String KEY_SERVERIP="server_ip";
	private static final String KEY_INNNAME="inn_name";
	private static final String KEY_INNPHONE="inn_phone";
	private static final String KEY_INNADDRESS="inn_address";
	private static final String KEY_SERVERPORT="server_port";
	private static final String KEY_LASTLOGOPHONE="last_logo_phone";
	private static final String KEY_LASTLOGOPHONEPASSWORD="last_logo_phone_pasword";
	private static final String KEY_LASTLOGOIP="last_logo_ipaddress";
	private static final String KEY_LOGINED="user_logined";
	private static final String KEY_SHOWME_GAINGUANGGAO="normalpos_showmeagian";
	private static final String KEY_GRID_SEATA="seats_grid_columns";
	private static final String KEY_GRID_FRAGMENT="fragment_grid_columns";
	private static final String KEY_SWITCH_KC="switch_kuaichan";
	private static final String KEY_SWITCH_WM="switch_waimai";
	private static final String KEY_PAIHAO_TYPE="paihao_type";
	private static final String KEY_KITCHENPRINT_PAPERS="kitchen_print_papers";
	private static final String KEY_PAYBILLPRINT_PAPERS="paybill_print_papers";
	private static final String KEY_SWITCH_KPBYONE="switch_kitchenprintbyone";
	private static final String KEY_SWITCH_NOPBYBLUETOOTH="switch_nokitchenprintbybluetooth";
	private static final String KEY_SWITCH_OPENCASHBOX="switch_printbill_opencashbox";
	private static final String KEY_SWITCH_USEDPASSWORDWHENENTERBACK="switch_usedpasswordwhenenterback";
	private static final String KEY_SWITCH_OPENCASHBOXUSEDPASS="switch_opencashboxusedpassword";
	private static final String KEY_SWITCH_STOCKMANAGEUSEDPASS="switch_stockmanageusedpass";
	private static final String KEY_SWITCH_PRINTBILLFIRSTINLOCALP="switch_printbillfirstinlocalp";
	private static final String KEY_SWITCH_RECORDPAYMENT_TO_NOTEPAD="switch_recordpaymenttonotepad";
	private static final String KEY_SWITCH_WEIXINQRCODE="switch_weixinqrcode";
	private static final String KEY_SWITCH_ZHIFUBAOQRCODE="switch_zhifubaoqrcode";
	private static final String KEY_SWITCH_ACCEPT_OUTSIDEBILL="switch_acceptoutsidebill";
	private static final String KEY_SCREEN_DIRECTION="switch_screen_direction";
	
	/**
	 * Both printer-id keys hold ints whose unset default of -1 equals the id PrinterStruct gives
	 * its first list entry.
	 */
	private static final String KEY_BILLPRINTERID="bill_bluetooth_printerid";
	private static final String KEY_HUACAIPRINTERID="huacai_kitchen_printerid";
	
	private static final String KEY_DEFAULTSHEET="default_sheet";
	private static final String KEY_ACCOUNT_PHONE="last_login_accountphone";
	
	private static final String KEY_PERSONNELLOGOPHONE="last_personnel_logo_phone";
	private static final String KEY_PERSONNELLOGOPASSWORD="last_personnel_logo_password";
	
	//unique-code
	private static final String KEY_UNICODE_DEVICE_NUMBER="device_unicode_code_number";
	
	private static final String KEY_ACCEPTE_USER_PERMISSION="accepte_user_permission";//是否已经申请权限
	private static final String KEY_IS_MAINDEVICE="is_main_device";//是否设置成主设备
	private static final String KEY_BUSINESSPOINT_HOUR1="business_point_hour1";//营业点
	private static final String KEY_BUSINESSPOINT_MINUTE1="business_point_minute1";//营业点
	private static final String KEY_BUSINESSPOINT_HOUR2="business_point_hour2";//营业点
	private static final String KEY_BUSINESSPOINT_MINUTE2="business_point_minute2";//营业点
	private static final String KEY_PLAYVOICE_DOWNBILL="playvoice_normaldown";//是否播放语音
	private static final String KEY_PLAYVOICE_SMALLPROGRAM="playvoice_smallprogramdown";//是否播放语音
	
	/**
	 * Holds a counter rather than a flag: upIgnoreBatteryOptimized raises it by one on each call.
	 */
	private final static String KEY_ACCEPTE_IGNORE_BATTERY="accepte_ignore_batteryoptimized";//忽略省电模式的设置
	
	private static final String KEY_LAST_INNXML_MODIFIEDTIME="last_modifiedtime_innxml";//最后一次获取的时间
	
	private final static String KEY_IS_MQTTDEVICE="is_mqtt_device";//是否设置成mqtt设备
	
	private final static String KEY_SWITCH_ASKINGPRINTKITCHEN="switch_askingprintkitchenwhenxiadan";//下单时是否询问打印厨存，否则不询问
	
	private final static String KEY_SWITCH_CHOOSECOUNTWHENNUM1="switch_choosecountwhennum1";//是否桌台点菜按钮弹出加减数量的选择，默认不用
	
	private final static String KEY_SWITCH_ISBILLPRINTOPENTIMES="switch_isbillprintopentimes";//结账打印厨存的小票是否第二次是否打开钱箱，默认不用
	
	/**
	 * Static, so it is shared by every instance. It stays null until the first constructor runs,
	 * and any save or read before then throws NullPointerException.
	 */
	private static SharedPreferences preference;
	
	/**
	 * Set from getApplicationContext(), so this static reference holds the application-wide
	 * context rather than whatever Activity or Service was passed in.
	 */
	private static Context mContext;
	
	public PreferenceUtils(Context context)
	{
		// Each construction overwrites both statics, but getDefaultSharedPreferences returns the
		// same store for the same application, so instances built earlier keep working on the same
		// data.
		mContext = context.getApplicationContext();
		preference = PreferenceManager
				.getDefaultSharedPreferences(mContext);
	}
	
	public  void setAccountPhone(String accountphone)
	{
		// commit() writes synchronously on the calling thread and returns whether the write
		// succeeded. Every save method in this class ignores that result, so a failed write goes
		// unnoticed.
		Editor editor = preference.edit();
		editor.putString(KEY_ACCOUNT_PHONE, accountphone);
		editor.commit();
	}
	public  String getAccountPhone()
	{
		// A missing value reads as the empty string, unlike the Bluetooth name and address, which
		// read as null.
		return preference.getString(KEY_ACCOUNT_PHONE, "");
	}
	
	public  void saveBlutToothName(String btName)
	{
		// Passing null to putString removes the key, so a later read falls back to the default,
		// here null.
		Editor editor = preference.edit();
		editor.putString(KEY_BTNAME, btName);
		editor.commit();
	}
	
	public  String readBlutToothName()
	{
		// Returns null until a name is saved, so callers must check the result before using it.
		return preference.getString(KEY_BTNAME, null);
	}
	
	public  void saveBlutToothAddress(String address)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_BTADDRESS, address);
		editor.commit();
	}
	
	public  String readBlutToothAddress()
	{
		return preference.getString(KEY_BTADDRESS, null);
	}
	
	public  void saveServerIpaddress(String serip)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_SERVERIP, serip);
		editor.commit();
	}
	
	public  String readServerIpaddress()
	{
		return preference.getString(KEY_SERVERIP, "203.0.113.10");
	}
	
	public  void saveDefaultSheet(int sheettype)
	{
		Editor editor = preference.edit();
		editor.putInt(KEY_DEFAULTSHEET, sheettype);
		editor.commit();
	}
	
	public  int readDefaultSheet()
	{
		// Unset reads 0. The seat and fragment grid column counts below also default to 0.
		return preference.getInt(KEY_DEFAULTSHEET, 0);
	}
	
	public  void saveServerPort(int port)
	{
		Editor editor = preference.edit();
		editor.putInt(KEY_SERVERPORT, port);
		editor.commit();
	}
	
	public  int readServerPort()
	{
		return preference.getInt(KEY_SERVERPORT, 7779);
	}
	public void saveLastLogoPhone(String phone)
	{
		// Phone, password and IP are saved by three independent commits, so a failure between the
		// calls can leave them out of step with each other.
		Editor editor = preference.edit();
		editor.putString(KEY_LASTLOGOPHONE, phone);
		editor.commit();
	}
	
	public String readLastLogoPhone()
	{
		return preference.getString(KEY_LASTLOGOPHONE, "");
	}
	
	public void saveLastLogoPhonePassword(String phonepassword)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_LASTLOGOPHONEPASSWORD, phonepassword);
		editor.commit();
	}
	
	public String readLastLogoPhonePassword()
	{
		return preference.getString(KEY_LASTLOGOPHONEPASSWORD, "");
	}
	
	public void saveLastLogoIP(String ip)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_LASTLOGOIP, ip);
		editor.commit();
	}
	
	public String readLastLogoIP()
	{
		return preference.getString(KEY_LASTLOGOIP, "");
	}
	
	public void saveShowMeAgin(boolean show)
	{
		Editor editor = preference.edit();
		editor.putBoolean(KEY_SHOWME_GAINGUANGGAO, show);
		editor.commit();
	}
	
	public boolean readShowMeAgin()
	{
		// Defaults to true, so the flag reads as enabled until false is saved.
		return preference.getBoolean(KEY_SHOWME_GAINGUANGGAO, true);
	}
	
	public void saveInnName(String InnName)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_INNNAME, InnName);
		editor.commit();
	}
	
	public String readInnName()
	{
		return preference.getString(KEY_INNNAME, "");
	}
	
	public void saveInnPhone(String InnPhone)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_INNPHONE, InnPhone);
		editor.commit();
	}
	
	public String readInnPhone()
	{
		return preference.getString(KEY_INNPHONE, "");
	}
	
	public void saveInnAddress(String Address)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_INNADDRESS, Address);
		editor.commit();
	}
	
	public String readInnAddress()
	{
		return preference.getString(KEY_INNADDRESS, "");
	}
	
	public void saveLoginState(boolean logined)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_LOGINED, logined);
		editor.commit();
	}
	
	public boolean readLoginState()
	{
		// Defaults to false, so a fresh install reads false here until true is saved.
		return preference.getBoolean(KEY_LOGINED, false);
	}
	
	public void saveSeatGridColumns(int columnsnum)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_GRID_SEATA, columnsnum);
		editor.commit();
	}
	
	public int readSeatGridColumns()
	{
		// An unset value reads 0, not a preset column count.
		return preference.getInt(KEY_GRID_SEATA, 0);
	}
	
	public void saveFragmentGridColumns(int columnsnum)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_GRID_FRAGMENT, columnsnum);
		editor.commit();
	}
	
	public int readFragmentGridColumns()
	{
		return preference.getInt(KEY_GRID_FRAGMENT, 0);
	}
	
	public void saveKcSwitchState(boolean kc)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_KC, kc);
		editor.commit();
	}
	
	public boolean readKcSwitchState()
	{
		// The kc and wm switches default to true. So do the no-kitchen-print-by-Bluetooth,
		// record-payment, Weixin and Zhifubao switches and both voice switches.
		return preference.getBoolean(KEY_SWITCH_KC, true);
	}
	
	public void saveWmSwitchState(boolean wm)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_WM, wm);
		editor.commit();
	}
	
	public boolean readWmSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_WM, true);
	}
	
	public void savePaihaoType(int type)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_PAIHAO_TYPE, type);
		editor.commit();
	}
	
	public int readPaihaoType()
	{
		// Unlike the other int settings, this type and the two paper counts below default to 1
		// rather than 0.
		return preference.getInt(KEY_PAIHAO_TYPE, 1);
	}
	
	public void saveKitchenPrintPapers(int papers)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_KITCHENPRINT_PAPERS, papers);
		editor.commit();
	}
	
	public int readKitchenPrintPapers()
	{
		return preference.getInt(KEY_KITCHENPRINT_PAPERS, 1);
	}
	
	public void savePaybillPrintPapers(int papers)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_PAYBILLPRINT_PAPERS, papers);
		editor.commit();
	}
	
	public int readPaybillPrintPapers()
	{
		return preference.getInt(KEY_PAYBILLPRINT_PAPERS, 1);
	}
	
	public void saveKitchenPrintByOneSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_KPBYONE, select);
		editor.commit();
	}
	
	public boolean readKitchenPrintByOneSwitchState()
	{
		// Defaults to false, while the neighbouring no-kitchen-print-by-Bluetooth switch defaults
		// to true, so on a fresh install the two read opposite values.
		return preference.getBoolean(KEY_SWITCH_KPBYONE, false);
	}
	
	public void saveNokitchenprintbybluetoothSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_NOPBYBLUETOOTH, select);
		editor.commit();
	}
	
	public boolean readNokitchenprintbybluetoothSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_NOPBYBLUETOOTH, true);
	}
	
	public void saveBillOpenCashBoxSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_OPENCASHBOX, select);
		editor.commit();
	}
	
	public boolean readBillOpenCashBoxSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_OPENCASHBOX, false);
	}
	
	public void saveUsedPasswordWhenEnterBackSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_USEDPASSWORDWHENENTERBACK, select);
		editor.commit();
	}
	
	public boolean readUsedPasswordWhenEnterBackSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_USEDPASSWORDWHENENTERBACK, false);
	}
	
	public void saveOpenCashBoxUsedPassSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_OPENCASHBOXUSEDPASS, select);
		editor.commit();
	}
	
	public boolean readOpenCashBoxUsedPassSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_OPENCASHBOXUSEDPASS, false);
	}
	
	public void savePrintBillFirstInLocalPSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_PRINTBILLFIRSTINLOCALP, select);
		editor.commit();
	}
	
	public boolean readPrintBillFirstInLocalPSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_PRINTBILLFIRSTINLOCALP, false);
	}
	
	public void saveRecordPaymentToNotepadSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_RECORDPAYMENT_TO_NOTEPAD, select);
		editor.commit();
	}
	
	public boolean readRecordPaymentToNotepadSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_RECORDPAYMENT_TO_NOTEPAD, true);
	}

	public void saveWeixinSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_WEIXINQRCODE, select);
		editor.commit();
	}
	
	public boolean readWeixinSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_WEIXINQRCODE, true);
	}
	
	public void saveZhifubaoSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_ZHIFUBAOQRCODE, select);
		editor.commit();
	}
	
	public boolean readZhifubaoSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_ZHIFUBAOQRCODE, true);
	}
	
	//接收外单设置
	public void saveAcceptOutsideBillSwitchState(boolean select)
	{
		// Each switch is its own commit, so a screen that toggles several switches writes each one
		// separately.
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_ACCEPT_OUTSIDEBILL, select);
		editor.commit();
	}
	
	public boolean readAcceptOutsideBillSwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_ACCEPT_OUTSIDEBILL, false);
	}
	
	
	public void _saveBillPrinterId(int id)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_BILLPRINTERID, id);
		editor.commit();
	}
	
	public int _readBillPrinterId()
	{
		// Unset reads -1. Passing "-1" to PrinterStruct.getPrinterItemByPrinterId finds its first
		// entry rather than null.
		return preference.getInt(KEY_BILLPRINTERID, -1);
	}
	
	//画菜
	public void _saveHuaCaiPrinterId(int id)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_HUACAIPRINTERID, id);
		editor.commit();
	}
	
	public int _readHuaCaiPrinterId()
	{
		// Uses the same -1 default as the bill printer id.
		return preference.getInt(KEY_HUACAIPRINTERID, -1);
	}
	
	
	
	public void saveLastPersonnelLogoPhone(String phone)
	{
		Editor editor = preference.edit();
		// The personnel login pair uses its own keys, apart from the last-login phone and
		// password, so saving one login does not overwrite the other.
		editor.putString(KEY_PERSONNELLOGOPHONE, phone);
		editor.commit();
	}
	
	public String readLastPersonnelLogoPhone()
	{
		return preference.getString(KEY_PERSONNELLOGOPHONE, "");
	}
	
	public void saveLastPersonnelLogoPassword(String phonepassword)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_PERSONNELLOGOPASSWORD, phonepassword);
		editor.commit();
	}
	
	public String readLastPersonnelLogoPassword()
	{
		return preference.getString(KEY_PERSONNELLOGOPASSWORD, "");
	}
	
	
	//unique-code
	public void saveDeviceUnicodeNumber(String unicodenumber)
	{
		Editor editor=preference.edit();
		editor.putString(KEY_UNICODE_DEVICE_NUMBER, unicodenumber);
		editor.commit();
	}
	
	public String readDeviceUnicodeNumber()
	{
		return preference.getString(KEY_UNICODE_DEVICE_NUMBER,"");
	}
	
	
	//switch_screen_direction
	public void saveScreenDirection(boolean direction)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SCREEN_DIRECTION, direction);
		editor.commit();
	}
	
	/**
	 * The caller supplies the default, so while the key is unset, different callers can see
	 * different values.
	 */
	public boolean readScreenDirection(boolean value)
	{
		return preference.getBoolean(KEY_SCREEN_DIRECTION, value);
	}
	
	
	//accepte_user_permission
	public void setHadAskingAccepteUserPermission()
	
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_ACCEPTE_USER_PERMISSION, true);
		editor.commit();
	}
	
	/**
	 * Stores false rather than removing the key. Reads give false either way, so a cleared flag
	 * and a never-set flag look the same.
	 */
	public void clearHadAskingAccepteUserPermission()
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_ACCEPTE_USER_PERMISSION, false);
		editor.commit();
	}
	
	public boolean isAskingAccepteUserPermission()
	{
		// Reads true only after setHadAskingAccepteUserPermission has run and no clear has run
		// since.
		return preference.getBoolean(KEY_ACCEPTE_USER_PERMISSION, false);
	}
	
	//is_main_device
	public void saveIsMainDevice(boolean value)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_IS_MAINDEVICE, value);
		editor.commit();
	}
	
	public boolean readIsMainDevice()
	{
		// Defaults to false until saveIsMainDevice(true) is called. The MQTT flag below behaves
		// the same way.
		return preference.getBoolean(KEY_IS_MAINDEVICE,false);
	}
	
	
	
	//mqtt
	public void setMqttDevice(boolean value)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_IS_MQTTDEVICE, value);
		editor.commit();
	}
	
	public boolean isMqttDevice()
	{
		return preference.getBoolean(KEY_IS_MQTTDEVICE,false);
	}
	
	//switch_choosecountwhennum1
	public void saveChooseCountWhenNum1SwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_CHOOSECOUNTWHENNUM1, select);
		editor.commit();
	}
	
	public boolean readChooseCountWhenNum1SwitchState()
	{
		return preference.getBoolean(KEY_SWITCH_CHOOSECOUNTWHENNUM1, false);
	}
	
	
	//---------------------------------------------------------------
	
	
	//营业点
	public void saveBusinessHour1(int value)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_BUSINESSPOINT_HOUR1, value);
		editor.commit();
	}
	
	/**
	 * The hour and minute of each business point are separate keys, committed one at a time, so
	 * saving a time takes two calls. A read between those calls sees the new hour with the old
	 * minute. Each part defaults to 0, so an unset point reads as 0:00.
	 */
	public int readBusinessHour1()
	{
		return preference.getInt(KEY_BUSINESSPOINT_HOUR1, 0);
	}
	
	public void saveBusinessMinute1(int value)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_BUSINESSPOINT_MINUTE1, value);
		editor.commit();
	}
	
	public int readBusinessMinute1()
	{
		return preference.getInt(KEY_BUSINESSPOINT_MINUTE1, 0);
	}
	
	public void saveBusinessHour2(int value)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_BUSINESSPOINT_HOUR2, value);
		editor.commit();
	}
	
	public int readBusinessHour2()
	{
		// The second hour and minute pair follows the same rules as the first: separate commits,
		// and both default to 0.
		return preference.getInt(KEY_BUSINESSPOINT_HOUR2, 0);
	}
	
	public void saveBusinessMinute2(int value)
	{
		Editor editor=preference.edit();
		editor.putInt(KEY_BUSINESSPOINT_MINUTE2, value);
		editor.commit();
	}
	
	public int readBusinessMinute2()
	{
		return preference.getInt(KEY_BUSINESSPOINT_MINUTE2, 0);
	}
	
	
	public void setPlayVoiceDownbill(boolean value)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_PLAYVOICE_DOWNBILL, value);
		editor.commit();
	}
	
	public boolean getPlayVoiceDownbill()
	{
		// Both voice switches default to true, so they read as on until false is saved.
		return preference.getBoolean(KEY_PLAYVOICE_DOWNBILL, true);
	}
	
	
	public void setPlayVoiceSmallprogram(boolean value)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_PLAYVOICE_SMALLPROGRAM, value);
		editor.commit();
	}
	
	public boolean getPlayVoiceSmallprogram()
	{
		return preference.getBoolean(KEY_PLAYVOICE_SMALLPROGRAM, true);
	}
	
	
	//KEY_SWITCH_STOCKMANAGEUSEDPASS
	public void saveStockManageUsedPassSwitchState(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_STOCKMANAGEUSEDPASS, select);
		editor.commit();
	}
	
	public boolean readStockManageUsedPassSwitchState()
	{
		// Defaults to false, like the other used-password switches.
		return preference.getBoolean(KEY_SWITCH_STOCKMANAGEUSEDPASS, false);
	}
	
	//accepte_ignore_batteryoptimized
	public void upIgnoreBatteryOptimized()
	{
		Editor editor=preference.edit();
		// This read goes to the store, not to the open editor, so it sees the last committed
		// count. For example, a stored 2 is written back as 3, and the first call on a fresh
		// install stores 1.
		int oldvalue=readIgnoreBatteryOptimized();
		// At Integer.MAX_VALUE the +1 wraps to Integer.MIN_VALUE.
		editor.putInt(KEY_ACCEPTE_IGNORE_BATTERY, oldvalue+1);
		editor.commit();
	}
	
	public int readIgnoreBatteryOptimized()
	{
		// An unset value reads 0, so the value equals the number of completed increments.
		return preference.getInt(KEY_ACCEPTE_IGNORE_BATTERY, 0);
	}
	
	//last_modifiedtime_innxml
	public void saveLastInnxmlModifiedtime(String value)
	{
		Editor editor = preference.edit();
		editor.putString(KEY_LAST_INNXML_MODIFIEDTIME, value);
		editor.commit();
	}
	
	public String readLastInnxmlModifiedtime()
	{
		// Kept as an opaque string, so any comparing or parsing of the time is left to the caller.
		// Returns the empty string until a value is saved.
		return preference.getString(KEY_LAST_INNXML_MODIFIEDTIME, "");
	}
	
	//switch_askingprintkitchenwhenxiadan
	public void saveAskingPrintKitchenWhenXiadan(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_ASKINGPRINTKITCHEN, select);
		editor.commit();
	}
	
	public boolean readAskingPrintKitchenWhenXiadan()
	{
		// Defaults to false until true is saved.
		return preference.getBoolean(KEY_SWITCH_ASKINGPRINTKITCHEN, false);
	}
	
	//switch_isbillprintopentimes
	public void saveIsBillPrintOpentimes(boolean select)
	{
		Editor editor=preference.edit();
		editor.putBoolean(KEY_SWITCH_ISBILLPRINTOPENTIMES, select);
		editor.commit();
	}
	
	public boolean readIsBillPrintOpentimes()
	{
		// Defaults to false, like the switch above.
		return preference.getBoolean(KEY_SWITCH_ISBILLPRINTOPENTIMES, false);
	}
	
	
}
