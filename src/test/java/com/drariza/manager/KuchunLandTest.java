/*
 * Robolectric tests for the stock (库存) screen KuchunLand. Goods in are entered per row, shown as
 * pending, and added to the backend stock on save. When the preference asks for it, the admin
 * password dialog gates the screen. The last test sends an order from the landscape ordering
 * screen and checks that the ordered food's stock drops. shopWithFoods seeds two foods. Each test
 * uses its own phone number so stock records don't mix.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.ChoosedSeatsActivity;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FoodItem;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** 库存: the stock of each food and goods in, behind the admin password when the setting asks for it. */
@RunWith(RobolectricTestRunner.class)
public class KuchunLandTest {
	private static final String PHONE = "13700001231";
	private static final String PHONE2 = "13700001232";
	private static final String PHONE3 = "13700001233";

	private static Store.Shop shopWithFoods(String phone) {
		Store.Shop shop = TestBackend.paidShop(phone, StaffingScreens.PASSWORD);
		// Foods are added only when the shop has none, so a second call for the same phone doesn't
		// duplicate them.
		if (shop.foods.isEmpty()) {
			shop.ftypes.add(new Store.Ftype(1, "热菜"));
			shop.foods.add(new Store.Food(101, 1, "鱼香肉丝", 18f));
			shop.foods.add(new Store.Food(102, 1, "米饭", 2f));
		}
		return shop;
	}

	@Test
	public void goodsInRaiseTheStockOfTheirFoods() {
		Store.Shop shop = shopWithFoods(PHONE);
		Store.Stock rice = new Store.Stock(102);
		rice.kuchun = 1;
		// Rice starts at stock 1. Fish has no stock record at all.
		shop.stock.put(102, rice);
		StaffingScreens.login(PHONE);
		KuchunLand stock = StaffingScreens.fromHub("库存");
		ListView list = stock.findViewById(R.id.lv_kuchun);
		// Both rows must be loaded, with rice showing its stock, before any row is tapped.
		TestBackend.waitFor(() -> list.getCount() == 2 && StaffingScreens.row(list, 1).contains("库存：1.0份"));

		for (int row = 0; row < 2; row++) {
			StaffingScreens.clickRow(list, row);
			AlertDialog d = StaffingScreens.dialog();
			((EditText) d.findViewById(R.id.et_instockcount)).setText(row == 0 ? "10" : "50");
			((EditText) d.findViewById(R.id.et_instockprice)).setText(row == 0 ? "6.5" : "0.5");
			StaffingScreens.ok(d);
		}
		// Before saving, the row only shows the pending goods in, appended after the stock text.
		assertTrue(StaffingScreens.row(list, 0).endsWith("(入库 +10.0)"));
		shadowOf(stock).clickMenuItem(R.id.save_item);
		TestBackend.waitFor(() -> StaffingScreens.row(list, 0).contains("库存：10.0份"));

		assertEquals("鱼香肉丝    库存：10.0份    进价：6.5", StaffingScreens.row(list, 0));
		assertEquals(10f, shop.stock.get(101).kuchun, 0f);
		// Saving adds to what was there: fish 0 + 10 = 10 and rice 1 + 50 = 51.
		assertEquals(51f, shop.stock.get(102).kuchun, 0f);
		assertEquals(2, GlobalVar.stockItems.size());
	}

	@Test
	public void withTheSettingOnOnlyTheAdminPasswordOpensTheStock() {
		Store.Stock rice = new Store.Stock(102);
		rice.kuchun = 7;
		shopWithFoods(PHONE2).stock.put(102, rice);
		StaffingScreens.login(PHONE2);
		// The switch is set after login and before the screen opens, so the gate dialog appears on
		// open.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveStockManageUsedPassSwitchState(true);

		KuchunLand wrong = StaffingScreens.fromHub("库存");
		AlertDialog gate = StaffingScreens.dialog();
		((EditText) gate.findViewById(R.id.et_loginpass)).setText("nope");
		StaffingScreens.ok(gate);
		// A wrong password closes the stock screen and shows a toast.
		TestBackend.waitFor(wrong::isFinishing);
		assertEquals("密码验证失败?", ShadowToast.getTextOfLatestToast());

		KuchunLand right = StaffingScreens.fromHub("库存");
		gate = StaffingScreens.dialog();
		((EditText) gate.findViewById(R.id.et_loginpass)).setText(StaffingScreens.PASSWORD);
		StaffingScreens.ok(gate);
		ListView list = right.findViewById(R.id.lv_kuchun);
		TestBackend.waitFor(() -> StaffingScreens.row(list, 1).contains("库存：7.0份"));
		// The right password keeps the screen open and loads the stock.
		assertFalse(right.isFinishing());
	}

	@Test
	public void anOrderSentFromTheOrderingScreenLowersTheStock() {
		Store.Shop shop = shopWithFoods(PHONE3);
		synchronized (TestBackend.start().store()) {
			shop.floors.add(new Store.Floor(1, "大厅"));
			shop.seats.add(new Store.Seat(11, "A1", 1, 4));
			shop.tables.put("11", new Store.Table("11", 2, "2026-01-01 12:00:00"));
			Store.Stock fish = new Store.Stock(101);
			fish.kuchun = 5;
			shop.stock.put(101, fish);
		}
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		prefs.saveScreenDirection(true);
		// Landscape routes login to FragmentGridDianCaiActivity, which the test then drives.
		prefs.saveShowMeAgin(false);
		try {
			FragmentGridDianCaiActivity order = TestBackend.loginAndOpen(PHONE3, StaffingScreens.PASSWORD);
			GridView foods = order.findViewById(R.id.gv_pager);
			TestBackend.waitFor(() -> foods.getCount() > 0);
			order.findViewById(R.id.btn_choosedseat).performClick();
			ShadowActivity.IntentForResult pick;
			// Other screens may be started for result first. Intents are skipped until the seat
			// picker's comes up.
			do
				pick = shadowOf(order).getNextStartedActivityForResult();
			while (!pick.intent.getComponent().getClassName().equals(ChoosedSeatsActivity.class.getName()));
			ChoosedSeatsActivity choose = StaffingScreens.start(ChoosedSeatsActivity.class, pick.intent);
			GridView seats = choose.findViewById(R.id.gv_seats);
			TestBackend.waitFor(() -> seats.getCount() > 0);
			for (int i = 0; i < seats.getCount(); i++)
				if (((TextView) seats.getAdapter().getView(i, null, seats).findViewById(R.id.tv_seatname)).getText().toString().equals("A1"))
					seats.performItemClick(null, i, i);
			TestBackend.waitFor(choose::isFinishing);
			// The picker's result is handed back by hand to set the current seat.
			shadowOf(order).receiveResult(pick.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
			TestBackend.waitFor(() -> ((TextView) order.findViewById(R.id.tv_currentseatname)).getText().toString().equals("A1"));

			for (int i = 0; i < foods.getCount(); i++)
				if (((FoodItem) foods.getAdapter().getItem(i)).getName().equals("鱼香肉丝")) {
					foods.performItemClick(null, i, i);
					// Two taps order two portions of 鱼香肉丝.
					foods.performItemClick(null, i, i);
				}
			order.findViewById(R.id.btn_downchoosefood).performClick();
			// Fish drops from 5 by the two portions sent, to 3.
			TestBackend.waitFor(() -> shop.stock.get(101).kuchun == 3f);
			// Rice wasn't ordered and had no record, and none is created.
			assertEquals(null, shop.stock.get(102));
		} finally {
			prefs.saveScreenDirection(false);
			GlobalVar.is_landscape = false;
		}
	}
}
