/*
 * Tests the cloud printer screen opened from the printer hub, both against the backend store and
 * against the cloud print service set up by cloud(). One test adds, edits and deletes a printer
 * and checks that each change reaches both the store and the cloud. Another checks the online and
 * offline states and that a test print reaches only the online printer. The last test points the
 * cloud address at a port where nothing listens and checks that the printer is stored nowhere.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.ServerSocket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.PrintingCloud;
import standin.Store;

/** Cloud printers: the screen the hub opens, against the stand-in backend and the cloud-print stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintersTest {
	private static final String PASSWORD = "pw13";

	/**
	 * Fills the name, serial and key fields and confirms the form, which sends the request.
	 */
	private static void fill(AlertDialog form, String name, String sn, String key) {
		((EditText) form.findViewById(R.id.et_printername)).setText(name);
		((EditText) form.findViewById(R.id.et_printersn)).setText(sn);
		((EditText) form.findViewById(R.id.et_printerkey)).setText(key);
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static int deadPort() {
		// Binding port 0 gets a free port, and the socket is closed on leaving try, so nothing
		// listens there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void addEditAndDeleteACloudPrinter() {
		PrintingCloud cloud = cloud();
		Store.Shop shop = TestBackend.paidShop("13700001321", PASSWORD);
		CloudPrintersBefore screen = fromHub("13700001321", PASSWORD, 1, CloudPrintersBefore.class);
		ListView list = screen.findViewById(R.id.listview);

		shadowOf(screen).clickMenuItem(R.id.addtion_item);
		fill(dialog(), "前台云", "918800101", "k101");
		// The printer joins the list before its state probe answers, so the test waits for both.
		TestBackend.waitFor(() -> GlobalVar.yprinterItems.size() == 1 && GlobalVar.yprinterItems.get(0).getOnline() == 1);
		assertEquals("k101", cloud.printer("918800101").key);
		assertTrue(cloud.printer("918800101").remark.startsWith("前台云"));
		assertEquals(1, shop.yprinters.size());
		// The form has no width field. The stored width is 80 here and 58 after the edit below,
		// where only the name, serial and key change.
		assertEquals(80, shop.yprinters.get(0).width);

		clickRow(list, 0);
		// Clicking a row opens an item menu: item 1 test prints, item 2 edits and item 3 deletes,
		// which asks for confirmation.
		shadowOf(dialog()).clickOnItem(2);
		fill(dialog(), "后厨云", "918500102", "k102");
		TestBackend.waitFor(() -> "918500102".equals(GlobalVar.yprinterItems.get(0).getSn()));
		// An edit removes the old serial from the cloud and registers the new one.
		assertNull(cloud.printer("918800101"));
		assertNotNull(cloud.printer("918500102"));
		assertEquals("后厨云", shop.yprinters.get(0).name);
		assertEquals(58, shop.yprinters.get(0).width);

		clickRow(list, 0);
		shadowOf(dialog()).clickOnItem(3);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> GlobalVar.yprinterItems.isEmpty());
		assertNull(cloud.printer("918500102"));
		assertTrue(shop.yprinters.isEmpty());
	}

	@Test
	public void stateAndTestPrintReachTheCloud() {
		PrintingCloud cloud = cloud();
		assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer("918800111", "k111", "前台云", "13700001322"));
		assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer("918800112", "k112", "吧台云", "13700001322"));
		// Powering off the second printer makes its probe report offline.
		cloud.power("918800112", false);
		Store.Shop shop = TestBackend.paidShop("13700001322", PASSWORD);
		shop.yprinters.add(new Store.YPrinter(1, "前台云", "918800111", "k111"));
		shop.yprinters.add(new Store.YPrinter(2, "吧台云", "918800112", "k112"));
		CloudPrintersBefore screen = fromHub("13700001322", PASSWORD, 1, CloudPrintersBefore.class);
		ListView list = screen.findViewById(R.id.listview);
		TestBackend.waitFor(() -> GlobalVar.yprinterItems.get(0).getOnline() == 1 && GlobalVar.yprinterItems.get(1).getOnline() == 0);
		shadowOf(list).populateItems();
		assertEquals("在线", ((TextView) list.getChildAt(0).findViewById(R.id.tv_kpstate)).getText().toString());
		assertEquals("离线", ((TextView) list.getChildAt(1).findViewById(R.id.tv_kpstate)).getText().toString());

		clickRow(list, 1);
		shadowOf(dialog()).clickOnItem(1);
		// A test print to an offline printer is refused locally, and nothing reaches the cloud, as
		// the last check confirms.
		assertEquals("云打印机不在线!", toast());

		clickRow(list, 0);
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("测试打印已经提交", toast());
		// Printing happens asynchronously, so the test waits until the page arrives.
		TestBackend.waitFor(() -> !cloud.printer("918800111").printed.isEmpty());
		assertTrue(cloud.printer("918800111").printed.get(0).contains("测试打印页"));
		assertTrue(cloud.printer("918800112").printed.isEmpty());
	}

	@Test
	public void aPrinterTheCloudDoesNotTakeIsNotStored() {
		Store.Shop shop = TestBackend.paidShop("13700001323", PASSWORD);
		CloudPrintersBefore screen = fromHub("13700001323", PASSWORD, 1, CloudPrintersBefore.class);
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString(FeiECloudPrinter.KEY_CLOUDPRINT_IP, "127.0.0.1:" + deadPort()).commit();
		shadowOf(screen).clickMenuItem(R.id.addtion_item);
		fill(dialog(), "后厨云", "918800122", "k122");
		TestBackend.waitFor(() -> toast().equals("数据保存失败?"));
		// After the failure, neither the store nor the global list holds the printer.
		assertTrue(shop.yprinters.isEmpty());
		assertTrue(GlobalVar.yprinterItems.isEmpty());
	}
}
