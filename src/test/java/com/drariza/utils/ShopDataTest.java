/*
 * Checks that the shop data TestBackend holds for one phone reaches GlobalVar through both
 * loaders. One path takes the inn XML whose URL comes back from the login-permission call,
 * downloads it and decodes it with ReadInnXMLFile. The other decodes the query-inn-all JSON with
 * InnBaseData. setUp replaces the shop's floors, seats, dish types, dishes, printers and pay types
 * with known entries, and assertShopData checks what both loaders must produce from them. A third
 * test decodes a full reply, then one with a dish key removed, and expects the data from the first
 * decode to remain.
 */
package com.drariza.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.SeatItem;

import standin.Store;

/** The shop data that the backend holds reaches GlobalVar through both of the app's loaders. */
@RunWith(RobolectricTestRunner.class)
public class ShopDataTest {
	private static final String PHONE = "13500000001";

	@Before
	public void setUp() {
		// Every list is cleared first, so only the entries below, with known ids, reach the
		// loaders.
		Store.Shop shop = TestBackend.paidShop(PHONE, "secret1");
		shop.floors.clear();
		shop.seats.clear();
		shop.ftypes.clear();
		shop.foods.clear();
		shop.kprinters.clear();
		shop.bprinters.clear();
		shop.yprinters.clear();
		shop.floors.add(new Store.Floor(1, "大厅"));
		shop.floors.add(new Store.Floor(2, "二楼"));
		shop.seats.add(new Store.Seat(11, "A1", 1, 4));
		shop.seats.add(new Store.Seat(21, "B1", 2, 8));
		shop.ftypes.add(new Store.Ftype(3, "热菜"));
		Store.Food fish = new Store.Food(7, 3, "水煮鱼", 58f);
		// Size models are name/price pairs joined by //, so this gives 小份 at 38 and 大份 at 68;
		// tastes are split on /.
		fish.sizemodels = "小份/38//大份/68";
		fish.tastes = "微辣/中辣/特辣";
		shop.foods.add(fish);
		shop.foods.add(new Store.Food(8, 3, "米饭", 2f));
		shop.kprinters.add(new Store.KPrinter(1, "厨房", "127.0.0.1", 9100));
		shop.bprinters.add(new Store.BPrinter(1, "前台", "00:11:22:33:44:55"));
		shop.yprinters.add(new Store.YPrinter(1, "云打印", "SN1", "KEY1"));
		// Pay types use the same name/state//name/state form; the JSON test reads 美团 and 抖音 back
		// under ids 1 and 2 and state 0 on the second.
		shop.paytypes = "美团/1//抖音/0";
		shop.guqing = "";
		GlobalVar.current_phone = PHONE;
	}

	@Test
	public void innXmlFromTheLoginReplyFillsGlobalVar() throws Exception {
		String reply = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_connectpermission,
				"code=checkpermission&phone=" + PHONE + "&password=secret1&btmac=&devicename=x&alideviceid=android-1");
		String xmlurl = new JSONObject(reply).getString("innxmlpath");
		// The XML goes under the app's files directory as inn plus the phone plus .xml.
		String path = RuntimeEnvironment.getApplication().getFilesDir() + File.separator + "inn" + PHONE + ".xml";
		// downloadXMLFile reports its outcome as a string, with "success" on success.
		assertEquals("success", WebPostAndroidWorker.downloadXMLFile(xmlurl, path));

		ReadInnXMLFile.decodeInnBaseData(RuntimeEnvironment.getApplication(), path);

		assertShopData();
	}

	@Test
	public void queryInnAllFillsGlobalVarWithPayTypes() {
		String reply = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, "code=query-inn-all&phone=" + PHONE);

		InnBaseData.decodeInnBaseData(reply, RuntimeEnvironment.getApplication(), true);

		assertShopData();
		assertEquals("美团", GlobalVar.getPayName(1));
		assertEquals("抖音", GlobalVar.getPayName(2));
		assertEquals(0, GlobalVar.pospayItems[1].getState());
	}

	@Test
	public void queryInnAllLackingAKeyKeepsTheEarlierShopData() throws Exception {
		String reply = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, "code=query-inn-all&phone=" + PHONE);
		InnBaseData.decodeInnBaseData(reply, RuntimeEnvironment.getApplication(), true);
		JSONObject lacking = new JSONObject(reply);
		// Removing unit from the second dish makes the reply incomplete; the shared checks then
		// pass only if the earlier decode's data is still in GlobalVar.
		lacking.getJSONArray("foods").getJSONObject(1).remove("unit");

		InnBaseData.decodeInnBaseData(lacking.toString(), RuntimeEnvironment.getApplication(), true);

		assertShopData();
	}

	private void assertShopData() {
		assertEquals(2, GlobalVar.floorItems.size());
		assertEquals("二楼", GlobalVar.getFloorItemByid(2).getName());
		List<Integer> seatids = new ArrayList<Integer>();
		for (SeatItem seat : GlobalVar.seatItems)
			seatids.add(seat.getId());
		// Two fixed seats, -1001 and -1002, come before the shop's seats, so four ids are expected
		// though the shop has two; -1001 is named 快餐.
		assertEquals(List.of(-1001, -1002, 11, 21), seatids);
		assertEquals("快餐", GlobalVar.getSeatItemByid(-1001).getName());
		assertEquals(2, GlobalVar.getSeatItemByid(21).getFloorid());
		// The shop has one dish type, so the first one the iterator returns is 热菜.
		FtypeItem ftype = GlobalVar.ftypeItems.iterator().next();
		assertEquals("热菜", ftype.getName());
		assertEquals(2, GlobalVar.foodItems.size());
		FoodItem fish = GlobalVar.getFoodItemByid(7);
		// The base price stays 58, apart from the prices in the size models.
		assertEquals(58f, fish.getPrice(), 0.001f);
		assertEquals(3, fish.getFtypeid());
		assertEquals("大份", GlobalVar.DecodeSizeModels(fish.getSizemodels()).get(1).getName());
		assertEquals(68f, GlobalVar.DecodeSizeModels(fish.getSizemodels()).get(1).getPrice(), 0.001f);
		assertEquals(List.of("微辣", "中辣", "特辣"), GlobalVar.DecodeTastes(fish.getTastes()));
		assertEquals(9100, GlobalVar.kprinterItems.get(0).getNetport());
		assertEquals("00:11:22:33:44:55", GlobalVar.bprinterItems.get(0).getAddress());
		assertEquals("SN1", GlobalVar.getYPrinterItemByPrinterId(1).getSn());
		assertEquals(1, GlobalVar.getYPrinterItemByPrinterId(1).getOnline());
	}
}
