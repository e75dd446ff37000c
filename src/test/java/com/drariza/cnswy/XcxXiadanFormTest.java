/*
 * Checks the incoming-orders form, which lists the shop's XcxWater records in two tabs: dine-in
 * orders and the mini-program's own orders. The test builds a shop with one food and one seat
 * through the setup screens. It then adds three waters directly to the store, one of them older
 * than 24 hours, and opens the form from the seat screen's menu. Row texts, the details dialog,
 * reprinting, ignoring one order and clearing all are checked against both the views and the
 * store's list.
 */
package com.drariza.cnswy;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.function.SegmentControlView;

import standin.Store;

/** 下单数据: the orders that came in through the mini-program and the waiters, dine-in and mini-program apart. */
@RunWith(RobolectricTestRunner.class)
public class XcxXiadanFormTest {
	/**
	 * The same pattern as the times the form shows. Characters 5 to 15 of such a string are the
	 * month, day, hour and minute that a row displays.
	 */
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Adds a water with the given id, seat code and classify value, a fixed one-line bill and a
	 * time hoursAgo hours before now. It returns the water so the caller can set more fields.
	 */
	private static Store.XcxWater water(Store.Shop s, int id, String seatcode, int classify, int hoursAgo) {
		Store.XcxWater w = new Store.XcxWater();
		w.id = id;
		w.seatcodeid = seatcode;
		w.classify = classify;
		w.billstring = "1/2.0/ /0/2.0/ / ";
		w.waterdt = LocalDateTime.now().minusHours(hoursAgo).format(DT);
		s.xcxWaters.add(w);
		return w;
	}

	/** The row's button with that label (the form gives its buttons the row's index as id). */
	private static View button(View row, String label) {
		// Collects the row's views that carry the label and takes the first one; an empty result
		// throws, so a missing button fails the test.
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Sets up one food type holding one food, which the fixed bill of each water is expected to
	 * show as 米饭 with quantity 2.
	 */
	@Test
	public void showsReprintsAndIgnoresIncomingOrders() {
		Store.Shop s = TestBackend.paidShop("13700001161", "pw11");
		s.ftypes.add(new Store.Ftype(1, "主食"));
		s.foods.add(new Store.Food(1, 1, "米饭", 2));
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001161", "pw11");
		addFloorAndSeat(main, "大厅", "A1");
		// Uses the A1 seat's code so this dine-in row is expected to show the name A1.
		Store.XcxWater dinein = water(s, 1, s.seats.get(0).code, 1, 1);
		dinein.staffname = "小王";
		dinein.remarks = "少辣";
		// Seat code -1001 is the id the fast-food tile uses on the seat screen, and this row is
		// shown as 快餐.
		Store.XcxWater fast = water(s, 2, "-1001", 0, 2);
		fast.money = 12;
		fast.paihao = "8";
		// Thirty hours old, so this water is outside the last 24 hours and must not show in the
		// dine-in tab.
		water(s, 3, s.seats.get(0).code, 1, 30);

		shadowOf(main).clickMenuItem(R.id.xcxxiadan_item);
		XcxXiadanForm form = start(main, XcxXiadanForm.class);
		LinearLayout rows = form.findViewById(R.id.xcxxd_list_layout);
		// The rows are filled asynchronously, so the test waits before counting.
		TestBackend.waitFor(() -> rows.getChildCount() > 0);

		// dine-in first: only the one of the last 24 hours
		assertEquals(2, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("A1", text(row, R.id.tv_xcxxdname));
		// Staff name, a space, then characters 5 to 15 of the water's time.
		assertEquals("小王 " + dinein.waterdt.substring(5, 16), text(row, R.id.tv_xcxxdtime));
		assertEquals("出品:2", text(row, R.id.tv_xcxxdmoney));
		assertEquals("米饭\n备注:少辣", text(row, R.id.tv_xcxxdkcwm));

		// its details, reprinted on the kitchen printers from there
		row.performClick();
		ImXdDialog details = start(form, ImXdDialog.class);
		String content = ((TextView) details.findViewById(R.id.tv_imdlgcontent)).getText().toString();
		assertTrue(content, content.startsWith("台位：A1\n时间：" + dinein.waterdt + "\n备注：少辣\n"));
		assertTrue(content, content.endsWith("出品明细：\n米饭->2.0*2.0份"));
		details.findViewById(R.id.bt_imdlg_print).performClick();
		assertEquals("厨单打印任务已提交!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		details.findViewById(R.id.bt_imdlg_close).performClick();
		assertTrue(details.isFinishing());

		// the mini-program's own orders
		SegmentControlView segments = form.findViewById(R.id.segmentControlView);
		((ViewGroup) segments).getChildAt(1).performClick();
		assertEquals(2, rows.getChildCount());
		row = rows.getChildAt(0);
		assertEquals("快餐", text(row, R.id.tv_xcxxdname));
		assertEquals("¥12.0", text(row, R.id.tv_xcxxdmoney));
		assertEquals("牌号:8", text(row, R.id.tv_xcxxdkcwm));
		button(row, "补打").performClick();
		assertEquals("厨单打印任务已提交!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// ignore it, then all
		button(row, "忽略").performClick();
		TestBackend.waitFor(() -> rows.getChildCount() == 0);
		assertEquals(2, s.xcxWaters.size());
		((ViewGroup) segments).getChildAt(0).performClick();
		assertEquals(2, rows.getChildCount());
		form.findViewById(R.id.bt_xcxxd_clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> rows.getChildCount() == 0);
		assertTrue(s.xcxWaters.isEmpty());
	}
}
