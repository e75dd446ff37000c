/*
 * Robolectric tests for sold-out (沽清) flags. seed gives the shop two foods plus a guqing string in
 * the form id/flag//id/flag and an autogq list of food ids. The landscape test opens GuqingLand
 * from the ordering screen. There, checkbox column 0 is the sold-out flag and column 1 is the auto
 * flag. Saving rewrites both strings and the GlobalVar cache, and ordering then refuses sold-out
 * foods. The other tests cover the older GuqingActivity and both inputs
 * GlobalVar.updateAllFoodGuqingState accepts.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** Sold-out (沽清): GuqingLand with its auto sold-out flags, the older GuqingActivity, and ordering that refuses sold-out foods. */
@RunWith(RobolectricTestRunner.class)
public class GuqingTest {
	private static final String PHONE = "13700001040";

	private static Store.Shop seed(String guqing, String autogq) {
		Store.Shop shop = TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		synchronized (TestBackend.start().store()) {
			shop.ftypes.clear();
			shop.foods.clear();
			shop.ftypes.add(new Store.Ftype(1, "主食"));
			shop.foods.add(new Store.Food(1, 1, "米饭", 2f));
			shop.foods.add(new Store.Food(2, 1, "面条", 8f));
			shop.guqing = guqing;
			shop.autogq = autogq;
		}
		return shop;
	}

	private static CheckBox box(GuqingLand land, int food, int column) {
		LinearLayout list = land.findViewById(R.id.foods_list_layout);
		// Food entries sit two children apart. column picks the checkbox inside the row.
		return (CheckBox) ((LinearLayout) list.getChildAt(food * 2)).getChildAt(column);
	}

	@Test
	public void marksFoodsSoldOutFromTheOrderingScreenWhichThenRefusesThem() {
		// Food 2 starts sold out with its auto flag on, and food 1 starts clear.
		Store.Shop shop = seed("1/0//2/1", "2");
		// Landscape makes the ordering screen link to GuqingLand. The finally block resets the
		// preference and the static flag so other tests start in portrait.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(true);
		try {
			FragmentGridDianCaiActivity order = TestBackend.loginAndOpen(PHONE, MenuTests.PASSWORD);
			assertTrue(GlobalVar.getFoodItemByid(2).isGuqing());
			order.findViewById(R.id.tv_gotoguqing).performClick();
			GuqingLand land = MenuTests.startedFor(order, GuqingLand.class);
			// The list loads asynchronously. Four children means both foods are shown with their
			// spacers.
			TestBackend.waitFor(() -> ((LinearLayout) land.findViewById(R.id.foods_list_layout)).getChildCount() == 4);
			assertFalse(box(land, 0, 0).isChecked());
			assertTrue(box(land, 1, 0).isChecked());
			assertTrue(box(land, 1, 1).isChecked());

			box(land, 0, 0).setChecked(true);
			box(land, 0, 1).setChecked(true);
			box(land, 1, 0).setChecked(false);
			box(land, 1, 1).setChecked(false);
			shadowOf(land).clickMenuItem(R.id.save_item);
			TestBackend.waitFor(land::isFinishing);
			assertEquals("沽清完成", ShadowToast.getTextOfLatestToast());
			// The flags are swapped: food 1 sold out and food 2 clear. autogq now lists only food
			// 1.
			assertEquals("1/1//2/0", shop.guqing);
			assertEquals("1", shop.autogq);
			assertTrue(GlobalVar.getFoodItemByid(1).isGuqing());
			assertFalse(GlobalVar.getFoodItemByid(2).isGuqing());

			GlobalVar.chooseItems.clear();
			// Choosing sold-out food 1 adds nothing, while food 2 is added. The list is cleared
			// afterwards so nothing carries over into later tests.
			order.ChooseCurrentFood(1);
			assertEquals(0, GlobalVar.chooseItems.size());
			order.ChooseCurrentFood(2);
			assertEquals(1, GlobalVar.chooseItems.size());
			GlobalVar.chooseItems.clear();
		} finally {
			new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(false);
			GlobalVar.is_landscape = false;
		}
	}

	@Test
	public void theOlderSoldOutScreenSavesEveryFoodsFlag() {
		Store.Shop shop = seed("", "");
		MenuTests.login(PHONE);
		GuqingActivity old = MenuTests.start(GuqingActivity.class, new Intent(RuntimeEnvironment.getApplication(), GuqingActivity.class));
		((CheckBox) old.findViewById(R.id.choose_list_layout).findViewById(2)).setChecked(true);
		shadowOf(old).clickMenuItem(R.id.save_item);
		TestBackend.waitFor(old::isFinishing);
		// The older screen writes a flag for every food, including food 1 as 0.
		assertEquals("1/0//2/1", shop.guqing);
		assertTrue(GlobalVar.getFoodItemByid(2).isGuqing());
	}

	@Test
	public void theSoldOutStringIsFlagsByIdOrAListOfIds() {
		seed("", "");
		MenuTests.login(PHONE);
		GlobalVar.updateAllFoodGuqingState("1/1//2/0");
		assertTrue(GlobalVar.getFoodItemByid(1).isGuqing());
		assertFalse(GlobalVar.getFoodItemByid(2).isGuqing());
		// A plain id list marks just those ids sold out and clears the others.
		GlobalVar.updateAllFoodGuqingState("2");
		assertFalse(GlobalVar.getFoodItemByid(1).isGuqing());
		assertTrue(GlobalVar.getFoodItemByid(2).isGuqing());
	}
}
