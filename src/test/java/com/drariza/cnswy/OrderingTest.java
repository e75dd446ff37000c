/*
 * Drives the landscape ordering screen end to end under Robolectric, against the in-memory Store
 * that TestBackend serves, and checks both the screen's text and the Store's tables, bills and
 * print jobs. Each test first arranges Store state, for example a table opened with openInStore or
 * a sub-device login with asSubDevice. It then logs in with open(), picks a seat with chooseSeat,
 * and taps foods, rows or buttons. Backend answers arrive later than the click that asked for
 * them, so checks on remote results wait with TestBackend.waitFor. Edits to shop state made from
 * the test thread hold the store's monitor.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.print.FeiECloudPrinter;
import com.drariza.structs.FoodItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.PreferenceUtils;

import standin.PrintingCloud;
import standin.Store;

/** The landscape ordering screen: choose a seat, order, send, change the sent lines, change and merge seats, close. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
	/**
	 * Login of the shop that most tests use. KITCHEN_PHONE is a second shop that only the
	 * cloud-printer test logs into, so its printer setup stays out of the main shop.
	 */
	private static final String PHONE = "13700007001";
	private static final String KITCHEN_PHONE = "13700007003";

	/**
	 * Store record of the PHONE shop. Tests change it to set up a case and read it to see what the
	 * screen sent.
	 */
	private Store.Shop shop;

	@Before
	public void setUp() {
		// Assigned before every test, so each test works on the record that make returns for
		// PHONE.
		shop = OrderShop.make(PHONE);
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		// Saved before login. open() casts what loginAndOpen returns to the ordering screen, while
		// PayFlow saves nothing and gets SeatsMainActivity.
		prefs.saveScreenDirection(true);
		prefs.saveShowMeAgin(false);
	}

	/**
	 * Logs in and waits until the food grid has items, because tapFood searches the grid's adapter
	 * and would find nothing before the menu loads.
	 */
	private FragmentGridDianCaiActivity open() {
		FragmentGridDianCaiActivity a = TestBackend.loginAndOpen(PHONE, OrderShop.PASSWORD);
		TestBackend.waitFor(() -> grid(a).getCount() > 0);
		OrderShop.forgetStarted(a);
		return a;
	}

	private static GridView grid(FragmentGridDianCaiActivity a) {
		return a.findViewById(R.id.gv_pager);
	}

	private static String text(FragmentGridDianCaiActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Scans the adapter in order and clicks the first food with that exact name. An unknown name
	 * fails the test instead of silently clicking nothing.
	 */
	private static void tapFood(FragmentGridDianCaiActivity a, String name) {
		GridView g = grid(a);
		for (int i = 0; i < g.getCount(); i++)
			if (((FoodItem) g.getAdapter().getItem(i)).getName().equals(name)) {
				OrderShop.clickItem(g, i);
				return;
			}
		throw new AssertionError("no food " + name);
	}

	/** Picks the seat in ChoosedSeatsActivity, opening it when it is free, and hands it to the ordering screen. */
	private static void chooseSeat(FragmentGridDianCaiActivity a, String name, boolean free) {
		a.findViewById(R.id.btn_choosedseat).performClick();
		ChoosedSeatsActivity choose = OrderShop.started(a, ChoosedSeatsActivity.class);
		GridView seats = choose.findViewById(R.id.gv_seats);
		TestBackend.waitFor(() -> seats.getCount() > 0);
		// The loop keeps the last matching position. If no seat has that name, pos stays -1.
		int pos = -1;
		for (int i = 0; i < seats.getCount(); i++)
			if (name.equals(seatAt(choose, i)))
				pos = i;
		OrderShop.clickItem(seats, pos);
		// Only a free seat asks for confirmation to open it, so the test's free flag must match
		// the Store state it arranged.
		if (free)
			OrderShop.confirm();
		TestBackend.waitFor(choose::isFinishing);
		// The seat choice is returned as a result code, and finishInto hands it to the ordering
		// screen.
		assertEquals(FanShuActivity.RESULTCODE_CHOOSEDSEAT, shadowOf(choose).getResultCode());
		OrderShop.finishInto(choose, a);
		// The seat label changes only after the ordering screen has handled that result, which
		// makes it a usable signal that the choice took effect.
		TestBackend.waitFor(() -> text(a, R.id.tv_currentseatname).equals(name));
	}

	/**
	 * Builds the cell for position i from the adapter instead of reading the grid's children, so
	 * it works whether or not that cell has been laid out.
	 */
	private static String seatAt(ChoosedSeatsActivity choose, int i) {
		GridView seats = choose.findViewById(R.id.gv_seats);
		return ((TextView) seats.getAdapter().getView(i, null, seats).findViewById(R.id.tv_seatname)).getText().toString();
	}

	/**
	 * Summary line of the bill panel. Tests tell unsent lines from sent ones by its prefix,
	 * waiting for "共计" after a send.
	 */
	private static String promit(FragmentGridDianCaiActivity a) {
		return text(a, R.id.tv_promitlist);
	}

	/** The bill panel's row of that name (food name with its size, taste and practice). */
	private static View row(FragmentGridDianCaiActivity a, String name) {
		return row(a, name, null);
	}

	/** The row of that name and, unless null, that count text. */
	private static View row(FragmentGridDianCaiActivity a, String name, String counts) {
		// find returns the name TextView, and its parent is the row that takes the click.
		View v = find(a.findViewById(R.id.choose_list_layout), name, counts);
		if (v == null)
			throw new AssertionError("no row " + name);
		return (View) v.getParent();
	}

	/**
	 * Depth-first search from v. A name TextView matches when its text equals name and, if counts
	 * is not null, when its sibling count TextView has exactly that text. The first match in child
	 * order wins, so with two rows of one name and null counts the earlier row is returned. The
	 * given-away test passes "￥18*1份(赠)" to reach the second row.
	 */
	private static View find(View v, String name, String counts) {
		if (v.getId() == R.id.tv_showbillitem_name && ((TextView) v).getText().toString().equals(name)) {
			TextView c = ((View) v.getParent()).findViewById(R.id.tv_showbillitem_counts);
			if (counts == null || c.getText().toString().equals(counts))
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), name, counts);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The seat is open in the stand-in with these lines sent, as another device left it. */
	private void openInStore(String seatcode, String bill) {
		// Holds the store's monitor while it puts the table, as every test here does when it edits
		// shop state.
		synchronized (TestBackend.start().store()) {
			// The open time given here is what the refresh test later reads back from tv_opentime.
			Store.Table t = new Store.Table(seatcode, 2, "2026-01-01 12:00:00");
			// Bill lines are "/"-separated fields joined by "//". In "101/2.0/ /1/18.0/ / " the
			// fields are food code 101, count 2, a blank practice, state 1 and price 18. A
			// returned part is a new line with state -1, and a given-away part has state 2.
			t.bill = bill;
			shop.tables.put(seatcode, t);
		}
	}

	/** The next login of this test is another device than the shop's main one, which is online. */
	private void asSubDevice() {
		// A main device other than this login, marked online, makes the screen act as a
		// sub-device. GlobalVar._is_maindevice is then false, and sends become print jobs in
		// shop.printjobs.
		shop.mainDevice = "main-device-of-" + PHONE;
		shop.mainOnline = true;
	}

	private Store.PrintJob printjob(String code) {
		// Waits until a job with that code exists, then returns the earliest such job in list
		// order.
		TestBackend.waitFor(() -> shop.printjobs.stream().anyMatch(j -> j.code.equals(code)));
		return shop.printjobs.stream().filter(j -> j.code.equals(code)).findFirst().get();
	}

	@Test
	public void choosesAFreeSeatOrdersSendsAndClosesIt() {
		FragmentGridDianCaiActivity a = open();

		chooseSeat(a, "A1", true);
		// Opening a free seat creates its table in the Store at once, keyed by the seat code "11"
		// of A1.
		assertTrue(shop.tables.containsKey("11"));
		tapFood(a, "鱼香肉丝");
		tapFood(a, "鱼香肉丝");
		// Two taps of one food make a single line with count 2: 2 × 18 = 36.
		assertEquals("未下单：2 份；36 元", promit(a));
		a.findViewById(R.id.btn_downchoosefood).performClick();
		// The prefix changes only once the backend has accepted the send.
		TestBackend.waitFor(() -> promit(a).startsWith("共计"));

		assertEquals("101/2.0/ /1/18.0/ / ", shop.tables.get("11").bill);
		assertEquals("共计：2 份；36 元", promit(a));

		// Closing asks for confirmation. Afterwards the seat label goes back to the default title.
		a.findViewById(R.id.btn_closedbill).performClick();
		OrderShop.confirm();
		TestBackend.waitFor(() -> text(a, R.id.tv_currentseatname).equals("云食点餐"));

		assertFalse(shop.tables.containsKey("11"));
		Store.Bill closed = shop.bills.get(shop.bills.size() - 1);
		assertEquals(-2, closed.state);
		// A closed bill lists lines by food name with the fields in a different order: name,
		// count, price, state, practice.
		assertEquals("鱼香肉丝/2.0/18.0/1/ /0", closed.foodlist);
		// The local seat list marks seat 11 with state 0 again after the close.
		assertEquals(0, GlobalVar.getSeatItemByid(11).getState());
	}

	@Test
	public void showsTheFoodsOfATypeAndFindsFoodsBySearch() {
		FragmentGridDianCaiActivity a = open();
		ListView types = a.findViewById(android.R.id.list);

		// Position 1 of the type list holds the drinks, so its first food becomes 奶茶.
		OrderShop.clickItem(types, 1);
		assertEquals("奶茶", ((FoodItem) grid(a).getAdapter().getItem(0)).getName());

		((SearchView) a.findViewById(R.id.search_view)).setQuery("yxrs", false);
		assertEquals(1, grid(a).getCount());
		assertEquals("鱼香肉丝", ((FoodItem) grid(a).getAdapter().getItem(0)).getName());
	}

	@Test
	public void aFoodWithSizesAndTastesIsOrderedWithTheChosenOnes() {
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", true);
		OrderShop.clickItem((ListView) a.findViewById(android.R.id.list), 1);

		tapFood(a, "奶茶");
		// A food with sizes and tastes opens ChooseGuigePanel instead of adding a line directly.
		ChooseGuigePanel panel = OrderShop.started(a, ChooseGuigePanel.class);
		GridView sizes = panel.findViewById(R.id.gv_guigetypes);
		GridView tastes = panel.findViewById(R.id.gv_taststypes);
		// Cells are built from the adapters and clicked, so no layout pass is needed.
		sizes.getAdapter().getView(1, null, sizes).performClick();
		tastes.getAdapter().getView(0, null, tastes).performClick();
		panel.findViewById(R.id.bt_panel_okay).performClick();
		OrderShop.finishInto(panel, a);

		// The row name joins the food, size and taste with "/".
		row(a, "奶茶/大杯/少糖");
		assertEquals("未下单：1 份；15 元", promit(a));
	}

	@Test
	public void aSetMealShowsItsPartsBeforeItIsOrdered() {
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", true);
		OrderShop.clickItem((ListView) a.findViewById(android.R.id.list), 2);

		tapFood(a, "双人套餐");
		// A set meal first shows its parts. The panel lists each part with its count.
		ChooseTaochanPanel panel = OrderShop.started(a, ChooseTaochanPanel.class);
		ViewGroup parts = panel.findViewById(R.id.ll_taochanlist);
		assertEquals("鱼香肉丝  1份", ((TextView) parts.getChildAt(0)).getText().toString());
		assertEquals("奶茶  2杯", ((TextView) parts.getChildAt(1)).getText().toString());
		panel.findViewById(R.id.bt_taochan_okay).performClick();
		OrderShop.finishInto(panel, a);
		tapFood(a, "双人套餐");

		// Two servings cost 136 in total, which is 68 each.
		assertEquals("未下单：2 份；136 元", promit(a));
	}

	@Test
	public void anUnsentLineTakesANewCountAndPractice() {
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", true);
		tapFood(a, "鱼香肉丝");

		// Clicking an unsent row opens PracticeNewDialog, which edits the count and practice, not
		// the price.
		row(a, "鱼香肉丝").performClick();
		PracticeNewDialog dialog = OrderShop.started(a, PracticeNewDialog.class);
		((EditText) dialog.findViewById(R.id.et_fengliang)).setText("3");
		((EditText) dialog.findViewById(R.id.et_pratice)).setText("少辣");
		dialog.findViewById(R.id.bt_countspractice_okay).performClick();
		OrderShop.finishInto(dialog, a);

		// A practice appears in brackets after the food name, and the count 3 makes 3 × 18 = 54.
		row(a, "鱼香肉丝[少辣]");
		assertEquals("未下单：3 份；54 元", promit(a));
	}

	@Test
	public void anotherDeviceSendsTheKitchenTicketToTheMainDevice() {
		asSubDevice();
		// The seat is already open with an empty bill, so chooseSeat is told it is not free.
		openInStore("11", "");
		FragmentGridDianCaiActivity a = open();
		assertFalse(GlobalVar._is_maindevice);
		chooseSeat(a, "A1", false);

		tapFood(a, "宫保鸡丁");
		a.findViewById(R.id.btn_downchoosefood).performClick();

		// On a sub-device the kitchen ticket is stored as a "print-kitchen" job holding the seat
		// code and the sent line. The table's bill gets the same line.
		Store.PrintJob ticket = printjob("print-kitchen");
		assertEquals("11", ticket.fields.get("seatcodeid"));
		assertEquals("0", ticket.fields.get("type"));
		assertEquals("102/1.0/ /1/22.0/ / ", ticket.fields.get("billstring"));
		assertEquals("102/1.0/ /1/22.0/ / ", shop.tables.get("11").bill);
		TestBackend.waitFor(() -> "厨单打印已提交".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aReturnedSentLineGoesOffTheTotalAndPrintsItsReturnTicket() {
		asSubDevice();
		// Two lines: 2 × 22 + 1 × 18 = 62 for 3 servings.
		openInStore("12", "102/2.0/ /1/22.0/ / //101/1.0/ /1/18.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A2", false);
		TestBackend.waitFor(() -> promit(a).startsWith("共计"));
		assertEquals("共计：3 份；62 元", promit(a));

		row(a, "宫保鸡丁").performClick();
		// A sent row opens PriceCountDialog rather than PracticeNewDialog.
		PriceCountDialog dialog = OrderShop.started(a, PriceCountDialog.class);
		((EditText) dialog.findViewById(R.id.et_fengliang)).setText("1");
		// Returning 1 of 2 lowers the original line to 1.0 and appends a state -1 line of count 1.
		// The total drops to 22 + 18 = 40 for 2 servings.
		dialog.findViewById(R.id.bt_countspractice_delete).performClick();
		OrderShop.finishInto(dialog, a);
		TestBackend.waitFor(() -> promit(a).equals("共计：2 份；40 元"));

		assertEquals("102/1.0/ /1/22.0/ / //101/1.0/ /1/18.0/ / //102/1.0/ /-1/22.0/ / ", shop.tables.get("12").bill);
		// The return ticket holds only the appended return line.
		assertEquals("102/1.0/ /-1/22.0/ / ", printjob("print-tui").fields.get("tuistring"));
		// The test ends only after the latest alert dialog has been dismissed.
		TestBackend.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aSentLineIsGivenAwayAndTakenBack() {
		openInStore("12", "101/2.0/ /1/18.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A2", false);
		TestBackend.waitFor(() -> promit(a).startsWith("共计"));

		row(a, "鱼香肉丝").performClick();
		PriceCountDialog dialog = OrderShop.started(a, PriceCountDialog.class);
		((EditText) dialog.findViewById(R.id.et_fengliang)).setText("1");
		// Giving away 1 of 2 splits the line into one part with state 1 and one with state 2. Only
		// the first is charged, so the total is 18 for 2 servings.
		dialog.findViewById(R.id.bt_countspractice_zhengsong).performClick();
		OrderShop.finishInto(dialog, a);
		TestBackend.waitFor(() -> promit(a).equals("共计：2 份；18 元"));
		assertEquals("101/1.0/ /1/18.0/ / //101/1.0/ /2/18.0/ / ", shop.tables.get("12").bill);

		// The count text singles out the given-away row, since both rows carry the same name.
		row(a, "鱼香肉丝", "￥18*1份(赠)").performClick();
		OrderShop.confirm();
		// Taking it back after confirmation merges the parts into one line of 2 again, worth 36.
		TestBackend.waitFor(() -> shop.tables.get("12").bill.equals("101/2.0/ /1/18.0/ / "));
		TestBackend.waitFor(() -> promit(a).equals("共计：2 份；36 元"));
	}

	@Test
	public void theBillMovesToTheSeatItIsChangedTo() {
		openInStore("11", "101/1.0/ /1/18.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", false);

		a.findViewById(R.id.btn_exchangeseat).performClick();
		ChangedSeatActivity change = OrderShop.started(a, ChangedSeatActivity.class);
		GridView seats = change.findViewById(R.id.gv_seats);
		// Waits for the two candidate seats the change screen loads.
		TestBackend.waitFor(() -> seats.getCount() == 2);
		OrderShop.clickItem(seats, 0);
		// The first candidate's seat id, 12, is handed back as toid.
		assertEquals(12, shadowOf(change).getResultIntent().getIntExtra("toid", 0));
		OrderShop.finishInto(change, a);
		// The table moves from code 11 to 12 and keeps its bill unchanged.
		TestBackend.waitFor(() -> shop.tables.containsKey("12"));
		assertFalse(shop.tables.containsKey("11"));
		assertEquals("101/1.0/ /1/18.0/ / ", shop.tables.get("12").bill);

		// the push channel tells the screens of the change
		TestBackend.waitFor(() -> text(a, R.id.tv_currentseatname).equals("A2"));
		TestBackend.waitFor(() -> promit(a).equals("共计：1 份；18 元"));
	}

	@Test
	public void aMergedSeatJoinsItsBillToTheChosenSeat() {
		openInStore("11", "101/1.0/ /1/18.0/ / ");
		openInStore("13", "102/1.0/ /1/22.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", false);

		a.findViewById(R.id.btn_colipseseats).performClick();
		CollipseSeatActivity merge = OrderShop.started(a, CollipseSeatActivity.class);
		GridView seats = merge.findViewById(R.id.gv_seats);
		// The only candidate is the other open table, 13.
		TestBackend.waitFor(() -> seats.getCount() == 1);
		OrderShop.clickItem(seats, 0);
		OrderShop.finishInto(merge, a);
		TestBackend.waitFor(() -> !shop.tables.containsKey("13"));
		// Table 13 disappears, and its lines are appended after 11's with "//".
		assertEquals("101/1.0/ /1/18.0/ / //102/1.0/ /1/22.0/ / ", shop.tables.get("11").bill);

		// the push channel tells the screens of the change
		TestBackend.waitFor(() -> promit(a).equals("共计：2 份；40 元"));
	}

	@Test
	public void anotherDeviceSendsThePreprintedBillToTheMainDevice() {
		asSubDevice();
		openInStore("11", "101/2.0/ /1/18.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", false);
		TestBackend.waitFor(() -> promit(a).startsWith("共计"));

		a.findViewById(R.id.btn_preprintbill).performClick();

		Store.PrintJob bill = printjob("preprint-bill");
		// The preprint job lists lines by food name, like a closed bill. foodmoney is 2 × 18 = 36.
		assertEquals("鱼香肉丝/2.0/18.0/1/ /0", bill.fields.get("billstring"));
		assertEquals("36.0", bill.fields.get("foodmoney"));
		assertEquals("A1", bill.fields.get("seatname"));
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "账单预打印任务已提交!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void fastFoodGetsItsNumberPlateBeforePayment() {
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "快餐", false);
		// For this seat the send button is disabled, so lines only leave through payment.
		assertFalse(a.findViewById(R.id.btn_downchoosefood).isEnabled());
		tapFood(a, "鱼香肉丝");

		a.findViewById(R.id.btn_payment).performClick();
		// Payment runs through the backend first, so the test waits until the screen has asked to
		// start the next activity.
		TestBackend.waitFor(() -> OrderShop.next(a) != null);

		assertEquals(PaymentActivity.class.getName(), OrderShop.next(a).getComponent().getClassName());
		// The plate counter in the Store has advanced to 1 by the time checkout opens.
		assertEquals(1, shop.lastpaihao);
	}

	@Test
	public void badgesCountReservationsAndIncomingOrders() {
		synchronized (TestBackend.start().store()) {
			// The lists are cleared first so the badge counts depend only on what this test adds.
			shop.orders.clear();
			shop.xcxWaters.clear();
			shop.orders.add(new Store.Order());
			shop.orders.add(new Store.Order());
			shop.xcxWaters.add(new Store.XcxWater());
		}
		FragmentGridDianCaiActivity a = open();
		View orders = badge(a, R.id.tv_ordermanage);
		View waters = badge(a, R.id.tv_xcxxiadan);
		// Badges stay hidden until the counts arrive from the backend.
		TestBackend.waitFor(() -> orders.getVisibility() == View.VISIBLE && waters.getVisibility() == View.VISIBLE);

		assertEquals("2", ((TextView) orders).getText().toString());
		assertEquals("1", ((TextView) waters).getText().toString());
	}

	/**
	 * Takes child 1 of the target's parent frame, which relies on that frame holding the target
	 * first and the badge second.
	 */
	private static View badge(FragmentGridDianCaiActivity a, int target) {
		ViewGroup frame = (ViewGroup) a.findViewById(target).getParent();
		return frame.getChildAt(1);
	}

	@Test
	public void theCashBoxOpensAfterTheLoginPassword() {
		// Saved before open(), so the cash box button asks for the login password instead of
		// opening at once.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveOpenCashBoxUsedPassSwitchState(true);
		FragmentGridDianCaiActivity a = open();

		a.findViewById(R.id.btn_opencashbox).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_loginpass) != null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_loginpass)).setText(OrderShop.PASSWORD);
		OrderShop.confirm();

		assertEquals("已打开钱箱", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBackKeyAsksWhetherToCloseOrHide() {
		FragmentGridDianCaiActivity a = open();

		// Calls onKeyDown directly, so the back key takes no route through the window.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AskingDialog ask = OrderShop.started(a, AskingDialog.class);
		assertEquals("关闭程序或退到后台？", ((TextView) ask.findViewById(R.id.tv_askdlgcontent)).getText().toString());
		ask.findViewById(R.id.bt_askdlg_okay).performClick();

		// The okay button finishes the dialog with R.layout.askdlg as its result code.
		assertEquals(R.layout.askdlg, shadowOf(ask).getResultCode());
	}

	@Test
	public void sendingToASeatClosedElsewhereFailsAndKeepsTheLines() {
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A1", true);
		tapFood(a, "鱼香肉丝");
		// Removing the table after the seat was chosen makes the seat closed elsewhere while the
		// screen still holds it.
		synchronized (TestBackend.start().store()) {
			shop.tables.remove("11");
		}

		a.findViewById(R.id.btn_downchoosefood).performClick();
		TestBackend.waitFor(() -> "下单失败?".equals(ShadowToast.getTextOfLatestToast()));

		// A failed send keeps the lines unsent and does not create the table again.
		assertEquals("未下单：1 份；18 元", promit(a));
		assertFalse(shop.tables.containsKey("11"));
	}

	@Test
	public void aSentLineTakesANewCountAndANewPrice() {
		openInStore("12", "101/1.0/ /1/18.0/ / ");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A2", false);
		TestBackend.waitFor(() -> promit(a).startsWith("共计"));

		row(a, "鱼香肉丝").performClick();
		PriceCountDialog count = OrderShop.started(a, PriceCountDialog.class);
		((EditText) count.findViewById(R.id.et_fengliang)).setText("3");
		// Okay with count 3 rewrites the sent line in place instead of appending one: 3 × 18 = 54.
		count.findViewById(R.id.bt_countspractice_okay).performClick();
		OrderShop.finishInto(count, a);
		TestBackend.waitFor(() -> promit(a).equals("共计：3 份；54 元"));
		assertEquals("101/3.0/ /1/18.0/ / ", shop.tables.get("12").bill);

		row(a, "鱼香肉丝").performClick();
		PriceCountDialog price = OrderShop.started(a, PriceCountDialog.class);
		// Change price opens an input dialog. Once it holds an et_data field, the new price can be
		// typed.
		price.findViewById(R.id.bt_changeprice).performClick();
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_data) != null);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_data)).setText("20");
		OrderShop.confirm();
		OrderShop.finishInto(price, a);
		// The new price applies to the whole line: 3 × 20 = 60.
		TestBackend.waitFor(() -> promit(a).equals("共计：3 份；60 元"));
		assertEquals("101/3.0/ /1/20.0/ / ", shop.tables.get("12").bill);
	}

	@Test
	public void aReservationOpensOnlyAFreeSeatAndKeepsItsNumber() {
		openInStore("11", "");
		FragmentGridDianCaiActivity a = open();
		// as OrderLand starts it for a reservation
		ChoosedSeatsActivity choose = org.robolectric.Robolectric.buildActivity(ChoosedSeatsActivity.class,
				new Intent(a, ChoosedSeatsActivity.class).putExtra("orderid", 5)).setup().get();
		GridView seats = choose.findViewById(R.id.gv_seats);
		// All three seats are listed, including the open A1.
		TestBackend.waitFor(() -> seats.getCount() == 3);
		assertEquals("A1", seatAt(choose, 0));

		OrderShop.clickItem(seats, 0);
		// An open seat is refused with a toast, and the screen stays open.
		TestBackend.waitFor(() -> "台位 [A1] 已开台，请选择空闲台位!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(choose.isFinishing());
		OrderShop.clickItem(seats, 1);
		OrderShop.confirm();
		TestBackend.waitFor(choose::isFinishing);

		Intent result = shadowOf(choose).getResultIntent();
		// The chosen seat's id comes back as selectid, and the reservation's orderid comes back
		// unchanged.
		assertEquals(12, result.getIntExtra("selectid", 0));
		assertEquals(5, result.getIntExtra("orderid", 0));
		assertTrue(shop.tables.containsKey("12"));
	}

	@Test
	public void refreshingShowsWhatAnotherDeviceSent() {
		openInStore("13", "");
		FragmentGridDianCaiActivity a = open();
		chooseSeat(a, "A3", false);
		// The open time comes from the Store table, which shows that the seat's data has loaded.
		TestBackend.waitFor(() -> text(a, R.id.tv_opentime).equals("2026-01-01 12:00:00"));
		assertEquals(getString(R.string.nochoosepromit), promit(a));
		// Changes the bill behind the screen, as a send from another device would.
		synchronized (TestBackend.start().store()) {
			shop.tables.get("13").bill = "102/2.0/少辣/1/22.0/ / ";
		}

		// The refresh button reloads the bill from the backend: 2 × 22 = 44, with the practice in
		// brackets.
		a.findViewById(R.id.ib_refreshbill).performClick();
		TestBackend.waitFor(() -> promit(a).equals("共计：2 份；44 元"));
		row(a, "宫保鸡丁[少辣]");
	}

	/**
	 * Reads resources from the application, since the test class is not a Context.
	 */
	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void theMainDeviceSendsTheKitchenTicketToItsCategorysCloudPrinter() {
		// Starts a local cloud print server with FeiECloudPrinter's credentials. Its port is read
		// back with cloud.port().
		PrintingCloud cloud = PrintingCloud.start(0, FeiECloudPrinter.user, FeiECloudPrinter.ukey);
		try {
			// The cloud address must point at the local server before the printer is registered.
			android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(FeiECloudPrinter.KEY_CLOUDPRINT_IP, "127.0.0.1:" + cloud.port()).commit();
			assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer("918807001", "k7", "后厨云", KITCHEN_PHONE));
			Store.Shop kitchen = OrderShop.make(KITCHEN_PHONE);
			synchronized (TestBackend.start().store()) {
				// Leaves the kitchen shop exactly one printer, with id 1, and binds its first food
				// type to that printer.
				kitchen.yprinters.clear();
				kitchen.yprinters.add(new Store.YPrinter(1, "后厨云", "918807001", "k7"));
				kitchen.ftypes.get(0).printertype = 4;
				kitchen.ftypes.get(0).printerid = "1";
			}
			FragmentGridDianCaiActivity a = TestBackend.loginAndOpen(KITCHEN_PHONE, OrderShop.PASSWORD);
			TestBackend.waitFor(() -> grid(a).getCount() > 0);
			OrderShop.forgetStarted(a);
			// asSubDevice was not called here, so this login is the main device and prints for
			// itself.
			assertTrue(GlobalVar._is_maindevice);
			chooseSeat(a, "A1", true);

			tapFood(a, "宫保鸡丁");
			a.findViewById(R.id.btn_downchoosefood).performClick();

			// The registered printer's output. One line of the bound type gives exactly one print.
			List<String> printed = cloud.printer("918807001").printed;
			TestBackend.waitFor(() -> printed.size() == 1);
			assertTrue(printed.get(0).contains("宫保鸡丁"));
			assertTrue(printed.get(0).contains("A1"));
			// A main device prints directly, so no job is stored for another device.
			assertTrue(kitchen.printjobs.isEmpty());
		} finally {
			// Stops the server even when an assertion fails.
			cloud.stop();
		}
	}
}
