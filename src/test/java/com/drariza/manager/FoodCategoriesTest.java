/*
 * Robolectric tests for food categories, run against the test backend's in-memory shop. Each test
 * seeds categories and printers while holding the store's lock, logs in, and opens the foods
 * screen from the hub. It then drives AUFTypeActivity either from the foods list or from the
 * category printers screen. Finally it checks both the backend's category record and the screen
 * lists or GlobalVar cache. The second test gives a kitchen printer and a Bluetooth printer the
 * same id 7, and checks that renaming the category leaves its printer type and id as they were.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.FTypePrinterSetActivity;

import standin.Store;

/** Categories: added from the foods screen with their printers, edited through the category printers screen. */
@RunWith(RobolectricTestRunner.class)
public class FoodCategoriesTest {
	private static final String PHONE = "13700001020";

	@Test
	public void addsACategoryWithItsPrintersAndEditsIt() {
		Store.Shop shop = TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		// Seeding is done inside the store's monitor so both lists change as one step for any code
		// that locks the same object.
		synchronized (TestBackend.start().store()) {
			shop.ftypes.clear();
			shop.kprinters.clear();
			shop.ftypes.add(new Store.Ftype(1, "凉菜"));
			shop.kprinters.add(new Store.KPrinter(7, "厨房", "127.0.0.1", 9100));
		}
		MenuTests.login(PHONE);
		FoodsActivity foods = MenuTests.openFromHub("出品");
		LinearLayout types = foods.findViewById(R.id.ftypes_list_layout);
		// The list shows the seeded category followed by the add row.
		assertEquals("[凉菜, +添加分类]", MenuTests.rows(types).toString());

		// The second listed entry is child index 2, and the same index reaches 热菜 later, so
		// entries are counted two children apart. Here index 2 is the add row.
		types.getChildAt(2).performClick();
		AUFTypeActivity add = MenuTests.startedFor(foods, AUFTypeActivity.class);
		((EditText) add.findViewById(R.id.et_ftypename)).setText("热菜");
		((Spinner) add.findViewById(R.id.sp_printers)).setSelection(1);
		((Spinner) add.findViewById(R.id.sp_chuancaips)).setSelection(1);
		add.findViewById(R.id.bt_auftype_okay).performClick();
		// Saving goes through the backend, so the test waits for the screen to finish instead of
		// asserting straight after the click.
		TestBackend.waitFor(add::isFinishing);
		// Result code 1 marks a successful add. giveBack hands that result to the foods screen,
		// which then relists its categories.
		assertEquals(1, shadowOf(add).getResultCode());
		MenuTests.giveBack(foods, add);

		// The new category is appended after the seeded 凉菜 at index 0.
		Store.Ftype saved = shop.ftypes.get(1);
		assertEquals("热菜", saved.name);
		// Spinner position 1 on both printer spinners maps to type 1 and the id of the only
		// kitchen printer, stored as the string "7".
		assertEquals(1, saved.printertype);
		assertEquals("7", saved.printerid);
		assertEquals(1, saved.chuancaiptype);
		assertEquals("7", saved.chuancaipid);
		// With one category already present, the new one is stored with recommend 2.
		assertEquals(2, saved.recommend);
		assertEquals("[凉菜, 热菜, +添加分类]", MenuTests.rows(types).toString());

		foods.findViewById(R.id.bt_foodtypeset).performClick();
		// The printers screen is not launched by Robolectric, so its intent is taken from the
		// foods screen and started by hand.
		Intent printers = shadowOf(foods).getNextStartedActivity();
		FTypePrinterSetActivity set = MenuTests.start(FTypePrinterSetActivity.class, printers);
		LinearLayout list = set.findViewById(R.id.ftypes_list_layout);
		// The row label is looked up by a numeric view id that matches the entry index, here 1 for
		// the second category.
		TextView hot = list.getChildAt(2).findViewById(1);
		assertTrue(hot.getText().toString(), hot.getText().toString().startsWith("热菜\n(厨打:[网络] 厨房)"));
		hot.performClick();
		AUFTypeActivity edit = MenuTests.startedFor(set, AUFTypeActivity.class);
		// The edit screen opens with the printer spinner on the saved kitchen printer, position 1.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.sp_printers)).getSelectedItemPosition());
		((EditText) edit.findViewById(R.id.et_ftypename)).setText("热炒");
		((Spinner) edit.findViewById(R.id.sp_chuancaips)).setSelection(0);
		edit.findViewById(R.id.bt_auftype_okay).performClick();
		TestBackend.waitFor(edit::isFinishing);

		assertEquals("热炒", saved.name);
		assertEquals(0, saved.chuancaiptype);
		assertEquals("-1", saved.chuancaipid);
		// The rename also reaches the GlobalVar category cache, not only the backend record.
		assertEquals("热炒", GlobalVar.getFtypeItemByid(saved.id).getName());
	}

	@Test
	public void editingACategoryKeepsItsKitchenPrinterWhenABluetoothPrinterHasTheSameId() {
		// Uses its own phone number so this shop's printers are separate from the first test's.
		String phone = "13700001021";
		Store.Shop shop = TestBackend.paidShop(phone, MenuTests.PASSWORD);
		Store.Ftype cold = new Store.Ftype(1, "凉菜");
		cold.printertype = 1;
		cold.printerid = "7";
		synchronized (TestBackend.start().store()) {
			shop.ftypes.clear();
			shop.ftypes.add(cold);
			shop.kprinters.add(new Store.KPrinter(7, "厨房", "127.0.0.1", 9100));
			// A Bluetooth printer reuses id 7. Editing must still resolve the category's printer
			// as the kitchen one.
			shop.bprinters.add(new Store.BPrinter(7, "吧台", "00:11:22:33:44:55"));
		}
		MenuTests.login(phone);
		FoodsActivity foods = MenuTests.openFromHub("出品");
		foods.findViewById(R.id.bt_foodtypeset).performClick();
		FTypePrinterSetActivity set = MenuTests.start(FTypePrinterSetActivity.class, shadowOf(foods).getNextStartedActivity());
		((LinearLayout) set.findViewById(R.id.ftypes_list_layout)).getChildAt(0).findViewById(0).performClick();
		AUFTypeActivity edit = MenuTests.startedFor(set, AUFTypeActivity.class);
		((EditText) edit.findViewById(R.id.et_ftypename)).setText("冷菜");
		edit.findViewById(R.id.bt_auftype_okay).performClick();
		TestBackend.waitFor(edit::isFinishing);

		assertEquals("冷菜", cold.name);
		assertEquals(1, cold.printertype);
		// Only the name changed. Type 1 and id "7" survive the save.
		assertEquals("7", cold.printerid);
	}
}
