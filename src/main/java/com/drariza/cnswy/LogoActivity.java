/*
 * Runs the app's entry screen, from the consent prompt through server contact and login to loading
 * shop data. onCreate measures the screen, picks the portrait or landscape layout and wires the
 * buttons. Once consent is given, gotoStart waits, registers a connectivity receiver and posts a
 * connection probe. Replies arrive on mHandler, which may offer an upgrade and then logs in with
 * the saved account; on a grant it saves the account, runs LoadDatasTask and opens the main
 * screen. Much of the result lives in GlobalVar static fields that later screens read, and the
 * upgrade path shares _apkUrl and _saveapkname across permission callbacks.
 */
package com.drariza.cnswy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drariza.alipush.SwyActivity;
import com.drariza.im.BackFogetUtil;
import com.drariza.manager.RenewActivity;
import com.drariza.server.MultiJabberServer;
import com.drariza.server.NetStateReceiver;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.SeatItem;
import com.drariza.updownload.HttpApkUpgrade;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.InnBaseData;
import com.drariza.utils.InstallationUtils;
import com.drariza.utils.PlatformUtil;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.utils.ReadInnXMLFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Login screen built on SwyActivity; isconnected decides whether the enter, register and
 * forgot-password buttons act, and mHandler drives every step after a server reply.
 */
public class LogoActivity extends SwyActivity{
	public final static String TAG = LogoActivity.class.getSimpleName();
	/**
	 * Request code used by gotoMainUi when it opens the main screen with startActivityForResult.
	 */
	public final static int REQUESTCODE_LOGODING=0;
	public final static int  RESULTCODE_QUIT=1;

	private TextView tv_promit = null;
	private LinearLayout waitLinearLayout = null;
	private TextView tv_waitpromit = null;
	private Button btn_enter = null;
	private EditText et_zhanghao = null;
	private EditText et_password = null;
	private Button tv_fogetpasswordView = null, tv_registeruserView = null, tv_loginhelpView = null;
	private CheckBox agreebox = null;
	/**
	 * Cleared at the start of every tryConnectToServer and set only in gotoConnectNext. While it
	 * is false, the enter button repeats the connection probe, the register and forgot-password
	 * buttons do nothing, and onRestart reconnects.
	 */
	private boolean isconnected = false;
	/**
	 * Phone sent in the most recent gotoLoginProgram call, including the demo login; the grant
	 * branches of mHandler copy it into GlobalVar.
	 */
	private String zhanghao = "";

	/**
	 * Loaded from preferences in startUi and cleared there when no phone is saved. autoLoginSystem
	 * puts it in the hidden password field, and the grant branches update it after a successful
	 * login.
	 */
	private String lastlogophonepassword = "";
	private LinearLayout welcomeLayout = null;

