/*
 * Drives the portrait seat screen under Robolectric and checks it against the shop record in
 * Store. Tests set up server-side state by editing that record under the store's lock before the
 * screen opens, then read it back afterwards. Each test logs in through open(), which waits until
 * the first floor's six tiles are loaded. It then finds a tile's position by its name and follows
 * the screen the click starts with ordering(). Results are checked both in the views and in the
 * shop's tables map, keyed by seat id.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.structs.SeatItem;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** The portrait main screen: the seats of a floor with their live states, opening a seat, its bill, fast food, the back key. */
@RunWith(RobolectricTestRunner.class)
public class SeatsMainActivityTest {
	/**
	 * The shop is created with this number in setUp and logged into with it in open(), so both
	 * must use the same value.
	 */
	private static final String PHONE = "13700007002";

	/**
	 * The shop record the tests change before opening the screen and inspect after acting; a fresh
	 * one is made for each test.
	 */
	private Store.Shop shop;

	/**
	 * Resets the two saved preferences before every test, so no test sees settings left by an
	 * earlier one.
	 */
	@Before
	public void setUp() {
		shop = OrderShop.make(PHONE);
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		prefs.saveScreenDirection(false);
		prefs.saveShowMeAgin(false);
	}

	/**
	 * Logs in and waits for the full tile count, so that position() and clicks never run against a
	 * half-filled grid.
	 */
	private SeatsMainActivity open() {
		SeatsMainActivity a = TestBackend.loginAndOpen(PHONE, OrderShop.PASSWORD);
		// 快餐, 外卖, A1, A2, A3 and the tile that adds a seat
		TestBackend.waitFor(() -> seats(a).getCount() == 6);
		// Called only after the grid is loaded, before any test clicks a tile.
		OrderShop.forgetStarted(a);
		return a;
	}

	/** Seat A2 (id 12) is open on the server with one line of its bill. */
	private SeatsMainActivity openWithSeatA2Used() {
		// The lock on the store is held while the shop's tables are changed, as every test here
		// does before opening the screen.
		synchronized (TestBackend.start().store()) {
			Store.Table t = new Store.Table("12", 2, "2026-01-01 12:00:00");
			// The ordering screen is later expected to sum this bill as 1 portion costing 22.
			t.bill = "102/1.0/ /1/22.0/ / ";
			shop.tables.put("12", t);
		}
		return open();
	}

	/**
	 * The grid holding the current floor's tiles, including the fast-food tile and the add tile.
	 */
	private static GridView seats(SeatsMainActivity a) {
		return a.findViewById(R.id.gv_seats);
	}

	/**
	 * Builds each tile's view from the adapter and compares its seat-name text, returning the
	 * first match. For example, "A2" gives 3 on the first floor, after the fast-food tile, the
	 * takeaway tile and A1.
	 */
	private static int position(SeatsMainActivity a, String name) {
		GridView g = seats(a);
		for (int i = 0; i < g.getCount(); i++)
			if (name.equals(((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.tv_seatname)).getText().toString()))
				return i;
		// A missing name fails the test here rather than clicking a wrong tile.
		throw new AssertionError("no seat " + name);
	}

	/**
	 * Waits for the seat screen to start something, opens that intent as the ordering screen, then
	 * waits until the screen shows the name of GlobalVar.select_seatitem. This means the seat
	 * chosen by the click has reached the ordering screen.
	 */
	private static FragmentGridDianCaiActivity ordering(SeatsMainActivity a) {
		TestBackend.waitFor(() -> OrderShop.next(a) != null);
		FragmentGridDianCaiActivity o = OrderShop.started(a, FragmentGridDianCaiActivity.class);
		TestBackend.waitFor(() -> ((TextView) o.findViewById(R.id.tv_currentseatname)).getText().toString().equals(GlobalVar.select_seatitem.getName()));
		return o;
	}

