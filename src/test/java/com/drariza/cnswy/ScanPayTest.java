/*
 * Takes a checkout to the scan-pay screen with the shop's merchant and pay type set. It feeds in
 * an auth code, either typed into the field or confirmed on the camera capture screen, and the
 * backend answers the trade as unpaid. Each path ends back on checkout with a failure toast, and
 * the trade the backend recorded is checked for its code, its amount in fen and its pay type. With
 * the merchant blank, the scan button only shows a hint dialog.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.wxpay.ScanPayActivity;
import com.zxing.activity.CaptureActivity;

import standin.Store;

/** Scan pay from the checkout screen: the merchant, the amount in fen, the scanned code, and the unpaid end. */
@RunWith(RobolectricTestRunner.class)
public class ScanPayTest {
	private static final String PHONE = "13700008003";

	private static Store.ScanTrade lastTrade(Store.Shop shop) {
		return shop.scantrades.get(shop.scantrades.size() - 1);
	}

	@Test
	public void aScannerGunCodeReachesWeChatPayAndTheUnpaidOrderEndsInFailure() {
		Store.Shop shop = PayFlow.shop(PHONE);
		shop.wxshanghuhao = "1900000001";
		shop.wxpaytype = "wx";
		PaymentActivity pay = PayFlow.checkout(PayFlow.orderAt(PHONE, 0));
		pay.findViewById(R.id.bt_kouchumoney).performClick();
		// 44 less 3.4 of 优惠 leaves 40.6 due.
		PayFlow.input("3.4");

		pay.findViewById(R.id.bt_payment_wx).performClick();
		ScanPayActivity scan = PayFlow.next(pay, ScanPayActivity.class);
		// 40.6 yuan is 4060 fen, not the 4059 that cutting off 4059.9998 gave
		assertEquals("4060", scan.getIntent().getStringExtra("paymoney"));
		// The screen shows the amount in yuan with two decimals.
		assertEquals("金额：40.60 元", ((TextView) scan.findViewById(R.id.tv_paymoney)).getText().toString());
		((EditText) scan.findViewById(R.id.et_paynumber)).setText("134567890123456789");
		// Setting the code text alone submits it, and the unpaid trade finishes the screen with
		// the cancel result.
		TestBackend.waitFor(scan::isFinishing);
		assertEquals(ScanPayActivity.RESULTCODE_SCANPAY_CANCEL, shadowOf(scan).getResultCode());
		PayFlow.back(pay, scan);

		assertEquals("支付失败? 用户未完成支付", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		Store.ScanTrade trade = lastTrade(shop);
		assertEquals("134567890123456789", trade.authcode);
		assertEquals("4060", trade.totalfee);
		assertEquals("wx", trade.paytype);
	}

	@Test
	public void aCodeFromTheCameraReachesJialianPayAndTheUnpaidOrderEndsInFailure() {
		Store.Shop shop = PayFlow.shop(PHONE);
		shop.wxshanghuhao = "1900000001";
		shop.wxpaytype = "jialian";
		PaymentActivity pay = PayFlow.checkout(PayFlow.orderAt(PHONE, 0));

		pay.findViewById(R.id.bt_payment_wx).performClick();
		ScanPayActivity scan = PayFlow.next(pay, ScanPayActivity.class);
		assertEquals("微信支付宝扫码支付", scan.getTitle().toString());
		// Granting the camera permission lets the scan button open the capture screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		scan.findViewById(R.id.btn_scanqrcode).performClick();
		CaptureActivity camera = PayFlow.next(scan, CaptureActivity.class);
		((EditText) camera.findViewById(R.id.et_capture_code)).setText("284567890123456789");
		camera.findViewById(R.id.bt_capture_okay).performClick();
		PayFlow.back(scan, camera);
		TestBackend.waitFor(scan::isFinishing);
		// The backend's reason comes back as errorstring and is shown again in the checkout toast.
		assertEquals("用户未完成支付", shadowOf(scan).getResultIntent().getStringExtra("errorstring"));
		PayFlow.back(pay, scan);

		assertEquals("支付失败? 用户未完成支付", ShadowToast.getTextOfLatestToast());
		Store.ScanTrade trade = lastTrade(shop);
		assertEquals("284567890123456789", trade.authcode);
		// With no 优惠, the full 44 goes as 4400 fen; the trade is recorded as alipay though the
		// shop's type is jialian.
		assertEquals("4400", trade.totalfee);
		assertEquals("alipay", trade.paytype);
	}

	@Test
	public void withoutAMerchantScanPayOnlyExplainsHowToGetOne() {
		Store.Shop shop = PayFlow.shop(PHONE);
		shop.wxshanghuhao = "";
		PaymentActivity pay = PayFlow.checkout(PayFlow.orderAt(PHONE, 0));

		pay.findViewById(R.id.bt_payment_wx).performClick();
		String hint = pay.getString(R.string.wxpaypromit);
		TestBackend.waitFor(() -> PayFlow.dialog() != null && PayFlow.dialog().isShowing()
				&& hint.equals(((TextView) PayFlow.dialog().findViewById(android.R.id.message)).getText().toString()));

		// The hint dialog is all that appears, and no scan screen is started.
		assertNull(shadowOf(pay).getNextStartedActivity());
	}
}