	/**
	 * Stays null until gotoStart's delayed task runs, so onDestroy skips unregistering if the user
	 * leaves before that point.
	 */
	private NetStateReceiver netStateReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalVar.versionString = PlatformUtil.getVersion(getApplicationContext());
		// Must run before the layout is chosen because it sets GlobalVar.is_landscape, which is
		// read on the next line.
		initScreenShowingOritention();
		if(!GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.logo);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.logo_lan);
		}

		TextView versionText = (TextView) findViewById(R.id.tv_builder);
		versionText.append(" v"+GlobalVar.versionString);
		// startUi has to run before accepteUserPermission, because gotoStart's delayed task uses
		// welcomeLayout and tv_promit, which startUi looks up.
		startUi();

		//处理隐私政策以及用户协议
		accepteUserPermission();
	}

	/**
	 * Shows the consent dialog only while the preference flag says it was never answered. Agreeing
	 * stores the flag and continues to gotoStart; refusing finishes the activity. A successful
	 * upgrade download clears the flag in mHandler, so the dialog appears again on the next run.
	 */
	private void accepteUserPermission(){
		PreferenceUtils utils = new PreferenceUtils(this);
		//设置自定义view
		View view = LayoutInflater.from(this).inflate(R.layout.privacy,null);
		WebView webView = view.findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		if(!utils.isAskingAccepteUserPermission()) {
			AlertDialog dialog = new AlertDialog.Builder(this,R.style.customDialog).setTitle("隐私政策与用户协议")
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							utils.setHadAskingAccepteUserPermission();
							gotoStart();
							//不再进行询问用户协议，以后直接进行注册以及登录注销使用
						}
					}).setNegativeButton(R.string.noagree, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			// The dialog is also non-cancelable, so only its two buttons can close it; no path
			// reaches gotoStart without agreeing.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			webView.loadUrl("http://www.vendor.example/askpage.htm");
		}else{
			gotoStart();
		}
	}

	// 注册系统网络广播
	private void registerSystemBroadcast() {
		// Called once, from gotoStart's delayed task; CONNECTIVITY_ACTION broadcasts go to
		// NetStateReceiver until onDestroy unregisters it.
		netStateReceiver = new NetStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netStateReceiver, filter);
	}
	private void unregisterSystemBroadcast() {
		if (netStateReceiver != null)
			unregisterReceiver(netStateReceiver);
	}

	/**
	 * Hands the policy page to whatever app handles ACTION_VIEW for the URI, leaving this screen
	 * on the back stack.
	 */
	private void openprivacy(){
		Intent intent=new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url=Uri.parse("http://www.vendor.example/privacy.htm");
		intent.setData(content_url);
		startActivity(intent);
	}

	private void openuserprotocol(){
		Intent intent=new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url=Uri.parse("http://www.vendor.example/userprotocol.htm");
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * List index 1 means landscape; any other index saves portrait. The app's launch intent is
	 * then started with FLAG_ACTIVITY_CLEAR_TOP, and the saved choice is read again by
	 * initScreenShowingOritention in onCreate.
	 */
	private void changeScreenDirection(){
		new AlertDialog.Builder(this).setItems(R.array.screen_direction,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						boolean is_hengping = false;
						if(1==i){
							is_hengping=true;
						}
						PreferenceUtils datas = new PreferenceUtils(LogoActivity.this);
						datas.saveScreenDirection(is_hengping);

						Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Log.d(TAG, "重新启动app，打印包名=" + getApplication().getPackageName());
					}
				}).create().show();
	}

	private void startUi(){
		TextView welcome = findViewById(R.id.tv_welcome);
		// A long press on the welcome text is the only way into the screen-direction choice.
		welcome.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				changeScreenDirection();
				return true;
			}
		});

		PreferenceUtils datas = new PreferenceUtils(this);

		String lastlogophone = datas.readLastLogoPhone();
		lastlogophonepassword = datas.readLastLogoPhonePassword();

		GlobalVar.programpath = LogoActivity.this.getApplicationContext().getFilesDir().getAbsolutePath();

		agreebox = (CheckBox) findViewById(R.id.cb_agree);

		et_zhanghao = (EditText) findViewById(R.id.et_user);
		et_zhanghao.setSelectAllOnFocus(true);
		et_password = (EditText) findViewById(R.id.et_mima);

		// With a saved phone, the account is prefilled, focus moves to the password field and the
		// agreement box is pre-checked. Without one, the stored password is dropped, so
		// autoLoginSystem later submits an empty account and tryCheckUserPermission reveals the
		// input fields.
		if (!lastlogophone.equals("")) {
			et_zhanghao.setText(lastlogophone);
			et_password.requestFocus();

			agreebox.setChecked(true);
		}else{
			lastlogophonepassword = "";
			et_password.setText("");
		}

		waitLinearLayout = (LinearLayout) findViewById(R.id.layout_wait);
		tv_waitpromit = (TextView) findViewById(R.id.tv_waitpromit);
		tv_promit = (TextView) findViewById(R.id.tv_logopromit);
		btn_enter = (Button) findViewById(R.id.btn_enter);
		// The same button either sends the login or, before the server has answered, retries the
		// connection probe.
		btn_enter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isconnected)
					tryCheckUserPermission();
				else
					tryConnectToServer();
			}
		});

		tv_fogetpasswordView = (Button) findViewById(R.id.tv_fogetpassword);
		tv_fogetpasswordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isconnected) {
					Intent it = new Intent(LogoActivity.this,
										   FoundPassActivity.class);
					startActivity(it);
				}
			}
		});

		tv_loginhelpView = (Button) findViewById(R.id.tv_loginhelp);
		tv_loginhelpView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Help dialog: the call button dials only on phone devices, and the neutral button
				// runs CheckUpdateSelfTask to look for a newer build.
				AlertDialog dialog = new AlertDialog.Builder(LogoActivity.this).setTitle("登录帮助")
						.setMessage(LogoActivity.this.getResources().getString(R.string.loginhelpcontents))
						.setCancelable(true)
						.setPositiveButton(R.string.telephone,
										   new DialogInterface.OnClickListener(){
											   @Override
											   public void onClick(DialogInterface dialog,int which){
												   if(PlatformUtil.isPhoneDevice(getApplicationContext())){
													   startCallPhone();
												   }
											   }
										   })
						.setNegativeButton(R.string.close,null)
						.setNeutralButton(R.string.checkupdate,
										  new DialogInterface.OnClickListener(){
											  @Override
											  public void onClick(DialogInterface dialog,int which){
												  new CheckUpdateSelfTask().execute();
											  }
										  }).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		tv_registeruserView = (Button) findViewById(R.id.tv_registeruser);
		tv_registeruserView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isconnected) {
					// Offers real registration or a trial; the trial calls gotoLoginProgram
					// directly with a fixed demo account, skipping the account and agreement
					// checks in tryCheckUserPermission.
					AlertDialog dialog = new AlertDialog.Builder(LogoActivity.this).setTitle("注册提醒")
							.setMessage("注册之前可以点击（体验一下）进行试用。\n\n是否继续注册？")
							.setCancelable(true)
							.setPositiveButton(R.string.continueregister,
											   new DialogInterface.OnClickListener(){
												   @Override
												   public void onClick(DialogInterface dialog,int which){
													   Intent it = new Intent(LogoActivity.this,RegisterActivity.class);
													   startActivity(it);
												   }
											   })
							.setNegativeButton(R.string.close,null)
							.setNeutralButton(R.string.testsoftware,
											  new DialogInterface.OnClickListener(){
												  @Override
												  public void onClick(DialogInterface dialog,int which){
													  gotoLoginProgram("13000000000", "DEMO_PASSWORD");
												  }
											  }).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
		});

		Button privacyButton = findViewById(R.id.tv_privacy);
		privacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				openprivacy();
			}
		});

		Button userprotocolButton = findViewById(R.id.tv_userprotocol);
		userprotocolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				openuserprotocol();
			}
		});

		// The fields start hidden and are shown only when input is needed: empty account, error
		// reply 103, or an expired account.
		et_zhanghao.setVisibility(View.GONE);
		et_password.setVisibility(View.GONE);

		welcomeLayout = findViewById(R.id.ll_welcome);
	}

	/**
	 * After a 1700 ms pause, shows the welcome panel, starts listening for connectivity changes
	 * and sends the first probe. This is reached only after consent.
	 */
	private void gotoStart(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				welcomeLayout.setVisibility(View.VISIBLE);
				registerSystemBroadcast();
				tryConnectToServer();
			}
		}, 1700);
	}

	/**
	 * Checks run in order. An empty account reveals the fields and shows a toast; an unchecked
	 * agreement box shows a toast; otherwise the wait panel shows and the enter button stays
	 * disabled until mHandler re-enables it on 102, 108, 103 or -1.
	 */
	private void tryCheckUserPermission() {
		// A local that shadows the field; the field itself is set inside gotoLoginProgram.
		String zhanghao = et_zhanghao.getText().toString().trim();
		String password = et_password.getText().toString();

		if (zhanghao.compareTo("") == 0) {
			et_zhanghao.setVisibility(View.VISIBLE);
			et_password.setVisibility(View.VISIBLE);
			Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!agreebox.isChecked()) {
			Toast.makeText(this, "请先同意《隐私政策》和《用户协议》！", Toast.LENGTH_LONG)
			     .show();
			return;
		}

		tv_promit.setText("");
		tv_waitpromit.setText(zhanghao + " 正在登录...");
		waitLinearLayout.setVisibility(View.VISIBLE);
		tv_promit.setVisibility(View.GONE);
		btn_enter.setEnabled(false);
		gotoLoginProgram(zhanghao, password);
	}

	/**
	 * Builds the form-encoded checkpermission request. Only the password and the device name pass
	 * through GlobalVar.encodeUtf8; the phone and the "android-" prefixed installation id go in as
	 * they are, and btmac is sent empty. A WebPostAndroidWorker thread posts it with mHandler and
	 * id 2.
	 */
	private void gotoLoginProgram(String phone, String password){
		this.zhanghao = phone;
		String deviceid = "android-" + InstallationUtils.Id(LogoActivity.this);
		Log.d("android deivce id: ", deviceid);
		String postContent = "code=checkpermission&phone=" + phone + "&password=" + GlobalVar.encodeUtf8(password)
				+ "&btmac=&devicename=" + GlobalVar.encodeUtf8(PlatformUtil.getAndroidDeviceName()) + "&alideviceid=" +
				deviceid;

		WebPostAndroidWorker webworker = new WebPostAndroidWorker(mHandler, 2,
																  postContent);
		webworker.start();
	}

	/**
	 * Resets isconnected and shows the waiting text before posting tryconnection with the app
	 * version through a worker created with id 1.
	 */
	private void tryConnectToServer() {

		isconnected = false;

		tv_promit.setText("");

		tv_waitpromit.setText(getResources().getString(R.string.waitconnectionstring));
		waitLinearLayout.setVisibility(View.VISIBLE);
		tv_promit.setVisibility(View.GONE);

		String postData = "code=tryconnection&signal=cnswy&version=" + PlatformUtil.getVersion(getApplicationContext());

		WebPostAndroidWorker webworker = new WebPostAndroidWorker(mHandler, 1, postData);
		webworker.start();
	}

	/**
	 * Runs after the server confirms the connection: hides the fields, fills in the stored
	 * password, and reuses the account already placed in the field by startUi.
	 */
	private void autoLoginSystem(){
		et_zhanghao.setVisibility(View.GONE);
		et_password.setVisibility(View.GONE);
		et_password.setText(lastlogophonepassword);

		tryCheckUserPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		unregisterSystemBroadcast();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//Android11，当跳转到文件权限界面时，自动触发升级功能
		if (requestCode == 122) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if(Environment.isExternalStorageManager()){
					//如果已经同意，则直接调用于下载功能
					gotoUpgrade();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "~~~~~~~~~~~~~onRestart~~~~~~~~~~~~~~");
		//未连接时重新连接服务器
		if (!isconnected) {
			tryConnectToServer();
		}
	}

	/**
	 * Built during activity construction, so Looper.myLooper() is the main looper and every case
	 * below can touch views directly.
	 */
	private final Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			JSONObject jsonStr;
			String state;
			String version;
			String apkurl;
			String info;
			String function;
			int limitdays;

			switch (msg.what) {
			// Connection reply as a JSON object with state, type, version, apkurl, info and
			// message. A missing key throws, and the empty catch drops the whole reply.
			case 101:
				try {
					jsonStr = (JSONObject) new JSONTokener(msg.obj
																	   .toString()).nextValue();
					// 下面从JSON数据用键值提取数据
					state = jsonStr.getString("state");
					limitdays = jsonStr.getInt("type");
					version = jsonStr.getString("version");
					apkurl = jsonStr.getString("apkurl");
					info = jsonStr.getString("info");
					function = jsonStr.getString("message");

					// A server version that sorts after the installed one as a string opens the
					// upgrade dialog; otherwise the message text goes to gotoConnectNext.
					if (state.compareTo("connected") == 0) {
						waitLinearLayout.setVisibility(View.GONE);
						tv_promit.setVisibility(View.VISIBLE);
						tv_promit.setTextColor(getResources().getColor(R.color.green));
						tv_promit.setText("服务器连接正常！");

						// 检查版本有没有更新
						if (version.compareTo(PlatformUtil.getVersion(getApplicationContext())) > 0) {
							AlertDialog.Builder madbuilder = new AlertDialog.Builder(LogoActivity.this).setMessage("请升级，最新版本：" + version + "\n" + info).setCancelable(false).setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									//升级当前版本
									String apkFileName = "SwyPhoneNetMe" + version + ".apk";
									upgradesoftware_me(apkurl, apkFileName);
								}
							});
							// Type 1 leaves the non-cancelable dialog with only the upgrade
							// button, so the user cannot continue on the old version. Any other
							// type adds a "later" button that continues to gotoConnectNext.
							if (1 != limitdays) {
								madbuilder.setNegativeButton(R.string.letmethink, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										gotoConnectNext(function);
									}
								});
							}
							AlertDialog madbuilder2 = madbuilder.create();
							madbuilder2.setCanceledOnTouchOutside(false);
							madbuilder2.show();
						}else{
							gotoConnectNext(function);
						}
			        }else{
			        	//弹出窗口
			        	if (info.length() > 0) {
			        		AlertDialog madbuilder = new AlertDialog.Builder(LogoActivity.this).setTitle("通知").setMessage(info)
							.setCancelable(false).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								finish();
							}
						}).create();
						madbuilder.setCanceledOnTouchOutside(false);
						madbuilder.show();
			        	}
			      }
			    } catch (Exception e) {}
			    break;

			// Administrator grant: arg1 holds the days left, arg2 equal to 1 marks the main
			// device, and obj is the login-state string.
			case 102:
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(getResources().getColor(R.color.green));
				btn_enter.setEnabled(true);
				tv_promit.setText("用户权限通过！");

				int left_used_days = msg.arg1;

				GlobalVar.current_phone = zhanghao;
				GlobalVar.left_used_days = left_used_days;
				GlobalVar._is_maindevice = (msg.arg2 == 1);
				GlobalVar._is_administrator = true;
				GlobalVar.mainpos_login_state = (String) msg.obj;

				GlobalVar.staff_phone = zhanghao;

				//左面日子大于0的时候才往下走，否则弹出更新框
				if(GlobalVar.left_used_days > 0) {
					//保存zhanghao
					PreferenceUtils datas = new PreferenceUtils(LogoActivity.this);
					// Unless GlobalVar.isTest() holds, the phone and password are stored for the
					// next auto-login. The device flags below are saved in either case.
					if(!GlobalVar.isTest()) {
						datas.saveLastLogoPhone(GlobalVar.current_phone);

						String password = et_password.getText().toString();
						if(lastlogophonepassword != password) {
							lastlogophonepassword = password;
							datas.saveLastLogoPhonePassword(lastlogophonepassword);
						}
					}

					datas.saveIsMainDevice(GlobalVar._is_maindevice);
					datas.setMqttDevice(true);
					datas.setAccountPhone(GlobalVar.current_phone);
					//开始加载数据，加载完数据以后进入
					gotoSyncAllDatas();
				}else{
					//进入输入框界面
					et_zhanghao.setVisibility(View.VISIBLE);
					et_password.setVisibility(View.VISIBLE);
					tv_promit.setTextColor(Color.RED);
					tv_promit.setText("账号到期，请续费！");

					Intent intent = new Intent(LogoActivity.this, RenewActivity.class);
					startActivity(intent);
				}
				break;

			// Staff login: no day count is checked, and the phone and password are saved
			// unconditionally before the same data load as the administrator path.
			case 108:
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(getResources().getColor(R.color.green));
				btn_enter.setEnabled(true);
				tv_promit.setText("员工登录成功！");

				GlobalVar._is_maindevice = (msg.arg2 == 1);
				GlobalVar._is_administrator = false;
				GlobalVar.mainpos_login_state = (String) msg.obj;

				GlobalVar.staff_phone = zhanghao;

				PreferenceUtils datas = new PreferenceUtils(LogoActivity.this);
				datas.saveLastLogoPhone(GlobalVar.staff_phone);

				String password = et_password.getText().toString();
				if(lastlogophonepassword != password) {
					lastlogophonepassword = password;
					datas.saveLastLogoPhonePassword(lastlogophonepassword);
				}

				datas.saveIsMainDevice(GlobalVar._is_maindevice);
				datas.setMqttDevice(true);
				datas.setAccountPhone(GlobalVar.current_phone);
				//开始加载数据
				gotoSyncAllDatas();
				break;

			// Login refused: the fields are revealed for correction, obj is shown as the red error
			// text, and current_phone is cleared.
			case 103:
				et_zhanghao.setVisibility(View.VISIBLE);
				et_password.setVisibility(View.VISIBLE);
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.RED);
				btn_enter.setEnabled(true);

				//登录出错
				String error = (String) msg.obj;
				tv_promit.setText(error);
				GlobalVar.current_phone = null;
				break;

			// Download outcome read from the message's data bundle. Success with a signer mismatch
			// only warns. Success with a match clears the consent flag and launches the installer.
			// Any other content is shown as the failure reason.
			case 107: {
				String result = msg.getData().getString("content");
				String apkfilepath = msg.getData().getString("apkpath");
				if (result.compareTo("success") == 0 && !isSignedLikeThisApp(apkfilepath)) {
					AlertDialog dialog = new AlertDialog.Builder(LogoActivity.this)
							.setMessage("下载软件失败? - 安装包签名不符")
							.setPositiveButton(R.string.okay, null)
							.setCancelable(true)
							.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} else if (result.compareTo("success") == 0) {
					PreferenceUtils upgradesdatas = new PreferenceUtils(LogoActivity.this);
					upgradesdatas.clearHadAskingAccepteUserPermission();//升级后取消标记，再次运行的时候整个同意协议的过程

					gotoInstallApk(apkfilepath);
				} else {
					AlertDialog dialog = new AlertDialog.Builder(LogoActivity.this)
							.setMessage("下载软件失败? - " + result)
							.setPositiveButton(R.string.okay, null)
							.setCancelable(true)
							.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
			break;

			// Generic failure: the wait panel is replaced by the red content text and enter is
			// re-enabled, while isconnected keeps its value.
			case -1: {
				String content = msg.getData().getString("content");
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);
				tv_promit.setTextColor(Color.RED);
				tv_promit.setText(content);
				btn_enter.setEnabled(true);
			}
			break;
			default:
				break;
			}
		}
	};

	/*********************************/
	/* Downloads and Upgrade Function for Self    */
	/*********************************/

	//下载保存时需要的URL和文件名
	private String _apkUrl = "";
	/**
	 * Kept in fields because gotoUpgrade takes no arguments and may run later, from
	 * onActivityResult (122) or onRequestPermissionsResult (123).
	 */
	private String _saveapkname = "";

	//升级本程序
	private void upgradesoftware_me(String apkUrlString,
								   String _savefile_name){
		_apkUrl = apkUrlString;
		_saveapkname = _savefile_name;

		if (Build.VERSION.SDK_INT < 24) {
			if (accessOnceStoragePermission()) {
				gotoUpgrade();
			}
		}else{
			//7.0以上直接下载到内部存储
			gotoUpgrade();
		}
	}

	/**
	 * Compares the signer sets of the downloaded archive and the installed app, with containsAll
	 * in both directions, so order is ignored but each set must hold all of the other. An archive
	 * signed by A alone fails against an app signed by A and B. An unparsable archive, missing
	 * signatures or any exception returns false.
	 */
	private boolean isSignedLikeThisApp(String apkfilepath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfilepath, PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| own.signatures == null) {
				return false;
			}
			Signature[] a = archive.signatures.clone();
			Signature[] b = own.signatures.clone();
			return Arrays.asList(a).containsAll(Arrays.asList(b))
					&& Arrays.asList(b).containsAll(Arrays.asList(a));
		} catch (Exception e) {
			return false;
		}
	}

	public void gotoInstallApk(final String apkfilepath){
		final File file = new File(apkfilepath);

		Uri data = null;
		if (Build.VERSION.SDK_INT >= 24) {
			data = FileProvider.getUriForFile(this, "com.drariza.cnswy.fileprovider", file);
		}else{
			data = Uri.fromFile(file);
		}

		// 加载安装程序
		Intent it = new Intent();
		//设置Action
		it.setAction(Intent.ACTION_INSTALL_PACKAGE);
		//设置FLAG
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//关键步骤，设置授权
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		//be sure to specify the mime type
		it.setDataAndType(data, "application/vnd.android.package-archive");
		startActivity(it);
	}

	/**
	 * Landscape opens the grid ordering screen and portrait opens the seats screen.
	 * onActivityResult here reacts only to code 122, so nothing is done with their results on this
	 * screen.
	 */
	private void gotoMainUi(){
		boolean is_hengping = GlobalVar.is_landscape;
		if(is_hengping) {
			Intent it = new Intent(this, FragmentGridDianCaiActivity.class);
			this.startActivityForResult(it,REQUESTCODE_LOGODING);
		}else{
			Intent it = new Intent(this, SeatsMainActivity.class);
			this.startActivityForResult(it,REQUESTCODE_LOGODING);
		}
	}


	/**
	 * Marks the connection as confirmed. A non-empty server message must be acknowledged before
	 * autoLoginSystem runs; an empty one logs in at once.
	 */
	private void gotoConnectNext(String info){
		isconnected = true;

		// 提示服务器信息
		if (info.length() > 0) {
			AlertDialog madbuilder = new AlertDialog.Builder(LogoActivity.this)
					.setTitle("通知").setMessage(info).setCancelable(false)
					.setPositiveButton(R.string.okay,
									   new DialogInterface.OnClickListener() {
										   public void onClick(
												   final DialogInterface dialog,
												   final int which) {
											   autoLoginSystem();
										   }
									   }).create();
			madbuilder.setCanceledOnTouchOutside(false);
			madbuilder.show();
		} else {
			autoLoginSystem();
		}
	}

	private void startAliyunPushService(){
		BackFogetUtil.startJWebSocketService(getApplicationContext());
	}

	/**
	 * Hides the welcome panel before LoadDatasTask shows its progress dialog.
	 */
	private void gotoSyncAllDatas(){
		welcomeLayout.setVisibility(View.GONE);
		new LoadDatasTask().execute(0);
	}

	/***********************************************/
	/***********************************************/
	/************** Load Datas Task *****************/
	/***********************************************/
	/***********************************************/
	private class LoadDatasTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(LogoActivity.this, "正在加载数据...");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int allcount = params[0];
			readAllDatasFromDb();

			//获取混合支付，会员是否必选，以及开启预点菜，开启固清菜
			getCashHyPayType();
			getBeforeHandData();
			syncFoodStateGuqing();

			//开启mqtt服务
			GlobalVar.jabberserver = new MultiJabberServer(getApplicationContext());
			//开启阿里云推送服务
			startAliyunPushService();
			return allcount;
		}

		@Override
		protected void onPostExecute(Integer result) {
			ProgressDialogUtil.dismiss();

			gotoMainUi();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The download resumes only for the storage permission, when the first result is granted
		// and the request code is 123, the one used by accessOnceStoragePermission.
		if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//char sequence,can't use ==
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (123 == requestCode) {
					//授权后继续升级
					gotoUpgrade();
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** 访问SDCARD一次 */
	private boolean accessOnceStoragePermission() {
		// Returns true only when access is already held. Otherwise it starts the settings screen
		// (Android 11+, code 122) or the runtime prompt (code 123) and returns false, leaving the
		// continuation to those callbacks.
		if (Build.VERSION.SDK_INT >= 30) {
			if(!Environment.isExternalStorageManager()){
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.parse("package:" + GlobalVar.applicationContext.getPackageName()));
				startActivityForResult(intent, 122);
				//如果没有权限，则直接跳转设置界面
				return false;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				//system check, if permission not granted then request
				ActivityCompat.requestPermissions(this,
												  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  123);
				return false;
			}
		}

		return true;
	}
	/**
	 * 数据加载
	 */
	private void readAllDatasFromDb(){
		String xmlurl = GlobalVar.inn_xmlfile_url;
		Log.d(TAG, "xml url: " + xmlurl);
		// With no known modification time or XML URL, the full base data is fetched from the
		// server and decoded by InnBaseData. Otherwise the cached file inn<phone>.xml in internal
		// storage is used.
		if(GlobalVar.last_modifiedtime_innxml.equals("")
			|| xmlurl.equals("")) {
			//从网络获取数据
			String response = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,
					"code=query-inn-all&phone=" + GlobalVar.current_phone);

			if ((response != null) && (response.length() > 0)) {
				InnBaseData.decodeInnBaseData(response, LogoActivity.this,true);
			}
		}else{
			String savepath = GlobalVar.getInsideStorageUri() + File.separator + "inn" + GlobalVar.current_phone + ".xml";
			Log.d(TAG,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~save path: " + savepath);
			PreferenceUtils lastdatas = new PreferenceUtils(LogoActivity.this);
			String innxmlmodifiedtime = lastdatas.readLastInnxmlModifiedtime();

			// Downloads again when the file is missing or the stored time differs. For example,
			// stored "A" and server "B" trigger a download, and "B" is saved only on success, so a
			// failed download retries on the next login while an existing older file is still
			// parsed below.
			if((!(new File(savepath)).exists())
				|| !GlobalVar.last_modifiedtime_innxml.equals(innxmlmodifiedtime)) {
				//need update, download files from cloud
				String xmlresponse = WebPostAndroidWorker.downloadXMLFile(xmlurl,savepath);
				if(xmlresponse.equals("success")){
					lastdatas.saveLastInnxmlModifiedtime(GlobalVar.last_modifiedtime_innxml);
				}
			}

			if((new File(savepath)).exists()){
				ReadInnXMLFile.decodeInnBaseData(GlobalVar.applicationContext, savepath);
			}
		}

		//初始数据时初始化参数
		if(GlobalVar._is_administrator) {//View add button for admin
			SeatItem newseatitem = new SeatItem();
			newseatitem.setId(Integer.MAX_VALUE);
			newseatitem.setCodeid("");
			newseatitem.setName("add");
			newseatitem.setFloorid(-1);
			newseatitem.setSites(0);
			newseatitem.setServicemoney(0.0f);
			newseatitem.setInfo("");
			newseatitem.setState(0);
			GlobalVar.addnewSeatItem = newseatitem;


			FoodItem fooditem = new FoodItem();
			fooditem.setId(Integer.MAX_VALUE);
			fooditem.setCodeid("");
			fooditem.setName("add");
			fooditem.setFtypeid(-1);
			fooditem.setPrice(0.0f);
			fooditem.setUnit("");
			fooditem.setRebate(0);
			fooditem.setHelpcode("");
			fooditem.setBuildtime("");
			fooditem.setInfo("");

			int fooditemshowheight = GlobalVar.getFoodItemShowHeight(this, fooditem);
			fooditem.setHeight(fooditemshowheight);
			GlobalVar.addnewFoodItem = fooditem;
		}

		// Runs for every role after the data is loaded.
		GlobalVar.CalculateFoodShowHeight(this);
	}

	/**
	 * Formats the file's modification time as "yyyy-MM-dd HH:mm:ss" in the default time zone, or
	 * returns an empty string when the file does not exist.
	 */
	private String getInnLastModifiedTime(String ModfiedFileName){
		String timestr = "";

		File innbasefile = new File(ModfiedFileName);
		if(innbasefile.exists()) {
			Date date = new Date(innbasefile.lastModified());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String refDate=format.format(date);
			timestr = refDate;
			Log.d(TAG, "xml last modified time: " + timestr);
		}

		return timestr;
	}

	private void getCashHyPayType(){
		String response = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
				"code=get-paytype-hymust&phone=" + GlobalVar.current_phone);

		if ((response != "")) {
			JSONObject jsonStr;
			try {
				jsonStr = (JSONObject) new JSONTokener(response).nextValue();

				// Both keys are read before anything is applied, so a missing "hypaymust" leaves
				// the pay types and the must-pay flag unchanged.
				String paytypelist = jsonStr.getString("cashpaytype");

				boolean hymust = jsonStr.getBoolean("hypaymust");

				GlobalVar.decodePaytypeDatas(paytypelist);
				GlobalVar.huiyuan_pay_must = hymust;
			} catch (Exception e) {}
		}
	}

	private void getBeforeHandData()
	{
		String response = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
				"code=get-beforehand&phone=" + GlobalVar.current_phone);

		if ((response != "")) {
			JSONObject jsonStr;
			try {
				jsonStr = (JSONObject) new JSONTokener(response).nextValue();

				//获取预点开关状态及预点菜品列表
				GlobalVar.pmust_enable = jsonStr.getBoolean("enabler");
				String beforhandstringlist = jsonStr.getString("foodlist");
				GlobalVar.pmustFoods.addAll(GlobalVar.DecodeBeforeHandList(beforhandstringlist));
			} catch (Exception e) {}
		}
	}

	private void syncFoodStateGuqing(){
		String response = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
				"code=get-guqing&phone=" + GlobalVar.current_phone);
		// The raw reply is handed to GlobalVar.updateAllFoodGuqingState; a null or empty reply
		// leaves the food states as they were.
		if((response != null) && (response.length() > 0)) {
			GlobalVar.updateAllFoodGuqingState(response);
		}
	}

	/**
	 * Manual update check from the help dialog. Only a reply with type 1 and a version that sorts
	 * after the installed one starts upgradesoftware_me; any other parsed reply shows the
	 * up-to-date toast, and an empty reply or a parse error shows nothing.
	 */
	private class CheckUpdateSelfTask extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String webURL = WebPostAndroidWorker.weburl_welcomepage;
			String postContent = "code=check-update-self";

			String response = WebPostAndroidWorker.doInBackground(webURL,
																  postContent);
			return response;
		}

		protected void onPostExecute(String result) {
			int limitdays = 0;
			String version = "";

			if ((result != null) && (result.length() > 0)) {
				JSONObject jsonStr;
				try {
					jsonStr = (JSONObject) new JSONTokener(result).nextValue();
					limitdays = jsonStr.getInt("type");
					version = jsonStr.getString("version");
					String apkurl = jsonStr.getString("apkurl");
					if (limitdays == 1) {

						// 检查版本有没有更新
						if (version.compareTo(PlatformUtil.getVersion(getApplicationContext())) > 0) {
							String _savefile_name = "SwyPhoneNetMe" + version + ".apk";
							upgradesoftware_me(apkurl, _savefile_name);

						} else {
							Toast.makeText(LogoActivity.this, "已是最新版本", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(LogoActivity.this, "已是最新版本", Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
				}
			}
		}
	}
	private void moveSwyInstallationToHomeDir(){
		// Below Android 11, and only when write permission is already granted, InstallationUtils
		// copies the id file from external storage into app memory.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
					PackageManager.PERMISSION_GRANTED) {
				InstallationUtils.copySdcardIdfileToMemory(this);
			}
		}
	}

	public void initScreenShowingOritention(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
		GlobalVar.scrren_density = displayMetrics.density;
		// The diagonal comes from real pixels over dpi. For example, 1080x2340 at 400 dpi on both
		// axes gives 2.7 and 5.85 inches, and sqrt(7.29 + 34.22) ≈ 6.44 inches.
		double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi,2);
		double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
		GlobalVar.screenInches = Math.sqrt(x + y);

		PreferenceUtils datas = new PreferenceUtils(this);
		// Passes whether the diagonal is at least GlobalVar.scrren_bigger to readScreenDirection,
		// together with the direction saved by changeScreenDirection.
		GlobalVar.is_landscape = datas.readScreenDirection((GlobalVar.screenInches >= GlobalVar.scrren_bigger));
		if(GlobalVar.is_landscape){
			// In landscape, screen_width is the longer side, and the grid width subtracts the
			// choose panel, the type column and the spacing dimens. Portrait uses the shorter side
			// and no choose panel.
			GlobalVar.screen_width = (displayMetrics.widthPixels >= displayMetrics.heightPixels) ? displayMetrics.widthPixels : displayMetrics.heightPixels;
			GlobalVar.screen_height = displayMetrics.widthPixels;
			GlobalVar.gridvew_width = GlobalVar.screen_width - getResources().getDimensionPixelSize(R.dimen.onepos_fragment_choosepanelwidth) - getResources().getDimensionPixelSize(R.dimen.onepos_fragment_ftypewidth) - getResources().getDimensionPixelSize(R.dimen.onepos_fragment_spacewidthh);
		}else{
			GlobalVar.screen_width = (displayMetrics.widthPixels < displayMetrics.heightPixels) ? displayMetrics.widthPixels : displayMetrics.heightPixels;
			GlobalVar.screen_height = displayMetrics.heightPixels;
			GlobalVar.gridvew_width = GlobalVar.screen_width - getResources().getDimensionPixelSize(R.dimen.onepos_fragment_ftypewidth) - getResources().getDimensionPixelSize(R.dimen.onepos_fragment_spacewidthv);
		}

		//从凭证文件读取行列数，没有的话根据屏幕及大小生成默认值，只此一次
		int dimid = datas.readSeatGridColumns();
		// A stored count outside 1..12 (for example 0 or 13) is replaced by 10 in landscape, 4 on
		// portrait screens up to scrren_bigger, and 6 on larger ones; a valid saved value is never
		// overwritten.
		if(dimid < 1 || dimid > 12){
			if(GlobalVar.is_landscape){
				datas.saveSeatGridColumns(10);
			}else{
				if(GlobalVar.screenInches <= GlobalVar.scrren_bigger){
					datas.saveSeatGridColumns(4);
				}else{
					datas.saveSeatGridColumns(6);
				}
			}
		}

		dimid = datas.readFragmentGridColumns();
		// Same rule for the fragment grid: range 1..10, with defaults of 4 in landscape and 2 or 3
		// in portrait depending on size.
		if(dimid < 1 || dimid > 10){
			if(GlobalVar.is_landscape){
				datas.saveFragmentGridColumns(4);
			}else{
				if(GlobalVar.screenInches <= GlobalVar.scrren_bigger){
					datas.saveFragmentGridColumns(2);
				}else{
					datas.saveFragmentGridColumns(3);
				}
			}
		}
	}

	/******************/
	/******************/
	/* Call Phone    */
	/******************/
	/******************/
	private void startCallPhone(){
		//如果具备打电话的权限，直接打开，否则提示权限说明
		boolean hadpermission = DevicePermissionUtil.checkHadCallPermission(this);
		// With call permission, the dialer opens; otherwise showToastDialog explains what the
		// phone permission is for instead of requesting it.
		if(hadpermission){
			gotoCallPhone();
		}else{
			String privacyhelp = "电话权限使用说明：\n" +
				"用于售后服务通话";

			showToastDialog(privacyhelp);
		}
	}

	private void gotoCallPhone(){
		String phoneNum = "tel:"+ GlobalVar.tel;
		// ACTION_DIAL only opens the dialer with GlobalVar.tel filled in, so the user still has to
		// place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNum)));
	}


	/**
	 *下载升级安装包
	 */
	private void gotoUpgrade(){
		// Saves to internal storage by default and to external storage below API 24, matching the
		// permission check in upgradesoftware_me. HttpApkUpgrade receives mHandler and the path,
		// and is started with the URL saved in _apkUrl.
		String _savefile_path = GlobalVar.getInsideStorageUri() + File.separator + _saveapkname;
		if(Build.VERSION.SDK_INT < 24) {
			_savefile_path = GlobalVar.getExternalStorageUri() + File.separator + _saveapkname;
		}

		HttpApkUpgrade apkdownload = new HttpApkUpgrade(this, mHandler, _savefile_path);
		apkdownload.execute(_apkUrl);
	}
}
