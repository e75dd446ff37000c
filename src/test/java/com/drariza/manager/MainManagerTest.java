/*
 * Tests the back-office hub activity under Robolectric against the TestBackend store. Each test
 * sets up a paid shop, logs in and starts the hub, then checks the hub's title, its GridView of
 * tiles, and what a tile click, the back key or the password dialog does. Tile titles come from
 * MenuTests.tiles, so every tile assertion follows the adapter's order. The screen-direction and
 * entry-password preferences are switched on inside try blocks and switched off in finally, so
 * later tests start from the defaults.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** The back-office hub: tiles by role and orientation, the demo account, the password gate, the result to its caller. */
@RunWith(RobolectricTestRunner.class)
public class MainManagerTest {
	/**
	 * Owner account phone; the owner's hub title embeds it in brackets.
	 */
	private static final String OWNER = "13700001001";

	@Test
	public void ownerOpensTheHubFromTheSeatsAndBackReturnsToThem() {
		// The hub is reached as the app reaches it: the seats screen's menu item starts it for a
		// result, and startedFor builds the hub from the intent the seats screen recorded, so the
		// hub sees the caller's extras.
		TestBackend.paidShop(OWNER, MenuTests.PASSWORD);
		SeatsMainActivity seats = TestBackend.loginAndOpen(OWNER, MenuTests.PASSWORD);
		shadowOf(seats).clickMenuItem(R.id.quitdiancai_item);
		MainManager hub = MenuTests.startedFor(seats, MainManager.class);

		assertEquals("管理员 [" + OWNER + "]", hub.getTitle().toString());
		// Portrait is the default and gives four columns; the landscape test expects eight.
		assertEquals(4, ((GridView) hub.findViewById(R.id.gv_mainmanger)).getNumColumns());
		List<String> tiles = MenuTests.tiles(hub);
		// The owner sees every tile. Adding or removing a tile shifts the count of 27 and the
		// index of the last tile.
		assertEquals(27, tiles.size());
		assertEquals("出品", tiles.get(0));
		assertEquals("退出登录", tiles.get(26));

		// The back key finishes the hub with RESULTCODE_MANAGER. The default of true passed to
		// getBooleanExtra makes the assertion fail if the quit extra is missing, not only if it is
		// true.
		hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hub.isFinishing());
		assertEquals(FanShuActivity.RESULTCODE_MANAGER, shadowOf(hub).getResultCode());
		assertFalse(shadowOf(hub).getResultIntent().getBooleanExtra("quit", true));
		// giveBack feeds the hub's result to the seats screen, which must stay open because quit
		// was false.
		MenuTests.giveBack(seats, hub);
		assertFalse(seats.isFinishing());
	}

	@Test
	public void staffSeeTheTilesOfTheirRole() {
		TestBackend.paidShop(OWNER, MenuTests.PASSWORD);
		Store store = TestBackend.start().store();
		store.addStaff(OWNER, "13700001002", "w1", "小王", 1);
		store.addStaff(OWNER, "13700001003", "m1", "老李", 100);

		// Each login replaces the session, and each start builds a fresh hub that reads the
		// current login.
		TestBackend.login("13700001002", "w1");
		MainManager waiterHub = MenuTests.start(MainManager.class);
		assertEquals("服务员 [小王 13700001002]", waiterHub.getTitle().toString());
		List<String> waiter = MenuTests.tiles(waiterHub);
		assertFalse(waiter.contains("出品"));
		assertFalse(waiter.contains("沽清"));
		assertFalse(waiter.contains("员工管理"));
		assertTrue(waiter.contains("设置"));

		TestBackend.login("13700001003", "m1");
		List<String> manager = MenuTests.tiles(MenuTests.start(MainManager.class));
		assertTrue(manager.toString(), manager.contains("出品"));
		assertTrue(manager.contains("沽清"));
		assertFalse(manager.contains("员工管理"));
		assertFalse(manager.contains("分店管理"));
	}

	@Test
	public void landscapeHasEightColumnsAndNoReservations() {
		// The preference is saved before the hub starts, because the hub reads it when it is
		// created.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(true);
		try {
			MenuTests.login(OWNER);
			MainManager hub = MenuTests.start(MainManager.class);
			assertEquals(8, ((GridView) hub.findViewById(R.id.gv_mainmanger)).getNumColumns());
			assertFalse(MenuTests.tiles(hub).contains("预订"));
		} finally {
			new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(false);
			// The hub leaves the static flag set, so it is cleared by hand for later tests.
			GlobalVar.is_landscape = false;
		}
	}

	@Test
	public void theDemoAccountMayNotOpenTheStaffTile() {
		// The demo shop is made paid for this test only; the finally block clears paidUntil again.
		Store.Shop demo = TestBackend.paidShop(Store.DEMO_PHONE, Store.DEMO_PASSWORD);
		try {
			TestBackend.login(Store.DEMO_PHONE, Store.DEMO_PASSWORD);
			MainManager hub = MenuTests.start(MainManager.class);
			// The demo account's title has no bracketed phone.
			assertEquals("管理员", hub.getTitle().toString());
			MenuTests.clickTile(hub, "员工管理");
			assertEquals("体验号不能操作", ShadowToast.getTextOfLatestToast());
			// The refused tile shows a toast and starts no screen.
			assertEquals(null, shadowOf(hub).getNextStartedActivity());
		} finally {
			demo.paidUntil = null;
		}
	}

	@Test
	public void thePasswordGateLetsInOnlyTheLoginPassword() {
		MenuTests.login(OWNER);
		// With this switch on, the hub asks for a password as soon as it starts.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveUsedPasswordWhenEnterBackSwitchState(true);
		try {
			MainManager wrong = MenuTests.start(MainManager.class);
			// A wrong password closes the hub; the login password keeps it open.
			enterGatePassword("nope");
			assertTrue(wrong.isFinishing());

			MainManager right = MenuTests.start(MainManager.class);
			enterGatePassword(MenuTests.PASSWORD);
			assertFalse(right.isFinishing());
		} finally {
			new PreferenceUtils(RuntimeEnvironment.getApplication()).saveUsedPasswordWhenEnterBackSwitchState(false);
		}
	}

	/**
	 * Types into the most recent AlertDialog and presses OK, then idles the main looper so that
	 * work the click posted has run before the caller asserts.
	 */
	private static void enterGatePassword(String password) {
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(gate.isShowing());
		((EditText) gate.findViewById(R.id.et_loginpass)).setText(password);
		gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
