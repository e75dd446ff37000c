/*
 * Runs checkout from the ordering screen through the PayFlow helpers. Each test builds the shop,
 * opens the ordering screen at a place of the seats grid, and orders 2 × 鱼香肉丝 (36) and 1 × 可乐 (8),
 * 44 in all. Places 0, 1 and 2 give fast food, takeaway and seat A1. Screens advance by starting
 * each activity the previous one requested and handing its result back with PayFlow.back. The
 * tests then check the amounts shown and the bill the Store recorded.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.print.PrinterXyActivity;
import com.drariza.structs.PayStructs;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** Checkout from the ordering screen: fast food, takeaway, a seat's bill, member pay, and the amount rules. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	private static final String PHONE = "13700008001";

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Bills are appended, so the last one belongs to this test's checkout. An empty list throws.
	 */
	private static Store.Bill lastBill(Store.Shop shop) {
		return shop.bills.get(shop.bills.size() - 1);
	}

	@Test
	public void fastFoodIsPaidWithItsNumberPlateThenGoesDown() {
		Store.Shop shop = PayFlow.shop(PHONE);
		// With this plate type, payment first asks for a plate through an input dialog.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).savePaihaoType(2);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 0);
		PayFlow.tapFood(fgd, 0);
		PayFlow.tapFood(fgd, 0);
		PayFlow.tapFood(fgd, 1);

		fgd.findViewById(R.id.btn_payment).performClick();
		// The plate is typed before the checkout screen exists, because the dialog comes first.
		PayFlow.input("A12");
		PaymentActivity pay = PayFlow.next(fgd, PaymentActivity.class);
		assertEquals("44", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();
		PayFlow.back(fgd, pay);
		PaymentCompleteDlg done = PayFlow.submitted(fgd);
		assertEquals("结账完成!", text(done, R.id.tv_printupdate));
		done.findViewById(R.id.bt_completed).performClick();
		PayFlow.back(fgd, done);
		// The ordered items are cleared once the completion screen's result is handled.
		TestBackend.waitFor(() -> GlobalVar.chooseItems.isEmpty());

		Store.Bill bill = lastBill(shop);
		assertEquals("A12", bill.paihao);
		assertEquals(44f, bill.paymoney, 0.001);
		assertEquals(0, bill.paytype);
		assertEquals("鱼香肉丝/2.0/18.0/1/ /0//可乐/1.0/8.0/1/ /0", bill.foodlist);
		// Fast food is stored under seat code "-1001", both on the bill and on the water record.
		assertEquals("-1001", bill.seatcodeid);
		Store.XcxWater down = shop.xcxWaters.get(shop.xcxWaters.size() - 1);
		assertEquals("-1001", down.seatcodeid);
		assertEquals("A12", down.paihao);
		assertEquals(44f, down.money, 0.001);
	}

	@Test
	public void takeawayAddsItsFeesAndKeepsTheCustomersAddress() {
		Store.Shop shop = PayFlow.shop(PHONE);
		// Package fee 1, minimum order 50 and delivery fee 3 feed the amount checked below.
		shop.wmpackagefee = 1;
		shop.wmbasefee = 50;
		shop.wmpeisongfee = 3f;
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 1);
		PayFlow.tapFood(fgd, 0);
		PayFlow.tapFood(fgd, 0);
		PayFlow.tapFood(fgd, 1);

		fgd.findViewById(R.id.btn_payment).performClick();
		SubmitWaimai customer = PayFlow.next(fgd, SubmitWaimai.class);
		// the shop has no kitchen printer yet, and is told so
		assertEquals(View.VISIBLE, customer.findViewById(R.id.tv_printerstate).getVisibility());
		((AutoCompleteTextView) customer.findViewById(R.id.wm_telphone_id)).setText("13912345678");
		((AutoCompleteTextView) customer.findViewById(R.id.wm_address_id)).setText("人民");
		// This button completes the typed address, which is stored as 人民路.
		customer.findViewById(R.id.bt_addr2).performClick();
		customer.findViewById(R.id.bt_submitok).performClick();
		PayFlow.back(fgd, customer);
		PaymentActivity pay = PayFlow.next(fgd, PaymentActivity.class);
		TestBackend.waitFor(() -> pay.findViewById(R.id.ll_waimaifee).getVisibility() == View.VISIBLE);

		// 44 of food, 2 packages at 1, 3 for delivery: 49, raised to the minimum order of 50
		assertEquals("50", text(pay, R.id.tv_willpaymoney));
		((CheckBox) pay.findViewById(R.id.cb_wmbasefee)).setChecked(false);
		// Unchecking the minimum leaves the plain sum: 44 + 2 + 3 = 49.
		assertEquals("49", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();
		PayFlow.back(fgd, pay);
		PaymentCompleteDlg done = PayFlow.submitted(fgd);
		done.findViewById(R.id.bt_completed).performClick();
		PayFlow.back(fgd, done);

		Store.Bill bill = lastBill(shop);
		assertEquals(" /13912345678/人民路/ /2.0/0.0/3.0", bill.waimai);
		assertEquals(49f, bill.paymoney, 0.001);
		// A new customer screen offers the phone used before as its first suggestion.
		SubmitWaimai again = Robolectric.buildActivity(SubmitWaimai.class).setup().get();
		AutoCompleteTextView phone = again.findViewById(R.id.wm_telphone_id);
		assertEquals("13912345678", phone.getAdapter().getItem(0));
	}

	@Test
	public void aSeatsBillIsPaidWithTheShopsOwnPayTypeAndTheSeatCloses() {
		Store.Shop shop = PayFlow.shop(PHONE);
		// The seat already holds the same two lines, so no food is tapped.
		Store.Table table = new Store.Table("1", 2, "2026-12-17 12:00:00");
		table.bill = "1/2.0/ /1/18.0/ / //2/1.0/ /1/8.0/ / ";
		shop.tables.put("1", table);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 2);

		fgd.findViewById(R.id.btn_payment).performClick();
		PaymentActivity pay = PayFlow.next(fgd, PaymentActivity.class);
		// 44 of food plus the seat's service fee of 5 makes 49.
		TestBackend.waitFor(() -> text(pay, R.id.tv_willpaymoney).equals("49"));
		assertEquals("5", text(pay, R.id.tv_servicemoney));
		pay.findViewById(R.id.bt_payment).performClick();
		ListView choices = PayFlow.dialog().getListView();
		// The pay type list comes from shop.paytypes, and 刷卡 at position 1 is stored as paytype 1.
		assertEquals("刷卡", choices.getAdapter().getItem(1));
		choices.performItemClick(null, 1, 1);
		PayFlow.ok();
		PayFlow.back(fgd, pay);
		PaymentCompleteDlg done = PayFlow.submitted(fgd);
		assertEquals("结账完成!", text(done, R.id.tv_printupdate));

		// the main device without any printer opens the printer setup first
		done.findViewById(R.id.bt_printbill).performClick();
		Intent setup = shadowOf(done).getNextStartedActivity();
		assertEquals(PrinterXyActivity.class.getName(), setup.getComponent().getClassName());
		assertTrue(setup.getBooleanExtra("addorupdate", false));
		// Hands a result back from printer setup so the completion screen can finish.
		shadowOf(done).receiveResult(setup, 821, new Intent());
		PayFlow.back(fgd, done);

		// Paying a seat's bill closes the seat and finishes the ordering screen.
		assertEquals("台位[A1]关闭!", ShadowToast.getTextOfLatestToast());
		assertTrue(fgd.isFinishing());
		assertFalse(shop.tables.containsKey("1"));
		Store.Bill bill = lastBill(shop);
		assertEquals(1, bill.paytype);
		assertEquals(49f, bill.paymoney, 0.001);
		assertEquals(5f, bill.servicemoney, 0.001);
		assertEquals("A1", bill.seatname);
		assertEquals("鱼香肉丝/2.0/18.0/1/ /0//可乐/1.0/8.0/1/ /0", bill.foodlist);
	}

	@Test
	public void aMemberPaysFromTheBalanceWithTheRebateOfTheMemberType() {
		Store.Shop shop = PayFlow.shop(PHONE);
		// With this flag the plain pay button is hidden once a member is chosen.
		shop.hypaymust = true;
		Store.HyType gold = new Store.HyType(1, "金卡", 80);
		gold.score = 10;
		shop.hytypes.add(gold);
		Store.Member member = new Store.Member(7, "张三", "A001", "13800000000", 1);
		member.moneys = 100;
		shop.members.add(member);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 0);
		PaymentActivity pay = PayFlow.checkout(fgd);

		PayFlow.pickMember(pay, member.id);

		// the rebate of 80% takes 36 of 鱼香肉丝 to 28.8; 可乐 takes no discount
		assertEquals("36.8", text(pay, R.id.tv_willpaymoney));
		assertEquals("80 %", text(pay, R.id.tv_zhekoulv));
		assertEquals(View.GONE, pay.findViewById(R.id.bt_payment).getVisibility());
		pay.findViewById(R.id.bt_payment_huiyuan).performClick();
		TestBackend.waitFor(pay::isFinishing);

		assertEquals(FanShuActivity.RESULTCODE_PAYMENT, shadowOf(pay).getResultCode());
		PayStructs paid = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
		assertEquals(20, paid.paytype);
		assertEquals(3, paid.huiyuanjifen);
		// The balance drops by the amount due: 100 − 36.8 = 63.2.
		assertEquals(63.2f, member.moneys, 0.001);
		assertEquals(3, member.scores);
		assertEquals(63.2f, paid.huiyuanmoneys, 0.001);
		PayFlow.back(fgd, pay);
		PayFlow.submitted(fgd);
		assertEquals("张三/3/A001", lastBill(shop).huiyuan);
	}
}
