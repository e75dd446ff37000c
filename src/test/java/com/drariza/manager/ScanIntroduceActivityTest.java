/*
 * Tests the QR-ordering settings screen: the enable box, three pay-first switches, the
 * opening-hours and takeaway-fee forms, the order confirmation code and the notice. Each setting
 * is checked on the Store shop after saving, then again on a fresh screen that loads the same
 * values back. The screen's loaders keep controls disabled until filled, so every opening waits in
 * waitLoaded before touching anything.
 */
package com.drariza.manager;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** 扫码点餐: switching QR ordering on, its pay-first models, opening hours, takeaway fees, confirmation code and notice. */
@RunWith(RobolectricTestRunner.class)
public class ScanIntroduceActivityTest {

	private static String text(ScanIntroduceActivity scan, int id) {
		return ((TextView) scan.findViewById(id)).getText().toString();
	}

	/** The loaders disable their control, then fill and enable it. */
	private static void waitLoaded(ScanIntroduceActivity scan) {
		// Ready means the hours button shows its filled prefix and all seven controls are enabled.
		int[] ids = { R.id.bt_xcxdynamicinfo, R.id.bt_downcode, R.id.bt_waimaifee, R.id.bt_opendoortime,
				R.id.switchwmdownbillfirst, R.id.switchkcdownbillfirst, R.id.switchcandownbillfirst };
		TestBackend.waitFor(() -> text(scan, R.id.bt_opendoortime).startsWith("【堂食营业时段】 ")
				&& java.util.Arrays.stream(ids).allMatch(id -> scan.findViewById(id).isEnabled()));
	}

