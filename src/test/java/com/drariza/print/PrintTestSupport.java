package com.drariza.print;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.manager.MainManager;

import standin.PrintingCloud;

/** Shared steps of the printer tests: the cloud stand-in, the way to the printer screens, Bluetooth shadows. */
final class PrintTestSupport {
	static final String BT_ADDRESS = "00:11:22:33:44:55";
	private static PrintingCloud cloud;

	private PrintTestSupport() {
	}

	/** The cloud-print stand-in (once per JVM), with the app's cloud setting pointed at it. */
	static synchronized PrintingCloud cloud() {
		if (cloud == null)
			cloud = PrintingCloud.start(0, FeiECloudPrinter.user, FeiECloudPrinter.ukey);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(FeiECloudPrinter.KEY_CLOUDPRINT_IP, "127.0.0.1:" + cloud.port()).commit();
		return cloud;
	}

	/** Starts the activity that from last started, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits until from starts an activity of this type (others it starts meanwhile are passed over), and starts it. */
	static <T extends Activity> T waitForStarted(Activity from, Class<T> type) {
		Intent[] found = new Intent[1];
		TestBackend.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Logs in, opens the back office from the main screen's menu and starts its printer tile (tile 4). */
	static <T extends Activity> T openPrinterTile(String phone, String password, Class<T> tile) {
		return openPrinterTile((SeatsMainActivity) TestBackend.loginAndOpen(phone, password), tile);
	}

	/** Logs in, opens the printer hub and the screen of one of its rows. */
	static <T extends Activity> T fromHub(String phone, String password, int row, Class<T> type) {
		PrintersManage hub = openPrinterTile(phone, password, PrintersManage.class);
		clickRow((ListView) hub.findViewById(R.id.lv_printersmanage), row);
		return next(hub, type);
	}

	static <T extends Activity> T openPrinterTile(SeatsMainActivity main, Class<T> tile) {
		shadowOf(main).clickMenuItem(R.id.quitdiancai_item);
		MainManager manager = waitForStarted(main, MainManager.class);
		android.widget.GridView grid = manager.findViewById(R.id.gv_mainmanger);
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
		return next(manager, tile);
	}

	static void clickRow(ListView list, int position) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Bluetooth on, the permission granted, and one paired printer. */
	static BluetoothDevice pairedPrinter(String name) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(BT_ADDRESS);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** Picks the paired printer in the device list that from started for a result, and hands the result back. */
	static void pickDevice(Activity from) {
		Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
		BluetoothDeviceList list = next(from, BluetoothDeviceList.class);
		clickRow((ListView) list.findViewById(R.id.lv_bluetoothdevices), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(from).receiveResult(started, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}
}
