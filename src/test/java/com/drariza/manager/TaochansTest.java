/*
 * Seeds a shop with two categories and two foods, then adds, edits and deletes a set meal through
 * the list screen and its form. It checks the stored part string, the shop's set-meal state flag,
 * the row text and the in-memory food. Parts are picked by starting SelectFoodLand for a result
 * and handing that result back to the form. Further tests check that the landscape ordering
 * screen's plus tile in the set-meal category opens the form with the set-meal type. They also
 * check that SelectFoodLand leaves out the set-meal category when asked for parts, and how
 * DecodeTaochanList splits "name/count/unit" parts.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodTaochan;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** Set meals (套餐): a food of type 10000 whose parts are picked with SelectFoodLand. */
@RunWith(RobolectricTestRunner.class)
public class TaochansTest {
	/**
	 * Shop account used by every test here.
	 */
	private static final String PHONE = "13700001030";

	/**
	 * Replaces the shop's categories and foods under the store's lock, so the change is made under
	 * the same monitor as other code that synchronizes on the store.
	 */
	private static Store.Shop seed(boolean setMeals) {
		Store.Shop shop = TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		synchronized (TestBackend.start().store()) {
			shop.ftypes.clear();
			shop.foods.clear();
			shop.ftypes.add(new Store.Ftype(1, "主食"));
			shop.ftypes.add(new Store.Ftype(2, "小吃"));
			Store.Food rice = new Store.Food(1, 1, "米饭", 2f);
			rice.unit = "碗";
			rice.recommend = 1;
			Store.Food leg = new Store.Food(2, 2, "鸡腿", 6f);
			leg.unit = "个";
			leg.recommend = 2;
			shop.foods.add(rice);
			shop.foods.add(leg);
			// Starting from 0 lets the first test see that adding a set meal switches the state to
			// 1.
			shop.taochans.state = setMeals ? 1 : 0;
		}
		return shop;
	}

	/** Picks a food in SelectFoodLand, started by the caller, by category row and food row. */
	private static void pick(android.app.Activity caller, int category, int food) {
		// The form must ask for a part, marked by the fortaochan extra, rather than for a plain
		// food.
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertTrue(next.intent.getBooleanExtra("fortaochan", false));
		// Rows sit at even child indexes of both layouts, so row n is child 2n; clicking a food
		// finishes the screen with a result.
		SelectFoodLand select = MenuTests.start(SelectFoodLand.class, next.intent);
		((LinearLayout) select.findViewById(R.id.ftypes_list_layout)).getChildAt(category * 2).performClick();
		((LinearLayout) select.findViewById(R.id.foods_list_layout)).getChildAt(food * 2).performClick();
		assertEquals(FanShuActivity.RESULTCODE_SELECT_FOODITEM, shadowOf(select).getResultCode());
		// Hands the pick back to the form that started SelectFoodLand.
		MenuTests.giveBack(caller, select);
	}