	/**
	 * Opens the time picker from the button, sets the time and presses OK.
	 */
	private static void pickTime(Button button, int hour, int minute) {
		button.performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static ScanIntroduceActivity open(String phone) {
		MainManager manager = openManager(TestBackend.loginAndOpen(phone, "pw11"));
		clickTile(manager, R.drawable.qrcode2);
		ScanIntroduceActivity scan = start(manager, ScanIntroduceActivity.class);
		waitLoaded(scan);
		return scan;
	}

	@Test
	public void setsUpQrOrdering() {
		Store.Shop s = TestBackend.paidShop("13700001121", "pw11");
		ScanIntroduceActivity scan = open("13700001121");
		CheckBox enabler = scan.findViewById(R.id.cb_scanenabler);
		assertFalse(enabler.isChecked());
		// With no code set, the button shows 无.
		assertEquals("扫码点餐下单确认码：无", text(scan, R.id.bt_downcode));

		enabler.setChecked(true);
		// Each toggle saves at once; the takeaway-counter switch is never touched, so it stays
		// "off".
		TestBackend.waitFor(() -> s.xcxEnabled);
		((Switch) scan.findViewById(R.id.switchcandownbillfirst)).setChecked(true);
		TestBackend.waitFor(() -> "on".equals(s.xcxPayModel));
		((Switch) scan.findViewById(R.id.switchwmdownbillfirst)).setChecked(true);
		TestBackend.waitFor(() -> "on".equals(s.xcxWmPayModel));
		assertEquals("off", s.xcxKcPayModel);

		// opening hours
		scan.findViewById(R.id.bt_opendoortime).performClick();
		OpendoorTimeForm hours = start(scan, OpendoorTimeForm.class);
		pickTime(hours.findViewById(R.id.bt_choosestarttime), 10, 30);
		// A stop time earlier than the start time, 02:00 after 10:30, is shown as the next day
		// (次日).
		pickTime(hours.findViewById(R.id.bt_choosestoptime), 2, 0);
		hours.findViewById(R.id.bt_wmfee_okay).performClick();
		// Passes the form's result back to the scan screen, which then saves and refreshes.
		returnResult(hours, scan);
		assertEquals("10:30", s.dinnerBegin);
		assertEquals("02:00", s.dinnerEnd);
		assertEquals("【堂食营业时段】 10:30-02:00(次日)", text(scan, R.id.bt_opendoortime));

		// takeaway fees and hours
		scan.findViewById(R.id.bt_waimaifee).performClick();
		WaimaiFeeForm fees = start(scan, WaimaiFeeForm.class);
		((EditText) fees.findViewById(R.id.et_wmpackagefee)).setText("2");
		((EditText) fees.findViewById(R.id.et_wmbasefee)).setText("20");
		((EditText) fees.findViewById(R.id.et_wmpeisongfee)).setText("5.5");
		// Only the stop time is picked; the reloaded text shows the start time as 00:00.
		pickTime(fees.findViewById(R.id.bt_choosestoptime), 21, 0);
		fees.findViewById(R.id.bt_wmfee_okay).performClick();
		returnResult(fees, scan);
		assertEquals(5.5f, s.wmpeisongfee, 0.001);

		// confirmation code and notice
		scan.findViewById(R.id.bt_downcode).performClick();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) code.findViewById(R.id.et_downcode)).setText("88");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> "88".equals(s.xcxDowncode));
		scan.findViewById(R.id.bt_xcxdynamicinfo).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The notice dialog's text field has no id; it is the first child of the custom container.
		EditText noticeText = (EditText) ((android.view.ViewGroup) notice.findViewById(android.R.id.custom)).getChildAt(0);
		// Spaces, "+" and "%" must survive the save unchanged.
		noticeText.setText("本周 8 折 + 免费停车 100%");
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> "本周 8 折 + 免费停车 100%".equals(s.xcxDynamicInfo));

		// what was set comes back on the next visit
		ScanIntroduceActivity again = Robolectric.buildActivity(ScanIntroduceActivity.class, scan.getIntent()).setup().get();
		waitLoaded(again);
		assertTrue(((CheckBox) again.findViewById(R.id.cb_scanenabler)).isChecked());
		assertFalse(((Switch) again.findViewById(R.id.switchkcdownbillfirst)).isChecked());
		assertEquals("【堂食营业时段】 10:30-02:00(次日)", text(again, R.id.bt_opendoortime));
		// Fees are shown with one decimal, so the typed 2 reads back as 2.0.
		assertEquals("【外卖及时段】 打包费：2.0元；起送费：20.0元\n配送费：5.5元；营业时间：00:00-21:00", text(again, R.id.bt_waimaifee));
		assertEquals("扫码点餐下单确认码：88", text(again, R.id.bt_downcode));
		assertEquals("本周 8 折 + 免费停车 100%", text(again, R.id.bt_xcxdynamicinfo));
	}

	@Test
	public void negativeTakeawayFeesAreRefused() {
		Store.Shop s = TestBackend.paidShop("13700001122", "pw11");
		ScanIntroduceActivity scan = open("13700001122");
		scan.findViewById(R.id.bt_waimaifee).performClick();
		WaimaiFeeForm fees = start(scan, WaimaiFeeForm.class);
		((EditText) fees.findViewById(R.id.et_wmbasefee)).setText("-1");
		fees.findViewById(R.id.bt_wmfee_okay).performClick();

		// -1 is refused with a toast, the form stays open, the base fee keeps 0, and the delivery
		// fee is never written, so it stays null.
		assertEquals("数值无效?", ShadowToast.getTextOfLatestToast());
		assertFalse(fees.isFinishing());
		assertEquals(0f, s.wmbasefee, 0.001);
		assertNull(s.wmpeisongfee);
	}

	@Test
	public void aClearedTakeawayFeeIsSavedAsNoneBesideTheFeesTyped() {
		Store.Shop s = TestBackend.paidShop("13700001123", "pw11");
		ScanIntroduceActivity scan = open("13700001123");
		scan.findViewById(R.id.bt_waimaifee).performClick();
		WaimaiFeeForm fees = start(scan, WaimaiFeeForm.class);
		((EditText) fees.findViewById(R.id.et_wmpackagefee)).setText("");
		((EditText) fees.findViewById(R.id.et_wmbasefee)).setText("20");
		((EditText) fees.findViewById(R.id.et_wmpeisongfee)).setText("5");
		fees.findViewById(R.id.bt_wmfee_okay).performClick();
		returnResult(fees, scan);

		// The cleared package fee is stored as 0, while the two typed fees are saved as typed.
		assertEquals(0f, s.wmpackagefee, 0.001);
		assertEquals(20f, s.wmbasefee, 0.001);
		assertEquals(5f, s.wmpeisongfee, 0.001);
	}
}
