/*
 * Builds a settings screen whose controls load their current values through PreferenceUtils in
 * onCreate and write changes back. Most switches and dialog-driven buttons save as soon as the
 * user changes them. The default sheet format and the screen direction are saved only in
 * onDestroy, from whichever radio buttons are checked then. The column, ticket-number and
 * print-copy buttons open list dialogs; the tapped index is turned into the stored value and shown
 * in the button text. A clear button wipes the Glide cache and two per-phone XML files. The
 * keep-in-background switch asks for battery-optimization exemption with request code 1001, and
 * onActivityResult answers that request by rechecking the system state.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.utils.GlideUtil;
import com.drariza.utils.IgnoreBatteryUtil;
import com.drariza.utils.PreferenceUtils;

import java.io.File;

/**
 * The widgets are found once in onCreate and captured by its listeners. The int had* fields hold
 * the values read at start so dialog handlers can skip saving an unchanged choice, and onDestroy
 * compares the sheet choice against hadsheet. The boolean had* fields are only used to seed the
 * switches.
 */
public class SettingActivity extends SwyActivity {
	/* 屏幕方向 竖 */
	private RadioButton rb_screendir_v = null;
	/* 屏幕方向 横 */
	private RadioButton rb_screendir_h = null;
	/* 默认桌子列表格式为图片 */
	private RadioButton rb_sheetpicture = null;
	/* 默认桌子列表格式为列表 */
	private RadioButton rb_sheetlist = null;
	/* 台位界面显示列数 */
	private Button bt_seatgridcls = null;
	/* 点菜界面显示列数 */
	private Button bt_fragmentgridcls = null;
	/* 快餐开关 */
	private Switch kcSwitch = null;
	/* 外卖开关 */
	private Switch wmSwitch = null;
	/* 牌号类型 */
	private Button bt_paihaotype = null;
	/* 厨单打印份数 */
	private Button bt_kitchenprintpapers = null;
	/* 账单打印份数 */
	private Button bt_paybillprintpapers = null;
	/* 厨房转印单个分类 开关 */
	private Switch kitchenprintbyoneSwitch = null;
	/* 打印账单即开钱箱 开关 */
	private Switch billopencashboxSwitch = null;
	/* 进入后台管理时是否需要密码 开关 */
	private Switch usedpasswordwhenenterbackSwitch = null;
	/* 开钱箱是否需要密码 开关 */
	private Switch opencashboxusedpassSwitch = null;
	/* 在数量为1 的时候 也可以让选择份数 */
	private Switch choosecountwhennum1Switch = null;
	/* 播放下账通知语音 */
	private Switch playvoicedownbillSwitch = null;
	/* 播放小程序下单通知语音 */
	private Switch playvoicesmallprogramSwitch = null;
	/* 库存管理密码开关 */
	private Switch stockmanageusedpassSwitch = null;
	/* 保持长期在后台 */
	private Switch longstaybackgroundSwitch = null;
	/* 下单时询问是否需要打印厨单 */
	private Switch askingprintkitchenwhenxiadanSwicth = null;
	/* 账单是否打印开台时间 */
	private Switch isbillprintopentimesSwitch = null;