	@Test
	public void addsEditsAndDeletesASetMeal() {
		Store.Shop shop = seed(false);
		MenuTests.login(PHONE);
		TaochansActivity list = MenuTests.openFromHub("套餐");
		shadowOf(list).clickMenuItem(R.id.addtion_item);
		AUTaochanActivity add = MenuTests.startedFor(list, AUTaochanActivity.class);
		((EditText) add.findViewById(R.id.edit_foodname)).setText("午餐A");
		((EditText) add.findViewById(R.id.edit_foodprice)).setText("30");
		// Picks the chicken leg, then rice twice; the stored string shows the two rice picks
		// merged into one part of count 2, with "//" between parts and "/" between the fields of a
		// part.
		for (int[] p : new int[][] { { 1, 0 }, { 0, 0 }, { 0, 0 } }) {
			add.findViewById(R.id.bt_addtaochanfood).performClick();
			pick(add, p[0], p[1]);
		}
		shadowOf(add).clickMenuItem(R.id.done_item);
		TestBackend.waitFor(add::isFinishing);
		MenuTests.giveBack(list, add);

		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// Index 2 because seeding left exactly two foods before the meal.
		Store.Food meal = shop.foods.get(2);
		assertEquals(GlobalVar.TAOCHAN_FTYPE_ID, meal.ftypeid);
		assertEquals("鸡腿/1/个//米饭/2/碗", meal.taochanlist);
		// Adding the first set meal turned the shop's set-meal state on.
		assertEquals(1, shop.taochans.state);
		LinearLayout rows = list.findViewById(R.id.ll_taochanlist);
		assertEquals("[午餐A (￥30.0/份)\n鸡腿×1个，米饭×2碗]", MenuTests.rows(rows).toString());

		// Tapping a row opens an item dialog in which position 1 edits and position 2 deletes.
		rows.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		AUTaochanActivity edit = MenuTests.startedFor(list, AUTaochanActivity.class);
		// In a part row the second child is the count field, so setting it to 2 changes the
		// chicken leg's count.
		LinearLayout parts = edit.findViewById(R.id.ll_taochanfoods);
		((EditText) ((LinearLayout) parts.getChildAt(0)).getChildAt(1)).setText("2");
		shadowOf(edit).clickMenuItem(R.id.done_item);
		TestBackend.waitFor(edit::isFinishing);
		MenuTests.giveBack(list, edit);
		assertEquals("鸡腿/2/个//米饭/2/碗", meal.taochanlist);
		// The cached food in GlobalVar must match the store, not only the row.
		assertEquals("鸡腿/2/个//米饭/2/碗", GlobalVar.getFoodItemByid(meal.id).getTaochanlist());

		rows.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the delete in the follow-up dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> rows.getChildCount() == 0);
		// Back to the two seeded foods.
		assertEquals(2, shop.foods.size());
	}

	@Test
	public void theOrderingScreensPlusTileOnSetMealsOpensTheSetMealForm() {
		seed(true);
		// The landscape preference makes login open the fragment ordering screen; the finally
		// block puts the preference and the landscape flag back for later tests.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(true);
		try {
			FragmentGridDianCaiActivity order = TestBackend.loginAndOpen(PHONE, MenuTests.PASSWORD);
			ListView types = ((ListFragment) order.getSupportFragmentManager().findFragmentById(R.id.titles)).getListView();
			// The category list fills after login work finishes, so the test waits for it.
			TestBackend.waitFor(() -> types.getAdapter().getCount() == 4);	// 主食, 小吃, 套餐, +
			types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);	// 主食, 小吃, 套餐
			GridView grid = order.findViewById(R.id.gv_pager);
			// The last grid item is the plus tile.
			int plus = grid.getAdapter().getCount() - 1;
			grid.performItemClick(grid.getAdapter().getView(plus, null, grid), plus, plus);

			AUTaochanActivity add = MenuTests.startedFor(order, AUTaochanActivity.class);
			// The form is started with the set-meal type id as its ftypeid extra.
			assertEquals(GlobalVar.TAOCHAN_FTYPE_ID, add.getIntent().getIntExtra("ftypeid", -1));
			assertEquals("添加套餐", add.getTitle().toString());
		} finally {
			new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(false);
			GlobalVar.is_landscape = false;
		}
	}

	@Test
	public void selectFoodLandListsEveryCategoryUnlessForASetMeal() {
		seed(true);
		MenuTests.login(PHONE);
		// Without the fortaochan extra, all three categories are listed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFoodLand.class);
		SelectFoodLand all = MenuTests.start(SelectFoodLand.class, intent);
		assertEquals("[主食, 小吃, 套餐]", MenuTests.rows(all.findViewById(R.id.ftypes_list_layout)).toString());
		// Only the first category's foods show before another is chosen.
		assertEquals("[米饭    2.0/碗]", MenuTests.rows(all.findViewById(R.id.foods_list_layout)).toString());
		((LinearLayout) all.findViewById(R.id.ftypes_list_layout)).getChildAt(2).performClick();
		((LinearLayout) all.findViewById(R.id.foods_list_layout)).getChildAt(0).performClick();
		assertEquals(FanShuActivity.RESULTCODE_SELECT_FOODITEM, shadowOf(all).getResultCode());
		assertEquals("鸡腿", ((FoodItem) shadowOf(all).getResultIntent().getSerializableExtra("fooditem")).getName());

		// The same intent with the extra hides the set-meal category.
		SelectFoodLand parts = MenuTests.start(SelectFoodLand.class, intent.putExtra("fortaochan", true));
		assertEquals("[主食, 小吃]", MenuTests.rows(parts.findViewById(R.id.ftypes_list_layout)).toString());
	}

	@Test
	public void setMealPartsAreNameCountUnitTriples() {
		// "坏项/1" has only two fields and is dropped, so two parts remain; counts are parsed as
		// floats, giving 1.5.
		List<FoodTaochan> parts = GlobalVar.DecodeTaochanList("鸡腿/2/个//坏项/1//米饭/1.5/碗");
		assertEquals(2, parts.size());
		assertEquals("鸡腿", parts.get(0).getName());
		assertEquals(2f, parts.get(0).getCount(), 0);
		assertEquals("碗", parts.get(1).getUnit());
		assertEquals(1.5f, parts.get(1).getCount(), 0);
		// An empty string gives an empty list.
		assertEquals(0, GlobalVar.DecodeTaochanList("").size());
	}
}
