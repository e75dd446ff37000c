/*
 * Drives the staff screen reached from the hub. It adds, edits and deletes a worker through its
 * dialogs, checking the list row, the store record, and that the worker then logs in with the kept
 * password and type. It also checks that a phone already held by the owner is refused, and that
 * the terminals' power checkboxes are saved to the shop and loaded again by a new screen.
 */
package com.drariza.manager;

import static com.drariza.manager.StaffingScreens.clickRow;
import static com.drariza.manager.StaffingScreens.dialog;
import static com.drariza.manager.StaffingScreens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.Store;

/** 员工管理: the shop's staff, who log in with what it keeps, and the terminals' powers under it. */
@RunWith(RobolectricTestRunner.class)
public class WorkersManageTest {
	/**
	 * Owner's shop account; WORKER is the staff member's phone.
	 */
	private static final String OWNER = "13700001201";
	private static final String WORKER = "13700001202";

	/**
	 * Fills the worker dialog and confirms it; a null phone leaves that field as it is, as an edit
	 * does, and type is the spinner position.
	 */
	private static void fill(AlertDialog d, String name, String phone, String password, int type) {
		((EditText) d.findViewById(R.id.et_workername)).setText(name);
		if (phone != null)
			((EditText) d.findViewById(R.id.et_workerphone)).setText(phone);
		((EditText) d.findViewById(R.id.et_workerpassword)).setText(password);
		((Spinner) d.findViewById(R.id.sp_workertype)).setSelection(type);
		ok(d);
	}

	@Test
	public void addsEditsAndDeletesStaffWhoLogInWithIt() {
		StaffingScreens.login(OWNER);
		Store store = TestBackend.start().store();
		WorkersManage workers = StaffingScreens.fromHub("员工管理");
		ListView list = workers.findViewById(R.id.lv_workers);
		// The list loads after a reply, and the subtitle count shows when it has.
		TestBackend.waitFor(() -> "共 0 名员工".equals(String.valueOf(workers.getActionBar().getSubtitle())));

		shadowOf(workers).clickMenuItem(R.id.addtion_item);
		// Spinner position 0 shows as 收银员 in the row.
		fill(dialog(), "小张", WORKER, "w12", 0);
		TestBackend.waitFor(() -> list.getCount() == 1);
		assertEquals("小张    " + WORKER + "    收银员", StaffingScreens.row(list, 0));

		clickRow(list, 0);
		shadowOf(dialog()).clickOnItem(0);
		// An empty password keeps the old one, and spinner position 2 is stored as opertype 100.
		fill(dialog(), "张经理", null, "", 2);
		TestBackend.waitFor(() -> StaffingScreens.row(list, 0).startsWith("张经理"));
		assertEquals(100, store.staff.get(WORKER).opertype);
		assertEquals("w12", store.staff.get(WORKER).password);

		// Logging in as the worker fills the global staff fields from the stored record.
		TestBackend.login(WORKER, "w12");
		assertFalse(GlobalVar._is_administrator);
		assertEquals(100, GlobalVar.staff_type);
		assertEquals("张经理", GlobalVar.staff_name);

		// Logs back in as the owner before deleting through the same list.
		TestBackend.login(OWNER, StaffingScreens.PASSWORD);
		clickRow(list, 0);
		// Item 1 deletes; the confirm dialog follows.
		shadowOf(dialog()).clickOnItem(1);
		ok(dialog());
		TestBackend.waitFor(() -> list.getCount() == 0);
		assertNull(store.staff.get(WORKER));
	}

	@Test
	public void aPhoneInUseCannotBeAddedAgain() {
		StaffingScreens.login(OWNER);
		// One existing worker lets the test know the list has loaded.
		TestBackend.start().store().addStaff(OWNER, "13700001203", "x", "老王", 1);
		WorkersManage workers = StaffingScreens.fromHub("员工管理");
		ListView list = workers.findViewById(R.id.lv_workers);
		TestBackend.waitFor(() -> list.getCount() > 0);

		// Cleared so the wait sees only the toast that this add raises.
		ShadowToast.reset();
		shadowOf(workers).clickMenuItem(R.id.addtion_item);
		fill(dialog(), "冒名", OWNER, "y", 1);
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("此手机号已被使用!", ShadowToast.getTextOfLatestToast());
		// The refused add left no staff entry under the owner's phone.
		assertNull(TestBackend.start().store().staff.get(OWNER));
	}

	@Test
	public void thePowersOfTheTerminalsAreSetUnderStaff() {
		Store.Shop shop = StaffingScreens.login(OWNER);
		WorkersManage workers = StaffingScreens.fromHub("员工管理");
		workers.findViewById(R.id.bt_workerpowers).performClick();
		PowersActivity powers = StaffingScreens.next(workers);
		CheckBox cash = powers.findViewById(R.id.cb_power_paycash);
		CheckBox seat = powers.findViewById(R.id.cb_power_changeseat);
		// The checkboxes are filled after a reply; paying cash starts checked.
		TestBackend.waitFor(cash::isChecked);

		cash.setChecked(false);
		shadowOf(powers).clickMenuItem(R.id.savepower_item);
		TestBackend.waitFor(powers::isFinishing);
		// Powers are stored as the strings "0" and "1".
		assertEquals("0", shop.powers.get("canpaycash"));
		assertEquals("1", shop.powers.get("canchangeseat"));

		// A new screen with the same intent must load the saved powers.
		PowersActivity again = StaffingScreens.start(PowersActivity.class, powers.getIntent());
		CheckBox seat2 = again.findViewById(R.id.cb_power_changeseat);
		TestBackend.waitFor(seat2::isChecked);
		assertFalse(((CheckBox) again.findViewById(R.id.cb_power_paycash)).isChecked());
		assertTrue(seat.isChecked());
	}
}
