/*
 * Drives LogoActivity under Robolectric against the backend that TestBackend keeps for the JVM.
 * Accounts and upgrade offers are set up directly in its Store, and outcomes are read from the
 * prompt text, dialogs, toasts, started intents and GlobalVar. Replies arrive on real threads, so
 * every wait goes through TestBackend.waitFor rather than a single idle. Accounts stay in the
 * Store across tests, so helpers reuse a shop already registered. The upgrade fields and the
 * landscape flag are shared and reset after each test.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.manager.RenewActivity;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** The launcher: privacy dialog, connection and upgrade, login with its answers, the shop data, its links and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
	/**
	 * Fixed phones shared by several tests. The shop helpers return an existing account unchanged,
	 * so each phone must keep the same password everywhere.
	 */
	private static final String OWNER = "13700006001";
	private static final String STAFF = "13700006002";

	@After
	public void tearDown() {
		// start() also brings the backend back after a test stopped it, so this reset works after
		// the connection error test too.
		Store store = TestBackend.start().store();
		store.appVersion = "1.0";
		store.forcedUpgrade = false;
		store.upgradeInfo = "";
		store.apk = null;
		// Static, so it is cleared here to keep one test's screen direction from reaching the
		// next.
		GlobalVar.is_landscape = false;
	}

	private LogoActivity startAndAgree() {
		LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// Right after setup the privacy dialog is the latest alert dialog, and it must be showing.
		AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(privacy.isShowing());
		privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	private LogoActivity connected() {
		TestBackend.start();
		LogoActivity activity = startAndAgree();
		// The prompt stays empty until the server check answers, so a non-empty prompt marks the
		// connection as done.
		TestBackend.waitFor(() -> promit(activity).length() > 0);
		return activity;
	}

	private static String promit(LogoActivity activity) {
		TextView promit = activity.findViewById(R.id.tv_logopromit);
		// A hidden prompt counts as empty, so a wait does not end on text the user cannot see.
		return promit.getVisibility() == View.VISIBLE ? promit.getText().toString() : "";
	}

	/** Types the account, agrees and presses 登录; returns the answer shown. */
	private static String login(LogoActivity activity, String phone, String password) {
		((EditText) activity.findViewById(R.id.et_user)).setText(phone);
		((EditText) activity.findViewById(R.id.et_mima)).setText(password);
		((CheckBox) activity.findViewById(R.id.cb_agree)).setChecked(true);
		activity.findViewById(R.id.btn_enter).performClick();
		TestBackend.waitFor(() -> promit(activity).length() > 0);
		return promit(activity);
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String latestMessage() {
		AlertDialog d = latestDialog();
		// A missing or dismissed dialog gives "", so startsWith waits keep polling until the
		// expected dialog shows.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button of the dialog on top; its listener runs from the main looper. */
	private static void click(int which) {
		latestDialog().getButton(which).performClick();
		// idle() runs the work the listener posts to the main looper before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Store.Shop shop(String phone, String password) {
		Store store = TestBackend.start().store();
		Store.Shop s = store.shop(phone);
		return s != null ? s : store.register(phone, password, "0");
	}

	@Test
	public void connectsAfterThePrivacyDialogAndShowsTheLoginFields() {
		LogoActivity activity = connected();

		assertEquals("服务器连接正常！", promit(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_user).getVisibility());
	}

	@Test
	public void showsTheConnectionErrorWhenTheBackendIsDown() {
		// With the backend stopped the check fails. The test only requires a prompt other than the
		// success text and a login button still enabled for a retry.
		TestBackend.stop();
		LogoActivity activity = startAndAgree();

		TestBackend.waitFor(() -> promit(activity).length() > 0);

		assertNotEquals("服务器连接正常！", promit(activity));
		assertTrue(activity.findViewById(R.id.btn_enter).isEnabled());
	}

	@Test
	public void aForcedUpgradeDownloadsThePackageAndRefusesOneNotSignedLikeTheApp() throws Exception {
		Store store = TestBackend.start().store();
		// A version above the app's makes the check offer an upgrade; forcedUpgrade hides the
		// button that would put it off.
		store.appVersion = "9.9";
		store.forcedUpgrade = true;
		store.upgradeInfo = "新功能";
		// These bytes are not a signed package, so the download completes but the signature check
		// refuses it.
		store.apk = "not a signed package".getBytes();
		LogoActivity activity = startAndAgree();
		TestBackend.waitFor(() -> latestMessage().startsWith("请升级"));
		AlertDialog offer = latestDialog();

		assertEquals("请升级，最新版本：9.9\n新功能", latestMessage());
		assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> latestMessage().startsWith("下载软件失败?"));

		assertEquals("下载软件失败? - 安装包签名不符", latestMessage());
		// The download is kept under the app's files directory with the version in its name, byte
		// for byte as served.
		File apk = new File(activity.getFilesDir(), "SwyPhoneNetMe9.9.apk");
		assertArrayEquals(store.apk, Files.readAllBytes(apk.toPath()));
		// No installer screen is started for the refused package.
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);
	}

	@Test
	public void anOptionalUpgradeCanBePutOffAndTheLoginGoesOn() {
		Store store = TestBackend.start().store();
		store.appVersion = "9.9";
		LogoActivity activity = startAndAgree();
		TestBackend.waitFor(() -> latestMessage().startsWith("请升级"));

		// Putting the upgrade off continues into the login with empty fields, hence the
		// empty-account toast.
		click(DialogInterface.BUTTON_NEGATIVE);

		assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_user).getVisibility());
	}

	@Test
	public void loginWithoutPaidTimeEndsAtTheRenewal() {
		// Registered but never given paid time, so a correct login ends at the renewal screen.
		shop("13500000002", "secret2");
		LogoActivity activity = connected();

		assertEquals("账号到期，请续费！", login(activity, "13500000002", "secret2"));
		assertEquals(RenewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPaidLoginLoadsTheShopDataAndOpensTheSeatsInPortrait() {
		Store.Shop s = TestBackend.paidShop(OWNER, "owner1");
		// The lists are cleared first because other tests use the same OWNER shop.
		s.floors.clear();
		s.floors.add(new Store.Floor(1, "大厅"));
		s.seats.clear();
		s.seats.add(new Store.Seat(11, "A1", 1, 4));
		s.ftypes.clear();
		s.ftypes.add(new Store.Ftype(3, "热菜"));
		s.foods.clear();
		s.foods.add(new Store.Food(7, 3, "水煮鱼", 58f));
		s.foods.add(new Store.Food(8, 3, "米饭", 2f));
		s.paytypes = "美团/1//抖音/0";
		s.beforehandEnabled = true;
		// Pre-ordered food 8 and sold-out food 7 are checked below through pmust_enable,
		// pmustFoods and isGuqing.
		s.beforehandFoods = "8/1";
		s.guqing = "7/1";
		// pmustFoods is static; it is cleared so that index 0 comes from this login.
		GlobalVar.pmustFoods.clear();

		Intent main = TestBackend.login(OWNER, "owner1");

		assertEquals(SeatsMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(OWNER, GlobalVar.current_phone);
		assertTrue(GlobalVar._is_administrator);
		assertEquals("大厅", GlobalVar.floorItems.get(0).getName());
		assertEquals("水煮鱼", GlobalVar.getFoodItemByid(7).getName());
		assertTrue(GlobalVar.getFoodItemByid(7).isGuqing());
		assertFalse(GlobalVar.getFoodItemByid(8).isGuqing());
		assertEquals("美团", GlobalVar.getPayName(1));
		assertTrue(GlobalVar.pmust_enable);
		assertEquals("米饭", GlobalVar.pmustFoods.get(0).foodname);
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		// A successful login stores the phone and password, which
		// theSavedAccountLogsInAgainByItself relies on.
		assertEquals(OWNER, prefs.readLastLogoPhone());
		assertEquals("owner1", prefs.readLastLogoPhonePassword());
	}

	@Test
	public void inLandscapeThePaidLoginOpensTheOrderingScreen() {
		TestBackend.paidShop(OWNER, "owner1");
		// The saved direction makes the paid login open the ordering screen instead of the seats.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(true);

		Intent main = TestBackend.login(OWNER, "owner1");

		assertEquals(FragmentGridDianCaiActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void theSavedAccountLogsInAgainByItself() {
		TestBackend.paidShop(OWNER, "owner1");
		TestBackend.login(OWNER, "owner1");

		// A fresh launcher with the account saved by the login above logs in with no input, and
		// its fields stay hidden.
		LogoActivity again = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Intent[] next = new Intent[1];
		TestBackend.waitFor(() -> (next[0] = shadowOf(again).getNextStartedActivity()) != null);

		assertEquals(SeatsMainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(View.GONE, again.findViewById(R.id.et_user).getVisibility());
		assertEquals("用户权限通过！", promit(again));
	}

	@Test
	public void aStaffLoginLoadsTheDataOfItsShop() {
		TestBackend.paidShop(OWNER, "owner1");
		TestBackend.start().store().addStaff(OWNER, STAFF, "staff1", "小王", 0);

		Intent main = TestBackend.login(STAFF, "staff1");

		assertEquals(SeatsMainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(GlobalVar._is_administrator);
		// A staff login loads the owner's shop, so current_phone holds the owner's phone, not the
		// staff phone.
		assertEquals(OWNER, GlobalVar.current_phone);
		assertEquals("小王", GlobalVar.staff_name);
	}

	@Test
	public void eachRefusedLoginShowsItsMessage() {
		Store store = TestBackend.start().store();
		// Each account serves one refusal below: an unknown phone, a wrong owner password, a
		// disabled shop, a wrong staff password, staff of a shop never given paid time, and a
		// disabled staff account.
		TestBackend.paidShop(OWNER, "owner1");
		shop("13700006003", "expired3");
		shop("13700006004", "disabled4").disabled = true;
		store.addStaff(OWNER, STAFF, "staff1", "小王", 0);
		store.addStaff("13700006003", "13700006005", "staff5", "小李", 0);
		store.addStaff(OWNER, "13700006006", "staff6", "小张", 1).disabled = true;
		LogoActivity activity = connected();

		assertEquals("此账号不存在?", login(activity, "13700006099", "any"));
		assertEquals("登录密码不正确?", login(activity, OWNER, "wrong"));
		assertEquals("此账号已禁用?", login(activity, "13700006004", "disabled4"));
		assertEquals("员工密码不正确?", login(activity, STAFF, "wrong"));
		assertEquals("主账号已到期，请续费?", login(activity, "13700006005", "staff5"));
		assertEquals("主账号已禁用?", login(activity, "13700006006", "staff6"));
		// After all six refusals no account is current, the password field stays visible and no
		// screen has been started.
		assertEquals(null, GlobalVar.current_phone);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_mima).getVisibility());
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);
	}

	@Test
	public void theDemoButtonLogsInAsTheDemoAccount() {
		LogoActivity activity = connected();

		// The register link opens a dialog whose neutral button logs in as the demo account. That
		// login ends at renewal, with a prompt starting with "账号".
		activity.findViewById(R.id.tv_registeruser).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		TestBackend.waitFor(() -> promit(activity).startsWith("账号"));

		assertEquals(Store.DEMO_PHONE, GlobalVar.current_phone);
		assertTrue(GlobalVar.isTest());
		assertEquals(RenewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeringAndTheForgottenPasswordOpenTheirScreens() {
		LogoActivity activity = connected();

		activity.findViewById(R.id.tv_registeruser).performClick();
		// The positive button of the same dialog opens registration instead.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.tv_fogetpassword).performClick();
		assertEquals(FoundPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLongPressOnTheWelcomeChoosesTheScreenDirectionAndRestarts() {
		LogoActivity activity = connected();

		activity.findViewById(R.id.tv_welcome).performLongClick();
		// Item 1 of the direction list picks landscape, and the launcher then restarts itself with
		// FLAG_ACTIVITY_CLEAR_TOP.
		shadowOf(latestDialog()).clickOnItem(1);

		assertTrue(new PreferenceUtils(activity).readScreenDirection(false));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void thePrivacyAndAgreementLinksOpenTheBrowser() {
		LogoActivity activity = connected();

		// Each link starts an ACTION_VIEW intent for its page rather than an in-app screen.
		activity.findViewById(R.id.tv_privacy).performClick();
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.tv_userprotocol).performClick();
		Intent protocol = shadowOf(activity).getNextStartedActivity();

		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://www.vendor.example/privacy.htm", privacy.getDataString());
		assertEquals(Intent.ACTION_VIEW, protocol.getAction());
		assertEquals("http://www.vendor.example/userprotocol.htm", protocol.getDataString());
	}

	@Test
	public void theLoginHelpDialsTheServiceAndChecksForUpdates() {
		// CALL_PHONE is granted so the positive button can start the dial intent. The neutral
		// button checks for updates, and since the Store's version is not raised here, the toast
		// reports the latest version.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		LogoActivity activity = connected();

		activity.findViewById(R.id.tv_loginhelp).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + GlobalVar.tel, dial.getDataString());

		activity.findViewById(R.id.tv_loginhelp).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		TestBackend.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void checkingForUpdatesFindsANewerVersionAndDownloadsIt() {
		Store store = TestBackend.start().store();
		LogoActivity activity = connected();
		// The version is raised only after the start-up check, so no offer shows at launch. The
		// manual check then downloads without another click and refuses the unsigned bytes.
		store.appVersion = "9.9";
		store.apk = "not a signed package".getBytes();

		activity.findViewById(R.id.tv_loginhelp).performClick();
		click(DialogInterface.BUTTON_NEUTRAL);
		TestBackend.waitFor(() -> latestMessage().startsWith("下载软件失败?"));

		assertEquals("下载软件失败? - 安装包签名不符", latestMessage());
	}
}
