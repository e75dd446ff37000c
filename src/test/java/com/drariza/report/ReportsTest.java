/*
 * Checks the sales reports and the bill query screens against bills written straight into the
 * backend's shop record by bill(). Results are read back from the views: the summary grid through
 * cells, the rankings through sales and row. Refunds go through refund, which fills in the
 * password dialog. Each bill is stamped with NOW so it counts as today's. The query screen's
 * counts and the refund test show the states: 0 is a completed bill, -1 a refunded one and -2 a
 * closed one.
 */
package com.drariza.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.R;

import standin.Store;

/** 销售报表 and 账单查询 over the bills the stand-in keeps. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * Computed once when the class loads, so every bill and the close-time assertion share the
	 * same second.
	 */
	private static final String NOW = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

	private static Store.Bill bill(Store.Shop shop, int state, int paytype, float money, String foodlist, String staff) {
		Store.Bill b = new Store.Bill();
		// Ids follow the list size, so a shop's first bill is b1 on seat A1 and its second is b2
		// on A2.
		b.id = shop.bills.size() + 1;
		b.billid = "b" + b.id;
		b.state = state;
		b.paytype = paytype;
		b.paymoney = money;
		b.realpaymoney = money;
		b.paytime = NOW;
		b.foodlist = foodlist;
		b.foodcounts = 1;
		b.staffname = staff;
		b.seatname = "A" + b.id;
		shop.bills.add(b);
		return b;
	}

	/** The grid's cells, title to value. */
	private static Map<String, String> cells(GridView grid) {
		Map<String, String> cells = new LinkedHashMap<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ViewGroup cell = (ViewGroup) grid.getAdapter().getView(i, null, grid);
			// In each cell, child 0 holds the value and child 1 the title. A repeated title keeps
			// the later value, and LinkedHashMap keeps grid order.
			cells.put(((TextView) cell.getChildAt(1)).getText().toString(), ((TextView) cell.getChildAt(0)).getText().toString());
		}
		return cells;
	}

	@Test
	public void theCashSummaryTotalsTheDayByPayTypeAndShiftsACustomRange() {
		Store.Shop shop = TestBackend.paidShop("13700001411", "pw");
		// The shop's pay-type setting is the entry 美团/1 plus nine /0 entries, all joined by //.
		// Bills of pay type 1 are then totalled under 美团.
		shop.paytypes = "美团/1//" + String.join("//", java.util.Collections.nCopies(9, "/0"));
		TestBackend.login("13700001411", "pw");
		Store.Bill cash = bill(shop, 0, 0, 100, "鱼/1/100", "");
		cash.kouchumoney = 5;
		cash.clearmoney = 0.5f;
		// Pay type 11 is totalled as 微信支付.
		bill(shop, 0, 11, 50, "鱼/1/50", "");
		bill(shop, 0, 1, 30, "鱼/1/30", "");
		// Pay type 100 splits by paylist: 20 goes under type 0 (cash) and 40 under type 20, shown
		// as 会员付款.
		bill(shop, 0, 100, 60, "鱼/1/60", "").paylist = "0:20;20:40";
		// The refunded bill counts only in 退单. The closed bill's 999 appears nowhere.
		bill(shop, -1, 0, 25, "鱼/1/25", "");
		bill(shop, -2, 0, 999, "鱼/1/999", "");

		ReportsManager manager = Robolectric.buildActivity(ReportsManager.class).setup().get();
		manager.findViewById(R.id.bt_shouyinghuizhong).performClick();
		ReportsTongjiActivity report = Robolectric
				.buildActivity(ReportsTongjiActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
		GridView grid = report.findViewById(R.id.gv_reportitems);
		TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 4);

		Map<String, String> cells = cells(grid);
		// 240 = 100 + 50 + 30 + 60 over the four completed bills. Cash is 120 = 100 plus the 20
		// cash part of the split bill.
		assertEquals("240.00", cells.get("销售金额"));
		assertEquals("4", cells.get("账单数量"));
		assertEquals("5.00", cells.get("优惠金额"));
		assertEquals("0.50", cells.get("抹零金额"));
		assertEquals("1", cells.get("退单数量"));
		assertEquals("25.00", cells.get("退单金额"));
		assertEquals("120.00", cells.get("现金支付"));
		assertEquals("40.00", cells.get("会员付款"));
		assertEquals("50.00", cells.get("微信支付"));
		assertEquals("30.00", cells.get("美团"));

		// a custom range of yesterday holds nothing; one day on is today again
		report.onOptionsItemSelected(new RoboMenuItem(R.id.choosereports_item));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.query_thismydates));
		String yesterday = LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// Handing the range back as a result with RESULTCODE_CHOOSEDT replaces using the date
		// screen. Yesterday's range holds no bills.
		shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, FanShuActivity.RESULTCODE_CHOOSEDT,
				new Intent().putExtra("startdt", yesterday + " 00:00:00").putExtra("stopdt", yesterday + " 23:59:59"));
		assertEquals(View.VISIBLE, report.findViewById(R.id.ll_header).getVisibility());
		TestBackend.waitFor(() -> "0".equals(cells((GridView) report.findViewById(R.id.gv_reportitems)).get("账单数量")));
		// bt_next moves the range one day on, back to today, so the four completed bills count
		// again.
		report.findViewById(R.id.bt_next).performClick();
		TestBackend.waitFor(() -> "4".equals(cells((GridView) report.findViewById(R.id.gv_reportitems)).get("账单数量")));
	}

	@Test
	public void foodSalesRankByMoneyOrCountLeaveReturnsOutAndCountGiftsWithoutMoney() {
		Store.Shop shop = TestBackend.paidShop("13700001412", "pw");
		TestBackend.login("13700001412", "pw");
		// Bill 1: 鱼 1 × 40 and 米饭 12 × 2, 64 in all.
		bill(shop, 0, 0, 64, "鱼/1/40/1//0//米饭/12/2/1//0", "小王");
		// Bill 2 is worth nothing. Its 鱼 line, marked 2 in the fourth field, is counted without
		// money. Its 汤 line, marked -1, is left out.
		bill(shop, 0, 0, 0, "鱼/1/40/2//0//汤/2/15/-1//0", "小李");
		// A refunded bill, ignored by all three rankings.
		bill(shop, -1, 0, 40, "鱼/5/40/1//0", "小王");

		String[] rows = sales(0);
		assertEquals("1. 鱼", rows[0]);
		assertEquals("2. 米饭", rows[1]);
		// Quantity 14 = 鱼 1 + 1 plus 米饭 12. The money, 64, comes from bill 1 alone.
		assertEquals("数量合计：14；金额合计：64.00", rows[2]);

		rows = sales(1);
		// By count, 米饭's 12 beats 鱼's 2, though by money 鱼's 40 beats 米饭's 24.
		assertEquals("1. 米饭", rows[0]);

		rows = sales(2);
		// By staff, the first bill's staff leads with 64. The refunded bill is not among the two
		// counted.
		assertEquals("1. 小王", rows[0]);
		assertEquals("账单数合计：2；金额合计：64.00", rows[2]);
	}

	/** The first two rows' names and the total line of the food-sale report of that type. */
	private static String[] sales(int type) {
		ReportsManager manager = Robolectric.buildActivity(ReportsManager.class).setup().get();
		// type indexes this array: 0 for the money ranking, 1 for the count ranking, 2 for the
		// staff ranking.
		int[] buttons = { R.id.bt_foodsalebymoneycounts, R.id.bt_foodsalebycountsort, R.id.bt_operatorsale };
		manager.findViewById(buttons[type]).performClick();
		ReportsFoodsSaleActivity sale = Robolectric
				.buildActivity(ReportsFoodsSaleActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
		TextView total = sale.findViewById(R.id.tv_foodsaletotal);
		// The report loads asynchronously, so a non-empty total line is taken as the sign that it
		// has loaded.
		TestBackend.waitFor(() -> total.getText().length() > 0);
		ListView list = sale.findViewById(R.id.lv_foodsale);
		return new String[] { row(list, 0), row(list, 1), total.getText().toString() };
	}

	@SuppressWarnings("unchecked")
	private static String row(ListView list, int i) {
		// Each list item is a map whose name entry already carries the rank prefix, as in 1. 鱼.
		return ((Map<String, String>) list.getAdapter().getItem(i)).get("name");
	}

	@Test
	public void aDaysBillsAreListedAndARefundNeedsTheAdminPasswordAndUndoesTheBill() {
		Store.Shop shop = TestBackend.paidShop("13700001413", "pw1413");
		TestBackend.login("13700001413", "pw1413");
		Store.Member hy = new Store.Member(1, "老张", "8001", "", 1);
		// The member starts with a balance of 12 and 20 points.
		hy.moneys = 12;
		hy.scores = 20;
		shop.members.add(hy);
		shop.foods.add(new Store.Food(5, 1, "鱼", 88));
		shop.stock.put(5, new Store.Stock(5));
		Store.Bill paid = bill(shop, 0, 20, 88, "鱼/2/44", "");
		// The paid bill uses pay type 20 and is tied to the member through huiyuan.
		paid.huiyuan = "老张/8/8001";
		Store.Bill closed = bill(shop, -2, 0, 0, "鱼/1/8", "");

		QueryBillActivity query = Robolectric.buildActivity(QueryBillActivity.class).setup().get();
		TextView tongji = query.findViewById(R.id.tv_tongji);
		TestBackend.waitFor(() -> tongji.getText().toString().endsWith("共计:2"));
		// One completed bill and one closed bill, 2 in all.
		assertEquals("堂食:1;退单:0;关闭:1;小程序:0;共计:2", tongji.getText().toString());

		((EditText) query.findViewById(R.id.et_billnumber)).setText("b1");
		query.findViewById(R.id.bt_querybill).performClick();
		Intent[] next = new Intent[1];
		TestBackend.waitFor(() -> (next[0] = shadowOf(query).getNextStartedActivity()) != null);
		QueryBillDetailsActivity details = Robolectric.buildActivity(QueryBillDetailsActivity.class, next[0]).setup().get();

		// A wrong password only shows a toast and leaves the bill completed.
		refund(details, "wrong");
		TestBackend.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals(0, shop.bills.get(0).state);
		refund(details, "pw1413");
		TestBackend.waitFor(details::isFinishing);
		assertEquals(1, shadowOf(details).getResultCode());
		assertEquals(-1, shop.bills.get(0).state);
		assertEquals(-2, closed.state);
		// The refund returns 88 to the member (12 + 88 = 100) and takes points from 20 to 12. It
		// leaves two member ledger rows and puts the 2 fish back into stock. The closed bill keeps
		// its state.
		assertEquals(100, hy.moneys, 0.001);
		assertEquals(12, hy.scores);
		assertEquals(2, shop.hywaters.size());
		assertEquals(2, shop.stock.get(5).kuchun, 0.001);
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("退单成功"));
	}

	@Test
	public void aClosedBillWithoutFoodsStillShowsItsDetails() {
		Store.Shop shop = TestBackend.paidShop("13700001414", "pw1414");
		TestBackend.login("13700001414", "pw1414");
		// A closed bill with an empty food list.
		bill(shop, -2, 0, 0, "", "");

		QueryBillActivity query = Robolectric.buildActivity(QueryBillActivity.class).setup().get();
		((EditText) query.findViewById(R.id.et_billnumber)).setText("b1");
		query.findViewById(R.id.bt_querybill).performClick();
		Intent[] next = new Intent[1];
		TestBackend.waitFor(() -> (next[0] = shadowOf(query).getNextStartedActivity()) != null);
		QueryBillDetailsActivity details = Robolectric.buildActivity(QueryBillDetailsActivity.class, next[0]).setup().get();
		String shown = ((TextView) details.findViewById(R.id.tv_promitlist)).getText().toString();
		// The shown text is passed as the message, so a failure reports what was actually
		// displayed.
		assertTrue(shown, shown.startsWith("台位：A1") && shown.contains("关闭时间：" + NOW));
	}

	@Test
	public void choosingAnotherRangeWhileTheReportLoadsShowsTheNewRange() {
		Store.Shop shop = TestBackend.paidShop("13700001415", "pw");
		TestBackend.login("13700001415", "pw");
		bill(shop, 0, 0, 10, "鱼/1/10", "");

		ReportsTongjiActivity report = Robolectric
				.buildActivity(ReportsTongjiActivity.class, new Intent().putExtra("phone", "13700001415")).setup().get();
		TestBackend.waitFor(() -> report.findViewById(R.id.gv_reportitems) != null
				&& ((GridView) report.findViewById(R.id.gv_reportitems)).getAdapter() != null);
		// today, then at once this month: the first of the two is left before its reply lands
		for (int range : new int[] { R.id.query_today, R.id.query_thismonth }) {
			report.onOptionsItemSelected(new RoboMenuItem(R.id.choosereports_item));
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(range));
			// Committing the fragment swap at once lets the month choice replace the today choice
			// before its reply arrives.
			report.getSupportFragmentManager().executePendingTransactions();
		}
		// The fragment left in ll_content must be the month one, showing the one bill and a 本月
		// header.
		QueryBettwenTimesFragment month = (QueryBettwenTimesFragment) report.getSupportFragmentManager().findFragmentById(R.id.ll_content);
		GridView grid = month.getView().findViewById(R.id.gv_reportitems);
		TestBackend.waitFor(() -> grid.getAdapter() != null);
		assertEquals("1", cells(grid).get("账单数量"));
		assertTrue(((TextView) month.getView().findViewById(R.id.tv_todaysale)).getText().toString().startsWith("本月"));
	}

	@Test
	public void printingABillThatCouldNotBeLoadedShowsTheFailure() {
		Store.Shop shop = TestBackend.paidShop("13700001416", "pw");
		// A main device id is set on the shop, and no bill b9 exists, so loading the details
		// fails.
		shop.mainDevice = "the-main-device";
		TestBackend.login("13700001416", "pw");
		QueryBillDetailsActivity details = Robolectric.buildActivity(QueryBillDetailsActivity.class,
				new Intent().putExtra("type", 1).putExtra("billid", "b9")).setup().get();
		new com.drariza.utils.PreferenceUtils(details).savePrintBillFirstInLocalPSwitchState(true);
		TestBackend.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		// The load failure's toast is awaited and cleared, so the assertion below sees only the
		// toast the print item raises.
		org.robolectric.shadows.ShadowToast.reset();

		details.onOptionsItemSelected(new RoboMenuItem(R.id.printbill_item));
		assertEquals("查询账单失败!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	private static void refund(QueryBillDetailsActivity details, String password) {
		details.onOptionsItemSelected(new RoboMenuItem(R.id.tuidan_item));
		// Idling the main looper lets the password dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = null;
		// The last dialog still showing is taken, skipping any earlier dialog that has been
		// dismissed.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing())
				ask = (AlertDialog) shown;
		((EditText) shadowOf(ask).getView().findViewById(R.id.et_loginpass)).setText(password);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
