/*
 * Checks checkout with a member picked in HuiyuanSelectActivity. checkout() builds a counter bill
 * of 2 × 50 yuan in GlobalVar and starts PaymentActivity. pick() presses 选择会员, clicks the member
 * in the select screen and hands its result back to the checkout by hand, so it must follow
 * checkout(). The tests then compare the due amount, the result intent, the member's balance and
 * points, and the water records in the store. They also cover a balance found short on the device
 * and one found short only by the server.
 */
package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.PaymentActivity;
import com.drariza.cnswy.R;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.PayStructs;
import com.drariza.structs.SeatItem;

import standin.Store;

/** The member picked at checkout: its type's rebate, its balance paid with pay-huiyuan-balance, points per yuan. */
@RunWith(RobolectricTestRunner.class)
public class HuiyuanSelectActivityTest extends HuiyuanScreens {
	/**
	 * The store's own member object, so the assertions see the balance and points that the backend
	 * wrote.
	 */
	private Store.Member zhang;

	@Before
	public void setUp() {
		freshShop("13700009004");
		// Rebate 80 cuts the 100 yuan bill to 80. With score 10, paying 80 yuan gives 8 points (80
		// / 10).
		Store.HyType gold = type(1, "金卡", 80, 10);
		zhang = member(1, "张三", "13800000001", gold, 200, 0);
	}

	/** The counter (快餐) checkout for 2 x 50 yuan of a dish that takes discounts, started as the ordering screen starts it. */
	private static PaymentActivity checkout() {
		SeatItem counter = new SeatItem();
		counter.setId(-1001);
		counter.setName("快餐");
		// PaymentActivity gets a bare intent, so the seat and the chosen dishes travel through
		// GlobalVar and must be set before the activity is built.
		GlobalVar.select_seatitem = counter;
		FoodItem food = new FoodItem();
		food.setId(1);
		food.setName("鱼香肉丝");
		food.setPrice(50f);
		food.setRebate(100);
		ChooseItem item = new ChooseItem();
		item.setFoodItem(food);
		// 2 × 50 gives the due amount of "100" that the first test checks before a member is
		// picked.
		item.setCounts(2);
		item.setPrice(50f);
		item.setState(1);
		// chooseItems is static and outlives each checkout, so it is cleared before the single
		// dish is added; a second checkout() in one test would otherwise add a second copy.
		GlobalVar.chooseItems.clear();
		GlobalVar.chooseItems.add(item);
		return Robolectric.buildActivity(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)).setup().get();
	}

	/** Presses 选择会员, picks the member in HuiyuanSelectActivity and hands its result back. */
	private void pick(PaymentActivity pay, String name) {
		pay.findViewById(R.id.bt_choosehuiyuan).performClick();
		// The for-result record keeps the request intent that receiveResult needs below.
		ShadowActivity.IntentForResult next = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(HuiyuanSelectActivity.class.getName(), next.intent.getComponent().getClassName());
		HuiyuanSelectActivity select = Robolectric.buildActivity(HuiyuanSelectActivity.class, next.intent).setup().get();
		// The member list loads after a backend answer, so the test waits until the member's row
		// shows its fourth column.
		TestBackend.waitFor(() -> cell(select, name, R.id.tv_content4) != null);
		clickRow(select, name);
		assertTrue(select.isFinishing());
		assertEquals(FanShuActivity.RESULTCODE_SELECTONE_HUIYUAN, shadowOf(select).getResultCode());
		// Robolectric does not route the select screen's result to the checkout, so the result
		// code and intent are delivered here by hand.
		shadowOf(pay).receiveResult(next.intent, FanShuActivity.RESULTCODE_SELECTONE_HUIYUAN, shadowOf(select).getResultIntent());
	}

	private static String due(PaymentActivity pay) {
		return ((TextView) pay.findViewById(R.id.tv_willpaymoney)).getText().toString();
	}

	@Test
	public void pickedMemberComesBackWithItsType() {
		TestBackend.login(shop.phone, PASSWORD);
		PaymentActivity pay = checkout();
		assertEquals("100", due(pay));
		pick(pay, "张三");
		assertEquals("[金卡] 会员可享受：80%账单折扣", ((TextView) pay.findViewById(R.id.tv_huiyuanrabtepromit)).getText().toString());
		assertTrue(((TextView) pay.findViewById(R.id.tv_huiyuanidhao)).getText().toString().contains("余额：200"));
		// 80% of 100 yuan.
		assertEquals("80", due(pay));
	}

	@Test
	public void balancePayTakesTheRebatedBillAndGivesPointsPerYuan() {
		TestBackend.login(shop.phone, PASSWORD);
		PaymentActivity pay = checkout();
		pick(pay, "张三");
		pay.findViewById(R.id.bt_payment_huiyuan).performClick();
		TestBackend.waitFor(pay::isFinishing);

		assertEquals(FanShuActivity.RESULTCODE_PAYMENT, shadowOf(pay).getResultCode());
		PayStructs payment = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
		// Traced numbers: 200 - 80 leaves a balance of 120, and 0 + 80 / 10 gives 8 points. Both
		// are reported in the payment and written to the member in the store.
		assertEquals(20, payment.paytype);
		assertEquals(8, payment.huiyuanjifen);
		assertEquals(8, payment.huiyuanscores);
		assertEquals(120f, payment.huiyuanmoneys, 0.001f);
		assertEquals(120f, zhang.moneys, 0.001f);
		assertEquals(8, zhang.scores);
		assertEquals(2, shop.hywaters.size());
		// The balance spend (magic 6, data 80) is written before the points record (magic 3).
		assertEquals(6, shop.hywaters.get(0).magic);
		assertEquals(80f, shop.hywaters.get(0).data, 0.001f);
		assertEquals(3, shop.hywaters.get(1).magic);
	}

	@Test
	public void balanceShortOfTheBillIsRefusedOnTheDeviceAndByTheServer() {
		// 50 is below the rebated bill of 80, so the checkout refuses with a toast before any
		// request; nothing is waited for.
		zhang.moneys = 50;
		TestBackend.login(shop.phone, PASSWORD);
		PaymentActivity pay = checkout();
		pick(pay, "张三");
		pay.findViewById(R.id.bt_payment_huiyuan).performClick();
		assertEquals("会员金额不足!", ShadowToast.getTextOfLatestToast());

		// the balance shown was taken before another device spent it: the server refuses
		Store.Member other = member(2, "李四", "13800000002", shop.hytypes.get(0), 100, 0);
		PaymentActivity pay2 = checkout();
		pick(pay2, "李四");
		other.moneys = 10;
		pay2.findViewById(R.id.bt_payment_huiyuan).performClick();
		TestBackend.waitFor(() -> "会员余额不足!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!pay2.isFinishing());
		// The refused payment changes nothing: balance, points and water records stay as they
		// were.
		assertEquals(10f, other.moneys, 0.001f);
		assertEquals(0, other.scores);
		assertTrue(shop.hywaters.isEmpty());
	}
}
