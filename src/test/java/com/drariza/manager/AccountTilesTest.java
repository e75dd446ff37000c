/*
 * Checks the account tiles of the back office MainManager. For each test, hub() sets the shop's
 * password and main-device state in the store, logs in through the seats screen and opens the back
 * office from its menu. Tests click tiles by their drawable id, answer dialogs with press(), and
 * check both the screen's text and the shop in the store. Flows that end the program are detected
 * through Robolectric's record of the process being killed.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.utils.InstallationUtils;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** The back-office tiles of the account: admin password, feedback, help with unregistering, main device, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTilesTest {
	private static final String PHONE = "13700006031";
	private static final String PASSWORD = "tiles1";

	private Store.Shop shop;
	private SeatsMainActivity seats;

	/** A paid owner logs in on a device that is main or not, opens the seats and from them the back office. */
	private MainManager hub(boolean mainDevice) {
		Store store = TestBackend.start().store();
		// The shop is edited while the test holds the store's monitor, as other reads of store
		// state in these tests do.
		synchronized (store) {
			shop = TestBackend.paidShop(PHONE, PASSWORD);
			shop.password = PASSWORD;
			// A null main device leaves this device as main. A foreign id makes it a sub device,
			// as the GlobalVar._is_maindevice check in the main-device test shows.
			shop.mainDevice = mainDevice ? null : "android-other";
		}
		seats = TestBackend.loginAndOpen(PHONE, PASSWORD);
		shadowOf(seats).clickMenuItem(R.id.quitdiancai_item);
		return started(seats, MainManager.class);
	}

	private static <T extends Activity> T started(Activity caller, Class<T> type) {
		Intent next = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void clickTile(MainManager hub, int logo) {
		GridView grid = hub.findViewById(R.id.gv_mainmanger);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			android.view.View tile = grid.getAdapter().getView(i, null, grid);
			// A tile's view id equals its logo drawable id, and the first match is clicked. A
			// missing tile fails with that id.
			if (tile.getId() == logo) {
				grid.performItemClick(tile, i, i);
				return;
			}
		}
		throw new AssertionError("no tile " + logo);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int which) {
		dialog().getButton(which).performClick();
		// Idling the main looper runs the work posted by the click before the next dialog or toast
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String okdlgTitle() {
		TextView title = dialog() == null ? null : dialog().findViewById(R.id.tv_okaydlgtitle);
		// Returns "" while there is no dialog, no title view or no visible dialog, so waitFor can
		// poll it.
		return title == null || !dialog().isShowing() ? "" : title.getText().toString();
	}

	private static String dialogMessage() {
		CharSequence m = dialog() == null || !dialog().isShowing() ? null : shadowOf(dialog()).getMessage();
		return m == null ? "" : m.toString();
	}

	private static boolean killed() {
		// True once the program has killed its own process, which the unregister, main-device and
		// logout flows do.
		return ShadowProcess.wasKilled(Process.myPid());
	}

	@Test
	public void theAdminPasswordIsChangedWithTheOldOne() {
		MainManager hub = hub(true);
		clickTile(hub, R.drawable.password_72px);
		ChangePassActivity change = started(hub, ChangePassActivity.class);

		type(change, R.id.edit_oldpassword, "wrong1");
		type(change, R.id.edit_password1, "changed1");
		type(change, R.id.edit_password2, "changed1");
		change.findViewById(R.id.bt_changepass).performClick();
		// With the wrong old password the server refuses, and the stored password stays the same.
		TestBackend.waitFor(() -> dialogMessage().startsWith("修改失败"));
		assertEquals("修改失败? - 原密码不正确", dialogMessage());
		assertEquals(PASSWORD, shop.password);

		// The two new password fields still hold "changed1" from the first try.
		type(change, R.id.edit_oldpassword, PASSWORD);
		change.findViewById(R.id.bt_changepass).performClick();
		TestBackend.waitFor(() -> okdlgTitle().length() > 0);
		assertEquals("密码修改成功!\n下次请用新密码登录", okdlgTitle());
		assertEquals("changed1", shop.password);
		// The saved login password follows the change, so the next automatic login uses the new
		// one.
		assertEquals("changed1", new PreferenceUtils(change).readLastLogoPhonePassword());
		dialog().findViewById(R.id.bt_okaydlgok).performClick();
		assertTrue(change.isFinishing());
	}

	@Test
	public void feedbackReachesTheBackend() {
		MainManager hub = hub(true);
		clickTile(hub, R.drawable.message_72px);
		MessageActivity message = started(hub, MessageActivity.class);

		type(message, R.id.edit_message, "希望增加外卖打印");
		message.findViewById(R.id.bt_sendmessage).performClick();
		TestBackend.waitFor(message::isFinishing);

		assertEquals("发送成功，谢谢你的反馈!", ShadowToast.getTextOfLatestToast());
		// The feedback is the last entry of the shop's messages.
		assertEquals("希望增加外卖打印", shop.messages.get(shop.messages.size() - 1));
	}

	@Test
	public void helpShowsTheServiceContactsOfTheLoginReply() {
		MainManager hub = hub(true);
		clickTile(hub, R.drawable.help_72px);
		HelpActivity help = started(hub, HelpActivity.class);

		// The contact lines show the vendor values of the store, which reach the app with the
		// login reply.
		assertEquals("客服电话：" + TestBackend.start().store().vendor.get("tel"), ((TextView) help.findViewById(R.id.tv_helptel)).getText().toString());
		assertEquals("客服QQ：" + TestBackend.start().store().vendor.get("qqhao"), ((TextView) help.findViewById(R.id.tv_helpqq)).getText().toString());
		assertEquals("客服微信：" + TestBackend.start().store().vendor.get("weixinhao"), ((TextView) help.findViewById(R.id.tv_helpweixin)).getText().toString());
		help.findViewById(R.id.tv_helpmainpage).performClick();
		Intent site = shadowOf(help).getNextStartedActivity();
		// The home page link opens an ACTION_VIEW intent on the vendor's page.
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(TestBackend.start().store().vendor.get("mainpage"), site.getDataString());
	}

	@Test
	public void theAccountIsUnregisteredFromHelpWithTheSmsCodeAndThePassword() {
		Store store = TestBackend.start().store();
		MainManager hub = hub(true);
		clickTile(hub, R.drawable.help_72px);
		HelpActivity help = started(hub, HelpActivity.class);
		help.findViewById(R.id.bt_gotounregister).performClick();
		UnRegisterActivity unregister = started(help, UnRegisterActivity.class);

		// Any earlier code is removed, so the code read below is the one this send produced.
		store.lastCode.remove(PHONE);
		unregister.findViewById(R.id.bt_sendyanzhengma).performClick();
		// The send button turns disabled after sending; the test waits for that before reading the
		// code from the store under its lock.
		TestBackend.waitFor(() -> !unregister.findViewById(R.id.bt_sendyanzhengma).isEnabled());
		synchronized (store) {
			type(unregister, R.id.edit_yanzhengma, store.lastCode.get(PHONE));
		}
		unregister.findViewById(R.id.bt_unregister).performClick();
		((EditText) dialog().findViewById(R.id.et_loginpass)).setText("wrong1");
		press(DialogInterface.BUTTON_POSITIVE);
		TestBackend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("注销失败"));
		// A wrong password comes back as a toast with the server's error text.
		assertEquals("注销失败?error//password", ShadowToast.getTextOfLatestToast());

		unregister.findViewById(R.id.bt_unregister).performClick();
		((EditText) dialog().findViewById(R.id.et_loginpass)).setText(PASSWORD);
		press(DialogInterface.BUTTON_POSITIVE);
		// The right password removes the shop from the store and ends the program.
		TestBackend.waitFor(AccountTilesTest::killed);

		assertNull(store.shop(PHONE));
		assertTrue(unregister.isFinishing());
	}

	@Test
	public void aSubDeviceBecomesTheMainDeviceWithTheAdminPassword() {
		MainManager hub = hub(false);
		assertFalse(GlobalVar._is_maindevice);

		clickTile(hub, R.drawable.maindevice_72px);
		// The tile first asks for confirmation, and then opens the password dialog that the next
		// lines fill.
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.et_loginpass)).setText("wrong1");
		press(DialogInterface.BUTTON_POSITIVE);
		TestBackend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("失败?"));
		assertEquals("密码验证失败?", ShadowToast.getTextOfLatestToast());
		// A failed password check leaves the other device as main.
		assertEquals("android-other", shop.mainDevice);

		clickTile(hub, R.drawable.maindevice_72px);
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.et_loginpass)).setText(PASSWORD);
		press(DialogInterface.BUTTON_POSITIVE);
		TestBackend.waitFor(AccountTilesTest::killed);

		// The main device becomes "android-" followed by this installation's id.
		assertEquals("android-" + InstallationUtils.Id(hub), shop.mainDevice);
	}

	@Test
	public void logoutForgetsTheSavedAccountAndEndsTheProgram() {
		MainManager hub = hub(true);
		assertEquals(PHONE, new PreferenceUtils(hub).readLastLogoPhone());

		clickTile(hub, R.drawable.quit72_2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hub.isFinishing());
		// The back office ends with a result that Robolectric does not deliver, so it is handed to
		// the seats screen with the intent that started the back office.
		shadowOf(seats).receiveResult(shadowOf(seats).getNextStartedActivityForResult().intent,
				shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());

		assertTrue(killed());
		assertTrue(seats.isFinishing());
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		// Logout clears the saved phone and password to empty strings.
		assertEquals("", prefs.readLastLogoPhone());
		assertEquals("", prefs.readLastLogoPhonePassword());
	}
}
