/*
 * Checks clearing business data: a table and a bill are put into the store, a wrong admin password
 * keeps them with a failure toast, and the right one empties both and closes the screen.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** 清除营业数据: with the admin password the shop's bills and open seats are dropped. */
@RunWith(RobolectricTestRunner.class)
public class ClearDatasActivityTest {
	private static final String PHONE = "13700001221";

	/**
	 * Clicks clear, types the password into the latest dialog's field and confirms through
	 * StaffingScreens.ok.
	 */
	private static void confirm(ClearDatasActivity clear, String password) {
		clear.findViewById(R.id.bt_cleardatas).performClick();
		AlertDialog d = StaffingScreens.dialog();
		((EditText) d.findViewById(R.id.et_loginpass)).setText(password);
		StaffingScreens.ok(d);
	}

	@Test
	public void theAdminPasswordClearsTheBusinessData() {
		Store.Shop shop = StaffingScreens.login(PHONE);
		shop.tables.put("A1", new Store.Table("A1", 2, "2026-01-01 12:00:00"));
		shop.bills.add(new Store.Bill());
		ClearDatasActivity clear = StaffingScreens.fromHub("清除营业数据");

		// Old toasts are reset, so the wait below can only end on the toast of this attempt.
		ShadowToast.reset();
		confirm(clear, "wrong");
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("密码验证失败?", ShadowToast.getTextOfLatestToast());
		assertFalse(clear.isFinishing());
		// A failed check keeps the screen open and the bill in the store.
		assertEquals(1, shop.bills.size());

		confirm(clear, StaffingScreens.PASSWORD);
		TestBackend.waitFor(clear::isFinishing);
		assertEquals("营业数据已清除", ShadowToast.getTextOfLatestToast());
		assertTrue(shop.bills.isEmpty());
		assertTrue(shop.tables.isEmpty());
	}
}
