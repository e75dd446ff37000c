/*
 * Drives the printer hub, PrintersManage. Most rows open a screen. Rows 4 and 5 open a choice
 * dialog for the bill printer and the 划菜 printer, and the pick is saved to the shop, to
 * GlobalVar.billhuacaiPItem and to the row's label.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class PrintersManageTest {
	private static final String PASSWORD = "pw13";

	@Test
	public void theHubOpensEachPrinterScreen() {
		TestBackend.paidShop("13700001301", PASSWORD);
		PrintersManage hub = openPrinterTile("13700001301", PASSWORD, PrintersManage.class);
		ListView list = hub.findViewById(R.id.lv_printersmanage);
		// Index i is the hub row. Rows 4 and 5 are null because they open a choice dialog instead
		// of a screen.
		Class<?>[] screens = { KitchenPrintersActivity.class, CloudPrintersBefore.class, PrinterXyActivity.class,
				FTypePrinterSetActivity.class, null, null, BuyPaperActivity.class, BuyPrinterActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null)
				continue;
			clickRow(list, i);
			assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void billAndHuacaiPrinterChoicesAreSaved() {
		Store.Shop shop = TestBackend.paidShop("13700001302", PASSWORD);
		shop.yprinters.add(new Store.YPrinter(1, "前台云", "918800001", "key1"));
		shop.kprinters.add(new Store.KPrinter(1, "后厨", "127.0.0.1", 9));
		PrintersManage hub = openPrinterTile("13700001302", PASSWORD, PrintersManage.class);
		ListView list = hub.findViewById(R.id.lv_printersmanage);

		clickRow(list, 4);
		AlertDialog choice = dialog();
		// Choice item 1 is the cloud printer, labelled [云打] before its name. In the 划菜 dialog
		// below, item 2 is network printer 1.
		assertEquals("[云打] 前台云", choice.getListView().getAdapter().getItem(1));
		shadowOf(choice).clickOnItem(1);
		// The test waits on GlobalVar's copy, then expects the shop to hold the same type 4 and id
		// 1.
		TestBackend.waitFor(() -> GlobalVar.billhuacaiPItem.getPrinttype() == 4);
		assertEquals(1, GlobalVar.billhuacaiPItem.getPrinterid());
		assertEquals(4, shop.billhuas.printertype);
		assertEquals(1, shop.billhuas.printerid);

		clickRow(list, 5);
		shadowOf(dialog()).clickOnItem(2);
		// Type 1 marks the network printer.
		TestBackend.waitFor(() -> GlobalVar.billhuacaiPItem.getHuacaiptype() == 1);
		assertEquals(1, shop.billhuas.huacaiptype);
		assertEquals(1, shop.billhuas.huacaipid);
		// The rows are repopulated, so their labels now end in the chosen printer's tag and name.
		shadowOf(list).populateItems();
		assertTrue(((TextView) list.getChildAt(4)).getText().toString().endsWith("[云打] 前台云"));
		assertTrue(((TextView) list.getChildAt(5)).getText().toString().endsWith("[网络] 后厨"));
	}
}
