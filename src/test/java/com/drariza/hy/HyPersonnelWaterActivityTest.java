/*
 * Checks a member's water history, opened from the archive's member menu. It first shows top-ups,
 * then spending and points are chosen through a popup menu, and finally the print menu item is
 * used. shown() flattens each row into "data magic". Each view is awaited by its content, since
 * every change of view reloads the list from the backend.
 */
package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.structs.HuiyuanItem;

import standin.Store;

/** A member's history: its three views from query-huiyuan-waters, and its print. */
@RunWith(RobolectricTestRunner.class)
public class HyPersonnelWaterActivityTest extends HuiyuanScreens {
	@Before
	public void setUp() {
		freshShop("13700009003");
	}

	/** The rows shown, each as "data magic". */
	private static String shown(HyPersonnelWaterActivity a) {
		// A null adapter gives an empty string, so callers can poll until rows appear.
		ListView list = a.findViewById(R.id.billlistview);
		ListAdapter adapter = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			b.append(((TextView) row.findViewById(R.id.tv_chongzhiitem_data)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_chongzhiitem_magic)).getText()).append(';');
		}
		return b.toString();
	}

	/**
	 * type is the item's position in the popup, 1 for spending and 2 for points in the test; the
	 * listener is called directly with that item.
	 */
	private static void view(HyPersonnelWaterActivity a, int type) {
		shadowOf(a).clickMenuItem(R.id.gotowaters_item);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(type));
	}

	@Test
	public void historyShowsItsThreeViewsAndPrints() {
		Store.HyType gold = type(1, "金卡", 90, 10);
		Store.Member m = member(1, "张三", "13800000001", gold, 70, 3);
		// Amounts traced: top-up 100, balance spend 30, points +5 at checkout, and points -2
		// through the magic 5 record. The points view lists them newest first and closes with 3 (5
		// - 2).
		water(m, 0, 100, "2026-03-01 09:00:00", "充值");
		water(m, 6, 30, "2026-03-02 12:30:00", "余额结账");
		water(m, 3, 5, "2026-03-02 12:30:00", "充积分(结账)");
		water(m, 5, 2, "2026-03-03 18:00:00", "杯子");
		HuiyuanActivity archive = openArchive();
		// Entry 3 of the member menu opens the history screen.
		memberMenu(archive, "张三", 3);
		HyPersonnelWaterActivity history = started(archive, HyPersonnelWaterActivity.class);
		// The history screen receives the member as a serialized HuiyuanItem, here with id 1.
		assertEquals(1, ((HuiyuanItem) history.getIntent().getSerializableExtra("huiyuan")).getId());

		TestBackend.waitFor(() -> !shown(history).isEmpty());
		assertEquals("充值流水表", history.getTitle().toString());
		// Each view ends with a row whose second column is empty, holding the view's sum.
		assertEquals("100.00 充值;100.00 ;", shown(history));

		view(history, 1);
		TestBackend.waitFor(() -> shown(history).contains("余额结账"));
		assertEquals("消费流水表", history.getTitle().toString());
		assertEquals("30.00 余额结账;30.00 ;", shown(history));

		view(history, 2);
		TestBackend.waitFor(() -> shown(history).contains("兑换"));
		// The magic 5 record is shown as "减积分(兑换)" rather than its stored info "杯子".
		assertEquals("-2.00 减积分(兑换);5.00 充积分(结账);3.00 ;", shown(history));

		shadowOf(history).clickMenuItem(R.id.justprint_item);
		AlertDialog printed = latest();
		// Printing reports through a dialog message that the print job was submitted.
		assertEquals("会员流水表打印任务已提交!", shadowOf(printed).getMessage().toString());
	}
}
