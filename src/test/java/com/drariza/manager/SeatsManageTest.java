/*
 * Tests floors and seats through the hub's seat tile, in one long test whose steps depend on each
 * other. Floors are added and renamed with AUFloorActivity, and seats with AUSeatActivity opened
 * from the menu or from a row's action list. Each change is checked both on the Store shop and in
 * the GlobalVar seat and floor lookups. Deleting a seat is refused while the store holds an open
 * table under that seat's code.
 */
package com.drariza.manager;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;

import standin.Store;

/** Floors and seats: the back office's 台位 screen and the main screen's own add tiles. */
@RunWith(RobolectricTestRunner.class)
public class SeatsManageTest {

	/**
	 * The form saves from the done menu item, not from a button.
	 */
	private static void fillSeat(AUSeatActivity au, String name, String sites, String money) {
		((EditText) au.findViewById(R.id.edit_seatname)).setText(name);
		((EditText) au.findViewById(R.id.edit_seatsites)).setText(sites);
		((EditText) au.findViewById(R.id.edit_seatservicemoney)).setText(money);
		shadowOf(au).clickMenuItem(R.id.done_item);
	}

	/** Taps the seat row and picks 查看/修改/删除 (0/1/2) in its list. */
	private static void seatAction(ListView list, int which) {
		// Taps row 0, with no view; there is only one seat when this runs.
		list.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Adds (or renames the selected) floor through AUFloorActivity. */
	private static void floorForm(SeatsManage seats, int button, String name) {
		seats.findViewById(button).performClick();
		AUFloorActivity floor = start(seats, AUFloorActivity.class);
		((EditText) floor.findViewById(R.id.edit_floorname)).setText(name);
		floor.findViewById(R.id.bt_aufloor_okay).performClick();
		returnResult(floor, seats);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void addsEditsAndDeletesFloorsAndSeats() {
		Store.Shop s = TestBackend.paidShop("13700001101", "pw11");
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001101", "pw11");
		MainManager manager = openManager(main);
		clickTile(manager, R.drawable.seat_72px);
		SeatsManage seats = start(manager, SeatsManage.class);

		// a floor
		floorForm(seats, R.id.bt_addfloortype, "大厅");
		assertEquals(1, s.floors.size());
		LinearLayout floors = seats.findViewById(R.id.floors_list_layout);
		// The new floor is the first child of the floor layout.
		assertEquals("大厅", ((TextView) floors.getChildAt(0).findViewById(R.id.tv_floorinfo)).getText().toString());

		// a seat on it, from the menu
		shadowOf(seats).clickMenuItem(R.id.addtion_item);
		AUSeatActivity au = start(seats, AUSeatActivity.class);
		fillSeat(au, "A1", "4", "5.5");
		returnResult(au, seats);
		assertEquals(1, s.seats.size());
		Store.Seat stored = s.seats.get(0);
		// The new seat is put on the only floor.
		assertEquals(s.floors.get(0).id, stored.floorid);
		assertEquals(5.5f, stored.servicemoney, 0.001);
		ListView list = seats.findViewById(android.R.id.list);
		// Rows read as name with the seat count in brackets.
		assertEquals("A1 (4)", list.getAdapter().getItem(0));
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());

		// edit it
		seatAction(list, 1);
		au = start(seats, AUSeatActivity.class);
		assertEquals("A1", ((EditText) au.findViewById(R.id.edit_seatname)).getText().toString());
		fillSeat(au, "A2", "6", "0");
		returnResult(au, seats);
		assertEquals("A2", stored.name);
		assertEquals(6, stored.sites);
		assertEquals("A2 (6)", list.getAdapter().getItem(0));
		// The edit also updates the GlobalVar seat lookup.
		assertEquals("A2", GlobalVar.getSeatItemByid(stored.id).getName());

		// an open seat cannot go
		s.tables.put(stored.code, new Store.Table(stored.code, 2, "2026-01-01 12:00:00"));
		seatAction(list, 2);
		confirm();
		TestBackend.waitFor(() -> "此台位已开台，无法删除！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, s.seats.size());

		// a free one goes
		s.tables.clear();
		seatAction(list, 2);
		confirm();
		TestBackend.waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(s.seats.isEmpty());
		// After the delete, the GlobalVar lookup no longer finds the seat.
		assertNull(GlobalVar.getSeatItemByid(stored.id));

		// a second floor, renamed and deleted
		floorForm(seats, R.id.bt_addfloortype, "包间");
		// Child 2, not 1, selects the second floor row; the test depends on this layout order.
		floors.getChildAt(2).performClick();
		// The update button renames the floor selected above, and the delete below removes it.
		floorForm(seats, R.id.bt_updatefloortype, "二楼");
		assertEquals("二楼", s.floors.get(1).name);
		assertEquals("二楼", GlobalVar.getFloorItemByid(s.floors.get(1).id).getName());
		seats.findViewById(R.id.bt_deletefloortype).performClick();
		confirm();
		TestBackend.waitFor(() -> s.floors.size() == 1);
		TestBackend.waitFor(() -> GlobalVar.floorItems.size() == 1);
	}
}
