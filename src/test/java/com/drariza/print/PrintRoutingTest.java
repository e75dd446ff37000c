/*
 * Drives MultiJabberServer's print entry points and watches where output lands: texts reaching the
 * PrintingCloud server under a printer's serial number, and raw connections reaching two
 * PrintingNetPrinter sockets. Each test builds a shop with shopWithMenu and logs in, so the app
 * reads that shop's printer settings into GlobalVar. It then calls addKitchenPrintTask or
 * gotoBillPrintTask, or posts to the backend's tablet page, and polls with TestBackend.waitFor
 * because the output arrives asynchronously. Printer type 1 is a network printer and 4 a cloud
 * printer. networkBillJobs reads the network queue's private list to show that a bill job is still
 * waiting.
 */
package com.drariza.print;

import static com.drariza.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.ImXdDialog;
import com.drariza.cnswy.R;
import com.drariza.server.MultiJabberServer;
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;
import com.drariza.utils.PreferenceUtils;

import standin.PrintingCloud;
import standin.PrintingNetPrinter;
import standin.Store;

/**
 * Which printer gets which ticket: MultiJabberServer puts each job on the queue of the printer its category, the bill
 * printer or the 划菜 printer names. Cloud printers receive the text; network printers take the connection, and a job
 * that writes text fails at the blank literal and is tried again, while the drawer and QR jobs end.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintRoutingTest {
	/**
	 * Shared by every test here for both creating the shop and logging in.
	 */
	private static final String PASSWORD = "pw13";

	/**
	 * Builds a paid shop whose three categories route differently. Network printers 1 and 2 point
	 * at sockets a and b, and cloud printers 1 and 2 carry serials sn1 and sn2.
	 */
	private static Store.Shop shopWithMenu(String phone, PrintingNetPrinter a, PrintingNetPrinter b, String sn1, String sn2) {
		Store.Shop shop = TestBackend.paidShop(phone, PASSWORD);
		Store.Ftype hot = new Store.Ftype(1, "热菜");
		// Type 1 with id "1" sends category 1's kitchen ticket to network printer 1. chuancaiptype
		// 4 with chuancaipid "1" sends its runner ticket to cloud printer 1.
		hot.printertype = 1;
		hot.printerid = "1";
		hot.chuancaiptype = 4;
		hot.chuancaipid = "1";
		Store.Ftype cold = new Store.Ftype(2, "凉菜");
		// Category 2 prints its kitchen ticket on cloud printer 1.
		cold.printertype = 4;
		cold.printerid = "1";
		// Category 3 gets no printer, so its food appears only on the 划菜 ticket.
		Store.Ftype drinks = new Store.Ftype(3, "酒水");
		shop.ftypes.add(hot);
		shop.ftypes.add(cold);
		shop.ftypes.add(drinks);
		shop.foods.add(new Store.Food(1, 1, "宫保鸡丁", 28));
		shop.foods.add(new Store.Food(2, 2, "拍黄瓜", 12));
		shop.foods.add(new Store.Food(3, 3, "啤酒", 8));
		shop.kprinters.add(new Store.KPrinter(1, "后厨", "127.0.0.1", a.port()));
		shop.kprinters.add(new Store.KPrinter(2, "前台", "127.0.0.1", b.port()));
		shop.yprinters.add(new Store.YPrinter(1, "凉菜云", sn1, "k1"));
		shop.yprinters.add(new Store.YPrinter(2, "划菜云", sn2, "k2"));
		// Both cloud printers must register with the cloud server before any test goes on.
		assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer(sn1, "k1", "凉菜云", phone));
		assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer(sn2, "k2", "划菜云", phone));
		return shop;
	}

	/** The jobs waiting on the network queue's bill list. */
	private static int networkBillJobs() {
		try {
			// Works by reflection on private fields, so renaming printQunueNT or its printList
			// makes this helper throw instead of counting.
			Field queue = MultiJabberServer.class.getDeclaredField("printQunueNT");
			queue.setAccessible(true);
			Object nt = queue.get(GlobalVar.jabberserver);
			Field list = nt.getClass().getDeclaredField("printList");
			list.setAccessible(true);
			return ((List<?>) list.get(nt)).size();
		} catch (ReflectiveOperationException e) {
			// Wrapped as an unchecked error so callers can use it inside waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	@Test
	public void kitchenTicketsGoToThePrinterOfTheirCategory() {
		PrintingCloud cloud = cloud();
		PrintingNetPrinter a = PrintingNetPrinter.start(0), b = PrintingNetPrinter.start(0);
		try {
			Store.Shop shop = shopWithMenu("13700001371", a, b, "918800171", "918800172");
			shop.billhuas.huacaiptype = 4;
			shop.billhuas.huacaipid = 2;
			TestBackend.loginAndOpen("13700001371", PASSWORD);

			// Three entries separated by //, one each for foods 1, 2 and 3, with the staff name as
			// the ninth argument and the other arguments empty or zero.
			GlobalVar.jabberserver.addKitchenPrintTask("1/1/ /0//2/2/ /0//3/1/ /0", "", 0, "", "", "", "", "", "张三", "");
			List<String> cold = cloud.printer("918800171").printed, huacai = cloud.printer("918800172").printed;
			// Cloud printer 1 expects two texts: the kitchen ticket for food 2 and the runner
			// ticket for food 1. The 划菜 printer gets one text covering all three foods, including
			// food 3, whose category has no printer.
			TestBackend.waitFor(() -> cold.size() == 2 && huacai.size() == 1);
			// The two cloud texts may arrive in either order, so each is picked out by its
			// heading.
			String kitchen = cold.get(0).contains("后厨点菜单") ? cold.get(0) : cold.get(1);
			String runner = cold.get(0).contains("传菜单") ? cold.get(0) : cold.get(1);
			assertTrue(kitchen.contains("拍黄瓜") && !kitchen.contains("宫保鸡丁") && !kitchen.contains("啤酒"));
			assertTrue(runner.contains("传菜单") && runner.contains("宫保鸡丁") && !runner.contains("拍黄瓜"));
			assertTrue(huacai.get(0).contains("划菜单") && huacai.get(0).contains("宫保鸡丁") && huacai.get(0).contains("拍黄瓜")
					&& huacai.get(0).contains("啤酒"));
			assertTrue(kitchen.contains("张三"));
			// The hot dish's ticket goes to network printer 1 and keeps failing at the blank literal; printer 2 gets none.
			TestBackend.waitFor(() -> a.connections().size() >= 2);
			assertEquals(0, a.connections().get(0).length);
			// No category, runner or 划菜 setting names network printer 2, so nothing reaches socket
			// b.
			assertTrue(b.connections().isEmpty());
		} finally {
			// Sockets are stopped in finally, so a failed assertion still closes them.
			a.stop();
			b.stop();
		}
	}

	@Test
	public void aDeletedHuacaiPrinterDoesNotStopTheCloudQueue() {
		PrintingCloud cloud = cloud();
		PrintingNetPrinter a = PrintingNetPrinter.start(0), b = PrintingNetPrinter.start(0);
		try {
			Store.Shop shop = shopWithMenu("13700001375", a, b, "918800179", "918800180");
			shop.billhuas.huacaiptype = 4;
			shop.billhuas.huacaipid = 2;
			TestBackend.loginAndOpen("13700001375", PASSWORD);
			// the 划菜 printer is deleted, as CloudPrintersBefore does
			GlobalVar.yprinterItems.remove(GlobalVar.getYPrinterItemByPrinterId(2));

			// Both tasks hold only food 2. Each makes a kitchen ticket for cloud printer 1 plus a
			// 划菜 ticket whose printer is gone. The second kitchen ticket can only arrive if the
			// first job's missing printer did not block the queue.
			GlobalVar.jabberserver.addKitchenPrintTask("2/1/ /0", "", 0, "", "", "", "", "", "张三", "");
			GlobalVar.jabberserver.addKitchenPrintTask("2/2/ /0", "", 0, "", "", "", "", "", "张三", "");
			List<String> cold = cloud.printer("918800179").printed;
			// This wait for both kitchen tickets is the test's only check.
			TestBackend.waitFor(() -> cold.size() == 2);
		} finally {
			a.stop();
			b.stop();
		}
	}

	@Test
	public void billDrawerAndQrGoToTheBillPrinter() {
		PrintingCloud cloud = cloud();
		PrintingNetPrinter a = PrintingNetPrinter.start(0), b = PrintingNetPrinter.start(0);
		try {
			Store.Shop shop = shopWithMenu("13700001372", a, b, "918800173", "918800174");
			shop.billhuas.printertype = 4;
			shop.billhuas.printerid = 2;
			Activity main = TestBackend.loginAndOpen("13700001372", PASSWORD);
			// 52 = 28 for one 宫保鸡丁 plus 2 × 12 for 拍黄瓜, and 3 items in all.
			BillItem bill = paidBill("B1372", "宫保鸡丁/1/28//拍黄瓜/2/12", 52, 3);

			// bill printer: cloud printer 2
			GlobalVar.jabberserver.gotoBillPrintTask(main, bill, 0, false);
			// with no bill printer id a job is dropped
			GlobalVar.billhuacaiPItem.setPrinterid(-1);
			// With the bill printer id at -1, this String job is dropped. The id is restored
			// before the next jobs.
			GlobalVar.jabberserver.gotoBillPrintTask(main, "报表");
			GlobalVar.billhuacaiPItem.setPrinterid(2);
			// The int overload is the drawer job, which reaches a cloud printer as the text
			// <PLUGIN>. The Bitmap overload is refused at once with a toast, since the bill
			// printer is a cloud printer.
			GlobalVar.jabberserver.gotoBillPrintTask(main, 0);
			GlobalVar.jabberserver.gotoBillPrintTask(main, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			assertEquals("云打印机暂不支持位图打印", toast());
			List<String> printed = cloud.printer("918800174").printed;
			// Exactly two texts arrive: the bill and <PLUGIN>. The dropped report and the refused
			// bitmap add none.
			TestBackend.waitFor(() -> printed.size() == 2);
			assertTrue(printed.get(0).contains("B1372") && printed.get(0).contains("宫保鸡丁") && printed.get(0).contains("拍黄瓜"));
			assertEquals("<PLUGIN>", printed.get(1));
			// Bill jobs follow only the bill printer setting, never a category's printer.
			assertTrue(cloud.printer("918800173").printed.isEmpty());

			// bill printer: network printer 2; the bill keeps failing at the blank literal, the drawer and QR jobs end
			GlobalVar.billhuacaiPItem.setPrinttype(1);
			GlobalVar.billhuacaiPItem.setPrinterid(2);
			GlobalVar.jabberserver.gotoBillPrintTask(main, 0);
			GlobalVar.jabberserver.gotoBillPrintTask(main, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			// The drawer job and the bitmap job each take one connection and end, so the count
			// settles at 2 before the bill is sent.
			TestBackend.waitFor(() -> b.connections().size() == 2);
			GlobalVar.jabberserver.gotoBillPrintTask(main, bill, 0, false);
			// The bill keeps connecting, giving four or more connections in total. It also stays
			// on the queue's list, which networkBillJobs counts as one.
			TestBackend.waitFor(() -> b.connections().size() >= 4);
			TestBackend.waitFor(() -> networkBillJobs() == 1);
			// Socket a is never touched by bill, drawer or QR jobs.
			assertTrue(a.connections().isEmpty());

		} finally {
			a.stop();
			b.stop();
		}
	}

	/** A cash bill of seat A1 served by 张三, as the checkout hands it to the printers. */
	private static BillItem paidBill(String billid, String foodlist, float money, int foodcounts) {
		// paymoney and realpaymoney get the same amount. foodcounts is taken as given, not derived
		// from foodlist, so callers keep it equal to the summed quantities.
		BillItem bill = new BillItem();
		PaymentItem payment = new PaymentItem();
		payment.setBillid(billid);
		payment.setFoodlist(foodlist);
		payment.setPaymoney(money);
		payment.setRealpaymoney(money);
		payment.setPaydt("2026-12-17 12:00:00");
		payment.setPaytype(0);
		bill.setPaymentItem(payment);
		bill.setFoodcounts(foodcounts);
		bill.setSeatname("A1");
		bill.setStaffname("张三");
		return bill;
	}

	@Test
	public void aBillInTwoCopiesOpensTheDrawerOnce() {
		PrintingCloud cloud = cloud();
		PrintingNetPrinter a = PrintingNetPrinter.start(0), b = PrintingNetPrinter.start(0);
		try {
			Store.Shop shop = shopWithMenu("13700001374", a, b, "918800177", "918800178");
			shop.billhuas.printertype = 4;
			shop.billhuas.printerid = 2;
			Activity main = TestBackend.loginAndOpen("13700001374", PASSWORD);
			PreferenceUtils prefs = new PreferenceUtils(main);
			// Two paper copies and the cash-box switch are saved before the print call, so the job
			// reads them.
			prefs.savePaybillPrintPapers(2);
			prefs.saveBillOpenCashBoxSwitchState(true);
			BillItem bill = paidBill("B1374", "宫保鸡丁/1/28", 28, 1);

			GlobalVar.jabberserver.gotoBillPrintTask(main, bill, 0, true);
			List<String> printed = cloud.printer("918800178").printed;
			// Both copies arrive as a single cloud text, with the copy marked (复件).
			TestBackend.waitFor(() -> printed.size() == 1);
			String receipt = printed.get(0);
			assertTrue(receipt.contains("(复件)") && receipt.contains("<PLUGIN>"));
			// Equal first and last positions mean <PLUGIN> occurs once. The contains check above
			// rules out both being -1.
			assertEquals(receipt.indexOf("<PLUGIN>"), receipt.lastIndexOf("<PLUGIN>"));
		} finally {
			a.stop();
			b.stop();
		}
	}

	@Test
	public void jobsThatAnotherDeviceSendsPrintOnTheMainDevice() throws Exception {
		PrintingCloud cloud = cloud();
		PrintingNetPrinter a = PrintingNetPrinter.start(0), b = PrintingNetPrinter.start(0);
		try {
			Store.Shop shop = shopWithMenu("13700001373", a, b, "918800175", "918800176");
			shop.billhuas.printertype = 4;
			shop.billhuas.printerid = 2;
			TestBackend.loginAndOpen("13700001373", PASSWORD);
			// Waits until the backend reports this shop's main device as listening before any job
			// is posted.
			TestBackend.waitFor(() -> TestBackend.start().listening("13700001373"));
			List<String> kitchen = cloud.printer("918800175").printed, bills = cloud.printer("918800176").printed;
			// Every post goes to the same page. form ends in &, so each call just appends its code
			// and fields.
			String page = "tablet-dynamic-page.aspx", form = "phone=13700001373&staffname=小王&";

			// Activities started during login are drained first, so the next one seen is the one
			// the kitchen job opens.
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			while (app.getNextStartedActivity() != null)
				;
			// 下单 elsewhere: the main device shows the ticket, and its 打印 prints it
			assertEquals("success", TestBackend.post(page, form + "code=print-kitchen&seatcodeid=&billstring=2/2/ /0&type=0"
					+ "&wmphone=&wmaddress=&wmtime=&paihao=&remarks=少辣"));
			// The remote kitchen job first opens ImXdDialog. The ticket is awaited only after its
			// print button is clicked, and it lands on cloud printer 1 (food 2's category) with
			// the remark.
			TestBackend.waitFor(() -> app.peekNextStartedActivity() != null);
			Intent details = app.getNextStartedActivity();
			assertEquals(ImXdDialog.class.getName(), details.getComponent().getClassName());
			Robolectric.buildActivity(ImXdDialog.class, details).setup().get().findViewById(R.id.bt_imdlg_print).performClick();
			TestBackend.waitFor(() -> kitchen.size() == 1);
			assertTrue(kitchen.get(0).contains("后厨点菜单") && kitchen.get(0).contains("拍黄瓜") && kitchen.get(0).contains("少辣"));

			// A return prints straight to cloud printer 1 as a 退品单, with no dialog in between.
			assertEquals("success", TestBackend.post(page, form + "code=print-tui&seatcodeid=&tuistring=2/1/ /-1/12/ / "));
			TestBackend.waitFor(() -> kitchen.size() == 2);
			assertTrue(kitchen.get(1).contains("后厨退品单") && kitchen.get(1).contains("(退)拍黄瓜"));

			// A pre-print of 2 × 12 reaches the bill printer, cloud printer 2, with 24 due and
			// 预打账单 in place of a bill number.
			assertEquals("success", TestBackend.post(page, form + "code=preprint-bill&seatname=A1&billstring=拍黄瓜/2/12"
					+ "&foodcounts=2&foodmoney=24&servicemoney=0&seatopentime=2026-12-17 12:00:00"));
			TestBackend.waitFor(() -> bills.size() == 1);
			assertTrue(bills.get(0).contains("账单号：预打账单") && bills.get(0).contains("应付： 24"));

			String receipt = "{\"type\":0,\"billid\":\"20261217-0007\",\"billstring\":\"拍黄瓜/2/12\",\"p0\":24,\"p4\":24,"
					+ "\"paytype\":0,\"paydt\":\"2026-12-17 12:30:00\",\"foodcounts\":2,\"seatname\":\"A1\",\"staffname\":\"小王\"}";
			// The paid bill travels as JSON, URL-encoded in UTF-8 so the Chinese text and the JSON
			// punctuation survive the form body.
			assertEquals("success", TestBackend.post(page, form + "code=print-bill&printstring=" + URLEncoder.encode(receipt, "UTF-8")));
			TestBackend.waitFor(() -> bills.size() == 2);
			assertTrue(bills.get(1).contains("账单号：20261217-0007") && bills.get(1).contains("实付： 24"));
		} finally {
			a.stop();
			b.stop();
		}
	}
}
