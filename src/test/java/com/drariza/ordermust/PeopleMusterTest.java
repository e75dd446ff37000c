/*
 * Tests for the screen that sets the foods every opened seat must order, reached from a tile of
 * the manager screen. The main test adds two must foods with different count types, enables them
 * and saves. It then checks the shop's stored setting and the global copies, and opens a seat with
 * three guests to check that one food is counted per guest and the other once. The other tests
 * check that the picker refuses the one food that has sizemodels set, and that the screen closes
 * when its settings cannot be loaded.
 */
package com.drariza.ordermust;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.PeoplesActivity;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.manager.MainManager;
import com.drariza.manager.SelectFoodLand;

import standin.Store;

/** 开台必点: the foods every opened seat must order, one per table or one per guest, added when a seat opens. */
@RunWith(RobolectricTestRunner.class)
public class PeopleMusterTest {

	/**
	 * All three tests use this shop: three foods in one type, of which only the noodles carry a
	 * sizemodels value.
	 */
	private static Store.Shop shopWithFoods(String phone) {
		Store.Shop s = TestBackend.paidShop(phone, "pw11");
		s.ftypes.add(new Store.Ftype(1, "主食"));
		s.foods.add(new Store.Food(1, 1, "米饭", 2));
		s.foods.add(new Store.Food(2, 1, "茶位", 3));
		Store.Food noodles = new Store.Food(3, 1, "面条", 12);
		noodles.sizemodels = "1/大碗/15//2/小碗/12";
		s.foods.add(noodles);
		return s;
	}

	private static PeopleMuster open(SeatsMainActivity main) {
		MainManager manager = openManager(main);
		clickTile(manager, R.drawable.peoples);
		PeopleMuster must = start(manager, PeopleMuster.class);
		// Waits until the options menu exists before returning the screen, so the save item can be
		// clicked.
		TestBackend.waitFor(() -> shadowOf(must).getOptionsMenu() != null);
		return must;
	}

	/** In the must-food dialog, picks the food in that row of the food picker. */
	private static EditPmust pickFood(PeopleMuster must, int row) {
		// Opens the must-food editor, then the food picker inside it, and returns the picked food
		// to the editor.
		must.findViewById(R.id.bt_pmust_addfood).performClick();
		EditPmust edit = start(must, EditPmust.class);
		edit.findViewById(R.id.bt_choosefood).performClick();
		SelectFoodLand select = start(edit, SelectFoodLand.class);
		((LinearLayout) select.findViewById(R.id.foods_list_layout)).getChildAt(row * 2).performClick();
		returnResult(select, edit);
		return edit;
	}

	private static String row(PeopleMuster must, int i, int id) {
		LinearLayout rows = must.findViewById(R.id.foods_list_layout);
		// The must-food list also uses two children per row, so row i is child i * 2.
		return ((TextView) rows.getChildAt(i * 2).findViewById(id)).getText().toString();
	}

	@Test
	public void setsTheFoodsEverySeatMustOrder() {
		Store.Shop s = shopWithFoods("13700001151");
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001151", "pw11");
		addFloorAndSeat(main, "大厅", "A1");
		PeopleMuster must = open(main);
		CheckBox enable = must.findViewById(R.id.cb_pmust_enable);
		assertFalse(enable.isChecked());

		EditPmust edit = pickFood(must, 1);
		assertEquals("茶位", ((TextView) edit.findViewById(R.id.tv_foodname)).getText().toString());
		// The tea seat is saved with the default count type, which the list shows as per guest.
		edit.findViewById(R.id.bt_auftype_okay).performClick();
		returnResult(edit, must);
		edit = pickFood(must, 0);
		((RadioButton) edit.findViewById(R.id.rb_jjtype_1)).setChecked(true);
		edit.findViewById(R.id.bt_auftype_okay).performClick();
		returnResult(edit, must);
		// Rows are numbered in the order they were added, not by food id.
		assertEquals("(1) 茶位", row(must, 0, R.id.tv_data1));
		assertEquals("按人数", row(must, 0, R.id.tv_data3));
		assertEquals("(2) 米饭", row(must, 1, R.id.tv_data1));
		assertEquals("一桌一份", row(must, 1, R.id.tv_data3));

		enable.setChecked(true);
		shadowOf(must).clickMenuItem(R.id.save_item);
		TestBackend.waitFor(must::isFinishing);
		// The stored text lists the rows in list order: food 2 with the default type value 0, then
		// food 1 with type value 1.
		assertEquals("2/0//1/1", s.beforehandFoods);
		assertTrue(s.beforehandEnabled);
		// Saving also refreshes the global flag and food list that seat opening reads.
		assertTrue(GlobalVar.pmust_enable);
		assertEquals(2, GlobalVar.pmustFoods.size());

		// opening the free seat A1 now asks for the guests and orders the must foods
		GridView seats = main.findViewById(R.id.gv_seats);
		// With must foods enabled, opening a seat goes through the guest count screen first.
		seats.performItemClick(null, 2, 2);
		PeoplesActivity guests = awaitStart(main, PeoplesActivity.class);
		// This key press sets the guest count that the table later stores as 3.
		guests.findViewById(R.id.bt_key3).performClick();
		guests.findViewById(R.id.bt_auftype_okay).performClick();
		returnResult(guests, main);
		awaitStart(main, FragmentGridDianCaiActivity.class);
		TestBackend.waitFor(() -> GlobalVar.chooseItems.size() == 2);
		assertEquals("茶位", GlobalVar.chooseItems.get(0).getFoodItem().getName());
		// The per-guest food gets the guest count, 3, while the per-table food gets 1.
		assertEquals(3f, GlobalVar.chooseItems.get(0).getCounts(), 0.001);
		assertEquals("米饭", GlobalVar.chooseItems.get(1).getFoodItem().getName());
		assertEquals(1f, GlobalVar.chooseItems.get(1).getCounts(), 0.001);
		assertEquals(3, s.tables.get(s.seats.get(0).code).peoples);
	}

	@Test
	public void onlyFoodsWithoutSizesOrTastesCanBeMust() {
		shopWithFoods("13700001152");
		PeopleMuster must = open(TestBackend.loginAndOpen("13700001152", "pw11"));

		EditPmust edit = pickFood(must, 2);

		// The sized food is refused as soon as it is picked, so the editor still has no food and
		// its OK button asks for one.
		assertEquals("只能选择单规格无做法的出品", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.bt_auftype_okay).performClick();
		assertEquals("请选择一个出品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closesWhenTheSettingsCannotBeLoaded() {
		shopWithFoods("13700001153");
		TestBackend.login("13700001153", "pw11");
		// With the backend stopped, the settings request fails.
		TestBackend.stop();

		PeopleMuster must = Robolectric.buildActivity(PeopleMuster.class).setup().get();
		// Waits for the loading dialog to close, which happens once the failed request returns.
		TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// an empty list left open would be saved over the shop's must foods
		assertTrue(must.isFinishing());
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
	}
}