	/* 已有的默认桌子列表格式 */
	private int hadsheet = 0;
	/* 已有的台位界面显示列数 */
	private int hadseatcls = 0;
	/* 已有的点菜界面显示列数 */
	private int hadfragmentcls = 0;
	/* 已有的快餐开关状态 */
	private boolean hadkcswitch = true;
	/* 已有的外卖开关状态 */
	private boolean hadwmswitch = true;
	/* 已有的牌号类型 */
	private int hadpaihaotype = 1;
	/* 已有的厨单打印份数 */
	private int hadkitchenprintpapers = 1;
	/* 已有的账单打印份数 */
	private int hadpaybillprintpapers = 1;
	/* 已有的厨房转印单个分类 是否为打开状态 */
	private boolean hadkitchenprintbyoneswitch = false;
	/* 已有的打印账单即开钱箱 是否为打开状态 */
	private boolean hadbillopencashboxswitch = false;
	/* 已有的进入后台管理时是否需要密码 是否为打开状态 */
	private boolean hadusedpasswordwhenenterbackswitch = false;
	/* 已有的开钱箱的时候是否需要密码 是否为打开状态 */
	private boolean hadopencashboxusedpassswitch = false;
	/* 已有的在数量为1 的时候 也可以让选择份数 是否为打开状态 */
	private boolean hadchoosepracnumwhennum1switch = false;
	/* 已有的播放下账通知语音 是否为打开状态 */
	private boolean hadplayvoicedownbillswitch = false;
	/* 已有的播放小程序下单通知语音 是否为打开状态 */
	private boolean hadplayvoicesmallprogramswitch = false;
	/* 已有的库存管理密码 是否为打开状态 */
	private boolean hadstockmanageusedpassswitch = false;
	/* 已有的下单时询问是否需要打印厨单 是否为打开状态 */
	private boolean hadaskingprintkitchenwhenxiadanswitch = false;
	/* 已有的账单是否打印开台时间 是否为打开状态 */
	private boolean hadisbillprintopentimesswitch = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and the locked orientation follow GlobalVar.is_landscape, not the radio
		// buttons below. A direction picked here is only stored in onDestroy, so changing it does
		// not re-lay out this screen.
		if (GlobalVar.is_landscape){
			/* landscape设置布局文件及屏幕方向 */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.set_lan);
		}else{
			/* portrait设置布局文件及屏幕方向 */
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.set);
		}
		
		setTitle("设置");
		
		ActionBar ab = getActionBar();
		// The mask limits the change to the up-arrow bit, and the XOR sets that bit to the inverse
		// of its current value. So if the bar had no up arrow, it now shows one.
		ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,  
                ActionBar.DISPLAY_HOME_AS_UP);  
        
        // Declared final so the anonymous listeners can capture it; every immediate save in this
        // method goes through this single instance.
        final PreferenceUtils preferenceUtils = new PreferenceUtils(this);
        /* 读取使用的屏幕方向 */
        rb_screendir_v = (RadioButton) findViewById(R.id.rb_direction_v);
        rb_screendir_h = (RadioButton) findViewById(R.id.rb_direction_h);
        // Passes whether the screen measures at least scrren_bigger inches. Exactly one radio ends
        // up checked, which onDestroy relies on when it derives the direction from the vertical
        // radio alone.
        boolean use_landscape = preferenceUtils.readScreenDirection(GlobalVar.screenInches >= GlobalVar.scrren_bigger);
        if (use_landscape) {
        	rb_screendir_h.setChecked(true);
        }else{
        	rb_screendir_v.setChecked(true);
        }
        
        // On smaller screens the horizontal choice is disabled but can still appear checked if the
        // stored value says landscape; the vertical radio stays usable, so the user can still move
        // away from landscape.
        if ( GlobalVar.screenInches < GlobalVar.scrren_bigger ){
        	rb_screendir_h.setEnabled(false);
        }
        
	    /* 初始化默认桌子列表格式 */
	    rb_sheetpicture = (RadioButton) findViewById(R.id.rb_sheet_picture);
	    rb_sheetlist = (RadioButton) findViewById(R.id.rb_sheet_list);
	    
	    /* 初始化台位界面显示列数 */
	    bt_seatgridcls = (Button) findViewById(R.id.bt_seatgridcls);
	    /* 初始化点菜界面显示列数 */
	    bt_fragmentgridcls = (Button) findViewById(R.id.bt_fragmentgridcls);
	    
	    /* 初始化快餐开关 */
	    kcSwitch = (Switch) findViewById(R.id.switchkuaichan);
	    /* 初始化外卖开关 */
	    wmSwitch = (Switch) findViewById(R.id.switchwaimai);
	    /* 初始化牌号类型 */
	    bt_paihaotype = (Button) findViewById(R.id.bt_paihaotype);
	    /* 初始化厨单打印份数 */
	    bt_kitchenprintpapers = (Button) findViewById(R.id.bt_kitchenprintpapers);
	    /* 初始化账单打印份数 */
	    bt_paybillprintpapers = (Button) findViewById(R.id.bt_paybillprintpapers);
	    /* 厨房转印单个分类 开关 */
	    kitchenprintbyoneSwitch = (Switch) findViewById(R.id.switchkitchenprintbyone);
	    /* 打印账单即开钱箱 开关 */
	    billopencashboxSwitch = (Switch) findViewById(R.id.switchbillopencashbox);
	    /* 在数量为1 的时候 也可以让选择份数 开关 */
	    choosecountwhennum1Switch = (Switch) findViewById(R.id.switchchoosefoodcountsatnum1);
	    /* 播放下账通知语音 开关 */
	    playvoicedownbillSwitch = (Switch) findViewById(R.id.switchplayvoicedownbill);
	    /* 播放小程序下单通知语音 开关 */
	    playvoicesmallprogramSwitch = (Switch) findViewById(R.id.switchplayvoicesmallprogram);
	    /* 进入后台管理时是否需要密码 开关 */
	    usedpasswordwhenenterbackSwitch = (Switch) findViewById(R.id.switchusedpasswordwhenenterbackmange);
	    /* 开钱箱是否需要密码 开关 */
	    opencashboxusedpassSwitch = (Switch) findViewById(R.id.switchopencashboxusedpass);
	    /* 是否需要库存管理密码 开关 */
	    stockmanageusedpassSwitch = (Switch) findViewById(R.id.switchstockmanageusedpassword);
	    /* 保持程序处于后台运行 开关 */
	    longstaybackgroundSwitch = (Switch) findViewById(R.id.switchlongstaybackground);
	    /* 下单时询问是否需要打印厨单 开关 */
	    askingprintkitchenwhenxiadanSwicth = (Switch) findViewById(R.id.switchaskingprintkitchenwhenxiadan);
	    /* 账单是否打印开台时间 开关 */
	    isbillprintopentimesSwitch = (Switch) findViewById(R.id.switchisbillprintopentimes);
	    
	    /* 读取默认桌子列表格式，1 为图片 */
	    hadsheet = preferenceUtils.readDefaultSheet();
	    // Any stored value other than 1 checks the list radio. If the user leaves it alone,
	    // onDestroy then saves 0 in place of that value, because 0 differs from what was read.
	    if (1 == hadsheet){
	    	rb_sheetpicture.setChecked(true);
	    }else{
	    	rb_sheetlist.setChecked(true);
	    }
	    
	    /* 读取台位界面显示列数 */
	    hadseatcls = preferenceUtils.readSeatGridColumns();
	    hadfragmentcls = preferenceUtils.readFragmentGridColumns();
	    
	    // The labels show the values as read; the dialog handlers below rewrite them on each pick.
	    bt_seatgridcls.setText("台位界面显示列数：[ "+hadseatcls+" ]");
	    bt_fragmentgridcls.setText("点菜界面显示列数：[ "+hadfragmentcls+" ]");
	    
	    bt_seatgridcls.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			    builder.setItems(R.array.gridcolumns12, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog items are 0-based, so the stored count is the index plus one:
						// tapping the fourth item gives which 3 and saves 4 columns. The label is
						// rewritten on every tap, but the save is skipped when the count equals
						// hadseatcls.
						int _which = which + 1;
						bt_seatgridcls.setText("台位界面显示列数：[ "+_which+" ]");
						if (hadseatcls!=_which) {
							hadseatcls = _which;
							preferenceUtils.saveSeatGridColumns(_which);
						}
					}
				}).create().show();
			}
	    });
	    
	    bt_fragmentgridcls.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			    // This uses the gridcolumns array, not gridcolumns12, so this dialog can offer a
			    // different range of counts from the seat button's.
			    builder.setItems(R.array.gridcolumns, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int _which = which + 1;
						bt_fragmentgridcls.setText("点菜界面显示列数：[ "+_which+" ]");
						if (hadfragmentcls!=_which) {
							hadfragmentcls = _which;
							preferenceUtils.saveFragmentGridColumns(_which);
							// Only a real change starts the recomputation, on a new background
							// thread each time, and it starts after the new count has been saved.
							new Thread(new Runnable(){
								@Override
								public void run() {
									GlobalVar.CalculateFoodShowHeight(SettingActivity.this);
								}}
							).start();
						}
					}
				}).create().show();
				
			}
	    });
	    
	    /* 从文件中读取快餐开关 */
	    hadkcswitch = preferenceUtils.readKcSwitchState();
	    /* 从文件中读取外卖开关 */
	    hadwmswitch = preferenceUtils.readWmSwitchState();
	    /* 从文件中读取牌号类型 */
	    hadpaihaotype = preferenceUtils.readPaihaoType();
	    /* 从文件中读取厨房转印单个分类 开关 */
	    hadkitchenprintbyoneswitch = preferenceUtils.readKitchenPrintByOneSwitchState();
	    /* 从文件中读取打印账单即开钱箱 开关 */
	    hadbillopencashboxswitch = preferenceUtils.readBillOpenCashBoxSwitchState();
	    /* 从文件中读取进入后台管理时是否需要密码 开关 */
	    hadusedpasswordwhenenterbackswitch = preferenceUtils.readUsedPasswordWhenEnterBackSwitchState();
	    /* 从文件中读取开钱箱的时候是否需要密码 开关 */
	    hadopencashboxusedpassswitch = preferenceUtils.readOpenCashBoxUsedPassSwitchState();
	    /* 从文件中读取在数量为1时否也可以让选择份数 开关 */
	    hadchoosepracnumwhennum1switch = preferenceUtils.readChooseCountWhenNum1SwitchState();
	    /* 从文件中读取是否播放下账通知语音 开关 */
	    hadplayvoicedownbillswitch = preferenceUtils.getPlayVoiceDownbill();
	    /* 从文件中读取是否播放小程序下单通知语音 开关 */
	    hadplayvoicesmallprogramswitch = preferenceUtils.getPlayVoiceSmallprogram();
	    /* 从文件中读取库存管理密码 开关 */
	    hadstockmanageusedpassswitch = preferenceUtils.readStockManageUsedPassSwitchState();
	    /* 从文件中读取下单时询问是否需要打印厨单 开关 */
	    hadaskingprintkitchenwhenxiadanswitch = preferenceUtils.readAskingPrintKitchenWhenXiadan();
	    /* 从文件中读取账单是否打印开台时间 开关 */
	    hadisbillprintopentimesswitch = preferenceUtils.readIsBillPrintOpentimes();
	    
	    /* 从文件中读取厨单打印份数 */
	    hadkitchenprintpapers = preferenceUtils.readKitchenPrintPapers();
	    /* 从文件中读取账单打印份数 */
	    hadpaybillprintpapers = preferenceUtils.readPaybillPrintPapers();
	    
	    // Each switch's state is restored before its listener is attached, so restoring it does
	    // not fire a save.
	    kcSwitch.setChecked(hadkcswitch);
	    wmSwitch.setChecked(hadwmswitch);
	    kitchenprintbyoneSwitch.setChecked(hadkitchenprintbyoneswitch);
	    billopencashboxSwitch.setChecked(hadbillopencashboxswitch);
	    
	    // Each toggle is written through at once. No comparison against the had* values is made
	    // for switches.
	    kcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveKcSwitchState(isChecked);
			}
	    });
	    wmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveWmSwitchState(isChecked);
			}
	    });
	    /* 牌号类型：0 不需要牌号，1 自动牌号，其他 手动牌号 */
	    if (0==hadpaihaotype) {
	    	// The value 0 means no ticket number, 1 means automatic, and any other value means
	    	// manual.
	    	bt_paihaotype.setText("当前牌号类别：不需要牌号");
	    }else if(1==hadpaihaotype){
	    	bt_paihaotype.setText("当前牌号类别：自动牌号");
	    }else{
	    	bt_paihaotype.setText("当前牌号类别：手动牌号");
	    }
	    bt_paihaotype.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			    builder.setItems(R.array.paihao_type, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike the other dialogs, the tapped index is stored as is, with no
						// offset. The order of items in paihao_type therefore lines up with the 0,
						// 1, other mapping; for example, which 2 saves 2 and shows manual.
						if(hadpaihaotype!=which){
							hadpaihaotype = which;
							if (hadpaihaotype==0) {
						    	bt_paihaotype.setText("当前牌号类别：不需要牌号");
						    }else if(hadpaihaotype==1){
						    	bt_paihaotype.setText("当前牌号类别：自动牌号");
						    }else{
						    	bt_paihaotype.setText("当前牌号类别：手动牌号");
						    }
							preferenceUtils.savePaihaoType(which);
						}
					}
				}).create().show();
				
			}
	    });
	    
	    kitchenprintbyoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveKitchenPrintByOneSwitchState(isChecked);
			}
	    });
	    
	    billopencashboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveBillOpenCashBoxSwitchState(isChecked);
			}
	    });
	    
	    // Only a stored 2 is labelled as two copies. Any other value, such as 0 or 3, is labelled
	    // as one copy, though the stored number itself is not changed until the user picks again.
	    if (2==hadkitchenprintpapers) {
	    	bt_kitchenprintpapers.setText("厨单打印份数：2 份");
	    }else{
	    	bt_kitchenprintpapers.setText("厨单打印份数：1 份");
	    }
	    bt_kitchenprintpapers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			    builder.setItems(R.array.kitchen_print_papers, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index plus one is the copy count: the first item saves 1 and the
						// second saves 2. Nothing is written when the pick matches the current
						// count.
						int _which = which + 1;
						if (hadkitchenprintpapers!=_which) {
							hadkitchenprintpapers = _which;
							if (2==hadkitchenprintpapers) {
						    	bt_kitchenprintpapers.setText("厨单打印份数：2 份");
						    }else{
						    	bt_kitchenprintpapers.setText("厨单打印份数：1 份");
						    }
							preferenceUtils.saveKitchenPrintPapers(_which);
						}
					}
				}).create().show();
				
			}
	    });
	    if (2==hadpaybillprintpapers) {
	    	bt_paybillprintpapers.setText("账单打印份数：2 份");
	    }else{
	    	bt_paybillprintpapers.setText("账单打印份数：1 份");
	    }
	    bt_paybillprintpapers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			    // The bill-copy dialog reuses the kitchen_print_papers list, so both settings
			    // offer the same choices and use the same index-plus-one rule.
			    builder.setItems(R.array.kitchen_print_papers, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int _which = which + 1;
						if (hadpaybillprintpapers!=_which) {
							hadpaybillprintpapers = _which;
							if (2==hadpaybillprintpapers) {
								bt_paybillprintpapers.setText("账单打印份数：2 份");
						    }else{
						    	bt_paybillprintpapers.setText("账单打印份数：1 份");
						    }
							preferenceUtils.savePaybillPrintPapers(_which);
						}
					}
				}).create().show();
				
			}
	    });
	    
	    // The same pattern applies here: restore the saved state first, then attach a listener
	    // that saves each toggle immediately.
	    usedpasswordwhenenterbackSwitch.setChecked(hadusedpasswordwhenenterbackswitch);
	    usedpasswordwhenenterbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveUsedPasswordWhenEnterBackSwitchState(isChecked);
			}
	    });
	    
	    opencashboxusedpassSwitch.setChecked(hadopencashboxusedpassswitch);
	    opencashboxusedpassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveOpenCashBoxUsedPassSwitchState(isChecked);
			}
	    });
	    
	    stockmanageusedpassSwitch.setChecked(hadstockmanageusedpassswitch);
	    stockmanageusedpassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveStockManageUsedPassSwitchState(isChecked);
			}
	    });
	    
	    
	    choosecountwhennum1Switch.setChecked(hadchoosepracnumwhennum1switch);
	    choosecountwhennum1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveChooseCountWhenNum1SwitchState(isChecked);
			}
	    });
	    
	    playvoicedownbillSwitch.setChecked(hadplayvoicedownbillswitch);
	    playvoicedownbillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.setPlayVoiceDownbill(isChecked);
			}
	    });
	    
	    playvoicesmallprogramSwitch.setChecked(hadplayvoicesmallprogramswitch);
	    playvoicesmallprogramSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.setPlayVoiceSmallprogram(isChecked);
			}
	    });
	    
	    // The button resets cached images and the two locally stored XML files for the current
	    // phone, so they have to be fetched or built again.
	    Button bt_clearpciassoimages = (Button) findViewById(R.id.bt_clearpciassoimages);
	    bt_clearpciassoimages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GlideUtil.clearGlideCache(SettingActivity.this);
				// An empty last-modified time is stored for the inn file before that file is
				// removed.
				preferenceUtils.saveLastInnxmlModifiedtime("");
				// Both paths are the internal storage directory plus a name built from a prefix,
				// GlobalVar.current_phone and ".xml". The exists checks skip absent files, and the
				// results of delete are not checked. The success toast appears either way.
				String file_inn = GlobalVar.getInsideStorageUri() + File.separator + "inn" + GlobalVar.current_phone +".xml";
				File xml_fileinn = new File(file_inn);
				if (xml_fileinn.exists()) {
					xml_fileinn.delete();
				}
				String file_huiyuan = GlobalVar.getInsideStorageUri() + File.separator + "huiyuan" + GlobalVar.current_phone +".xml";
				File xml_filehuiyuan = new File(file_huiyuan);
				if (xml_filehuiyuan.exists()) {
					xml_filehuiyuan.delete();
				}
				Toast.makeText(SettingActivity.this, "清除成功!", Toast.LENGTH_SHORT).show();
				}
	    	});
	    
	    askingprintkitchenwhenxiadanSwicth.setChecked(hadaskingprintkitchenwhenxiadanswitch);
	    askingprintkitchenwhenxiadanSwicth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveAskingPrintKitchenWhenXiadan(isChecked);
			}
	    });
	    
	    isbillprintopentimesSwitch.setChecked(hadisbillprintopentimesswitch);
	    isbillprintopentimesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferenceUtils.saveIsBillPrintOpentimes(isChecked);
			}
	    });
	    
	    // Hiding only changes visibility; the switch keeps its restored state and its listener.
	    if (!GlobalVar._is_administrator) {
	    	stockmanageusedpassSwitch.setVisibility(View.GONE);
	    }
	    
	    // On a device that is not the main one, the two voice switches and the open-time printing
	    // switch are hidden, but their stored values are left as they are.
	    if (!GlobalVar._is_maindevice) {
	    	playvoicedownbillSwitch.setVisibility(View.GONE);
	    	playvoicesmallprogramSwitch.setVisibility(View.GONE);
	    	isbillprintopentimesSwitch.setVisibility(View.GONE);
	    }
	    
	    // This runs last, after the other controls are set up, and configures only the
	    // keep-in-background switch.
	    IgnoreBatteryOptimization();
	}
	
	/**
	 * On API 23 and above, the switch reflects whether the app is exempt from battery
	 * optimization. If it is not exempt, turning the switch on launches the request with code 1001
	 * and disables the switch until onActivityResult re-enables it; turning it off does nothing.
	 * If it is already exempt, the switch is made non-clickable, so it cannot be turned off here.
	 * Below API 23 the switch is hidden.
	 */
	private void IgnoreBatteryOptimization(){
	    if(Build.VERSION.SDK_INT >= 23){
			boolean ignorebattery = IgnoreBatteryUtil.isIgnoringBatteryOptimizations(this);
			longstaybackgroundSwitch.setChecked(ignorebattery);
			if(!ignorebattery){
				longstaybackgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							IgnoreBatteryUtil.requestIgnoreBatteryOptimizations(SettingActivity.this, 1001);
							longstaybackgroundSwitch.setEnabled(false);
						}
					}
				});
			}else {
				longstaybackgroundSwitch.setClickable(false);
			}
	    }else{
	    	longstaybackgroundSwitch.setVisibility(View.GONE);
	    }	
	}
	
	/**
	 * Only request code 1001, sent from IgnoreBatteryOptimization, is handled. The result code and
	 * data are ignored, and the real state is read back from the system instead.
	 */
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {  
        super.onActivityResult(requestCode, resultCode, data);  
  
        switch (requestCode)  
        {  
        case 1001:  
  
            // The Handler is bound to the looper of the calling thread, and the recheck runs 1000
            // ms later. If the app is still not exempt, unchecking fires the listener with false,
            // which does nothing, and the user can turn the switch on again to retry. If it is
            // exempt, the switch is locked by making it non-clickable.
            new Handler().postDelayed(new Runnable()  
            {
                @Override  
                public void run()  
                {  
                	longstaybackgroundSwitch.setEnabled(true);
        			boolean ignorebattery = IgnoreBatteryUtil.isIgnoringBatteryOptimizations(SettingActivity.this);
                	if (!ignorebattery) {
                		longstaybackgroundSwitch.setChecked(false);
                	}else {
                		longstaybackgroundSwitch.setClickable(false);
					}
                }  
            }, 1000);
            break;  
        default:  
            break;  
        }  
    }  

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the action-bar up arrow and the back menu item close the screen. That finish leads
		// to onDestroy, which saves the pending sheet and direction choices.
		switch(item.getItemId()){
			case android.R.id.home:
			case R.id.mback_item:
				finish();
				return true;
			default:
	        return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.back_menu, menu);
		// Returning true makes the inflated back menu appear.
		return true;
	}

	/**
	 * The screen direction and the sheet format are saved here, not when they are clicked. Closing
	 * the screen in any way that destroys the activity therefore commits them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		PreferenceUtils preferenceUtils = new PreferenceUtils(this);

		/* 1 为图片，0 为列表 */
		int thissheet = rb_sheetpicture.isChecked()?1:0;
		if (hadsheet != thissheet) {
			preferenceUtils.saveDefaultSheet(thissheet);
		}
        
        // Landscape means the vertical radio is not checked. This value is saved every time, with
        // no comparison against the value read at start.
        boolean use_landscape = !rb_screendir_v.isChecked();
        preferenceUtils.saveScreenDirection(use_landscape);
	}
	
}
