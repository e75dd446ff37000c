/*
 * Drives the settings screen reached from the back-office hub and checks that its choices land
 * where other screens read them. The first test makes list picks and switch changes, checks the
 * button captions and the values read back through PreferenceUtils, then returns to the seats
 * screen and waits for its grid to take the new column count. The second test logs in, clears the
 * cache from settings, and checks that the shop's data file and its stored modified time are gone
 * until the next login writes the file again.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.utils.PreferenceUtils;

/** Settings: the lists and switches, as the screens that read them use them; clearing the cached pictures and data files. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Shop account that TestBackend creates for these tests; its number differs from those of the
	 * other test classes shown here.
	 */
	private static final String PHONE = "13700001060";

	/**
	 * Clicks a setting button, picks the zero-based item of the dialog it opens, then idles the
	 * main looper so the pick's handler has run before the caller reads captions or preferences.
	 */
	private static void pick(SettingActivity settings, int button, int item) {
		settings.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSeatsFollowTheSettingsMadeThroughTheHub() {
		TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		SeatsMainActivity seats = TestBackend.loginAndOpen(PHONE, MenuTests.PASSWORD);
		// The seats screen's quit-ordering menu item is the way into the hub, as a user would go.
		shadowOf(seats).clickMenuItem(R.id.quitdiancai_item);
		MainManager hub = MenuTests.startedFor(seats, MainManager.class);
		MenuTests.clickTile(hub, "设置");
		SettingActivity settings = MenuTests.start(SettingActivity.class, shadowOf(hub).getNextStartedActivity());

		// Positions are zero-based and each list maps them in its own way: seat columns position 2
		// shows "[ 3 ]", fragment columns position 4 reads back as 5, number type position 2 reads
		// back as 2, and print copies position 1 reads back as 2.
		pick(settings, R.id.bt_seatgridcls, 2);
		pick(settings, R.id.bt_fragmentgridcls, 4);
		pick(settings, R.id.bt_paihaotype, 2);
		pick(settings, R.id.bt_kitchenprintpapers, 1);
		pick(settings, R.id.bt_paybillprintpapers, 1);
		((Switch) settings.findViewById(R.id.switchkuaichan)).setChecked(false);
		((Switch) settings.findViewById(R.id.switchwaimai)).setChecked(false);
		((Switch) settings.findViewById(R.id.switchusedpasswordwhenenterbackmange)).setChecked(true);
		assertEquals("台位界面显示列数：[ 3 ]", ((Button) settings.findViewById(R.id.bt_seatgridcls)).getText().toString());
		assertEquals("当前牌号类别：手动牌号", ((Button) settings.findViewById(R.id.bt_paihaotype)).getText().toString());
		assertEquals("厨单打印份数：2 份", ((Button) settings.findViewById(R.id.bt_kitchenprintpapers)).getText().toString());

		// Reads the stored values back, so the check covers what was written and not only the
		// captions.
		PreferenceUtils prefs = new PreferenceUtils(settings);
		assertEquals(5, prefs.readFragmentGridColumns());
		assertEquals(2, prefs.readPaihaoType());
		assertEquals(2, prefs.readKitchenPrintPapers());
		assertEquals(2, prefs.readPaybillPrintPapers());
		assertFalse(prefs.readKcSwitchState());
		assertFalse(prefs.readWmSwitchState());

		// Closes settings and backs out of the hub, so the seats screen gets control again before
		// its grid is checked.
		settings.finish();
		hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MenuTests.giveBack(seats, hub);
		GridView seatGrid = seats.findViewById(R.id.gv_seats);
		TestBackend.waitFor(() -> seatGrid.getNumColumns() == 3);	// after the next layout
		assertTrue(prefs.readUsedPasswordWhenEnterBackSwitchState());	// the gate, see MainManagerTest
	}

	@Test
	public void clearingTheCacheMakesTheNextLoginLoadTheShopDataAgain() {
		// Logging in writes the per-phone data file; checking that it exists here shows the later
		// absence comes from clearing.
		MenuTests.login(PHONE);
		File inn = new File(GlobalVar.getInsideStorageUri(), "inn" + PHONE + ".xml");
		assertTrue(inn.exists());
		SettingActivity settings = MenuTests.openFromHub("设置");
		// The clear button removes the file and empties the stored modified time that goes with
		// it.
		settings.findViewById(R.id.bt_clearpciassoimages).performClick();
		assertEquals("清除成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(inn.exists());
		assertEquals("", new PreferenceUtils(settings).readLastInnxmlModifiedtime());

		// A fresh login must create the file again, so clearing makes the shop data load anew.
		TestBackend.login(PHONE, MenuTests.PASSWORD);
		assertTrue(inn.exists());
	}
}
