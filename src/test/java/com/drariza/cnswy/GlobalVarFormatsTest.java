/*
 * Checks GlobalVar's string codecs against a two-food menu built in setUp: bills, pay types, pay
 * lists and sold-out marks.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;

/** The string formats that ordering, checkout and sold-out marking exchange with the backend. */
@RunWith(RobolectricTestRunner.class)
public class GlobalVarFormatsTest {
	private FoodItem fish, rice;

	@Before
	public void setUp() {
		// The food and choice lists are static, so each test starts from empty lists.
		GlobalVar.foodItems.clear();
		GlobalVar.chooseItems.clear();
		fish = food(7, "水煮鱼", 58f);
		rice = food(8, "米饭", 2f);
	}

	private static FoodItem food(int id, String name, float price) {
		FoodItem food = new FoodItem();
		food.setId(id);
		food.setName(name);
		food.setPrice(price);
		// Adding to GlobalVar.foodItems is what lets the decoders resolve an id back to this same
		// object.
		GlobalVar.foodItems.add(food);
		return food;
	}

	private static ChooseItem choose(FoodItem food, float counts, float price, String size, String taste) {
		ChooseItem item = new ChooseItem();
		item.setFoodItem(food);
		item.setCounts(counts);
		item.setPratice("");
		item.setPrice(price);
		item.setSizemodels(size);
		item.setTastes(taste);
		GlobalVar.chooseItems.add(item);
		return item;
	}

	@Test
	public void billStringRoundTripsThroughTheDecoder() {
		choose(fish, 2, 68f, "大份", "微辣");
		choose(rice, 3, 2f, "", "");

		// Encodes both choices and decodes them back. The state of 1 asserted below comes from the
		// round trip, since choose never sets it.
		String bill = GlobalVar.getXiadanBillString();
		List<ChooseItem> back = GlobalVar.DecodeBillFromXml(bill);

		assertEquals(2, back.size());
		assertEquals(fish, back.get(0).getFoodItem());
		assertEquals(2f, back.get(0).getCounts(), 0f);
		assertEquals(68f, back.get(0).getPrice(), 0f);
		assertEquals("大份", back.get(0).getSizemodels());
		assertEquals("微辣", back.get(0).getTastes());
		assertEquals(1, back.get(0).getState());
		assertEquals("", back.get(1).getPratice());
		assertEquals("", back.get(1).getSizemodels());
	}

	@Test
	public void billEntriesFallBackToMenuPriceAndDropUnknownFoods() {
		// Three entries separated by "//". Food 99 is not on the menu and is dropped, and the
		// decoded prices 58 and 2 equal the menu prices from setUp.
		List<ChooseItem> back = GlobalVar.DecodeBillFromXml("7/1/ /0//99/1/ /1/5/ / //8/2/ /1/0/ / ");

		assertEquals(2, back.size());
		assertEquals(58f, back.get(0).getPrice(), 0f);
		assertEquals(0, back.get(0).getState());
		assertEquals(2f, back.get(1).getPrice(), 0f);
	}

	@Test
	public void payTypesNameTheExtendedPayModes() {
		// The third entry "坏" has no flag field. The two named types take ids 1 and 2 in order,
		// while id 0 keeps the cash name.
		GlobalVar.decodePaytypeDatas("美团/1//抖音/0//坏");

		assertEquals("美团", GlobalVar.getPayName(1));
		assertEquals("抖音", GlobalVar.getPayName(2));
		assertEquals("现金支付", GlobalVar.getPayName(0));
		// Pay lists are "id:amount" pairs joined by ";", and each id is replaced by its name. With
		// only the cash entry, the result asserted below is "---".
		assertEquals("现金支付:30.5;美团:20", GlobalVar.getPayList("0:30.5;1:20"));
		assertEquals("---", GlobalVar.getPayList("0:30.5"));
	}

	@Test
	public void soldOutListsMarkFoodsInBothFormats() {
		// Here the marks are "id/flag" pairs joined by "//", so 7 is marked and 8 cleared. The
		// bare list "8" below marks only 8 and clears 7, and an empty string clears all marks.
		GlobalVar.updateAllFoodGuqingState("7/1//8/0");
		assertTrue(fish.isGuqing());
		assertFalse(rice.isGuqing());

		GlobalVar.updateAllFoodGuqingState("8");
		assertFalse(fish.isGuqing());
		assertTrue(rice.isGuqing());

		GlobalVar.updateAllFoodGuqingState("");
		assertFalse(rice.isGuqing());
	}
}
