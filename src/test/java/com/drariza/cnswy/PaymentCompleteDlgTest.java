/*
 * Drives a cash payment through the PayFlow helpers up to the completion dialog, then checks where
 * its print button sends the receipt. When another device is the online main one, the receipt goes
 * to the backend's billprints list. When that main device is offline, a failure prompt appears
 * here. On the main device with a printer, the dialog closes during the click. A last case stops
 * the backend just before the bill is submitted, so the dialog reports the failure and only offers
 * cancelling.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;

import standin.Store;

/** Submitting the payment and printing its receipt: the main device's own queue, or the main device reached through the backend. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCompleteDlgTest {
	private static final String MAIN = "13700008005";
	private static final String OTHER = "13700008006";

	/**
	 * Starts the backend again after every test, since one test stops it and the rest expect it
	 * running.
	 */
	@After
	public void tearDown() {
		TestBackend.start();
	}

	@Test
	public void onAnotherDeviceTheReceiptGoesToTheMainDeviceThroughTheBackend() throws Exception {
		Store.Shop shop = PayFlow.shop(OTHER);
		shop.mainDevice = "the-main-pos";
		shop.mainOnline = true;
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(OTHER, 0);
		assertFalse(GlobalVar._is_maindevice);
		PaymentCompleteDlg done = PayFlow.payCash(fgd, PayFlow.checkout(fgd));

		done.findViewById(R.id.bt_printbill).performClick();
		// Printing through the backend is asynchronous, so the test polls until the dialog
		// finishes rather than asserting right after the click.
		TestBackend.waitFor(done::isFinishing);

		assertEquals(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, shadowOf(done).getResultCode());
		Store.Bill bill = shop.bills.get(shop.bills.size() - 1);
		// The newest billprints entry is the JSON the main device receives; its p0 of 44 matches
		// the 44 total of the order PayFlow places.
		JSONObject receipt = new JSONObject(shop.billprints.get(shop.billprints.size() - 1));
		assertEquals(bill.billid, receipt.getString("billid"));
		assertEquals(bill.foodlist, receipt.getString("billstring"));
		assertEquals(44, receipt.getDouble("p0"), 0.001);
		assertEquals(0, receipt.getInt("type"));
	}

	@Test
	public void whenTheMainDeviceIsOfflineTheReceiptIsOfferedForPrintingHere() {
		Store.Shop shop = PayFlow.shop(OTHER);
		shop.mainDevice = "the-main-pos";
		shop.mainOnline = false;
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(OTHER, 0);
		PaymentCompleteDlg done = PayFlow.payCash(fgd, PayFlow.checkout(fgd));
		int receipts = shop.billprints.size();

		done.findViewById(R.id.bt_printbill).performClick();
		// With the main device unreachable, a print-failed prompt shows here, and its negative
		// button closes it without adding to billprints.
		TestBackend.waitFor(() -> "打印失败".equals(shadowOf(PayFlow.dialog()).getTitle().toString()));
		PayFlow.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestBackend.waitFor(done::isFinishing);

		assertEquals(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, shadowOf(done).getResultCode());
		assertEquals(receipts, shop.billprints.size());
	}

	@Test
	public void theMainDeviceWithAPrinterQueuesTheReceiptItself() {
		Store.Shop shop = PayFlow.shop(MAIN);
		if (shop.bprinters.isEmpty())
			shop.bprinters.add(new Store.BPrinter(1, "前台", "00:11:22:33:44:55"));
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(MAIN, 0);
		assertTrue(GlobalVar._is_maindevice);
		PaymentCompleteDlg done = PayFlow.payCash(fgd, PayFlow.checkout(fgd));
		int receipts = shop.billprints.size();

		// No waitFor here: on the main device the dialog finishes within the click, starting no
		// other screen and posting no receipt to the backend.
		done.findViewById(R.id.bt_printbill).performClick();

		assertTrue(done.isFinishing());
		assertEquals(FanShuActivity.RESULTCODE_PAYMENTCOMPLETED, shadowOf(done).getResultCode());
		assertNull(shadowOf(done).getNextStartedActivity());
		assertEquals(receipts, shop.billprints.size());
	}

	@Test
	public void aPaymentTheBackendNeverGetsFailsAndCanOnlyBeCancelled() {
		PayFlow.shop(MAIN);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(MAIN, 0);
		PaymentActivity pay = PayFlow.checkout(fgd);
		pay.findViewById(R.id.bt_payment).performClick();
		// The payment screen's okay is already pressed, so stopping the backend now makes only the
		// later submission from the ordering screen fail.
		PayFlow.ok();
		TestBackend.stop();
		PayFlow.back(fgd, pay);
		PaymentCompleteDlg done = PayFlow.submitted(fgd);

		String promit = ((TextView) done.findViewById(R.id.tv_printupdate)).getText().toString();
		// The prompt must carry the failure text and a real error after the dash, not a null
		// message.
		assertTrue(promit, promit.startsWith("结账失败?-") && !promit.endsWith("null"));
		assertEquals(View.GONE, done.findViewById(R.id.bt_printbill).getVisibility());
		Button cancel = done.findViewById(R.id.bt_completed);
		assertEquals("取消", cancel.getText().toString());
		cancel.performClick();
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(done).getResultCode());
		// Cancelling keeps the order: both ordered items are still in the chosen list.
		assertEquals(2, GlobalVar.chooseItems.size());
	}
}
