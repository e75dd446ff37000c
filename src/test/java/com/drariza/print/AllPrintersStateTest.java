/*
 * Tests the screen that shows printer states with one fragment per kind of printer: network, cloud
 * and Bluetooth. The first test gives the shop one printer of each kind and opens the screen from
 * the main menu. It waits for the network and cloud probes to mark their printers online, then
 * clicks the Bluetooth view to connect a printer that starts offline. The second test holds
 * AsyncTask work in a paused executor and destroys the activity before running it, checking that
 * the connect still completes without a crash.
 */
package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drariza.print.PrintTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.structs.BPrinterItem;

import standin.PrintingNetPrinter;
import standin.Store;

/** The printer states screen from the main screen's menu: one page per kind of printer. */
@RunWith(RobolectricTestRunner.class)
public class AllPrintersStateTest {
	private static final String PASSWORD = "pw13";

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(AllPrintersState screen, Class<T> type) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return (T) f;
		throw new AssertionError("no page " + type.getSimpleName());
	}

	private static String stateOfRow(Fragment page) {
		ListView list = page.getView().findViewById(R.id.lv_printers);
		// populateItems makes the ListView create its row views, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(0).findViewById(R.id.tv_kpstate)).getText().toString();
	}

	@Test
	public void eachKindShowsItsStateAndABluetoothPrinterConnects() {
		cloud();
		pairedPrinter("XP-58");
		// The serial is registered with the cloud service before the shop lists it, so the state
		// probe finds it.
		assertTrue(FeiECloudPrinter.addPrinterToFeiECloudServer("918800141", "k141", "前台云", "13700001341"));
		// Port 0 lets the system pick a free port, which port() reads back.
		PrintingNetPrinter printer = PrintingNetPrinter.start(0);
		Store.Shop shop = TestBackend.paidShop("13700001341", PASSWORD);
		shop.kprinters.add(new Store.KPrinter(1, "后厨", "127.0.0.1", printer.port()));
		shop.yprinters.add(new Store.YPrinter(1, "前台云", "918800141", "k141"));
		Store.BPrinter bt = new Store.BPrinter(1, "收银", BT_ADDRESS);
		// An offline flag makes the Bluetooth name end with the offline marker, which is checked
		// before the connect.
		bt.online = 0;
		shop.bprinters.add(bt);
		// finally stops the network printer even when an assertion fails.
		try {
			SeatsMainActivity main = TestBackend.loginAndOpen("13700001341", PASSWORD);
			shadowOf(main).clickMenuItem(R.id.printstate_item);
			AllPrintersState screen = waitForStarted(main, AllPrintersState.class);
			((RadioGroup) screen.findViewById(R.id.rgChannel)).check(2);
			// Both probes run asynchronously and set the online flags on the global printer lists.
			TestBackend.waitFor(() -> GlobalVar.kprinterItems.get(0).getOnline() == 1 && GlobalVar.yprinterItems.get(0).getOnline() == 1);
			assertEquals("在线", stateOfRow(page(screen, KitchenPrinterFragment.class)));
			assertEquals("在线", stateOfRow(page(screen, CloudPrinterFragment.class)));

			View bluetooth = page(screen, BluetoothPrinterFragment.class).getView();
			TextView name = bluetooth.findViewById(R.id.tv_bpname);
			assertTrue(name.getText().toString().endsWith("[脱机]"));
			// Clicking the view with id 1 starts the Bluetooth connect, after which the item's
			// online flag turns to 1.
			bluetooth.findViewById(1).performClick();
			TestBackend.waitFor(() -> GlobalVar.bprinterItems.get(0).getOnline() == 1);
			// The state text updates after the flag, so it gets a wait of its own.
			TestBackend.waitFor(() -> "在线".equals(((TextView) bluetooth.findViewById(R.id.tv_bpstate)).getText().toString()));
		} finally {
			printer.stop();
		}
	}

	@Test
	public void leavingWhileABluetoothPrinterConnectsDoesNotCrash() {
		pairedPrinter("XP-58");
		BPrinterItem bt = new BPrinterItem();
		bt.setId(1);
		bt.setName("收银");
		bt.setAddress(BT_ADDRESS);
		bt.setIspair(1);
		// Clearing the global list first leaves this item as the only Bluetooth printer the screen
		// shows.
		GlobalVar.bprinterItems.clear();
		GlobalVar.bprinterItems.add(bt);
		// The paused executor holds the background work of the connect until runAll, so it can run
		// after the activity is gone.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ActivityController<AllPrintersState> controller = Robolectric.buildActivity(AllPrintersState.class).setup();

		page(controller.get(), BluetoothPrinterFragment.class).getView().findViewById(1).performClick();
		// The activity is destroyed while the connect is still pending.
		controller.pause().stop().destroy();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The connect still sets the item's online flag after the screen is destroyed.
		assertEquals(1, bt.getOnline());
	}
}
