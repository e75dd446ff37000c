/*
 * Drives account renewal. A shop with no paid time logs in, and the login returns an intent for
 * RenewActivity, which shows prices per term. Each pay button starts WXPayActivity for a result;
 * that screen shows a QR code and keeps asking the backend whether the order is paid. The tests
 * hand results back themselves with receiveResult. renewal() stores the shop in a field that
 * order() and the assertions read.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.wxpay.WXPayActivity;

import standin.Store;

/** Renewal from the expired login: prices, the pay screen with its order and QR code, polling until paid. */
@RunWith(RobolectricTestRunner.class)
public class RenewActivityTest {
	private static final String PHONE = "13700006021";

	/**
	 * Set by renewal(); read by order() and by the balance checks.
	 */
	private Store.Shop shop;

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An account without paid time logs in; the renewal screen that the login opens is started. */
	private RenewActivity renewal() {
		Store store = TestBackend.start().store();
		// Resets under the store's lock, the same lock taken when the test marks an order paid.
		// The shop is reused or registered, and its paid time and orders are cleared, so each test
		// starts expired with no order.
		synchronized (store) {
			shop = store.shop(PHONE) != null ? store.shop(PHONE) : store.register(PHONE, "renew1", "0");
			shop.paidUntil = null;
			shop.renewals.clear();
		}
		Intent renew = TestBackend.login(PHONE, "renew1");
		assertEquals(RenewActivity.class.getName(), renew.getComponent().getClassName());
		RenewActivity a = Robolectric.buildActivity(RenewActivity.class, renew).setup().get();
		// The expiry text stays empty until the screen has loaded the account.
		TestBackend.waitFor(() -> text(a, R.id.tv_usedtodt).length() > 0);
		return a;
	}

	/** Presses a pay button and starts the pay screen it asks for. */
	private static WXPayActivity pay(RenewActivity a, int button, ShadowActivity.IntentForResult[] started) {
		a.findViewById(button).performClick();
		// The started intent goes into started[0] so the test can later pass it to receiveResult.
		started[0] = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WXPayActivity.class.getName(), started[0].intent.getComponent().getClassName());
		WXPayActivity w = Robolectric.buildActivity(WXPayActivity.class, started[0].intent).setup().get();
		// The QR drawable appears only after the order has been created.
		TestBackend.waitFor(() -> ((ImageView) w.findViewById(R.id.iv_qrcode)).getDrawable() != null);
		return w;
	}

	private Store.Renewal order() {
		// Each pay press must create exactly one renewal order.
		assertEquals(1, shop.renewals.size());
		return shop.renewals.values().iterator().next();
	}

	@Test
	public void showsThePricesAndTheNewExpiryOfEachTerm() {
		RenewActivity a = renewal();

		assertEquals("续费账号：" + PHONE, text(a, R.id.tv_renewphone));
		// An expired account shows today's date, followed by a trailing space.
		assertEquals("当前的到期时间：" + LocalDate.now() + " ", text(a, R.id.tv_usedtodt));
		assertEquals("共计：30.0 元", text(a, R.id.tv_willpaymoney));
		GridView months = a.findViewById(R.id.gv_months);
		// Item 2 is the twelve-month term: the total goes from 30.0 to 260.0, and the new expiry
		// moves twelve months on.
		months.performItemClick(months.getAdapter().getView(2, null, months), 2, 2);
		assertEquals("共计：260.0 元", text(a, R.id.tv_willpaymoney));
		assertEquals("续费后到期时间：" + LocalDate.now().plusMonths(12) + " ", text(a, R.id.tv_willusedtodt));
	}

	@Test
	public void aRenewalPaidByWeChatMovesThePaidTimeAndTheNextLoginPasses() {
		RenewActivity a = renewal();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		WXPayActivity w = pay(a, R.id.bt_paybyweixin, started);
		Store.Renewal order = order();
		assertEquals("wx", order.payplat);
		assertEquals(1, order.months);
		assertEquals("续费1个月，共计：30.0 元", text(w, R.id.tv_paymoney));

		// the backend answers unpaid: the screen keeps asking
		for (int i = 0; i < 70; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.yield();
		}
		assertFalse(w.isFinishing());
		assertEquals(0, shop.leftdays());

		// The lock keeps this change ordered with the backend's reads of the order.
		synchronized (TestBackend.start().store()) {
			order.paid = true; // test code alone marks the order paid
		}
		TestBackend.waitFor(w::isFinishing);
		// Handed back, this code makes the renewal screen show its success dialog.
		assertEquals(1048577, shadowOf(w).getResultCode());
		shadowOf(a).receiveResult(started[0].intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你的续费成功", ((TextView) done.findViewById(R.id.tv_okaydlgtitle)).getText().toString());
		// One month adds at least 28 days, whatever the month's length.
		assertTrue(shop.leftdays() >= 28);

		while (shadowOf(a).getNextStartedActivity() != null)
			; // the screens started so far
		Intent main = TestBackend.login(PHONE, "renew1");
		// The shop is paid now, so the next login opens the seats screen directly.
		assertEquals(SeatsMainActivity.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void aCancelledAlipayRenewalFailsWithItsReason() {
		RenewActivity a = renewal();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		WXPayActivity w = pay(a, R.id.bt_paybyzhifubao, started);
		assertEquals("zfb", order().payplat);

		w.findViewById(R.id.bt_cancelpay).performClick();

		assertTrue(w.isFinishing());
		// Cancelling gives a different result code; handed back, it shows a failure toast with the
		// reason, and the paid time stays at zero.
		assertEquals(1048578, shadowOf(w).getResultCode());
		shadowOf(a).receiveResult(started[0].intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertEquals("支付失败? 已取消支付", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shop.leftdays());
	}
}
