/*
 * Checks the member hub and the member-type screen through helpers inherited from HuiyuanScreens,
 * on a fresh shop for each test. Opening the hub must build the member system and keep the hub
 * open. Its buttons must start the type screen, the archive and five reports. Types are added,
 * edited and deleted through the add menu and a per-row item menu, then checked against the shop's
 * hytypes list. The forms refuse a rebate outside 1 to 100 and any delete of a type that still has
 * members.
 */
package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** The member hub and the member types. */
@RunWith(RobolectricTestRunner.class)
public class HuiyuanManageTest extends HuiyuanScreens {
	@Before
	public void setUp() {
		freshShop("13700009001");
	}

	/**
	 * Each report entry starts its own report class. Entries 2 to 4 all open
	 * HuiyuanTongjiWaterReports, told apart by the "type" extra 0, 1 and 2.
	 */
	@Test
	public void hubBuildsTheMemberSystemAndStartsItsScreens() {
		HuiyuanManage hub = openHub();
		assertTrue(shop.huiyuanBuilt);
		assertTrue(!hub.isFinishing());

		hub.findViewById(R.id.bt_huiyuanfenlei).performClick();
		assertEquals(HuiyuanTypeActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		hub.findViewById(R.id.bt_huiyuandangan).performClick();
		assertEquals(HuiyuanActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

		Class<?>[] reports = { HuiyuanTongjiReports.class, HuiyuanTongjiMonthsReports.class,
				HuiyuanTongjiWaterReports.class, HuiyuanTongjiWaterReports.class, HuiyuanTongjiWaterReports.class };
		// The reports button is clicked again on each pass, because choosing an entry closes its
		// list dialog.
		for (int i = 0; i < reports.length; i++) {
			hub.findViewById(R.id.bt_huiyuanreports).performClick();
			shadowOf(latest()).clickOnItem(i);
			Intent next = shadowOf(hub).getNextStartedActivity();
			assertEquals(reports[i].getName(), next.getComponent().getClassName());
			if (i >= 2)
				assertEquals(i - 2, next.getIntExtra("type", -1));
		}
	}

	/**
	 * Adds a type, edits its rebate from 90 to 80 through item 0 of the row menu, then deletes it
	 * through item 1. Each step is checked in the list and in the shop.
	 */
	@Test
	public void typesAreAddedEditedAndDeleted() {
		HuiyuanManage hub = openHub();
		hub.findViewById(R.id.bt_huiyuanfenlei).performClick();
		HuiyuanTypeActivity types = started(hub, HuiyuanTypeActivity.class);
		waitIdle();
		ListView list = types.findViewById(R.id.lv_hytypes);

		shadowOf(types).clickMenuItem(R.id.addtion_item);
		AlertDialog form = latest();
		type(form, R.id.et_hytypename, "金卡");
		type(form, R.id.et_hytyperebate, "90");
		type(form, R.id.et_hytypescore, "10");
		type(form, R.id.et_hytypeinfo, "九折");
		ok(form);
		// The adapter may still be null until the first load finishes, hence the null check.
		TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(1, shop.hytypes.size());
		assertEquals("金卡", shop.hytypes.get(0).name);
		assertEquals(90, shop.hytypes.get(0).rebate);
		assertEquals(10, shop.hytypes.get(0).score);
		assertEquals("九折", shop.hytypes.get(0).info);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(latest()).clickOnItem(0);
		form = latest();
		assertEquals("90", ((TextView) form.findViewById(R.id.et_hytyperebate)).getText().toString());
		type(form, R.id.et_hytyperebate, "80");
		ok(form);
		// The list shows the rebate as a percentage, so 80 appears as "80%".
		TestBackend.waitFor(() -> "80%".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content2)).getText().toString()));
		assertEquals(80, shop.hytypes.get(0).rebate);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(latest()).clickOnItem(1);
		ok(latest());
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(shop.hytypes.isEmpty());
	}

	/**
	 * A rebate of 120 is refused with a range toast, and deleting the gold type, which still has
	 * 张三, is refused. Both checks leave the one type in place.
	 */
	@Test
	public void typeFormsAndDeletesAreCheckedAndRefused() {
		Store.HyType gold = type(1, "金卡", 90, 10);
		member(1, "张三", "13800000001", gold, 0, 0);
		HuiyuanManage hub = openHub();
		hub.findViewById(R.id.bt_huiyuanfenlei).performClick();
		HuiyuanTypeActivity types = started(hub, HuiyuanTypeActivity.class);
		waitIdle();
		ListView list = types.findViewById(R.id.lv_hytypes);

		shadowOf(types).clickMenuItem(R.id.addtion_item);
		AlertDialog form = latest();
		type(form, R.id.et_hytypename, "银卡");
		type(form, R.id.et_hytyperebate, "120");
		ok(form);
		assertEquals("折扣率应在1到100之间!", ShadowToast.getTextOfLatestToast());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(latest()).clickOnItem(1);
		ok(latest());
		TestBackend.waitFor(() -> "该分类下还有会员，不能删除!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, shop.hytypes.size());
	}
}
