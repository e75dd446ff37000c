/*
 * Robolectric tests drive the reservation screen against a test backend, then read the shop's
 * store directly to check what was saved. The main test sets up one food and one seat and adds two
 * reservations through the form, the food editor and the food picker. It then edits the first
 * reservation, deletes the second, and opens the first on the free seat, checking that ordering
 * starts with its foods. Each step opens the next activity with start and hands its result back
 * with returnResult, so returnResult must come after the child's finishing click. A second test
 * checks that the food editor refuses a price of a lone dot.
 */
package com.drariza.ordermust;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.ChoosedSeatsActivity;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.manager.MainManager;
import com.drariza.manager.SelectFoodLand;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.OrderItem;

import standin.Store;

/** 预订: reservations with their foods, changed, deleted, and opened on a free seat into ordering. */
@RunWith(RobolectricTestRunner.class)
public class OrderLandTest {

	/**
	 * Shows the detail text of whichever reservation is selected, so it changes after each list
	 * click or add.
	 */
	private static String details(OrderLand land) {
		return ((TextView) land.findViewById(R.id.tv_orderfiles)).getText().toString();
	}

	/** Adds a reservation through AUOrderActivity: name, phone, eating time and one food. */
	private static void addOrder(OrderLand land, String name, String tel, float count) {
		shadowOf(land).clickMenuItem(R.id.neworder_item);
		AUOrderActivity au = start(land, AUOrderActivity.class);
		((EditText) au.findViewById(R.id.edit_ordername)).setText(name);
		((EditText) au.findViewById(R.id.edit_ordertel)).setText(tel);
		((EditText) au.findViewById(R.id.edit_orderinfo)).setText("靠窗");
		// The eat-time button shows a date dialog first, and the time dialog only after that one
		// is confirmed.
		au.findViewById(R.id.btn_chooseeatdt).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 0 is January.
		date.updateDate(2030, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the posted work that shows the time dialog, so getLatestDialog returns it
		// rather than the date dialog.
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The form writes the chosen time without zero padding, while the store keeps "2030-01-05
		// 18:30:00", as the main test checks.
		assertEquals("2030-1-5 18:30", ((TextView) au.findViewById(R.id.btn_chooseeatdt)).getText().toString());

		au.findViewById(R.id.bt_order_addfood).performClick();
		EditInOrder food = start(au, EditInOrder.class);
		food.findViewById(R.id.bt_choosefood).performClick();
		SelectFoodLand select = start(food, SelectFoodLand.class);
		((LinearLayout) select.findViewById(R.id.foods_list_layout)).getChildAt(0).performClick();
		returnResult(select, food);
		((EditText) food.findViewById(R.id.et_ordercounts)).setText(String.valueOf(count));
		food.findViewById(R.id.bt_auftype_okay).performClick();
		returnResult(food, au);

		// Saving with the done item finishes the form, and returnResult hands its result to the
		// list screen.
		shadowOf(au).clickMenuItem(R.id.done_item);
		returnResult(au, land);
	}

	@Test
	public void takesChangesDeletesAndOpensReservations() {
		Store.Shop s = TestBackend.paidShop("13700001171", "pw11");
		s.ftypes.add(new Store.Ftype(1, "主食"));
		s.foods.add(new Store.Food(1, 1, "米饭", 2));
		// Reading s.seats is deferred until addFloorAndSeat has created seat A1.
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001171", "pw11");
		addFloorAndSeat(main, "大厅", "A1");
		Store.Seat seat = s.seats.get(0);
		MainManager manager = openManager(main);
		clickTile(manager, R.drawable.order);
		OrderLand land = start(manager, OrderLand.class);
		// Waits for the loading dialog of the first query to close, so the list is filled before
		// anything is added.
		TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // query-orders answered

		// two reservations
		addOrder(land, "张三", "13900000001", 3);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		addOrder(land, "李四", "13900000002", 1);
		assertEquals(2, s.orders.size());
		Store.Order first = s.orders.get(0);
		assertEquals("2030-01-05 18:30:00", first.eatdt);
		// foodlist is stored as JSON text, so the check is by substring; "\"count\":3" also
		// matches "\"count\":3.0".
		assertTrue(first.foodlist, first.foodlist.contains("\"id\":1") && first.foodlist.contains("\"count\":3"));
		// After an add, the details show the newest reservation, and its count appears as float
		// text, 1.0.
		assertTrue(details(land), details(land).startsWith("预订人：李四\n联系电话：13900000002\n预订数量：1.0\n"));

		// the first one changed
		LinearLayout list = land.findViewById(R.id.ftypes_list_layout);
		// Each reservation takes two children of this layout, so child 0 is the first reservation
		// and child 2 the second. The counts waited on later, 2 after the delete and 0 after the
		// open, follow from this.
		list.getChildAt(0).performClick();
		assertTrue(details(land).startsWith("预订人：张三"));
		land.findViewById(R.id.bt_order_update).performClick();
		AUOrderActivity au = start(land, AUOrderActivity.class);
		// When the form is reopened for a change, it shows the stored time zero-padded,
		// "2030-01-05 18:30", unlike the "2030-1-5" the pickers produced.
		assertEquals("2030-01-05 18:30", ((TextView) au.findViewById(R.id.btn_chooseeatdt)).getText().toString());
		((EditText) au.findViewById(R.id.edit_orderinfo)).setText("包间");
		shadowOf(au).clickMenuItem(R.id.done_item);
		returnResult(au, land);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("包间", first.info);
		// The note line is the last line of the details, so the change shows there.
		assertTrue(details(land).endsWith("预订说明：包间"));

		// the second one deleted
		list.getChildAt(2).performClick();
		land.findViewById(R.id.bt_order_delete).performClick();
		// Delete asks for confirmation first; only the positive button sends the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reloads after the backend answers, leaving the one remaining reservation as two
		// children.
		TestBackend.waitFor(() -> list.getChildCount() == 2);
		assertEquals(1, s.orders.size());

		// the first one opened on the free seat A1, into ordering with its foods
		land.findViewById(R.id.bt_order_openseat).performClick();
		ChoosedSeatsActivity choose = start(land, ChoosedSeatsActivity.class);
		GridView seats = choose.findViewById(R.id.gv_seats);
		// Only the free seat A1 is offered.
		assertEquals(1, seats.getAdapter().getCount());
		seats.performItemClick(null, 0, 0);
		// The open confirmation appears after asynchronous work, so the test waits for a dialog
		// whose title ends with the open question.
		TestBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith("是否开台？"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// returnResult hands the chosen seat back to the reservation screen, which sends the open
		// request.
		returnResult(choose, land);
		// The opened reservation leaves the list, and the screen then starts ordering for that
		// seat.
		TestBackend.waitFor(() -> list.getChildCount() == 0); // openseat-order answered
		Intent ordering = next(land, FragmentGridDianCaiActivity.class);
		assertEquals(seat.id, ((OrderItem) ordering.getSerializableExtra("orderitem")).seatid);
		assertTrue(s.orders.isEmpty());
		// Opening creates a table keyed by the seat's code and removes the reservation from the
		// store.
		assertTrue(s.tables.containsKey(seat.code));

		// The ordering screen is built from the intent the reservation screen sent.
		Robolectric.buildActivity(FragmentGridDianCaiActivity.class, ordering).setup();
		// The chosen items are filled asynchronously from the reservation's foods, so the test
		// waits for them.
		TestBackend.waitFor(() -> !GlobalVar.chooseItems.isEmpty());
		ChooseItem line = GlobalVar.chooseItems.get(0);
		assertEquals("米饭", line.getFoodItem().getName());
		// The count 3 entered on the first reservation carries into ordering.
		assertEquals(3f, line.getCounts(), 0.001);
	}

	@Test
	public void aReservedFoodWithALoneDotForPriceIsRefused() {
		Store.Shop s = TestBackend.paidShop("13700001172", "pw11");
		s.ftypes.add(new Store.Ftype(1, "主食"));
		s.foods.add(new Store.Food(1, 1, "米饭", 2));
		TestBackend.login("13700001172", "pw11");
		// The food editor is built on its own, without the reservation form, since only its price
		// check is under test.
		EditInOrder food = Robolectric.buildActivity(EditInOrder.class).setup().get();
		food.findViewById(R.id.bt_choosefood).performClick();
		SelectFoodLand select = start(food, SelectFoodLand.class);
		((LinearLayout) select.findViewById(R.id.foods_list_layout)).getChildAt(0).performClick();
		returnResult(select, food);

		((EditText) food.findViewById(R.id.et_orderprice)).setText(".");
		food.findViewById(R.id.bt_auftype_okay).performClick();

		// A refused price keeps the editor open and shows a toast instead of returning a result.
		assertFalse(food.isFinishing());
		assertEquals("单价无效", ShadowToast.getTextOfLatestToast());
	}
}
