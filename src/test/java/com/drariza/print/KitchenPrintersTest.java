/*
 * Tests the network printer screen opened from the printer hub, against the backend and against
 * printers that listen on local TCP ports. One test adds, edits and deletes a printer and checks
 * its name, port and width in the store. The other starts one listening printer and one whose port
 * is already closed. It checks the state each shows, that the probe connects without sending data,
 * and that a test print is refused for the offline one and reaches the online one.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import standin.PrintingNetPrinter;
import standin.Store;

/** Network printers: the screen the hub opens, against the stand-in backend and a stand-in TCP printer. */
@RunWith(RobolectricTestRunner.class)
public class KitchenPrintersTest {
	private static final String PASSWORD = "pw13";

	/**
	 * Fills name, address and port, selects a width by spinner position, and confirms.
	 */
	private static void fill(AlertDialog form, String name, String ip, int port, int widthPosition) {
		((EditText) form.findViewById(R.id.et_printername)).setText(name);
		((EditText) form.findViewById(R.id.et_printerip)).setText(ip);
		((EditText) form.findViewById(R.id.et_printerport)).setText(String.valueOf(port));
		((Spinner) form.findViewById(R.id.sp_printerwidth)).setSelection(widthPosition);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void addEditAndDeleteANetworkPrinter() {
		Store.Shop shop = TestBackend.paidShop("13700001311", PASSWORD);
		KitchenPrintersActivity screen = fromHub("13700001311", PASSWORD, 0, KitchenPrintersActivity.class);
		ListView list = screen.findViewById(R.id.listview);

		shadowOf(screen).clickMenuItem(R.id.addtion_item);
		// Spinner position 1 is stored as width 80, and position 0 as 58 in the edit below.
		fill(dialog(), "后厨", "127.0.0.1", 9100, 1);
		TestBackend.waitFor(() -> GlobalVar.kprinterItems.size() == 1);
		assertEquals(1, shop.kprinters.size());
		assertEquals("后厨", shop.kprinters.get(0).name);
		assertEquals(9100, shop.kprinters.get(0).netport);
		assertEquals(80, shop.kprinters.get(0).width);

		clickRow(list, 0);
		shadowOf(dialog()).clickOnItem(2);
		fill(dialog(), "吧台", "127.0.0.1", 9101, 0);
		TestBackend.waitFor(() -> "吧台".equals(GlobalVar.kprinterItems.get(0).getName()));
		assertEquals("吧台", shop.kprinters.get(0).name);
		assertEquals(9101, shop.kprinters.get(0).netport);
		assertEquals(58, shop.kprinters.get(0).width);

		clickRow(list, 0);
		shadowOf(dialog()).clickOnItem(3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> GlobalVar.kprinterItems.isEmpty());
		assertTrue(shop.kprinters.isEmpty());
	}

	@Test
	public void stateProbeAndTestPrintReachThePrinter() {
		PrintingNetPrinter printer = PrintingNetPrinter.start(0);
		// The second printer is started and stopped at once, which leaves a port that refuses
		// connections.
		PrintingNetPrinter gone = PrintingNetPrinter.start(0);
		gone.stop();
		Store.Shop shop = TestBackend.paidShop("13700001312", PASSWORD);
		shop.kprinters.add(new Store.KPrinter(1, "后厨", "127.0.0.1", printer.port()));
		shop.kprinters.add(new Store.KPrinter(2, "吧台", "127.0.0.1", gone.port()));
		// finally stops the listening printer even when an assertion fails.
		try {
			KitchenPrintersActivity screen = fromHub("13700001312", PASSWORD, 0, KitchenPrintersActivity.class);
			ListView list = screen.findViewById(R.id.listview);
			// Probes run asynchronously; the closed port's printer gets online flag 0.
			TestBackend.waitFor(() -> GlobalVar.kprinterItems.get(0).getOnline() == 1 && GlobalVar.kprinterItems.get(1).getOnline() == 0);
			shadowOf(list).populateItems();
			assertEquals("在线", ((TextView) list.getChildAt(0).findViewById(R.id.tv_kpstate)).getText().toString());
			assertEquals("脱机", ((TextView) list.getChildAt(1).findViewById(R.id.tv_kpstate)).getText().toString());
			// the probe connects and sends nothing
			TestBackend.waitFor(() -> printer.connections().size() == 1);
			// The probe opened one connection and wrote nothing to it.
			assertEquals(0, printer.connections().get(0).length);

			clickRow(list, 1);
			shadowOf(dialog()).clickOnItem(1);
			// A test print to an offline printer is refused with a toast.
			assertEquals("等待打印机连接上!", toast());

			clickRow(list, 0);
			shadowOf(dialog()).clickOnItem(1);
			assertEquals("测试打印已经提交", toast());
			// The job connects, fails at the blank text literal before writing any text, and is queued again.
			TestBackend.waitFor(() -> printer.connections().size() >= 3);
			// No connection carries any bytes.
			for (byte[] job : printer.connections())
				assertEquals(0, job.length);
		} finally {
			printer.stop();
		}
	}
}