	/**
	 * The summary line of the ordering screen, with its portion count and money.
	 */
	private static String promit(FragmentGridDianCaiActivity o) {
		return ((TextView) o.findViewById(R.id.tv_promitlist)).getText().toString();
	}

	/**
	 * Seat 12 is opened on the server before login, so its tile must come up used while seats 11
	 * and 13 stay free.
	 */
	@Test
	public void showsTheFloorsSeatsWithTheirLiveStates() {
		synchronized (TestBackend.start().store()) {
			shop.tables.put("12", new Store.Table("12", 2, "2026-01-01 12:00:00"));
		}
		SeatsMainActivity a = open();
		// The state is polled until it reaches 1 instead of being asserted at once.
		TestBackend.waitFor(() -> GlobalVar.getSeatItemByid(12).getState() == 1);

		assertEquals("快餐", ((TextView) seats(a).getAdapter().getView(0, null, seats(a)).findViewById(R.id.tv_seatname)).getText());
		assertEquals(3, position(a, "A2"));
		assertEquals(0, GlobalVar.getSeatItemByid(11).getState());
		assertEquals(0, GlobalVar.getSeatItemByid(13).getState());
		// Three navigation entries: two floors plus the add-floor entry, which a shop without
		// floors shows alone (see SeatsMainTilesTest).
		assertEquals(3, a.getActionBar().getNavigationItemCount());
		assertEquals(0, a.getActionBar().getSelectedNavigationIndex());

		// Switching to the second floor reloads the grid with that floor's four tiles.
		a.getActionBar().setSelectedNavigationItem(1);
		TestBackend.waitFor(() -> seats(a).getCount() == 4);
		assertEquals(2, position(a, "V1"));
	}

	/**
	 * Clicking a free seat and confirming opens it on the server as table "11". Ordering is then
	 * started with gotochoose set to true.
	 */
	@Test
	public void aFreeSeatIsOpenedAndOrderedFrom() {
		SeatsMainActivity a = open();

		OrderShop.clickItem(seats(a), position(a, "A1"));
		OrderShop.confirm();
		FragmentGridDianCaiActivity o = ordering(a);

		assertTrue(shop.tables.containsKey("11"));
		assertEquals(1, GlobalVar.getSeatItemByid(11).getState());
		assertTrue(OrderShop.next(a).getBooleanExtra("gotochoose", false));
		assertEquals("A1", ((TextView) o.findViewById(R.id.tv_currentseatname)).getText().toString());
	}

	/**
	 * Turns on the must-order foods for the shop. This makes a free seat ask for the number of
	 * people before it opens.
	 */
	@Test
	public void withMustOrderFoodsTheNumberOfPeopleOpensTheSeat() {
		synchronized (TestBackend.start().store()) {
			shop.beforehandEnabled = true;
			shop.beforehandFoods = "101/0";
		}
		// The list is static in GlobalVar and can still hold entries from an earlier test, so it
		// is emptied first.
		GlobalVar.pmustFoods.clear();
		SeatsMainActivity a = open();

		OrderShop.clickItem(seats(a), position(a, "A3"));
		TestBackend.waitFor(() -> OrderShop.next(a) != null);
		PeoplesActivity peoples = OrderShop.started(a, PeoplesActivity.class);
		// Enters 3 on the keypad and confirms. finishInto then hands the result back to the seat
		// screen, which opens the seat.
		peoples.findViewById(R.id.bt_key3).performClick();
		peoples.findViewById(R.id.bt_auftype_okay).performClick();
		OrderShop.finishInto(peoples, a);
		FragmentGridDianCaiActivity o = ordering(a);

		assertEquals(3, shop.tables.get("13").peoples);
		assertEquals(3, OrderShop.next(a).getIntExtra("peoples", 0));
		// Three people produce 3 unordered portions worth 54 in all.
		TestBackend.waitFor(() -> promit(o).equals("未下单：3 份；54 元"));
	}

