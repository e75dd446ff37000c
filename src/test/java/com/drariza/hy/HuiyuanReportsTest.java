/*
 * Checks three member reports opened from the hub's report list against member data that setUp
 * writes straight into the backend store. setUp builds a fresh shop with two member types and
 * three members. Each test adds water records, opens a report by its place in the list through
 * report(), waits for the list's adapter, and compares the rows as one flattened string from
 * rows(). The summary groups members, points and balances by type. The months report sums one year
 * month by month and can step back a year. The water report lists the records of one day and
 * switches days through a popup menu.
 */
package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** The member reports from the hub's report list: summary, by year and month, water records between times. */
@RunWith(RobolectricTestRunner.class)
public class HuiyuanReportsTest extends HuiyuanScreens {
	/**
	 * Same layout as the water times stored in the shop, so records built from "now" fall on today
	 * or yesterday.
	 */
	private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private Store.HyType gold, silver;
	private Store.Member zhang, li;

	@Before
	public void setUp() {
		freshShop("13700009005");
		gold = type(1, "金卡", 90, 10);
		silver = type(2, "银卡", 95, 20);
		// Worked sums for the summary test: gold holds 张三 (100.5, 10 points) and 李四 (20, 5
		// points), giving 2 members, 15 points and 120.5. Silver holds 王五 with 0 and 7 points, so
		// the total row is 3 22 120.5.
		zhang = member(1, "张三", "13800000001", gold, 100.5f, 10);
		li = member(2, "李四", "13800000002", gold, 20, 5);
		member(3, "王五", "13800000003", silver, 0, 7);
	}

	/** Opens the hub and the report at that place of its report list. */
	private <T extends Activity> T report(int which, Class<T> type) {
		HuiyuanManage hub = openHub();
		// The reports button shows the report list as the latest AlertDialog, which the next line
		// clicks by position: 0 summary, 1 months, 2 water.
		hub.findViewById(R.id.bt_huiyuanreports).performClick();
		shadowOf(latest()).clickOnItem(which);
		// started() asserts that the hub launched exactly this report class before building it.
		return started(hub, type);
	}

	/** The rows of a list, each its text views joined by spaces. */
	private static String rows(ListView list, int... columns) {
		ListAdapter adapter = list.getAdapter();
		StringBuilder b = new StringBuilder();
		// A null adapter yields an empty string, so callers can poll this while the list is not
		// bound yet; each row ends in ';' to keep row boundaries visible.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			for (int c = 0; c < columns.length; c++)
				b.append(c == 0 ? "" : " ").append(((TextView) row.findViewById(columns[c])).getText());
			b.append(';');
		}
		return b.toString();
	}

	@Test
	public void summaryCountsMembersPointsAndBalancesByType() {
		HuiyuanTongjiReports summary = report(0, HuiyuanTongjiReports.class);
		ListView list = summary.findViewById(R.id.lv_hytongji);
		// The rows are read only after an adapter is set, since the report fills its list after a
		// backend answer.
		TestBackend.waitFor(() -> list.getAdapter() != null);
		// The header is the adapter's first row, and the 合计 row adds both types.
		assertEquals("分类 会员数 积分 余额;金卡 2 15 120.5;银卡 1 7 0;合计 3 22 120.5;",
				rows(list, R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4));
	}

	@Test
	public void monthsReportSumsEachMonthOfTheYear() {
		// The report opens on the current year, as the title check below shows, so the records are
		// dated in that year.
		int year = LocalDateTime.now().getYear();
		// Month sums traced: January holds 充值 100 (magic 0), 消费 30 (magic 6) and 积分 +3 (magic 3).
		// March holds 充值 50 and 杯子 magic 5 counted as -2 points. The totals are 150 30 1, with 3 -
		// 2 = 1. The record of 31 December of last year is left out.
		water(zhang, 0, 100, year + "-01-05 10:00:00", "充值");
		water(zhang, 6, 30, year + "-01-20 12:00:00", "余额结账");
		water(zhang, 3, 3, year + "-01-20 12:00:00", "充积分(结账)");
		water(li, 0, 50, year + "-03-02 10:00:00", "充值");
		water(li, 5, 2, year + "-03-09 10:00:00", "杯子");
		water(li, 0, 40, (year - 1) + "-12-31 23:00:00", "充值");
		HuiyuanTongjiMonthsReports months = report(1, HuiyuanTongjiMonthsReports.class);
		ListView list = months.findViewById(R.id.lv_hytongji);
		TestBackend.waitFor(() -> list.getAdapter() != null);
		assertEquals(year + "年", ((TextView) months.findViewById(R.id.tv_hytongjititle)).getText().toString());
		String shown = rows(list, R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4);
		// Only the start and the end of the twelve month rows are compared; the months in between
		// are zero.
		assertEquals(true, shown.startsWith("月份 充值 消费 积分;1月 100 30 3;2月 0 0 0;3月 50 0 -2;4月 0 0 0;"));
		assertEquals(true, shown.endsWith("12月 0 0 0;合计 150 30 1;"));

		months.findViewById(R.id.bt_hybeforeyear).performClick();
		TestBackend.waitFor(() -> list.getAdapter() != null);
		// After stepping back a year, only last year's December record of 40 remains, and it is
		// also the total.
		assertEquals(true, rows(list, R.id.tv_content1, R.id.tv_content2).endsWith("12月 40;合计 40;"));
	}

	@Test
	public void waterReportListsItsKindBetweenTimes() {
		LocalDateTime now = LocalDateTime.now();
		// Only the magic 0 records of today are listed: 张三 100 (充值) and 李四 20 (赠送). The magic 5
		// record is skipped, and 李四's 60 from yesterday shows only after yesterday is picked.
		water(zhang, 0, 100, now.format(DT), "充值");
		water(li, 0, 20, now.format(DT), "赠送");
		water(li, 5, 2, now.format(DT), "杯子");
		water(li, 0, 60, now.minusDays(1).format(DT), "充值");
		HuiyuanTongjiWaterReports waters = report(2, HuiyuanTongjiWaterReports.class);
		assertEquals("会员充值流水", waters.getTitle().toString());
		int[] columns = { R.id.tv_huiyuan_reportitem_xuhao, R.id.tv_huiyuan_reportitem_hyname, R.id.tv_huiyuan_reportitem_chongzhi };
		TestBackend.waitFor(() -> waters.findViewById(R.id.huiyuanlistview) != null
				&& ((ListView) waters.findViewById(R.id.huiyuanlistview)).getAdapter() != null);
		// The total row has an empty serial column, so the flattened row starts with a space: "
		// 合计: 120.0".
		assertEquals("1 张三 100.0;2 李四 20.0; 合计: 120.0;", rows(waters.findViewById(R.id.huiyuanlistview), columns));
		assertEquals(true, ((TextView) waters.findViewById(R.id.tv_todaysale)).getText().toString().startsWith("今日\n["));

		// The menu item opens a PopupMenu; its click listener is called directly with the
		// query_yesterday item.
		shadowOf(waters).clickMenuItem(R.id.choosereports_item);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.query_yesterday));
		// The adapter already exists from today's query, so the wait is on the content until
		// yesterday's single record is first.
		TestBackend.waitFor(() -> rows(waters.findViewById(R.id.huiyuanlistview), columns).startsWith("1 李四 60.0;"));
		assertEquals(true, ((TextView) waters.findViewById(R.id.tv_todaysale)).getText().toString().startsWith("昨日\n["));
	}
}
