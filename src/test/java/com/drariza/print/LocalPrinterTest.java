package com.drariza.print;

import static com.drariza.print.PrintTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** A sub device's own Bluetooth printer: the local printer screen, the device list, its queue and the connect dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocalPrinterTest {
	private static final String PASSWORD = "pw13";

	@Test
	public void aSubDeviceAddsConnectsAndPrintsOnItsOwnPrinter() {
		pairedPrinter("XP-58");
		Store.Shop shop = TestBackend.paidShop("13700001351", PASSWORD);
		shop.mainDevice = "the-main-device";
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001351", PASSWORD);
		assertFalse(GlobalVar._is_maindevice);
		LocalPrinterActivity screen = openPrinterTile(main, LocalPrinterActivity.class);
		LocalPrintQunueBt queue = GlobalVar.jabberserver.getLocalQunueBT();
		TextView link = screen.findViewById(R.id.tv_printerstatus);

		screen.findViewById(R.id.bt_addprinter).performClick();
		pickDevice(screen);
		PreferenceUtils prefs = new PreferenceUtils(screen);
		assertEquals("XP-58", prefs.readBlutToothName());
		assertEquals(BT_ADDRESS, prefs.readBlutToothAddress());
		assertTrue(((TextView) screen.findViewById(R.id.tv_printername)).getText().toString().contains(BT_ADDRESS));

		screen.findViewById(R.id.bt_connectprinter).performClick();
		TestBackend.waitFor(() -> "打印机连接成功!".equals(link.getText().toString()));
		assertTrue(queue.isLinkedPerinter());

		// The drawer job writes its (blank) command and leaves the queue; the link stays.
		screen.findViewById(R.id.bt_opencashbox).performClick();
		assertEquals("已打开钱箱", toast());

		// The test page fails at the blank text literal: the queue drops the link and asks for a reconnect, which
		// the main screen answers with the connect dialog. Robolectric's device takes no new link after a close,
		// like a printer switched off, so the dialog reports the failure and offers refresh and close.
		screen.findViewById(R.id.bt_printcheck).performClick();
		assertEquals("测试打印已经提交", toast());
		LocalPrinterConnect dialog = waitForStarted(main, LocalPrinterConnect.class);
		TextView state = dialog.findViewById(R.id.tv_bluetoothprinterstate);
		TestBackend.waitFor(() -> "请打开蓝牙打印机?".equals(state.getText().toString()));
		assertFalse(queue.isLinkedPerinter());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.bt_kpstate_refresh).getVisibility());
		dialog.findViewById(R.id.bt_kpstate_cancel).performClick();
		assertTrue(dialog.isFinishing());

		screen.findViewById(R.id.bt_clearprinter).performClick();
		assertEquals(null, prefs.readBlutToothAddress());
		assertFalse(queue.isLinkedPerinter());
	}
}
