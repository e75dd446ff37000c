/*
 * Drives the shop-card screen from the main hub under Robolectric, against the shop that
 * TestBackend holds. The first test opens the card from the hub tile, edits the name and address,
 * and saves through the menu item. It waits for the card to finish and hands the card's result
 * back to the hub by hand. It then checks the backend shop, the preferences and the hub's
 * action-bar subtitle. The second test feeds the card a picked-image result whose URI matches
 * nothing in the media store, and checks that the card is not finishing.
 */
package com.drariza.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.manager.MainManager;
import com.drariza.manager.StaffingScreens;
import com.drariza.utils.PreferenceUtils;

import standin.Store;

/** 店铺名片 of the own shop: the saved name reaches the preferences and the hub's subtitle. */
@RunWith(RobolectricTestRunner.class)
public class ShopCardActivityTest {
	private static final String PHONE = "13700001241";

	@Test
	public void theOwnCardIsSavedAndItsNameShown() {
		Store.Shop shop = TestBackend.paidShop(PHONE, StaffingScreens.PASSWORD);
		shop.inn.name = "老店";
		StaffingScreens.login(PHONE);
		MainManager hub = Robolectric.buildActivity(MainManager.class).setup().get();
		// The subtitle starts as the name given on the backend before login, so the later check
		// shows a change rather than a default.
		assertEquals("老店", String.valueOf(hub.getActionBar().getSubtitle()));

		StaffingScreens.clickTile(hub, "店铺名片");
		// The tile starts the card for a result; this request is kept so the card's answer can be
		// routed back to the hub after saving.
		ShadowActivity.IntentForResult open = shadowOf(hub).getNextStartedActivityForResult();
		ShopCardActivity card = StaffingScreens.start(ShopCardActivity.class, open.intent);
		EditText name = card.findViewById(R.id.et_innname);
		assertEquals("老店", name.getText().toString());
		name.setText("新店名");
		((EditText) card.findViewById(R.id.et_innaddress)).setText("中山路1号");
		shadowOf(card).clickMenuItem(R.id.savecard_item);
		// The save finishes after the click returns, so the test waits until the card is finishing
		// before it reads the card's result code and intent.
		TestBackend.waitFor(card::isFinishing);
		// Robolectric does not pass results between activities on its own, so the card's result is
		// delivered to the hub here; the subtitle check below depends on it.
		shadowOf(hub).receiveResult(open.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

		assertEquals("新店名", shop.inn.name);
		assertEquals("中山路1号", shop.inn.address);
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		assertEquals("新店名", prefs.readInnName());
		assertEquals("中山路1号", prefs.readInnAddress());
		assertEquals("新店名", String.valueOf(hub.getActionBar().getSubtitle()));
	}

	@Test
	public void aPickedImageTheGalleryCannotResolveLeavesTheCardOpen() {
		TestBackend.paidShop("13700001242", StaffingScreens.PASSWORD);
		StaffingScreens.login("13700001242");
		MainManager hub = Robolectric.buildActivity(MainManager.class).setup().get();
		StaffingScreens.clickTile(hub, "店铺名片");
		ShopCardActivity card = StaffingScreens.start(ShopCardActivity.class,
				shadowOf(hub).getNextStartedActivityForResult().intent);

		// the gallery knows no such image, so the query finds no row
		card.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		// A card that is not finishing shows the failed pick did not close the screen.
		assertFalse(card.isFinishing());
	}
}
