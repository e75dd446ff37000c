/*
 * Exercises PrinterXyActivity and the Bluetooth connect dialog, with Robolectric's Bluetooth
 * shadows and the one bonded device from pairedPrinter as the printer. The first two tests reach
 * the form through the printer hub's row 2, pick the device with pickDevice and save. They then
 * check both the shop's stored rows and the GlobalVar copies. The third sends the try-connect
 * broadcast and watches an offline printer come online. A Bluetooth bill printer is stored with
 * type 2.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.server.MultiJabberServer;

import standin.Store;

/** Bluetooth printers of the main device, with Robolectric's Bluetooth shadows as the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterXyActivityTest {
	/**
	 * Used both to create the shop and to log in.
	 */
	private static final String PASSWORD = "pw13";

	@Test
	public void theFirstBluetoothPrinterIsAddedAsBillPrinter() {
		pairedPrinter("XP-58");
		Store.Shop shop = TestBackend.paidShop("13700001331", PASSWORD);
		PrinterXyActivity form = fromHub("13700001331", PASSWORD, 2, PrinterXyActivity.class);

		form.findViewById(R.id.bt_choosedevice).performClick();
		pickDevice(form);
		assertEquals("XP-58", ((EditText) form.findViewById(R.id.et_printername)).getText().toString());
		assertTrue(((TextView) form.findViewById(R.id.tv_printeraddress)).getText().toString().contains(BT_ADDRESS));
		((Spinner) form.findViewById(R.id.sp_printerwidth)).setSelection(1);
		form.findViewById(R.id.bt_saveprinter).performClick();

		// The save is awaited through isFinishing before any result is read.
		TestBackend.waitFor(form::isFinishing);
		assertEquals(PrinterXyActivity.RESULT_PRINTER_SAVED, shadowOf(form).getResultCode());
		assertEquals(1, shop.bprinters.size());
		Store.BPrinter stored = shop.bprinters.get(0);
		assertEquals("XP-58", stored.name);
		assertEquals(BT_ADDRESS, stored.address);
		assertEquals(80, stored.type);
		// With no bill printer set yet, the first saved Bluetooth printer becomes the bill
		// printer. Both the shop and GlobalVar get type 2 and the new printer's id.
		assertEquals(2, shop.billhuas.printertype);
		assertEquals(stored.id, shop.billhuas.printerid);
		assertEquals(1, GlobalVar.bprinterItems.size());
		assertEquals(stored.id, GlobalVar.billhuacaiPItem.getPrinterid());
	}

	@Test
	public void editingKeepsTheBillPrinterAndOnlyChangesTheOne() {
		pairedPrinter("XP-80");
		Store.Shop shop = TestBackend.paidShop("13700001332", PASSWORD);
		shop.bprinters.add(new Store.BPrinter(1, "收银", "AA:BB:CC:DD:EE:01"));
		shop.bprinters.add(new Store.BPrinter(2, "后厨", "AA:BB:CC:DD:EE:02"));
		shop.billhuas.printertype = 2;
		shop.billhuas.printerid = 2;
		PrintersManage hub = openPrinterTile("13700001332", PASSWORD, PrintersManage.class);
		clickRow((ListView) hub.findViewById(R.id.lv_printersmanage), 2);
		// With printers already stored, row 2 asks which one to edit. Item 0 is printer 1, 收银.
		shadowOf(dialog()).clickOnItem(0);
		PrinterXyActivity form = next(hub, PrinterXyActivity.class);
		assertEquals("收银", ((EditText) form.findViewById(R.id.et_printername)).getText().toString());

		form.findViewById(R.id.bt_choosedevice).performClick();
		pickDevice(form);
		form.findViewById(R.id.bt_saveprinter).performClick();
		TestBackend.waitFor(form::isFinishing);
		// Only printer 1's address changes to the picked device. Printer 2 and the bill printer
		// choice (id 2) stay as they were.
		assertEquals(BT_ADDRESS, shop.bprinters.get(0).address);
		assertEquals("AA:BB:CC:DD:EE:02", shop.bprinters.get(1).address);
		assertEquals(BT_ADDRESS, GlobalVar.getBPrinterItemByPrinterId(1).getAddress());
		assertEquals(2, GlobalVar.billhuacaiPItem.getPrinterid());
	}

	@Test
	public void theConnectDialogLinksTheOfflinePrinter() {
		pairedPrinter("XP-58");
		Store.Shop shop = TestBackend.paidShop("13700001333", PASSWORD);
		Store.BPrinter row = new Store.BPrinter(1, "收银", BT_ADDRESS);
		row.online = 0;
		shop.bprinters.add(row);
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001333", PASSWORD);

		// The broadcast names printer 1 and is limited to the app's package, so the app's own
		// receiver gets it.
		main.sendBroadcast(new Intent(MultiJabberServer.MSG_BROADCAST_TRYCONNECTPRINTER).putExtra("bprinterid", 1)
				.setPackage(main.getPackageName()));
		// The main activity answers by starting BluetoothPrinterConnect. That activity finishes
		// after linking the paired device, and the printer's online flag goes from 0 to 1 in
		// GlobalVar.
		BluetoothPrinterConnect dialog = waitForStarted(main, BluetoothPrinterConnect.class);
		TestBackend.waitFor(dialog::isFinishing);
		assertEquals("蓝牙打印机连接成功", toast());
		assertEquals(1, GlobalVar.getBPrinterItemByPrinterId(1).getOnline());
	}
}
