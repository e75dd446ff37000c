/*
 * Checks the amounts on a checkout screen for a 44 order. A discount rate limited to 1 to 100
 * applies first, then a service fee is added, a 优惠 amount is taken off and 抹零 clears the fraction.
 * Finally the paid amount is compared with what is due, and the change is returned in the
 * PayStructs result. Values are read from the screen's text views, the result intent, the
 * completion dialog and the bill the backend stores. A landscape login makes the paid amount come
 * from the on-screen keypad instead of typing.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.structs.PayStructs;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** The amounts of the checkout screen: discount, service fee, 优惠, 抹零, what is paid and the change. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
	private static final String PHONE = "13700008002";

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void discountTakesOnlyTheFoodsThatAllowItThenServiceFeeYouhuiAndMolingApply() {
		Store.Shop shop = PayFlow.shop(PHONE);
		FragmentGridDianCaiActivity fgd = PayFlow.orderAt(PHONE, 0);
		PaymentActivity pay = PayFlow.checkout(fgd);

		pay.findViewById(R.id.bt_setzhekoulv).performClick();
		// A rate of 0 is outside 1 to 100 and is refused with a toast, leaving 44 due.
		PayFlow.input("0");
		assertEquals("折扣率只能1到100", ShadowToast.getTextOfLatestToast());
		assertEquals("44", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_setzhekoulv).performClick();
		PayFlow.input("75");
		assertEquals("75 %", text(pay, R.id.tv_zhekoulv));
		// 75 % gives 35, not 44 × 0.75 = 33, because the discount falls only on the foods that
		// allow it.
		assertEquals("35", text(pay, R.id.tv_willpaymoney));
		// 35 plus a 6.6 service fee is 41.6; taking the 2 of 优惠 next leaves 39.6.
		pay.findViewById(R.id.bt_setfuwumoney).performClick();
		PayFlow.input("6.6");
		assertEquals("41.6", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_kouchumoney).performClick();
		PayFlow.input("2");
		assertEquals("39.6", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_clearlingtou).performClick();
		// 抹零 drops the 0.6 fraction, leaving 39 due and 0.6 cleared, and its button is disabled
		// after use.
		assertEquals("39", text(pay, R.id.tv_willpaymoney));
		assertEquals("0.6", text(pay, R.id.tv_lingtoumoney));
		assertFalse(pay.findViewById(R.id.bt_clearlingtou).isEnabled());

		EditText paid = pay.findViewById(R.id.et_realpaymoney);
		paid.setText("30");
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();
		// 30 is below the 39 due, so payment is refused and the screen stays open.
		assertEquals("实付金额不够!", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		paid.setText("50");
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();
		PayStructs payment = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
		// Paying 50 against 39 leaves 11 in change, carried in the payment result and shown on the
		// completion dialog.
		assertEquals(11f, payment.zhaolingmoney, 0.001);
		PayFlow.back(fgd, pay);
		PaymentCompleteDlg done = PayFlow.submitted(fgd);
		assertEquals("11 元", text(done, R.id.tv_zhanglingmoney));

		Store.Bill bill = shop.bills.get(shop.bills.size() - 1);
		assertEquals(39f, bill.paymoney, 0.001);
		assertEquals(50f, bill.realpaymoney, 0.001);
		assertEquals(6.6f, bill.servicemoney, 0.001);
		assertEquals(2f, bill.kouchumoney, 0.001);
		assertEquals(0.6f, bill.clearmoney, 0.001);
		assertEquals(75, bill.zhekoulv);
	}

	@Test
	public void aLoneDecimalPointAsServiceFeeOrYouhuiChangesNothing() {
		PaymentActivity pay = PayFlow.checkout(PayFlow.orderAt(PHONE, 0));

		pay.findViewById(R.id.bt_setfuwumoney).performClick();
		// A bare point is no amount, so both inputs are ignored and 44 stays due.
		PayFlow.input(".");
		pay.findViewById(R.id.bt_kouchumoney).performClick();
		PayFlow.input(".");

		assertEquals("44", text(pay, R.id.tv_willpaymoney));
		assertFalse(pay.isFinishing());
	}

	@Test
	public void inLandscapeTheKeypadTypesThePaidAmount() {
		PayFlow.shop(PHONE);
		// Landscape is saved before logging in, so the ordering screen is built here directly and
		// its seat result is delivered by hand.
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(true);
		Intent main = TestBackend.login(PHONE, PayFlow.PW);
		FragmentGridDianCaiActivity fgd = Robolectric.buildActivity(FragmentGridDianCaiActivity.class, main).setup().get();
		fgd.findViewById(R.id.btn_choosedseat).performClick();
		Intent choose = shadowOf(fgd).getNextStartedActivity();
		shadowOf(fgd).receiveResult(choose, FanShuActivity.RESULTCODE_CHOOSEDSEAT, new Intent().putExtra("selectid", -1001).putExtra("peoples", 0));
		TestBackend.waitFor(() -> ((android.widget.GridView) fgd.findViewById(R.id.gv_pager)).getCount() >= 2);
		PaymentActivity pay = PayFlow.checkout(fgd);

		EditText paid = pay.findViewById(R.id.et_realpaymoney);
		// In landscape the paid field is disabled and filled only by the keypad.
		assertFalse(paid.isEnabled());
		for (int key : new int[] { R.id.bt_key5, R.id.bt_key0, R.id.bt_keypoint, R.id.bt_key5, R.id.bt_key5, R.id.bt_key5 })
			pay.findViewById(key).performClick();
		// The third decimal digit is dropped, so at most two decimals are kept: 50.55, not 50.555.
		assertEquals("50.55", paid.getText().toString());
		pay.findViewById(R.id.bt_keybackspace).performClick();
		assertEquals("50.5", paid.getText().toString());
		pay.findViewById(R.id.bt_key100).performClick();
		// The 100 key replaces the field rather than appending to it.
		assertEquals("100", paid.getText().toString());
		pay.findViewById(R.id.bt_keybackspace).performClick();
		pay.findViewById(R.id.bt_keybackspace).performClick();
		pay.findViewById(R.id.bt_key5).performClick();
		// Two backspaces leave 1, and the 5 key makes 15, which is short of 44.
		assertEquals("15", paid.getText().toString());
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();
		assertEquals("实付金额不够!", ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.bt_key0).performClick();
		pay.findViewById(R.id.bt_payment).performClick();
		PayFlow.ok();

		PayStructs payment = (PayStructs) shadowOf(pay).getResultIntent().getSerializableExtra("payment");
		assertEquals(150f, payment.realpaymoney, 0.001);
		// The 0 key makes 150, so the change is 150 - 44 = 106.
		assertEquals(106f, payment.zhaolingmoney, 0.001);
	}
}
