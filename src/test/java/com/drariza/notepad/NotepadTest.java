/*
 * Covers the bookkeeping screens. The first test seeds a sale and a refund for today, adds an
 * income and an expense each under a new category, checks the day and month totals, and then
 * clears: a wrong admin password keeps the entries and the right one zeroes the totals. The second
 * seeds three entries, one far in the past, and checks that the report lists the two in range and
 * recomputes after a delete. The last checks that the date-range dialog returns whole days and
 * refuses a start after the stop.
 */
package com.drariza.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.R;

import standin.Store;

/** 记账本: income and expense entries with their categories, the day's totals, the range report, clearing. */
@RunWith(RobolectricTestRunner.class)
public class NotepadTest {
	/**
	 * Shop account for the first test; the report test uses its own.
	 */
	private static final String PHONE = "13700001401";

	/**
	 * Reads a TextView's current text by id.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the entry screen that NotepadManage starts with the button, adds a category, taps it, saves. */
	private static void putEntry(NotepadManage manage, int button, String category, String money) {
		manage.findViewById(button).performClick();
		Intent started = shadowOf(manage).getNextStartedActivityForResult().intent;
		ActivityController<? extends Activity> c = button == R.id.bt_interonemoney
				? Robolectric.buildActivity(NotepadInActivity.class, started).setup()
				: Robolectric.buildActivity(NotepadOutActivity.class, started).setup();
		Activity entry = c.get();
		GridView types = entry.findViewById(R.id.gv_notepadintypes);
		// The types grid fills after a reply; at first it holds only the "+" tile.
		TestBackend.waitFor(() -> types.getAdapter().getCount() > 0);
		// the last tile is "+": a new category
		types.getAdapter().getView(types.getAdapter().getCount() - 1, null, types).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(category);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two tiles means the new category plus "+", so the new category is at position 0.
		TestBackend.waitFor(() -> types.getAdapter().getCount() == 2);
		types.getAdapter().getView(0, null, types).performClick();
		((EditText) entry.findViewById(R.id.et_inmoney)).setText(money);
		// Saves by calling the menu handler directly with a fake item.
		entry.onOptionsItemSelected(new RoboMenuItem(R.id.save_item));
		TestBackend.waitFor(entry::isFinishing);
		// Delivers the entry screen's result to NotepadManage by hand, as the system would.
		shadowOf(manage).receiveResult(started, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}

	@Test
	public void entriesAndSalesMakeTheDayTotalsAndClearingNeedsTheAdminPassword() {
		Store.Shop shop = TestBackend.paidShop(PHONE, "pw1401");
		TestBackend.login(PHONE, "pw1401");
		Store.Bill sale = new Store.Bill();
		sale.paymoney = 88;
		// A pay time of now makes the bill count toward today's sales.
		sale.paytime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		Store.Bill refund = new Store.Bill();
		// State -1 makes this bill count as a refund: 8.00 shows under 退单支出 while the 88.00 sale
		// shows as sales.
		refund.state = -1;
		refund.paymoney = 8;
		refund.paytime = sale.paytime;
		shop.bills.add(sale);
		shop.bills.add(refund);

		NotepadManage manage = Robolectric.buildActivity(NotepadManage.class).setup().get();
		TestBackend.waitFor(() -> text(manage, R.id.tv_todayintermoney).startsWith("当日收入"));
		putEntry(manage, R.id.bt_interonemoney, "房租退款", "100");
		putEntry(manage, R.id.bt_outeronemoney, "买菜", "30.5");
		// Waits for the last change, the expense total, before reading the rest.
		TestBackend.waitFor(() -> text(manage, R.id.tv_todayoutermoney).equals("当日支出：30.50"));

		assertEquals("当日收入：100.00", text(manage, R.id.tv_todayintermoney));
		// The balance is income minus expense only, 100.00 − 30.50 = 69.50; the sale and the
		// refund do not enter it, and the month's balance matches.
		assertEquals("当日结余：69.50", text(manage, R.id.tv_todayjieyumoney));
		assertEquals("当日销售收入：88.00", text(manage, R.id.tv_todaypaymentmoney));
		assertEquals("当日退单支出：8.00", text(manage, R.id.tv_todaypayquitmoney));
		assertEquals("本月结余：69.50", text(manage, R.id.tv_thismonthjieyumoney));

		// clearing asks for the admin password: a wrong one keeps the entries
		clear(manage, "wrong");
		// A wrong password only raises a toast, and both entries stay.
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(2, shop.waters.size());
		clear(manage, "pw1401");
		// After clearing, the day's sales line also reads 0.00.
		TestBackend.waitFor(() -> text(manage, R.id.tv_todayintermoney).equals("当日收入：0.00"));
		assertEquals("当日销售收入：0.00", text(manage, R.id.tv_todaypaymentmoney));
	}

	/**
	 * Clearing first asks for confirmation, then for the admin password; idling between the two
	 * lets the password dialog appear.
	 */
	private static void clear(NotepadManage manage, String password) {
		manage.findViewById(R.id.bt_notepadclears).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView().findViewById(R.id.et_loginpass)).setText(password);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void theRangeReportListsTheEntriesWithTheirTotalsAndDeletesOne() {
		Store.Shop shop = TestBackend.paidShop("13700001402", "pw1402");
		TestBackend.login("13700001402", "pw1402");
		String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// nextNoteId++ gives each entry its own id; type 0 is income and 1 is expense, as the
		// totals checked below show.
		shop.waters.add(new Store.Water(shop.nextNoteId++, 0, 50, "收款", now));
		shop.waters.add(new Store.Water(shop.nextNoteId++, 1, 20, "电费", now));
		// This entry falls outside the report's range, so only two rows are listed.
		shop.waters.add(new Store.Water(shop.nextNoteId++, 1, 99, "去年", "2001-01-01 10:00:00"));

		NotepadManage manage = Robolectric.buildActivity(NotepadManage.class).setup().get();
		manage.findViewById(R.id.bt_notepadtongjireports).performClick();
		NotepadTongjiWaterReports report = Robolectric
				.buildActivity(NotepadTongjiWaterReports.class, shadowOf(manage).getNextStartedActivity()).setup().get();
		ListView list = report.findViewById(R.id.notepadlistview);
		// The adapter is set once the report's data arrives.
		TestBackend.waitFor(() -> list.getAdapter() != null);

		assertEquals(2, list.getAdapter().getCount());
		// 50.00 − 20.00 = 30.00.
		assertEquals("收入：50.00；支出：20.00；结余：30.00", text(report, R.id.tv_jieyuinfo));

		// Long-pressing row 1, the expense, and confirming deletes it, so the expense total drops
		// to 0.00 and the balance becomes 50.00.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("收入：50.00；支出：0.00；结余：50.00", text(report, R.id.tv_jieyuinfo));
	}

	@Test
	public void theDateRangeDialogReturnsWholeDaysAndRefusesAStartAfterTheStop() {
		com.drariza.utils.ChooseDtDialog dialog = Robolectric.buildActivity(com.drariza.utils.ChooseDtDialog.class).setup().get();
		// Confirming without changes gives the default range.
		dialog.findViewById(R.id.bt_choosedt_okay).performClick();
		String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		assertEquals(FanShuActivity.RESULTCODE_CHOOSEDT, shadowOf(dialog).getResultCode());
		// The range covers today from its first to its last second.
		assertEquals(today + " 00:00:00", shadowOf(dialog).getResultIntent().getStringExtra("startdt"));
		assertEquals(today + " 23:59:59", shadowOf(dialog).getResultIntent().getStringExtra("stopdt"));

		com.drariza.utils.ChooseDtDialog late = Robolectric.buildActivity(com.drariza.utils.ChooseDtDialog.class).setup().get();
		late.findViewById(R.id.bt_startdt).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		int nextYear = LocalDateTime.now().getYear() + 1;
		// Month 0 is January, so the start becomes the first day of next year, after the default
		// stop.
		picker.updateDate(nextYear, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((Button) late.findViewById(R.id.bt_startdt)).getText().toString().endsWith(nextYear + "-01-01"));
		late.findViewById(R.id.bt_choosedt_okay).performClick();
		// The dialog stays open and shows a toast instead of returning a range.
		assertTrue(!late.isFinishing());
		assertEquals("开始日期不能晚于结束日期?", ShadowToast.getTextOfLatestToast());
	}
}
