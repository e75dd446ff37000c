/*
 * Checks that a fast-food bill paid in cash at checkout shows up in the day's bill query summary.
 * PayFlow provides the shop, the order of 44 and the cash payment.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.report.QueryBillActivity;

import standin.Store;

/** A bill that checkout paid is the one the day's bill query lists. */
@RunWith(RobolectricTestRunner.class)
public class PaidBillQueryTest {

	@Test
	public void theFastFoodBillPaidAtCheckoutIsListedForTheDay() {
		Store.Shop shop = PayFlow.shop("13700001421");
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt("13700001421", 0);
		PayFlow.payCash(fgd, PayFlow.checkout(fgd));
		// The bill is written by the backend after submission, so the test waits for it.
		TestBackend.waitFor(() -> shop.bills.size() == 1);

		QueryBillActivity query = Robolectric.buildActivity(QueryBillActivity.class).setup().get();
		TextView tongji = query.findViewById(R.id.tv_tongji);
		// The summary loads asynchronously. Its "共计" count is what the test waits on.
		TestBackend.waitFor(() -> tongji.getText().toString().endsWith("共计:1"));
		assertEquals("堂食:1;退单:0;关闭:0;小程序:0;共计:1", tongji.getText().toString());
		// 2 × 18 + 8 = 44.
		assertEquals(44f, shop.bills.get(0).paymoney, 0.001);
	}
}
