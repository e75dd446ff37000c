/*
 * Orders paper rolls through the purchase screen opened from the printer hub, and checks the order
 * the backend receives.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** Buying paper rolls from the printer hub (the printer form is the same with type 0). */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
	private static final String PASSWORD = "pw13";

	@Test
	public void aPaperOrderReachesTheVendor() {
		Store store = TestBackend.start().store();
		TestBackend.paidShop("13700001361", PASSWORD);
		BuyPaperActivity paper = fromHub("13700001361", PASSWORD, 6, BuyPaperActivity.class);
		// The store may already hold buys, so the new order is read at the index counted before
		// sending.
		int before = store.buys.size();
		((EditText) paper.findViewById(R.id.et_buyname)).setText("张三");
		((EditText) paper.findViewById(R.id.et_buytel)).setText("13700001361");
		((EditText) paper.findViewById(R.id.et_buyaddress)).setText("人民路1号");
		((Spinner) paper.findViewById(R.id.sp_buycounts)).setSelection(4);
		shadowOf(paper).clickMenuItem(R.id.sendbuy_item);
		TestBackend.waitFor(paper::isFinishing);
		// The screen closes after sending, and only then is the toast checked.
		assertEquals("购买发送成功!", toast());
		Store.Buy order = store.buys.get(before);
		assertEquals(1, order.type);
		// Position 4 of the count spinner ends up as 20 in the stored order.
		assertEquals(20, order.counts);
		assertEquals("人民路1号", order.address);
	}
}