	/**
	 * Clicking a used seat opens its existing bill with gotochoose false, and the summary shows
	 * that bill's single line. Closing the bill and confirming finishes the ordering screen with
	 * RESULTCODE_CLOSEBILL. The seat screen then drops the table on the server, frees seat 12 and
	 * reports it in a toast.
	 */
	@Test
	public void aUsedSeatOpensItsBillWhichClosesBackToTheSeats() {
		SeatsMainActivity a = openWithSeatA2Used();

		OrderShop.clickItem(seats(a), position(a, "A2"));
		FragmentGridDianCaiActivity o = ordering(a);
		assertFalse(OrderShop.next(a).getBooleanExtra("gotochoose", true));
		TestBackend.waitFor(() -> promit(o).equals("共计：1 份；22 元"));
		assertEquals("2026-01-01 12:00:00", ((TextView) o.findViewById(R.id.tv_opentime)).getText().toString());

		o.findViewById(R.id.btn_closedbill).performClick();
		OrderShop.confirm();
		TestBackend.waitFor(o::isFinishing);
		assertEquals(FanShuActivity.RESULTCODE_CLOSEBILL, shadowOf(o).getResultCode());
		OrderShop.finishInto(o, a);

		assertFalse(shop.tables.containsKey("12"));
		assertEquals(0, GlobalVar.getSeatItemByid(12).getState());
		assertEquals("台位[A2]关闭!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The ordering screen is built by hand from the started intent so its lifecycle can be driven
	 * step by step.
	 */
	@Test
	public void leavingAUsedSeatBeforeItsBillArrivesIsNoCrash() {
		SeatsMainActivity a = openWithSeatA2Used();

		OrderShop.clickItem(seats(a), position(a, "A2"));
		TestBackend.waitFor(() -> OrderShop.next(a) != null);
		ActivityController<FragmentGridDianCaiActivity> c = Robolectric.buildActivity(FragmentGridDianCaiActivity.class, OrderShop.next(a)).setup();
		// Kept from before destroy so the late reply can still be observed on it afterwards.
		TextView opentime = c.get().findViewById(R.id.tv_opentime);
		// the bill is asked for 170 ms after the start; the back key leaves before it arrives
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The back key comes after the 200 ms idle, then the screen is paused, stopped and
		// destroyed while the bill request is still pending.
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();

		// The bill reply still lands and fills the open time on the destroyed screen. The idle and
		// the final assert show that handling it throws nothing and leaves the screen finishing.
		TestBackend.waitFor(() -> opentime.getText().length() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
	}

	/**
	 * The fast-food tile starts ordering with seat id -1001 and creates no table on the server. On
	 * that screen, payment is enabled and the send-to-kitchen button is not.
	 */
	@Test
	public void fastFoodOpensOrderingWithoutASeat() {
		SeatsMainActivity a = open();

		OrderShop.clickItem(seats(a), position(a, "快餐"));
		FragmentGridDianCaiActivity o = ordering(a);

		assertEquals(-1001, GlobalVar.select_seatitem.getId());
		assertFalse(o.findViewById(R.id.btn_downchoosefood).isEnabled());
		assertTrue(o.findViewById(R.id.btn_payment).isEnabled());
		assertTrue(shop.tables.isEmpty());
	}

	/**
	 * The back key starts an AskingDialog that may be answered (onlyshow false). Its cancel button
	 * sets the dialog's result code to the id of the askseat layout.
	 */
	@Test
	public void theBackKeyAsksAndCancelClosesTheProgram() {
		SeatsMainActivity a = open();

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AskingDialog ask = OrderShop.started(a, AskingDialog.class);
		assertFalse(ask.getIntent().getBooleanExtra("onlyshow", true));
		assertEquals("关闭程序或退到后台？", ((TextView) ask.findViewById(R.id.tv_askdlgcontent)).getText().toString());
		ask.findViewById(R.id.bt_askdlg_cancel).performClick();

		assertEquals(R.layout.askseat, shadowOf(ask).getResultCode());
	}
}
