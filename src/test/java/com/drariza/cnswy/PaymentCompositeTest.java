/*
 * Opens the split-payment screen from checkout and works its rows of pay means: each is chosen by
 * a click, given an amount through PayFlow.input, then confirmed with the okay button. The tests
 * cover the second mean taking what is left of the 44 bill, and the pair being refused unless it
 * adds up exactly. A member's case has scan pay fail before the member's balance covers the rest.
 * The submitted bill's pay type, pay list and amounts are read back from the shop's stored bills.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.wxpay.ScanPayActivity;

import standin.Store;

/** Split pay over two means from the checkout screen: cash, the shop's pay types, member balance, scan pay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentCompositeTest {
	private static final String PHONE = "13700008004";

	/** The row of the pay mean at that place (each row follows a thin separator). */
	private static View row(PaymentComposite split, int place) {
		LinearLayout rows = split.findViewById(R.id.layout_mutipaylist);
		// Children alternate separator and row, so the row at place n is child 2n + 1: place 0 is
		// child 1, place 2 is child 5.
		return rows.getChildAt(2 * place + 1);
	}

	private static String name(PaymentComposite split, int place) {
		return ((TextView) row(split, place).findViewById(R.id.tv_twicename)).getText().toString();
	}

	private static PaymentComposite split(PaymentActivity pay) {
		pay.findViewById(R.id.bt_payment_zhifubao).performClick();
		return PayFlow.next(pay, PaymentComposite.class);
	}

	@Test
	public void cashAndTheShopsPayTypeShareTheBill() {
		Store.Shop shop = PayFlow.shop(PHONE);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 0);
		PaymentActivity pay = PayFlow.checkout(fgd);
		PaymentComposite split = split(pay);
		assertEquals("现金支付", name(split, 0));
		assertEquals("刷卡", name(split, 1));
		assertEquals("扫码支付", name(split, 2));

		row(split, 0).performClick();
		PayFlow.input("30");
		row(split, 1).performClick();
		// With 30 in cash, choosing the second mean fills in the remaining 14 of the 44 total.
		assertEquals("14", ((TextView) row(split, 1).findViewById(R.id.tv_twicevalue)).getText().toString());
		split.findViewById(R.id.bt_paymentokay).performClick();
		PayFlow.back(pay, split);
		PayFlow.back(fgd, pay);
		PayFlow.submitted(fgd);

		Store.Bill bill = shop.bills.get(shop.bills.size() - 1);
		assertEquals(100, bill.paytype);
		// The pay list pairs each mean's code with its amount, 0:30 then 1:14, which sum to the 44
		// paid.
		assertEquals("0:30;1:14", bill.paylist);
		assertEquals(44f, bill.paymoney, 0.001);
	}

	@Test
	public void theTwoMeansMustMakeUpTheWholeBill() {
		PayFlow.shop(PHONE);
		PaymentComposite split = split(PayFlow.checkout(PayFlow.orderAt(PHONE, 0)));

		row(split, 0).performClick();
		PayFlow.input("50");
		// nothing is left for a second mean
		row(split, 1).performClick();
		assertEquals("", ((TextView) row(split, 1).findViewById(R.id.tv_twicevalue)).getText().toString());
		split.findViewById(R.id.bt_paymentokay).performClick();
		// 50 in cash already covers 44, so the second row gets no amount and okay is refused with
		// the choose-two-means toast.
		assertEquals("请选择两种支付!", ShadowToast.getTextOfLatestToast());
		row(split, 0).performClick();
		row(split, 0).performClick();
		PayFlow.input("40");
		row(split, 1).performClick();
		row(split, 1).performClick();
		row(split, 1).performClick();
		PayFlow.input("3");
		split.findViewById(R.id.bt_paymentokay).performClick();
		// The amounts typed, 40 and 3, total 43 rather than 44, so okay is refused again and the
		// screen stays open.
		assertEquals("请选择两种支付!", ShadowToast.getTextOfLatestToast());
		assertFalse(split.isFinishing());
	}

	@Test
	public void aMembersBalancePaysPartAndScanPayGoesThroughTheScanner() {
		Store.Shop shop = PayFlow.shop(PHONE);
		shop.wxshanghuhao = "1900000001";
		Store.HyType silver = new Store.HyType(2, "银卡", 100);
		silver.score = 10;
		// Adding a member type and a member with a balance of 30, then picking that member, puts a
		// member-balance row at place 2 and moves scan pay to place 3.
		shop.hytypes.add(silver);
		Store.Member member = new Store.Member(8, "李四", "B002", "13800000001", 2);
		member.moneys = 30;
		shop.members.add(member);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 0);
		PaymentActivity pay = PayFlow.checkout(fgd);
		PayFlow.pickMember(pay, member.id);

		PaymentComposite split = split(pay);
		assertEquals("会员余额支付", name(split, 2));
		row(split, 0).performClick();
		PayFlow.input("14.5");
		row(split, 3).performClick();
		split.findViewById(R.id.bt_paymentokay).performClick();
		ScanPayActivity scan = PayFlow.next(split, ScanPayActivity.class);
		// After 14.5 in cash, scan pay carries the remaining 29.5 of the 44 as 2950 fen.
		assertEquals("2950", scan.getIntent().getStringExtra("paymoney"));
		((EditText) scan.findViewById(R.id.et_paynumber)).setText("134567890123456789");
		// Setting the code text alone submits it; the backend leaves the trade unpaid, so the
		// scanner finishes and the split screen shows the failure toast.
		TestBackend.waitFor(scan::isFinishing);
		PayFlow.back(split, scan);
		assertEquals("支付失败? 用户未完成支付", ShadowToast.getTextOfLatestToast());

		row(split, 3).performClick();
		row(split, 2).performClick();
		split.findViewById(R.id.bt_paymentokay).performClick();
		TestBackend.waitFor(split::isFinishing);
		PayFlow.back(pay, split);
		PayFlow.back(fgd, pay);
		PayFlow.submitted(fgd);

		Store.Bill bill = shop.bills.get(shop.bills.size() - 1);
		assertEquals("0:14.5;20:29.5", bill.paylist);
		assertEquals("李四/4/B002", bill.huiyuan);
		// The balance of 30 less the 29.5 paid leaves 0.5.
		assertEquals(0.5f, member.moneys, 0.001);
		assertEquals(4, member.scores);
		assertEquals(FanShuActivity.RESULTCODE_COMBPAY_OKAY, shadowOf(split).getResultCode());
	}
}
